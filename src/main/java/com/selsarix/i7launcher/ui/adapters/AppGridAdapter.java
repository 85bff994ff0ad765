/*
 * Backs a RecyclerView grid of app cells in an enlarged folder, optionally followed by three offer
 * cells. The constructor moves disabled items (holes) to the end of the list and loads offers.
 * getItemCount counts enabled items into normalCount, which getItemViewType then uses to pick app
 * layouts, special types from AppInfo.viewType, padding holes or offers. createCell inflates a
 * layout per type, CellViewHolder looks up that type's subviews and wobble animator, and bindCell
 * fills them. attachedViews tracks attached cells so edit-mode animations and removal fades reach
 * every visible cell, while the holder routes clicks to listeners, offers, drag and drop and edit
 * mode.
 */
package com.selsarix.i7launcher.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.AnimationHelper;
import com.selsarix.i7launcher.helpers.IconThemeManager;
import com.selsarix.i7launcher.helpers.NotificationBadgeHelper;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.datamanager.ads2.AdItem;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.customviews.CustomBoosterView;
import com.selsarix.i7launcher.ui.customviews.EnlargedFolderView;
import com.selsarix.i7launcher.ui.customviews.recyclerview.ItemDragShadow;
import com.selsarix.i7launcher.ui.transform.picasso.RoundedPaletteTransformation;
import com.selsarix.i7launcher.ui.widgets.WidgetSettings;
import com.selsarix.i7launcher.ui.widgets.weather.CustomWeatherView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * View types are plain ints shared by getItemViewType, createCell, bindCell and the holder: 1 and
 * 2 are regular app cells (2 with a remove button), 3 is an empty hole, 4 and 5 are badge cells (5
 * with a remove button), 6 to 8 are the three offer cells, 9 is a progress bar, and 100 to 105 are
 * the calendar, clock, weather, boost, shuffle and ad-icon cells taken from AppInfo.viewType.
 */
public class AppGridAdapter extends RecyclerView.Adapter<AppGridAdapter.CellViewHolder> {
    /**
     * Static, so it is shared by every adapter instance. detachCell clears it the first time any
     * cell leaves the window, and nothing in this class sets it back, so icon pop animations stop
     * for all later binds.
     */
    public static boolean animateIcons = true;
    /**
     * This is the caller's list itself, reordered in place by the constructor so enabled items
     * come first; positions below normalCount index it directly.
     */
    public final ArrayList<AppInfo> items;
    /**
     * Also supplies the source view whose tagged AppAdapter starts the wobble flow on a long
     * click.
     */
    public EnlargedFolderView gridView;
    public String folderId;
    private ItemListener listener;
    private final int badgeColor;
    /**
     * The folder's ad category; when it is non-null, positions at or past normalCount are treated
     * as padding or offer cells.
     */
    private AdManager.AdCategory folderSettings;
    /**
     * The number of enabled items. Every getItemCount call recomputes it and getItemViewType reads
     * it, so it is only current after a count.
     */
    private int normalCount;
    /**
     * The preference key for the edit animation mode, resolved once from resources.
     */
    private String editAnimationKey;
    /**
     * Null when no ad category was given; otherwise it holds the offers for the FOLDER placement,
     * of which the first three can fill the offer cells.
     */
    private ArrayList<AdItem> offers;
    /**
     * Item views currently attached, each listed once. A view leaves this list only when it is
     * recycled, not when it is detached.
     */
    private ArrayList<View> attachedViews = new ArrayList<>();
    /**
     * Read once here, so a change to the badge preference reaches only adapters created
     * afterwards.
     */
    private final boolean badgesEnabled;

