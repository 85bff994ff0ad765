#!/usr/bin/env python3
"""Writes the plain placeholder art: one solid shape a drawable, 48x48 (xxhdpi), into src/main/res/drawable-xxhdpi.
Run once after adding a line to ART; the PNGs are committed. A line: name, shape (rect, round, circle, ring), RGBA hex."""
import os, struct, zlib

ART = """
ic_launcher round 1e88e5ff
main_bg2 rect 1C3D6EFF
page_indicator_on circle FFFFFFFF
page_indicator_off circle FFFFFF59
circle ring FFFFFFFF
circle_full circle FFFFFFFF
ic_icon_search_glass ring FFFFFFFF
ic_small_x circle 8E8E93CC
ic_star circle FFCC00FF
ic_recent ring 34AADCFF
ic_menu_home round FFFFFFFF
boost_dialog_top_no_internt round 8E8E93FF
more_airplane circle FF9500FF
more_airplane_2 ring FFFFFFB3
more_wifi circle 34AADCFF
more_wifi_2 ring FFFFFFB3
more_bluetooth circle 007AFFFF
more_bluetooth_2 ring FFFFFFB3
more_data circle 34C759FF
more_data_2 ring FFFFFFB3
more_gps circle AF52DEFF
more_gps_2 ring FFFFFFB3
more_rotation circle FF3B30FF
more_rotation_2 ring FFFFFFB3
more_auto_brightness circle 5856D6FF
more_auto_brightness_2 ring FFFFFFB3
more_torch circle FFCC00FF
more_torch_2 ring FFFFFFB3
more_sound_normal circle FF2D55FF
more_sound_vibrate round FF2D55FF
more_sound_silent ring FFFFFFB3
torch_on circle FFCC00FF
torch_off ring 8E8E93FF
wifi_on circle 34AADCFF
wifi_off ring 8E8E93FF
bluetooth_on circle 007AFFFF
bluetooth_off ring 8E8E93FF
bg_badge_small circle FF3B30FF
btn_lock_close_hide_app circle FF3B30FF
btn_lock_open_hide_app ring 4CD964FF
ic_cal round FFFFFFFF
ic_clock circle F2F2F7FF
icon_booster_bg round 3A2F7AFF
ic_scroll round 007AFFFF
ic_grow_slide_in round 34AADCFF
ic_grow_slide_out round 5AC8FAFF
ic_cube round 5856D6FF
ic_smoosh round AF52DEFF
ic_cycle_down round FF2D55FF
ic_cycle_up round FF3B30FF
ic_grow round FF9500FF
ic_zoom round 4CD964FF
ic_silent_scroll round 8E8E93FF
ic_sms round 4CD964FF
ic_call round 34C759FF
ic_mail round 1A82FBFF
ic_brow round 5AC8FAFF
ic_cam round 8E8E93FF
ic_calendar round F2F2F7FF
ic_photos round FFCC00FF
ic_music round FF2D55FF
ic_clock_small round 1C1C1EFF
ic_maps round 30B0C7FF
ic_boost round 5856D6FF
ic_settings round 636366FF
ic_safe_app round AF52DEFF
ic_shuffle round FF9500FF
ic_all_apps round E5E5EAFF
ic_calculator round FF9F0AFF
ic_notes round FFD60AFF
ic_voicerec round FF453AFF
ic_contacts round A2845EFF
ic_remainder round F2F2F7FF
ic_facebook round 3B5998FF
ic_whatsapp round 2FBF5AFF
ic_inbox round 4285F4FF
ic_gmail round DB4437FF
ic_youtube round E62117FF
ic_hangouts round 0F9D58FF
ic_instagram round C13584FF
ic_twitter round 1DA1F2FF
ic_playstore round 01875FFF
ic_keep round FBBC04FF
ic_line round 00B900FF
ic_messenger round 0084FFFF
ic_skype round 00AFF0FF
ic_snapchat round FFFC00FF
ic_viber round 7360F2FF
ic_wechat round 7BB32EFF
ic_yahoo round 6001D2FF
shuffle_frame_1 round FFB340FF
shuffle_frame_2 round FFCC00FF
shuffle_frame_3 round FF6A00FF
"""


def png(path, w, h, pixel):
    raw = b"".join(b"\0" + b"".join(struct.pack("4B", *pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def inside(shape, x, y, n):
    c, d = (n - 1) / 2, ((x - (n - 1) / 2) ** 2 + (y - (n - 1) / 2) ** 2) ** 0.5
    if shape == "circle":
        return d <= c
    if shape == "ring":
        return c - n / 8 <= d <= c
    if shape == "round":
        r = n / 5
        dx, dy = max(r - x, 0, x - (n - 1 - r)), max(r - y, 0, y - (n - 1 - r))
        return dx * dx + dy * dy <= r * r
    return True


out = os.path.join(os.path.dirname(__file__), "..", "src", "main", "res", "drawable-xxhdpi")
os.makedirs(out, exist_ok=True)
for line in ART.split("\n"):
    if line.strip():
        name, shape, colour = line.split()
        rgba = tuple(int(colour[i:i + 2], 16) for i in (0, 2, 4, 6))
        png(os.path.join(out, name + ".png"), 48, 48, lambda x, y: rgba if inside(shape, x, y, 48) else (0, 0, 0, 0))
