/*
 * Adapts a list of AppCategory slots into launcher grid cells. A slot can be an empty space, a
 * single app (plain, with a close icon, or with a notification badge), a folder preview, or a
 * special cell for calendar, clock, weather, booster, shuffle or ad. getItemViewType turns each
 * slot into a numeric type, onCreateViewHolder inflates the layout for that type, and the
 * CellViewHolder constructor looks up the subviews and registers each non-empty cell view in
 * cellViews. bindCell then fills the cell, and clicks, long presses and close-icon taps are passed
 * to the ActionListener or MainActivity. The static MainActivity.sWobbleMode flag and the shared
 * cellViews list link binding, wobble start and stop, and the removal animation.
 */
package com.selsarix.i7launcher.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.AnimationHelper;
import com.selsarix.i7launcher.helpers.IconThemeManager;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.NotificationBadgeHelper;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.ads2.AdItem;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.home.drag.DragListener;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.customviews.CustomBoosterView;
import com.selsarix.i7launcher.ui.customviews.EnlargedFolderView;
import com.selsarix.i7launcher.ui.customviews.HiddenAppsFolderView;
import com.selsarix.i7launcher.ui.customviews.SquareGridLayout;
import com.selsarix.i7launcher.ui.customviews.SquareImageViewS;
import com.selsarix.i7launcher.ui.customviews.recyclerview.ItemDragShadow;
import com.selsarix.i7launcher.ui.transform.picasso.RoundedPaletteTransformation;
import com.selsarix.i7launcher.ui.widgets.WidgetSettings;
import com.selsarix.i7launcher.ui.widgets.weather.CustomWeatherView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Random;

public class AppAdapter extends RecyclerView.Adapter {

    public static boolean animationsEnabled = true;
    /**
     * Holds every non-empty cell view this adapter has created; the CellViewHolder constructor
     * appends to it. Only clearCells empties it. startWobble, stopWobble and animateRemoval walk
     * this list instead of the RecyclerView's children, so it can also hold views that are not
     * attached at the moment.
     */
    private ArrayList<View> cellViews = new ArrayList<>();
    /**
     * The holder of the most recently created type-104 (shuffle) cell. detachCell clears it when
     * that holder leaves the window, and wobbleItems does nothing while it is null.
     */
    private CellViewHolder wobbleHolder;
    public ArrayList<AppCategory> items;
    /**
     * Written into every cell's tags and into MainActivity.sPendingCellPoint; the value -2 selects
     * the alternate cell size and padding in bindCell and updateLayoutParams.
     */
    public Integer sectionNum;
    public ActionListener listener;
    /**
     * A single listener instance is attached to every cell view of this adapter and is built over
     * the same items list, so changes it makes to items are seen by this adapter.
     */
    public DragListener dragListener;
    private boolean showBadges;
    private int badgeColor;
    /**
     * Read once in the constructor, like showBadges and badgeColor; a preference changed later
     * only takes effect in an adapter built afterwards.
     */
    private int editAnimation;

    /**
     * The items list is kept by reference and not copied, so removeApp and the drag listener
     * change the caller's list directly.
     */
    public AppAdapter(ArrayList<AppCategory> items, ActionListener listener, int sectionNum) {

        this.sectionNum = sectionNum;
        this.items = items;
        this.listener = listener;
        editAnimation = PreferencesHelper.getInt(R.string.key_edit_animation, 0);
        showBadges = PreferencesHelper.getBoolean(R.string.key_badges, false);
        badgeColor = NotificationBadgeHelper.getBadgeColor();
        dragListener = new DragListener(this, items, sectionNum);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) {
            return 0;
        }
        AppCategory category = items.get(position);
        // The type is chosen from the app count: no apps gives an empty cell, exactly one app
        // gives a single-app type, and two or more give a folder.
        switch (category.apps.size()) {
            case 0:
                return 0;
            case 1:
                AppInfo appInfo = category.apps.get(0);
                // A disabled single app is drawn as an empty slot.
                if (appInfo.isDisabled) {
                    return 0;
                }
                // A preset viewType on the app (the special cells 100–105) takes precedence over
                // every badge and visibility rule below.
                if (appInfo.viewType != 0) {
                    return appInfo.viewType;
                }
                // Badge types apply only when badges are enabled and the app is locked but not
                // selected; the visible flag then picks 4 (cell_item_badge) or 5
                // (cell_item_badge_x, which also has the close icon).
                if (!appInfo.isSelected && appInfo.isLocked && showBadges) {
                    return appInfo.visible ? 4 : 5;
                } else {
                    // The market header item gets the badge layout (4) when more than 172,800,000
                    // ms (48 hours) have passed since key_market_interval. The default is -1, so
                    // if the pref was never written the difference is the whole current time and
                    // the badge is shown. Clicking the badged item stores the current time and
                    // hides the badge for the next 48 hours. Every other single app is 1 if
                    // visible and 2 if not.
                    return appInfo.isHeaderItem && appInfo.packageName.equals(DeviceUtils.getCategoryKey(R.string.appMarket)) ? (System.currentTimeMillis() - PreferencesHelper.getLong(R.string.key_market_interval, -1) > 172_800_000) ?
                            4 :
                            (appInfo.visible ? 1 : 2) :
                            (appInfo.visible ? 1 : 2);
                }
            default:
                // With two or more apps, the slot is shown empty (0) when
                // LauncherDataHelper.isAllConstant returns true for the list, and as a folder
                // preview (3) otherwise.
                return LauncherDataHelper.isAllConstant(category.apps) ? 0 : 3;
        }
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 and any type not listed below fall to the default cell_item_regular layout.
        int id = 0;