    public AppGridAdapter(Context context, ArrayList<AppInfo> items, EnlargedFolderView gridView, ItemListener listener, AdManager.AdCategory adCategory, String folderId) {
        this.items = items;
        // Must run before any count or bind: getItemViewType maps positions below normalCount
        // straight onto items, which holds only if every disabled item sits after the enabled
        // ones.
        sortHoles();
        this.gridView= gridView;
        this.listener = listener;
        this.folderSettings = adCategory;
        this.folderId = folderId;
        editAnimationKey = gridView.getContext().getString(R.string.key_edit_animation);
        badgesEnabled = PreferencesHelper.getBoolean(R.string.key_badges, false);
        badgeColor = NotificationBadgeHelper.getBadgeColor();
        // Without a category, offers stays null and getItemCount adds no offer or padding cells.
        if (adCategory != null) {
            offers = AdManager.getAds(context, AdManager.AdPlacement.FOLDER, adCategory);
        }
    }

    /**
     * Repeatedly swaps the first hole that still has an enabled item after it with the last
     * enabled item, until findFirstHole reports none. Example with X disabled: [A, X, X, B] swaps
     * 2 and 3 to give [A, X, B, X], then swaps 1 and 2 to give [A, B, X, X], and the loop ends.
     * The relative order of enabled items can change: [X, A, B] becomes [B, A, X].
     */
    private void sortHoles() {
        while (findFirstHole() >= 0) {
            Logger.logDebug("getFirstHole(): " + findFirstHole());
            Logger.logDebug("getLastNotHole(): " + findLastNotHole());
            swapItems(findFirstHole(), findLastNotHole());
        }
    }

    private void swapItems(int indexA, int indexB) {
        AppInfo temp = items.get(indexA);
        items.set(indexA, items.get(indexB));
        items.set(indexB, temp);
    }

    /**
     * Scans from the end and returns the index of the last enabled item, or -1 when every item is
     * disabled or the list is empty.
     */
    private int findLastNotHole() {
        int result = -1;
        for (int x=items.size()-1; x>-1; x--) {
            if (!items.get(x).isDisabled) {
                result = x;
                break;
            }
        }
        return result;
    }


    /**
     * Returns the index of the last disabled item in the first run of disabled items that is
     * followed by an enabled item, or -1 when no such run exists. Once hole is set, each further
     * disabled item moves it forward, and the first enabled item after it ends the search. For [A,
     * X, X, B] this gives 2; for [A, B, X, X] it gives -1.
     */
    private int findFirstHole() {
        int hole = -1;
        for (AppInfo app : items) {
            int i = items.indexOf(app);
            if (hole < 0 || app.isDisabled) {
                hole = app.isDisabled ? i : hole;
            } else {
                return hole;
            }
        }
        return -1;
    }



    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        bindCell(holder, position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createCell(viewGroup, viewType);
    }

    @Override
    public void onViewAttachedToWindow(AppGridAdapter.CellViewHolder holder) {
        attachCell(holder);
    }

    @Override
    public void onViewDetachedFromWindow(AppGridAdapter.CellViewHolder holder) {
        detachCell(holder);
    }

    @Override
    public void onViewRecycled(AppGridAdapter.CellViewHolder holder) {
        recycleCell(holder);
    }

    /**
     * Counts enabled items into normalCount. With offers, it pads the enabled cells up to a
     * multiple of three and adds three offer cells, so the offers fill the last row of a
     * three-column grid. Fewer than four enabled items get one extra padding row.
     */
    @Override
    public int getItemCount() {
        int numOfItems = 0;
        for (AppInfo appInfo : items) {
            if (!appInfo.isDisabled) {
                numOfItems++;
            }
        }
        normalCount = numOfItems;

        if (offers != null && offers.size() != 0) {
            numOfItems = normalCount + 3; // add three items for offers
            // mod becomes the number of cells needed to finish the last row: a remainder of 1
            // needs 2 and a remainder of 2 needs 1. Traced: 5 enabled items give 5 + 3 + 1 = 9
            // cells (5 apps, 1 hole, offers at 6 to 8); 3 give 3 + 3 + 3 = 9 (holes at 3 to 5); 0
            // give 0 + 3 + 3 = 6.
            int mod = normalCount % 3;
            if (mod == 1) {
                mod = 2;
            } else if (mod == 2) {
                mod = 1;
            }
            if (normalCount < 4) {
                mod = mod + 3;
            }
            numOfItems = numOfItems + mod; // first row
        }

        return numOfItems;
    }

