#!/usr/bin/env python3
"""Writes src/main/assets/m, the category database CategoryDatabase copies on first use:
table apps(package, category), category an index into CategoryNames (1..14). Run once; the file is committed."""
import os, sqlite3

APPS = [
    ("com.nytimes.android", 1), ("com.spotify.music", 2), ("com.google.android.youtube", 2),
    ("com.microsoft.office.word", 3), ("com.duolingo", 4), ("com.ubercab", 5),
    ("com.myfitnesspal.android", 6), ("com.whatsapp", 7), ("com.facebook.katana", 7),
    ("com.instagram.android", 7), ("com.skype.raider", 7), ("com.netflix.mediaclient", 8),
    ("net.zedge.android", 9), ("com.evernote", 10), ("com.adobe.lrmobile", 11),
    ("com.amazon.mShop.android.shopping", 12), ("com.king.candycrushsaga", 13),
    ("com.supercell.clashofclans", 13), ("com.google.android.gm", 14), ("com.google.android.apps.maps", 14),
]

path = os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets", "m")
os.makedirs(os.path.dirname(path), exist_ok=True)
if os.path.exists(path):
    os.remove(path)
db = sqlite3.connect(path)
db.execute("CREATE TABLE apps (package TEXT PRIMARY KEY, category INTEGER)")
db.executemany("INSERT INTO apps VALUES (?, ?)", APPS)
db.commit()
db.close()