        switch (viewType) {
            case 0:
                id = R.layout.cell_item_empty;
                break;
            case 2:
                id = R.layout.cell_item_regular_x;
                break;
            case 3:
                id = R.layout.cell_item_folder;
                break;
            case 4:
                id = R.layout.cell_item_badge;
                break;
            case 5:
                id = R.layout.cell_item_badge_x;
                break;
            case 100:
                id = R.layout.cell_item_calendar;
                break;
            case 101:
                id = R.layout.cell_item_clock;
                break;
            case 102:
                id = R.layout.cell_item_weather;
                break;
            case 103:
                id = R.layout.cell_item_boost;
                break;
            case 104:
                id = R.layout.cell_item_shuffle;
                break;
            case 105:
                id = R.layout.cell_item_ad;
                break;
            default:
                id = R.layout.cell_item_regular;
        }

        CellViewHolder cellViewHolder;

        // If inflation throws, a bare View is used so the RecyclerView still receives a holder of
        // the requested type. The exception is reported to CrashReporter.
        try {
            View v = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
            cellViewHolder = new CellViewHolder(v, viewType);

        } catch (InflateException e) {
            CrashReporter.logException(e);
            View v = new View(parent.getContext());
            cellViewHolder = new CellViewHolder(v, viewType);
        }