    /**
     * Positions at or past normalCount take the offer branch only when a category is set. The last
     * three positions are offer cells, and because the total is a multiple of three, position % 3
     * runs 0, 1, 2 across them, giving types 6, 7 and 8. Earlier positions in that range are
     * holes.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // offers
        if (folderSettings != null && position >= normalCount) {
            int offerCells = 3;
            if (position < getItemCount() - offerCells) {
                viewType = 3; // hole
            } else {
                if (offers != null && offers.size() != 0) {
                    if (position % 3 == 0) {
                        viewType = 6; // first offer
                    } else if (position % 3 == 1) {
                        viewType = 7; // second offer
                    } else {
                        viewType = 8; // third offer
                    }
                } else {
                    // Without offers, the middle cell of the last row shows a progress bar and the
                    // other two stay empty.
                    if (position % 3 == 1) {
                        viewType = 9;
                    } else {
                        viewType = 3; // hole
                    }
                }
            }
        } else {
            AppInfo appInfo = items.get(position);

            if (appInfo.isDisabled) {
                viewType = 3; // hole
            } else {
                // A non-zero viewType on the item takes precedence over the regular and badge
                // choices below.
                if (appInfo.viewType != 0) {
                    viewType = appInfo.viewType;
                } else if (appInfo.isSelected || !appInfo.isLocked || !badgesEnabled) {
                    viewType = appInfo.visible ? 1 : 2; // regular or regular_x
                } else {
                    viewType = appInfo.visible ? 4 : 5; // badge or badge_x
                }
            }
        }

        return viewType;
    }


    /**
     * Inflates the layout for a view type without attaching it, so the RecyclerView can add it
     * itself. Types 7 and 8 share the middle offer layout, and unknown types fall back to the
     * regular cell.
     */
    public CellViewHolder createCell(ViewGroup viewGroup, int viewType) {
        int layout;

        switch (viewType) {
            case 1:
                layout = R.layout.cell_item_regular;
                break;

            case 2:
                layout = R.layout.cell_item_regular_x;
                break;

            case 3:
                layout = R.layout.cell_item_empty;
                break;

            case 4:
                layout = R.layout.cell_item_badge;
                break;

            case 5:
                layout = R.layout.cell_item_badge_x;
                break;

            case 6:
                layout = R.layout.folder_item_left;
                break;

            case 7:
                layout = R.layout.folder_item_middle;
                break;

            case 8:
                layout = R.layout.folder_item_middle;
                break;

            case 9:
                layout = R.layout.cell_item_progress_bar;
                break;

            case 100:
                layout = R.layout.cell_item_calendar;
                break;

            case 101:
                layout = R.layout.cell_item_clock;
                break;

            case 102:
                layout = R.layout.cell_item_weather;
                break;

            case 103:
                layout = R.layout.cell_item_boost;
                break;

            // Type 104 falls through to share the shuffle layout with 105.
            case 104:

            case 105:
                layout = R.layout.cell_item_shuffle;
                break;

            default:
                layout = R.layout.cell_item_regular;
        }

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        return new CellViewHolder(view, viewType);
    }

    /**
     * Only recycling removes a view from attachedViews, so detached views stay there until
     * recycled and are still reached by the pause, resume and removal loops.
     */
    public void recycleCell(CellViewHolder holder) {
        attachedViews.remove(holder.itemView);
        super.onViewRecycled(holder);
    }