        return cellViewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCell((CellViewHolder) holder, position);
    }

    /**
     * All detach handling runs in detachCell, which is public so other code can run the same
     * steps.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachCell((CellViewHolder) holder);
    }

    public void detachCell(CellViewHolder cellViewHolder) {

        super.onViewDetachedFromWindow(cellViewHolder);

        // Clearing the shuffle holder on detach keeps wobbleItems from shaking a view that is no
        // longer in the window.
        if (cellViewHolder == this.wobbleHolder) {
            this.wobbleHolder = null;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (recyclerView != null) {
            // getHandler returns null while the view is not attached to a window, hence the check.
            // Passing null to removeCallbacksAndMessages removes every pending callback and
            // message on that handler, including any rebind retries posted by bindCell.
            Handler handler = recyclerView.getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null); //clears all queues
            }
        }
    }

    /**
     * Fills a holder for its current adapter position, which is read from the holder, in several
     * stages. First the tags, the wobble animator, section -2 padding and the layout size are set
     * for every type. Empty cells stop there. Then the first switch sets labels, loads ads and
     * delegates folders to bindFolder, and the second switch fills in the content for each type.
     */
    public void bindCell(final CellViewHolder holder, int position) {

        final int adapterPos = holder.getAdapterPosition();

        // Binding position 0 refreshes the theme colors first, so iconLabelColor and the calendar
        // color read further down reflect the current theme.
        if (adapterPos == 0)
            IconThemeManager.refreshThemeColors();

        // These tags let code that only has the view, such as the drag listener, find the section,
        // position, adapter and type of the cell.
        holder.itemView.setTag(R.string.tagSectionNum, sectionNum);
        holder.itemView.setTag(R.string.tagPositionNum, adapterPos);
        holder.itemView.setTag(R.string.tagAdapter, this);
        holder.itemView.setTag(R.string.tagItemViewType, getItemViewType(adapterPos));

        // onCloseClicked reads the position from the close icon's own tag, so this tag must be
        // updated on every bind, because the holder may be reused for a different slot.
        if (holder.closeIcon != null)
            holder.closeIcon.setTag(R.string.tagPositionNum, adapterPos);

        // The animator is created only once per holder, using the position at that first bind, and
        // is reused when the holder is recycled. A new holder created while wobble mode is on
        // starts shaking at once, so it matches the cells already wobbling.
        if (holder.wobbleAnimator == null) {
            holder.wobbleAnimator = AnimationHelper.createAnimatorByType(holder.itemView, editAnimation, adapterPos);
            if (MainActivity.sWobbleMode) {
                holder.wobbleAnimator.start();
            }
        }

        int viewType = getItemViewType(adapterPos);

        // For section -2, the cell whose position equals MainActivity.sLastAddedCell becomes the
        // drag listener's backgroundView. Each type then gets the integer padding resource on its
        // icon container, which is a different view id for each type.
        if (sectionNum == -2) {
            if ((int) holder.itemView.getTag(R.string.tagPositionNum) == MainActivity.sLastAddedCell) {
                dragListener.backgroundView = holder.itemView;
            }
            int padding = holder.itemView.getContext().getResources().getInteger(R.integer.default_bottom_app_padding_dp);

            switch (viewType) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 104:
                    ((SquareImageViewS) holder.itemView.findViewById(R.id.item_app_icon)).setPadding(padding);
                    break;
                case 3:
                    ((SquareGridLayout) holder.itemView.findViewById(R.id.grid_in_cell)).setPadding(padding);
                    break;
                case 103:
                    ((SquareImageViewS) holder.itemView.findViewById(R.id.boost_bg_holder)).setPadding(padding);
                    break;
                case 100:
                case 101:
                    ((SquareImageViewS) holder.itemView.findViewById(R.id.sqare)).setPadding(padding);
                    break;
            }
        }

        // Layout params are set before the empty-cell return, so empty slots still take a full
        // cell's space in the row.
        updateLayoutParams(holder);

        if (viewType == 0) {
            return;
        }

        final Context context = holder.itemView.getContext();
        int roundCorners = (int) context.getResources().getDimension(R.dimen.default_icon_round_corners);
        int padding = (int) context.getResources().getDimension(R.dimen.default_item_padding);

        // Every non-zero type comes from a category that has at least one app, so apps.get(0)
        // always has an element here.
        holder.item = items.get(adapterPos);
        AppInfo appInfo = holder.item.apps.get(0);

        switch (viewType) {
            case 105: {
                // If no ad is available yet, the cell is rebound after 1000 ms, and each rebind
                // asks AdManager again. In that case the app keeps its previous label and icon.
                AdItem ai = AdManager.pickAdIcon(context);
                if (ai != null) {
                    holder.itemView.setTag(R.string.tag_offer, ai);
                    appInfo.label = ai.getTitle();
                    appInfo.iconUri = ai.getImageUrl();
                    Picasso.with(context).load(appInfo.iconUri == null ? null : Uri.parse(appInfo.iconUri)).transform(new RoundedPaletteTransformation(10, padding)).into(holder.iconView);
                } else {
                    holder.itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppAdapter.this.notifyItemChanged(adapterPos);
                        }
                    }, 1000);
                }
            }
            // the ad item also gets its label
            case 1:
            case 2:
            case 4:
            case 5:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                // Labels are optional per layout, so a layout without item_app_label leaves
                // labelView null and is skipped.
                if (holder.labelView != null) {
                    holder.labelView.setText(appInfo.label);
                    holder.labelView.setTextColor(IconThemeManager.iconLabelColor);
                }
                break;
            case 3:
                // Folders have their own binding, which sets their label, so the per-type switch
                // below is skipped.
                bindFolder(holder, holder.item);
                return;
        }

        switch (viewType) {
            case 102:
                // The weather view is redrawn from the shared WidgetSettings values on every bind.
                holder.weatherView.showIconAndText(WidgetSettings.iconResource, WidgetSettings.placeholder, 1500);
                break;

            case 100:
                if (holder.dayText != null && holder.monthText != null) {

                    Calendar calendar = Calendar.getInstance();
                    // "dd" gives a two-digit day, for example 7 becomes "07". The second line is
                    // the short weekday ("E") when key_calendar is on, otherwise the short month
                    // name ("MMM"), both in the default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());

                    holder.dayText.setText(sdf.format(calendar.getTime()));

                    sdf = new SimpleDateFormat("MMM", Locale.getDefault());
                    SimpleDateFormat weekdayFormat = new SimpleDateFormat("E", Locale.getDefault());

                    if (PreferencesHelper.getBoolean(R.string.key_calendar, false)) {
                        holder.monthText.setText(weekdayFormat.format(calendar.getTime()));
                    } else {
                        holder.monthText.setText(sdf.format(calendar.getTime()));
                    }

                    // DKGRAY is used when the theme defines no calendarWidgetTextColor.
                    int color = IconThemeManager.getThemeColor("calendarWidgetTextColor", Color.DKGRAY, context);

                    holder.monthText.setTextColor(color);
                    holder.dayText.setTextColor(color);

                    Picasso.with(context).load(Uri.parse(IconThemeManager.getIconUriForCurrentTheme(R.drawable.ic_cal, context))).into(holder.squareBg);

                }
                break;
            case 101:
                Picasso.with(context).load(Uri.parse(IconThemeManager.getIconUriForCurrentTheme(R.drawable.ic_clock, context))).into(holder.squareBg);
                break;
            case 103:
                holder.boosterView.updateProgressView();
                // The booster background is loaded through loadIcon, which sets it as the view's
                // background rather than its image.
                loadIcon(context, holder.boostBg, R.drawable.icon_booster_bg);
                break;

            case 104:
                // The icon is loaded only when the view has no drawable yet, so a drawable already
                // present, such as the level list that refreshIcon switches, is kept across
                // rebinds.
                if (holder.iconView.getDrawable() == null) {
                    Picasso.with(context).load(Uri.parse(appInfo.iconUri)).into(holder.iconView);
                }
                break;

            case 2:
                // Type 2 sets its close and new icons and then falls through to the icon loading
                // of type 1; the close icon is shown only in wobble mode.
                if (holder.closeIcon != null) {
                    holder.closeIcon.setVisibility(MainActivity.sWobbleMode ? View.VISIBLE : View.GONE);
                }
                if (appInfo.isSelected) {
                    holder.newIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.newIcon.setVisibility(View.INVISIBLE);
                }
            case 1:
                // Without a label, no icon is loaded, so the cell keeps whatever icon the recycled
                // view last showed.
                if (appInfo.label != null) {
                    // Header and system icons are loaded unchanged; all other app icons get the
                    // rounded palette transformation using the corner and padding dimensions read
                    // above.
                    if (appInfo.isHeaderItem || appInfo.isSystem) {
                        if (appInfo.label.equals("Calculator"))
                            Logger.logDebug("Updated uri for: " + appInfo.label + " Resource: " + appInfo.iconUri);
                        Picasso.with(context).load(Uri.parse(appInfo.iconUri)).into(holder.iconView);
                    } else if (holder.iconView != null) {
                        Picasso.with(context).load(Uri.parse(appInfo.iconUri)).transform(new RoundedPaletteTransformation(roundCorners, padding)).into(holder.iconView);
                    }
                }

                if (appInfo.isHidden && holder.itemView.findViewById(R.id.hidden_badge) == null) {
                    // For hidden apps, a badge view is added next to the app icon, anchored to it
                    // by constraints, once per cell view.
                    ImageView badge = new ImageView(holder.itemView.getContext());
                    badge.setId(R.id.hidden_badge);
                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    int id = holder.itemView.findViewById(R.id.item_app_icon).getId();
                    // The paired constraints center the badge on the icon's edges: bottomToTop
                    // with topToTop puts its middle on the icon's top edge, and leftToLeft with
                    // rightToLeft puts its middle on the icon's left edge. The badge therefore
                    // sits on the icon's top-left corner, shifted by the padding.
                    layoutParams.bottomToTop = id;
                    layoutParams.leftToLeft = id;
                    layoutParams.rightToLeft = id;
                    layoutParams.topToTop = id;
                    int xPadding = holder.itemView.getResources().getDimensionPixelSize(R.dimen.badge_x_padding);
                    badge.setPadding(xPadding, xPadding, 0, 0);
                    ((ViewGroup) holder.itemView).addView(badge, layoutParams);
                }
                break;

            case 5:
                // Type 5 sets its close and new icons the same way as type 2, then falls through
                // to the badge handling of type 4.
                if (holder.closeIcon != null) {
                    holder.closeIcon.setVisibility(MainActivity.sWobbleMode ? View.VISIBLE : View.GONE);
                }
                if (appInfo.isSelected) {
                    holder.newIcon.setVisibility(View.VISIBLE);

                } else {
                    holder.newIcon.setVisibility(View.INVISIBLE);
                }
            case 4:
                // The badge text comes from NotificationBadgeHelper for the app's package and is
                // refreshed on each bind.
                holder.badgeCount.setText(NotificationBadgeHelper.getBadgeText(appInfo.packageName));
                if (holder.iconView != null) {

                    // Header, system, phone, messages and mail icons are drawn as they are; other
                    // badged apps get the rounded transformation.
                    if (appInfo.isHeaderItem || appInfo.isSystem || appInfo.packageName.equals(context.getString(R.string.appPhone)) ||
                            appInfo.packageName.equals(context.getString(R.string.appMessages)) ||
                            appInfo.packageName.equals(context.getString(R.string.appMail))) {

                        Picasso.with(context).load(Uri.parse(appInfo.iconUri)).into(holder.iconView);
                    } else {
                        Picasso.with(context).load(Uri.parse(appInfo.iconUri)).transform(new RoundedPaletteTransformation(roundCorners, padding)).into(holder.iconView);
                    }
                }
        }

    }

    /**
     * Draws up to nine small icons of a folder into its 3×3-style grid. A holder without a grid
     * was created for another type, so the whole data set is refreshed to get new holders.
     * RecyclerView throws IllegalStateException when notified during layout or scroll, and that
     * case is only logged.
     */
    public void bindFolder(final CellViewHolder holder, final AppCategory category) {
        if (holder.folderGrid == null) {
            try {
                notifyDataSetChanged();
            } catch (IllegalStateException e) {
                CrashReporter.logException(e);
            }
        } else {

            holder.labelView.setText(category.getName());
            holder.labelView.setTextColor(IconThemeManager.iconLabelColor);
            holder.folderGrid.removeAllViews();
            final Context context = holder.itemView.getContext();
            int roundCorners = (int) context.getResources().getDimension(R.dimen.default_icon_round_corners);
            int padding = (int) context.getResources().getDimension(R.dimen.default_item_padding);

            // At most the first nine apps are shown, for example 12 apps give 9 icons. Sorting by
            // rank reorders the category's own list in place, so the lower-ranked apps are the
            // ones left out.
            int numberOfApps = category.apps.size() < 9 ? category.apps.size() : 9;
            Collections.sort(category.apps, AppInfo.BY_RANK);
            for (int i = 0; i < numberOfApps && i < category.apps.size(); i++) {
                AppInfo appInfo = category.apps.get(i);
                // Disabled apps and apps with no icon are skipped, so fewer than nine images can
                // be added here.
                if (appInfo.isDisabled || appInfo.iconUri == null)
                    continue;
                ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.cell_inside_folder, holder.folderGrid, false);
                holder.folderGrid.addView(imageView);

                // Each small icon is resized to a quarter of the cell width, centered inside.
                int size = ScreenParams.getItemWidthPx() / 4;
                Picasso.with(context).load(Uri.parse(appInfo.iconUri)).centerInside().resize(size, size).into(imageView);
            }
            try {
                // Blank slots are added until the grid has nine children, for example 4 apps with
                // one disabled give 3 icons and 6 blanks. This keeps index-based access such as
                // hideFolderChild within range.
                while (holder.folderGrid.getChildCount() < 9) {//add leftovers
                    ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.cell_inside_folder, holder.folderGrid, false);
                    holder.folderGrid.addView(imageView);

                }
            } catch (ConcurrentModificationException cme) {
                CrashReporter.logException(cme);
            }


            // Each app's icon in the folder, including any past the first nine, is fetched into
            // Picasso's cache at low priority without being displayed, using the same
            // transformation rule as the single-app cells.
            try {
                for (final AppInfo appInfo : category.apps) {
                    if (appInfo.iconUri == null)
                        continue;

                    if (!appInfo.isHeaderItem) {
                        Picasso.with(context).load(Uri.parse(appInfo.iconUri)).priority(Picasso.Priority.LOW).transform(new RoundedPaletteTransformation(roundCorners, padding)).fetch();
                    } else {
                        Picasso.with(context).load(Uri.parse(appInfo.iconUri)).priority(Picasso.Priority.LOW).fetch();
                    }

                }
            } catch (ConcurrentModificationException cme) {
                CrashReporter.logException(cme);
            }
        }
    }

    public void wobbleItems() {

        if (wobbleHolder != null) {
            // Shakes the shuffle cell over 800 ms through offsets 10, -10, 10, -10 and ends at 0,
            // so it settles back in place. The holder is kept, as the field is cleared on detach.
            final CellViewHolder holder = wobbleHolder;
            AnimatorSet set = AnimationHelper.translateXY(holder, 800, 10, -10, 10, -10, 0);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (holder.itemView != null) {
                        holder.itemView.invalidate();
                    }
                    if (animation != null) {
                        animation.removeAllListeners();
                    }
                }
            });
            set.start();
        }
    }

    /**
     * A fresh TableRow.LayoutParams is set on every bind; section -2 uses the alternate width and
     * the height that includes margins, all other sections use the standard item size.
     */
    private void updateLayoutParams(CellViewHolder holder) {
        TableRow.LayoutParams layoutParams;
        if (sectionNum == -2) {
            layoutParams = new TableRow.LayoutParams(ScreenParams.getItemWidthAltPx(), ScreenParams.getItemHeightMarginPx());
        } else {
            layoutParams = new TableRow.LayoutParams(ScreenParams.getItemWidthPx(), ScreenParams.getItemHeightPx());
        }
        holder.itemView.setLayoutParams(layoutParams);
    }

    private void loadIcon(final Context context, final ImageView target, int hardcodedIconId) {
        // The themed icon is loaded into a Target and set as the target view's background. Load
        // failures and the preparing state are ignored, so the previous background stays.
        Picasso.with(context).load(Uri.parse(IconThemeManager.getIconUriForCurrentTheme(hardcodedIconId, context))).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                target.setBackgroundDrawable(bitmapDrawable);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static void scaleBadge(View v, Integer direction, int duration) {
        // scale...By adds to the current scale: direction = 1 grows by 0.23 (1.0 to 1.23) and
        // direction = -1 undoes it.
        v.animate().scaleXBy(direction * (0.23f)).setDuration(duration);
        v.animate().scaleYBy(direction * (0.23f)).setDuration(duration);
    }

    public void hideFolderChild(View folder, int i) {
        // The view must be a folder cell, because its holder tag has to carry a folderGrid. An
        // index past the last child returns null and is ignored.
        GridLayout grid = ((CellViewHolder) folder.getTag(R.string.tagViewHolder)).folderGrid;
        View child = grid.getChildAt(i);
        if (child != null) {
            child.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes every grid child visible again, undoing any hideFolderChild calls.
     */
    public void showFolderChildren(View folder) {
        GridLayout grid = ((CellViewHolder) folder.getTag(R.string.tagViewHolder)).folderGrid;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            child.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends and restarts every cell's animator without touching close icons or layer types, so all
     * cells restart their animation together.
     */
    public void resetWobble() {
        stopWobble(false);
        startWobble(false);
    }

    /**
     * Starts the animator of each registered cell that is not already running. With add=true it
     * first moves the cell to a hardware layer and shows the close icon on types 2 and 5, the only
     * types that look up closeIcon.
     */
    public void startWobble(boolean add) {

        for (View v : cellViews) {
            CellViewHolder holder = (CellViewHolder) v.getTag(R.string.tagViewHolder);
            if (add) {
                v.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                if (holder.getItemViewType() == 2 || holder.getItemViewType() == 5) {
                    holder.closeIcon.setVisibility(View.VISIBLE);
                }
            }
            if (!holder.wobbleAnimator.isStarted()) {
                holder.wobbleAnimator.start();
            }
        }
    }

    /**
     * Ends each animator and resets the view's transform. With remove=true it also hides the close
     * icons and drops the hardware layer; holders missing from a view's tag are only logged.
     */
    public void stopWobble(boolean remove) {
        for (View v : cellViews) {
            CellViewHolder holder = (CellViewHolder) v.getTag(R.string.tagViewHolder);
            if (holder != null) {
                if (remove) {
                    if (holder.getItemViewType() == 2 || holder.getItemViewType() == 5) {
                        holder.closeIcon.setVisibility(View.GONE);
                    }
                    v.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                holder.wobbleAnimator.end();
                AnimationHelper.resetView(holder.itemView);
            } else {
                Logger.logDebug("viewHolder is null, I can't stop wobble!");
            }
        }
    }

    /**
     * After this, the wobble and removal methods no longer reach existing cells until new holders
     * register themselves.
     */
    public void clearCells() {
        cellViews.clear();
    }


    /**
     * Returns the live list, so changes made by the caller affect this adapter.
     */
    public ArrayList<View> getCellViews() {
        return cellViews;
    }

    /**
     * Removes LauncherDataHelper.pendingUninstallPackage from the application's app groups, then
     * empties the category at this position and blanks its name, so getItemViewType now returns 0
     * for it. Whether the removal succeeded decides the follow-up in animateRemoval.
     */
    public void removeApp(int position) {
        Logger.logDebug("appRemoved");
        boolean success;
        Context context = AppContext.getInstance().getContext();
        success = LauncherDataHelper.removePackage(LauncherDataHelper.pendingUninstallPackage, ((MyApplication) context).getAppGroups());
        items.get(position).apps.clear();
        items.get(position).setName("");
        animateRemoval(position, success);
    }

    /**
     * Animates each registered cell whose holder currently reports this position; if none does,
     * the follow-up runs at once. On success the view pager in MainActivity is refreshed,
     * otherwise only this slot is rebound as an empty cell.
     */
    private void animateRemoval(int pos, boolean success) {
        boolean notFound = true;

        for (final View v : cellViews) {
            final Object o = v.getTag(R.string.tagViewHolder);
            if (o != null) {
                if (o instanceof CellViewHolder) {
                    if (((CellViewHolder) o).getAdapterPosition() == pos) {
                        // Scales the cell through 1.0, 1.2, 1.0 down to 0. After the animation the
                        // pager is refreshed when a page went, otherwise the cell is bound again.
                        Animator animator = AnimationHelper.scaleAndFade(((CellViewHolder) o).itemView, 600, 300, 1.0f, new float[]{1.0f, 1.2f, 1.0f, 0.0f});
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (success) {
                                    MainActivity act = (MainActivity) v.getContext();
                                    act.updateViewPager();
                                } else {
                                    // The view is reused, so its scale is restored before the
                                    // emptied cell is bound again.
                                    AnimationHelper.resetView(v);
                                    notifyItemChanged(pos);
                                }
                            }
                        });
                        animator.start();
                        notFound = false;
                    }
                }
            }
        }

        if (notFound) {
            if (success) {
                // Without a matching cell, the first registered view is used only to reach
                // MainActivity through its context.
                View v = cellViews.get(0);
                if (v != null) {
                    MainActivity act = (MainActivity) v.getContext();
                    act.updateViewPager();
                }
            } else {
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Folder opening is delegated to the listener, which receives the same position.
     */
    public void openFolderAt(int position) {
        listener.onOpenFolder(position);
    }

    /**
     * Callbacks for what the cells cannot handle themselves: close-icon taps ask for an uninstall,
     * taps on single apps report the package through one of the two selection methods, and
     * openFolderAt forwards folder positions.
     */
    public interface ActionListener {

        void onUninstallRequested(String packageName);

        void onAppSelected(String packageName);

        void onHeaderItemSelected(String packageName);

        void onItemMoved(int fromPosition);

        void onOpenFolder(int position);
    }

    /**
     * Holds the subviews a cell type uses and acts as its click and long-click listener. Fields
     * that do not apply to the cell's type stay null, which is why the bind code checks closeIcon,
     * labelView and iconView before using them.
     */
    public class CellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView labelView;
        public ImageView iconView;
        public ImageView closeIcon;
        public ImageView newIcon;
        public Animator wobbleAnimator;
        public AppCategory item;
        public GridLayout folderGrid;
        public TextView badgeCount;
        public ImageView boostBg;
        public ImageView squareBg;
        public TextView dayText;
        public TextView monthText;
        private CustomWeatherView weatherView;
        private CustomBoosterView boosterView;

        /**
         * Every cell gets the shared drag listener, this holder as click listener and the holder
         * tag, which the wobble and folder methods read back. Empty cells get no long-click
         * listener and a silent click; all other cells get long-click and are added to cellViews.
         */
        public CellViewHolder(View v, int viewType) {
            super(v);

            v.setOnDragListener(dragListener);
            v.setOnClickListener(this);
            v.setTag(R.string.tagViewHolder, this);
            if (viewType == 0) {
                v.setSoundEffectsEnabled(false);
            } else {
                v.setOnLongClickListener(this);

                labelView = v.findViewById(R.id.item_app_label);

                switch (viewType) {
                    case 2:
                        iconView = v.findViewById(R.id.item_app_icon);
                        closeIcon = v.findViewById(R.id.icon_x);
                        newIcon = v.findViewById(R.id.icon_new);
                        closeIcon.setOnClickListener(this);
                        break;
                    case 101:
                        squareBg = v.findViewById(R.id.sqare);
                        break;
                    case 104:
                        iconView = v.findViewById(R.id.item_app_icon);
                        // Only one shuffle cell is tracked; a later type-104 holder replaces an
                        // earlier one.
                        wobbleHolder = this;
                        break;
                    case 102:
                        weatherView = v.findViewById(R.id.weather_view);
                        break;
                    case 100:
                        monthText = v.findViewById(R.id.item_app_month);
                        dayText = v.findViewById(R.id.item_app_day);
                        squareBg = v.findViewById(R.id.sqare);
                        break;
                    case 3:
                        folderGrid = v.findViewById(R.id.grid_in_cell);
                        break;
                    case 103:
                        boosterView = v.findViewById(R.id.custom_booster_view);
                        // initViews runs before boost_bg_holder is looked up inside the booster
                        // view.
                        boosterView.initViews();
                        boostBg = boosterView.findViewById(R.id.boost_bg_holder);
                        break;
                    case 5:
                        // Type 5 finds its close and new icons, then falls through to the badge
                        // setup shared with type 4.
                        closeIcon = v.findViewById(R.id.icon_x);
                        closeIcon.setOnClickListener(this);
                        newIcon = v.findViewById(R.id.icon_new);
                    case 4:
                        badgeCount = v.findViewById(R.id.badge_count_container);
                        // The small badge background and 12sp text are used in a five-item section
                        // -2 or when the grid has five columns.
                        if ((sectionNum == -2 && getItemCount() == 5) || ScreenParams.getColumns() == 5) {
                            badgeCount.setBackgroundResource(R.drawable.bg_badge_small);
                            badgeCount.setTextSize(12);
                        }
                        iconView = v.findViewById(R.id.item_app_icon);
                        break;
                    default:
                        iconView = v.findViewById(R.id.item_app_icon);
                }
                cellViews.add(v);
            }

        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.icon_x) {
                onCloseClicked(view);
                return;
            }

            MainActivity act = (MainActivity) view.getContext();
            if (!act.closeOpenFolderOrHiddenFolder()) {
                final int viewType = getItemViewType();
                if (!MainActivity.sWobbleMode || viewType == 3) {
                    animateClick(view, viewType, act);
                }
            }
        }

        private void onCloseClicked(View view) {
            // The tap animation plays only outside wobble mode. The position comes from the close
            // icon's tag written in bindCell, and a stale position out of range shows a toast
            // instead of crashing.
            if (!MainActivity.sWobbleMode) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.on_click_gesture));
            }
            try {
                int posNum = (int) view.getTag(R.string.tagPositionNum);
                String pkg = items.get(posNum).apps.get(0).packageName;
                // The section number (-2 for the dock) and cell position are stored before the
                // package is handed to the listener.
                MainActivity.sPendingCellPoint = new Point(sectionNum, posNum);

                listener.onUninstallRequested(pkg);
            } catch (IndexOutOfBoundsException e) {
                DeviceUtils.showToast(view.getContext(), "Error occurred, please try later");
            }
        }

        /**
         * Shrinks the cell to 0.9 and fades it to half alpha over 50 ms. The second animate() call
         * retargets the same ViewPropertyAnimator, and its end listener performs the click action.
         */
        private void animateClick(final View view, final int viewType, final MainActivity act) {
            final float scale = 0.9f;
            view.animate().scaleX(scale).scaleY(scale).setDuration(50).start();
            view.animate().scaleX(scale).scaleY(scale).alpha(0.5f).setDuration(50).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator arg0) {

                    onItemClicked(view, viewType, act);
                }
            }).start();
        }

        private void onItemClicked(final View view, final int viewType, final MainActivity act) {
            // The listener is cleared before the 50 ms restore back to full scale and alpha.
            // ViewPropertyAnimator keeps its listener, so without this the restore would call
            // onItemClicked again each time it ends.
            view.animate().setListener(null);
            view.animate().scaleX(1).scaleY(1).alpha(1.0f).setDuration(50).start();

            switch (viewType) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 101: //item clock
                case 100: //item calendar
                case 102: //item weather
                    // App and widget taps act only outside wobble mode, with no enlarged folder,
                    // and while the holder still has a position.
                    if (!MainActivity.sWobbleMode && act.enlargedFolderView == null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ArrayList<AppInfo> apps = items.get(getAdapterPosition()).apps;
                        if (apps.size() > 0) {
                            AppInfo appInfo = apps.get(0);
                            if (appInfo.isSelected) {
                                appInfo.isSelected = false;
                                if (newIcon != null)
                                    newIcon.setVisibility(View.GONE);
                            }
                            // Opening the app clears its notification badge.
                            if (appInfo.isLocked)
                                NotificationBadgeHelper.updateBadgeCount(act, appInfo.packageName, null);
                            if (appInfo.isHidden) {
                                appInfo.isHidden = false;
                                PreferencesHelper.putPref(AppContext.getInstance().getContext().getString(R.string.key_last_theme_clicked), System.currentTimeMillis());
                            }
                            // Each launch raises the app's rank by one; this is the value that
                            // bindFolder sorts on through BY_RANK.
                            appInfo.rank = appInfo.rank + 1;
                            if (appInfo.isHeaderItem) {
                                // Tapping the badged market header (type 4) stores the current
                                // time, which hides the badge for the next 48 hours in
                                // getItemViewType. It also stores a random value of 1 or 2 under
                                // key_random_market_badge.
                                if (viewType == 4) {
                                    PreferencesHelper.putPref(R.string.key_market_interval, System.currentTimeMillis());
                                    PreferencesHelper.putPref(R.string.key_random_market_badge, new Random().nextInt(2) + 1);
                                }
                                // Header items are reported through onHeaderItemSelected, other
                                // apps through onAppSelected.
                                listener.onHeaderItemSelected(appInfo.packageName);
                            } else {
                                listener.onAppSelected(appInfo.packageName);
                            }
                        }
                    }
                    break;
                case 3:
                    // Only one enlarged folder is created at a time.
                    if (!EnlargedFolderView.isEnlarged) {
                        new EnlargedFolderView(view.getContext(), view);
                    }
                    break;

                case 103: //booster item
                    boosterView.startBoost(labelView);
                    break;

                case 104: //refresh item
                    refreshIcon(view);
                    break;

                case 105: { //ad item
                    Object objAi = view.getTag(R.string.tag_offer);
                    if (objAi != null && objAi instanceof AdItem) {
                        AdItem ai = (AdItem) objAi;
                        AdItem.handleClick(view.getContext(), ai, AdManager.AdPlacement.AD_ICON);
                    }
                    break;
                }
            }
        }

        /**
         * Assumes the icon drawable is a LevelListDrawable whose level-1 item is an
         * AnimationDrawable. Level 1 is selected and started, and the shuffle ad is shown 2000 ms
         * later. Without a network connection only a toast is shown.
         */
        private void refreshIcon(View view) {

            if (DeviceUtils.isNetworkAvailable(view.getContext())) {
                iconView.setImageLevel(1);
                AnimationDrawable animationDrawable = (AnimationDrawable) ((LevelListDrawable) iconView.getDrawable()).getCurrent();
                animationDrawable.start();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.showShuffleAd(view.getContext());
                    }
                }, 2000);
            } else {
                DeviceUtils.showToast(view.getContext(), R.string.no_internet);
            }
        }

        @Override
        public boolean onLongClick(View v) {

            boolean folderIsEnlarged = EnlargedFolderView.isEnlarged;
            boolean appLocked = PreferencesHelper.getBoolean(R.string.key_lock, false);
            boolean hasPosition = getAdapterPosition() != RecyclerView.NO_POSITION;
            boolean hiddenFolderIsEnlarged = HiddenAppsFolderView.isEnlarged;

            if (folderIsEnlarged || appLocked || !hasPosition || hiddenFolderIsEnlarged) {
                Logger.logDebug("onLongClick AppAdapter");
            } else {
                if (getItemViewType() != 0) {
                    v.setTag(R.string.tagSectionNum, sectionNum);
                    //startDrag if cantron is not empty
                    if (!MainActivity.sWobbleMode) {
                        MainActivity.sWobbleMode = true;
                        ((MainActivity) v.getContext()).startWobbleFlow(AppAdapter.this);
                    }

                    // The ClipData label carries the adapter position as text, for example "7",
                    // and the clip text is empty. The dragged view itself is passed as local
                    // state.
                    ClipData dragData = ClipData.newPlainText("" + getAdapterPosition(), "");
                    // Instantiates the drag shadow builder.
                    View.DragShadowBuilder myShadow = null;
                    try {
                        myShadow = new ItemDragShadow(v);
                        // Starts the drag
                        v.startDrag(dragData,  // the data to be dragged
                                myShadow,  // the drag shadow builder
                                v,      // the dragged view as local state
                                0       // flags
                        );
                        // The cell is hidden so only the drag shadow shows. If building the shadow
                        // or starting the drag throws NullPointerException, it is logged and the
                        // cell stays visible.
                        v.setVisibility(View.INVISIBLE);
                    } catch (NullPointerException npe) {
                        CrashReporter.logException(npe);
                    }
                }

                return true;
            }
            return false;

        }
    }
}