    public void attachCell(CellViewHolder holder) {
        // The contains check keeps each view in the list once, so a reattached view is not handled
        // twice by the animation loops.
        if (!attachedViews.contains(holder.itemView))
            attachedViews.add(holder.itemView);
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Binds by holder.getAdapterPosition() rather than the passed position. Positions past the end
     * of items carry no AppInfo; among those, only offer and progress cells (type 6 or more) are
     * bound, and holes return at once.
     */
    public void bindCell(CellViewHolder holder, int position) {
        int adapterPosition = holder.getAdapterPosition();

        AppInfo appInfo = null;
        if (adapterPosition < items.size()) {
            appInfo = items.get(adapterPosition);
        } else if (getItemViewType(adapterPosition) < 6 ) {
            return;
        }

        // animateRemovedApp matches views on this app tag; offer and progress cells get null here.
        holder.itemView.setTag(R.string.tag_app_data, appInfo);
        holder.itemView.setTag(R.string.tagPositionNum, adapterPosition);
        if (holder.label != null) {
            holder.label.setTextColor(IconThemeManager.iconLabelColor);
        }

        AdItem offer = null;
        switch (getItemViewType(adapterPosition)){
            case 1: // regular
                if (appInfo != null && appInfo.label != null) {
                    bindApp(holder, appInfo);
                }
                break;

            case 2: // regular with remove button
                if (holder.closeButton != null) {
                    holder.closeButton.setVisibility(MainActivity.sWobbleMode ? View.VISIBLE : View.INVISIBLE);
                    // The package name stored on the close button is what onRemoveClicked passes
                    // to the listener.
                    holder.closeButton.setTag(appInfo.packageName);
                }
                if (items.get(adapterPosition).isSelected) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.INVISIBLE);
                }
                if (appInfo != null && appInfo.label!= null) {
                    bindApp(holder, appInfo);
                }
                break;

            case 4: // badge
                appInfo = items.get(adapterPosition);
                if (appInfo != null && appInfo.label != null) {
                    holder.badgeCount.setText(NotificationBadgeHelper.getBadgeText(appInfo.packageName));
                    bindApp(holder, appInfo);
                }
                break;

            case 5: // badge_x
                if (holder.closeButton != null) {
                    holder.closeButton.setVisibility(MainActivity.sWobbleMode ? View.VISIBLE : View.INVISIBLE);
                    holder.closeButton.setTag(appInfo.packageName);
                }
                if (items.get(adapterPosition).isSelected) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                }
                appInfo = items.get(adapterPosition);
                if (appInfo != null && appInfo.label != null) {
                    holder.badgeCount.setText(NotificationBadgeHelper.getBadgeText(appInfo.packageName));
                    bindApp(holder, appInfo);
                }
                break;

            // Takes the first offer and fades its icon and label in after 200 ms. offer is then
            // non-null, so case 7 below skips its own lookup and only binds it.
            case 6: // folder_item_left
                if (offers != null) {
                    offer = offers.get(0);
                    holder.iconView.animate().alpha(1.0f).setStartDelay(200).setDuration(300).start();
                    holder.label.animate().alpha(1.0f).setStartDelay(200).setDuration(300).start();
                }
                // falls through to bind the first offer

            case 7: // folder_item_middle
                // When type 7 is reached directly, offer is still null, so the second offer is
                // taken with a later 400 ms fade that staggers it after the first. With a single
                // offer, the cell is left unbound.
                if (offers != null) {
                    if (offer == null) {
                        if (offers.size() == 1) {
                            break;
                        }
                        offer = offers.get(1);
                        holder.iconView.animate().alpha(1.0f).setStartDelay(400).setDuration(300).start();
                        holder.label.animate().alpha(1.0f).setStartDelay(400).setDuration(300).start();
                    }
                    holder.itemView.animate().alpha(1.0f).setDuration(400).start();
                    // This tag is what onClick hands to AdItem.handleClick.
                    holder.itemView.setTag(R.string.tag_offer, offer);
                    holder.label.setText(offer.getTitle());
                    String icon_image_uri = offer.getImageUrl();
                    if (icon_image_uri != null) {
                        // Picasso loads the image asynchronously into the icon view with the
                        // rounded transformation; nothing is loaded when the offer has no image
                        // URL.
                        Picasso.with(holder.itemView.getContext()).load(Uri.parse(icon_image_uri)).transform(new RoundedPaletteTransformation(20, 5)).into(holder.iconView);
                    }
                }
                break;

            case 8: // folder_item_middle
                if (offers != null) {
                    // adItem starts null, so the third offer is always looked up here, and the
                    // cell stays unbound when fewer than three offers exist.
                    AdItem adItem = null;
                    if (adItem == null) {
                        if (offers.size() < 3) {
                            break;
                        }
                        adItem = offers.get(2);
                        holder.iconView.animate().alpha(1.0f).setStartDelay(400).setDuration(300).start();
                        holder.label.animate().alpha(1.0f).setStartDelay(400).setDuration(300).start();
                    }
                    holder.itemView.animate().alpha(1.0f).setDuration(400).start();
                    holder.itemView.setTag(R.string.tag_offer, adItem);
                    holder.label.setText(adItem.getTitle());
                    String icon_image_uri = adItem.getImageUrl();
                    if (icon_image_uri != null) {
                        Picasso.with(holder.itemView.getContext()).load(Uri.parse(icon_image_uri)).transform(new RoundedPaletteTransformation(20, 5)).into(holder.iconView);
                    }
                }
                break;

            case 100: // calendar
                holder.label.setText(appInfo.label);
                // The month abbreviation and two-digit day are formatted from the current time in
                // the default locale, so the cell shows the date of its last bind.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
                holder.monthView.setText(monthFormat.format(calendar.getTime()));
                holder.dayView.setText(dateFormat.format(calendar.getTime()));
                break;

            case 101: // clock
                holder.label.setText(appInfo.label);
                break;

            case 102: // weather
                holder.weatherView.showIconAndText(WidgetSettings.iconResource, WidgetSettings.placeholder, 1500);
                holder.label.setText(appInfo.label);
                break;

            case 103: // boost
                holder.label.setText(appInfo.label);
                break;

            case 104: // shuffle
                holder.label.setText(appInfo.label);
                break;


            case 105: // ad icon
                // Each bind asks AdManager for an ad and writes its title and image URL into the
                // item itself, so the AppInfo in the list carries the ad's data afterwards. When
                // no ad is returned, the cell's label and icon are left as they were.
                AdItem adItem = AdManager.pickAdIcon(holder.itemView.getContext());
                if (adItem != null) {
                    holder.itemView.setTag(R.string.tag_offer, adItem);
                    appInfo.label = adItem.getTitle();
                    appInfo.iconUri = adItem.getImageUrl();
                    holder.label.setText(appInfo.label);
                    Picasso.with(holder.itemView.getContext()).load(appInfo.iconUri == null ? null : Uri.parse(appInfo.iconUri)).into(holder.iconView);
                }
                break;


        }

        // Only holders that built an edit animator get here. In wobble mode the animator runs;
        // otherwise it is ended and the view is reset through AnimationHelper. The row height from
        // ScreenParams is applied to these same cells.
        if (holder.animator != null) {
            if (MainActivity.sWobbleMode) {
                if (!holder.animator.isRunning()) {
                    holder.animator.start();
                }
            } else {
                holder.animator.end();
                AnimationHelper.resetView(holder.itemView);
            }
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, ScreenParams.getItemHeightMarginPx());
            holder.itemView.setLayoutParams(params);
        }
    }

    /**
     * Header items load their icon unchanged and pop when animateIcons is set, without touching
     * the new badge. Other items load a rounded icon, with radius and padding from dimension
     * resources, except system apps, which load unchanged. They then pop and show or hide the new
     * badge according to isSelected. The label is set in both cases.
     */
    private void bindApp(CellViewHolder holder, AppInfo item) {
        if (item.isHeaderItem) {
            Picasso.with(holder.iconView.getContext()).load(Uri.parse(item.iconUri)).into(holder.iconView);
            if (animateIcons) {
                AnimationHelper.startScaleAnimation(holder.iconView, 0.8f, 0.8f, 400);
            }
        } else {
            int imageRadius = (int) holder.iconView.getContext().getResources().getDimension(R.dimen.default_icon_round_corners);
            int padding = (int) holder.iconView.getContext().getResources().getDimension(R.dimen.default_item_padding);
            if (item.isSystem) {
                Picasso.with(holder.iconView.getContext()).load(Uri.parse(item.iconUri)).into(holder.iconView);
            } else {
                Picasso.with(holder.iconView.getContext()).load(Uri.parse(item.iconUri)).transform(new RoundedPaletteTransformation(imageRadius, padding)).into(holder.iconView);
            }
            animateIconPop(holder.iconView);
            if (item.isSelected) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else if (holder.newBadge != null) {
                holder.newBadge.setVisibility(View.INVISIBLE);
            }
        }
        holder.label.setText(item.label);
    }

    /**
     * Scales the icon only while the static animateIcons flag is still set.
     */
    private void animateIconPop(View iconView) {
        if (animateIcons) {
            AnimationHelper.startScaleAnimation(iconView, 0.8f, 0.8f, 400);
        }
    }

    /**
     * Callbacks owned by the host: removal comes from the close button, and selection comes from a
     * normal click with the header flag passed along.
     */
    public interface ItemListener {
        void onRemoveRequested(String packageName);
        void onItemSelectedFlagged(String packageName, boolean isHeaderItem);
    }

    /**
     * The preference is read on each call, but the animator is built only once per holder, so a
     * later change of mode does not reach existing holders.
     */
    private void createCellAnimator(CellViewHolder holder, int position) {
        int animationMode = PreferencesHelper.getInt(editAnimationKey, 0);
        if (holder.animator == null) {
            holder.animator = AnimationHelper.createAnimatorByType(holder.itemView, animationMode, position);
        }
    }

    /**
     * Used when entering edit mode. For every tracked cell with a holder and an animator, it shows
     * the remove button and starts the animator if it is idle. Holes carry no holder tag and are
     * skipped.
     */
    private void resumeAnimations() {
        for (View view : attachedViews) {
            CellViewHolder viewHolder = (CellViewHolder) view.getTag(R.string.tagViewHolder);
            if (viewHolder != null && viewHolder.animator != null) {
                if (viewHolder.closeButton != null) {
                    viewHolder.closeButton.setVisibility(View.VISIBLE);
                }
                if (!viewHolder.animator.isRunning()) {
                    viewHolder.animator.start();
                }
            }
        }
    }

    /**
     * The reverse of resumeAnimations: it hides remove buttons, ends each animator and resets the
     * view through AnimationHelper.
     */
    public void pauseAnimations() {
        for (View view : attachedViews) {
            CellViewHolder viewHolder = (CellViewHolder) view.getTag(R.string.tagViewHolder);
            if (viewHolder != null && viewHolder.animator != null) {
                if (viewHolder.closeButton != null) {
                    viewHolder.closeButton.setVisibility(View.INVISIBLE);
                }
                viewHolder.animator.end();
                AnimationHelper.resetView(viewHolder.itemView);
            }
        }
    }

    /**
     * notFound stays true only when no attached view shows the app, and then the
     * list refreshes at once. Otherwise each matching view first scales and fades. Its alpha and
     * scale are restored before the refresh, because the view is reused.
     */
    public void animateRemovedApp(AppInfo app) {
        boolean notFound = true;
        for (View v : attachedViews) {
            Object data = v.getTag(R.string.tag_app_data);
            // Matching uses AppInfo.equals against the tag that bindCell stored, so only bound app
            // cells can match.
            if (data != null && data instanceof AppInfo && app.equals(data)) {
                notFound = false;
                Animator animator = AnimationHelper.scaleAndFade(v, 800, 400, 0.2f, new float[]{1.0f, 0.0f});
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setAlpha(1.0f);
                        v.setScaleX(1.0f);
                        v.setScaleY(1.0f);
                        notifyDataSetChanged();
                    }
                });
                animator.start();
            }
        }
        if (notFound) {
            notifyDataSetChanged();
        }
    }

    /**
     * The view stays in attachedViews; the only effect here is clearing the shared icon-pop flag.
     */
    public void detachCell(CellViewHolder holder) {
        animateIcons = false;
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Holds the subviews a cell type needs, and fields stay null for types that lack them. The
     * holder is also the click and long-click listener for its item view and remove button.
     */
    public class CellViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public Animator animator;
        private ImageView iconView;
        private TextView label;
        private ImageView newBadge;
        private ImageView closeButton;
        private TextView badgeCount;
        private TextView dayView;
        private TextView monthView;
        private CustomWeatherView weatherView;
        private CustomBoosterView boosterView;

        /**
         * Hole cells (type 3) get only the listeners. Without the holder tag, pauseAnimations and
         * resumeAnimations skip them.
         */
        public CellViewHolder(final View itemView, int viewType) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            if (viewType != 3) {
                label = itemView.findViewById(R.id.item_app_label);
                // These tags let code that holds only the view find its adapter and holder, as
                // pauseAnimations and resumeAnimations do.
                itemView.setTag(R.string.tagAdapter, AppGridAdapter.this);
                itemView.setTag(R.string.tagViewHolder, this);

                switch (viewType) {
                    case 1:
                    case 104:
                        createCellAnimator(this, getAdapterPosition());
                        break;

                    case 2:
                        newBadge = itemView.findViewById(R.id.icon_new);
                        closeButton = itemView.findViewById(R.id.icon_x);
                        closeButton.setOnClickListener(this);
                        createCellAnimator(this, getAdapterPosition());
                        break;

                    case 5:
                        closeButton = itemView.findViewById(R.id.icon_x);
                        closeButton.setOnClickListener(this);
                        newBadge = itemView.findViewById(R.id.icon_new);
                        // Falls through to the type 4 setup. The second createCellAnimator call
                        // does nothing because the animator is created only once per holder.
                        createCellAnimator(this, getAdapterPosition());
                        // falls through to the badge setup

                    case 4:
                        badgeCount = itemView.findViewById(R.id.badge_count_container);
                        iconView = itemView.findViewById(R.id.item_app_icon);
                        createCellAnimator(this, getAdapterPosition());
                        return;

                    // Offer cells 6 and 7 get no edit animator, so bindCell neither wobbles nor
                    // resizes them.
                    case 6:
                    case 7:
                        iconView = itemView.findViewById(R.id.item_app_icon);
                        newBadge = itemView.findViewById(R.id.icon_new);
                        return;

                    case 100:
                        monthView = itemView.findViewById(R.id.item_app_month);
                        dayView = itemView.findViewById(R.id.item_app_day);
                        createCellAnimator(this, getAdapterPosition());
                        return;

                    case 101:
                        createCellAnimator(this, getAdapterPosition());
                        return;

                    case 102:
                        weatherView = itemView.findViewById(R.id.weather_view);
                        createCellAnimator(this, getAdapterPosition());
                        return;


                    case 103:
                        // The boost cell's root view is the CustomBoosterView itself, which
                        // onClick later asks to start a boost.
                        boosterView = (CustomBoosterView) itemView;
                        boosterView.initViews();

                        createCellAnimator(this, getAdapterPosition());
                        return;

                    case 105:
                        iconView = itemView.findViewById(R.id.item_app_icon);
                        // Clears the image the layout supplies until bindCell loads the ad's icon.
                        iconView.setImageBitmap(null);
                        createCellAnimator(this, getAdapterPosition());
                        return;

                }
                // Reached by types 1, 2 and 104, and by any other non-hole type without a case,
                // such as 8 and 9; all of these need the icon and new-badge views.
                iconView = itemView.findViewById(R.id.item_app_icon);
                newBadge = itemView.findViewById(R.id.icon_new);
            }
        }

        /**
         * The remove button shares this listener, so its id is checked first. Holes ignore clicks;
         * offer and ad-icon cells hand their tagged AdItem to AdItem.handleClick with their
         * placement; boost and shuffle cells run their own action. Every other type continues to
         * the app path below.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.icon_x) {
                onRemoveClicked(view);
                return;
            }

            switch (getItemViewType()) {
                case 3:
                    return;

                case 6:
                case 7:
                case 8:
                    AdItem adItem = (AdItem) view.getTag(R.string.tag_offer);
                    AdItem.handleClick(view.getContext(), adItem, AdManager.AdPlacement.FOLDER);
                    return;

                case 103:
                    boosterView.startBoost(label);
                    return;


                case 104: // shuffle

                    // Requires the icon drawable to be a LevelListDrawable whose level-1 child is
                    // an AnimationDrawable. The level is set before getCurrent, so the animation
                    // is the child returned.
                    LevelListDrawable levelList = (LevelListDrawable) iconView.getDrawable();
                    iconView.setImageLevel(1); // Display image 1 in the level list drawable
                    AnimationDrawable progressAnimation = (AnimationDrawable) levelList.getCurrent();
                    progressAnimation.start();

                    // The progress animation plays for 2250 ms before the shuffle ad is shown, and
                    // the icon then goes back to level 0.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            iconView.setImageLevel(0);
                            AdManager.showShuffleAd(view.getContext());
                        }
                    }, 2250);

                    return;

                case 105: // ad icon
                    Object adObject = view.getTag(R.string.tag_offer);
                    if (adObject != null && adObject instanceof AdItem) {
                        AdItem.handleClick(view.getContext(), (AdItem) adObject, AdManager.AdPlacement.AD_ICON);
                    }
                    return;

            }


            // The click gesture animation is skipped in wobble mode, where the edit animator
            // already moves the view.
            if (!MainActivity.sWobbleMode) {
                Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.on_click_gesture);
                view.startAnimation(animation);
            }

            int itemPosition = getAdapterPosition();
            // The bounds check drops clicks on holders that are no longer bound and on cells past
            // the app list.
            if (itemPosition != RecyclerView.NO_POSITION && itemPosition > -1 && itemPosition < items.size()) {
                AppInfo selectedItem = items.get(itemPosition);

                selectedItem.rank++;
                listener.onItemSelectedFlagged(selectedItem.packageName, selectedItem.isHeaderItem);
                // The selected flag and the new badge are cleared on the first click, so later
                // binds show no new badge.
                if (selectedItem.isSelected) {
                    newBadge.setVisibility(View.GONE);
                    selectedItem.isSelected = false;
                }
                if (selectedItem.isLocked)
                    NotificationBadgeHelper.updateBadgeCount(view.getContext(), selectedItem.packageName, null);
            }
        }

        /**
         * sSkipFolderClose is set before the listener runs; the package name comes from the close
         * button's tag, set in bindCell.
         */
        private void onRemoveClicked(View view) {
            MainActivity.sSkipFolderClose = true;
            String packageName = (String) view.getTag();
            listener.onRemoveRequested(packageName);
        }

        /**
         * Offer and hole cells consume the long press without any action. When the lock preference
         * is on, the press is left unconsumed. Otherwise, the first long press enters wobble mode,
         * and every long press on a bound cell then starts a drag.
         */
        @Override
        public boolean onLongClick(View view) {
            int viewType = getItemViewType();
            if (viewType == 6 || viewType == 7 || viewType == 8 || viewType == 3) {
                return true; // offer or empty
            }

            if (PreferencesHelper.getBoolean(R.string.key_lock, false)) {
                return false;
            }

            if (!MainActivity.sWobbleMode) {
                MainActivity.sWobbleMode = true;
                gridView.enableEditing();

                // The cast requires the view's context to be a MainActivity; the AppAdapter comes
                // from the tag on gridView.sourceView.
                AppAdapter appAdapter = (AppAdapter) gridView.sourceView.getTag(R.string.tagAdapter);
                MainActivity activity = (MainActivity) view.getContext();
                activity.startWobbleFlow(appAdapter);
                // Starts the wobble animators of cells that are already attached; otherwise
                // bindCell would start them only on their next bind.
                resumeAnimations();
            }

            // A cell that is no longer bound has no position to drag, so the press is not
            // consumed. Otherwise, the drag's clip label carries the position as text, the view
            // itself travels as local state, and its tagSectionNum is set to -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }

            // Drag and drop
            view.startDrag(ClipData.newPlainText("" + getAdapterPosition(), ""), new ItemDragShadow(view), view, 0);

            // Drop indicator
            view.setTag(R.string.tagSectionNum, -1);
            return true;
        }




    }



}
