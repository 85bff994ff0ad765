/*
 * Feeds a RecyclerView of app entries from a list of AppInfo, inflating one of four layouts per
 * entry and turning taps into calls on an OnAppActionListener. getItemViewType picks the layout
 * from the entry's flags, createHolder inflates it, and bindHolder fills in the icon and label,
 * loading icons through Picasso. A tap runs a short shrink-and-fade animation and reports the
 * click only once that animation ends, re-reading the entry at the holder's current adapter
 * position. A long press on a regular entry opens a menu that can request removal or open the
 * system's app details screen.
 */
package com.selsarix.i7launcher.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.IconThemeManager;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.transform.picasso.RoundedPaletteTransformation;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference. setItems swaps it, and the positions reported to the listener index into
     * it.
     */
    private ArrayList<AppInfo> items;
    /**
     * Read from a dimension resource in pixels and truncated to int by the cast. It is handed to
     * the icon transformation for non-system apps.
     */
    private int iconPadding;
    private OnAppActionListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Callbacks for what a tap or a menu choice asks for; the adapter itself launches nothing and
     * removes nothing from the list.
     */
    public interface OnAppActionListener {
        void onPackageClicked(String packageName);

        /**
         * position is the adapter position captured when the popup menu was opened.
         */
        void onPackageRemoveRequested(String packageName, int position);

        /**
         * Receives the position stored in the row's tag, which custom entries report instead of a
         * package name.
         */
        void onPositionClicked(int position);
    }

    public AppListAdapter(ArrayList<AppInfo> items, OnAppActionListener listener) {
        this.listener = listener;
        this.items = items;
        iconPadding = (int) AppContext.getInstance().getContext().getResources()
                .getDimension(R.dimen.default_item_padding);
    }

    @Override
    public int getItemViewType(int position) {
        AppInfo appInfo = items.get(position);
        // Flags are checked in order, so header wins over footer and footer wins over custom. An
        // entry with both hasHeader and hasFooter set gets 0, one with only isCustom gets 3, and a
        // plain entry gets 2.
        return appInfo.hasHeader ? 0 : appInfo.hasFooter ? 1 : appInfo.isCustom ? 3 : 2;
    }

    public AppViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Type 0, and any type not listed below, falls through to the empty layout.
        int layoutId = R.layout.allapps_item_empty;
        switch (viewType) {
            case 2:
                layoutId = R.layout.allapps_item_regular;
                break;
            case 3:
                layoutId = R.layout.allapps_item_ad;
                break;
            case 1:
                layoutId = R.layout.allapps_item_category;
                break;
        }
        itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new AppViewHolder(itemView, viewType);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView iconView;
        private TextView labelView;

        public AppViewHolder(View itemView, int viewType) {
            super(itemView);
            // Header holders get no click handling and leave iconView and labelView null.
            // bindHolder tolerates this because it binds nothing for type 0.
            if (viewType != 0) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                labelView = itemView.findViewById(R.id.item_app_label);
                iconView = itemView.findViewById(R.id.item_app_icon);
            }
        }

        @Override
        public void onClick(View view) {
            // The type is read now and passed along, so finishClick acts on the kind of row that
            // was tapped.
            animateClick(view, getItemViewType());
        }

        private void animateClick(final View view, final int viewType) {
            int animSpeed = 50;
            float scaleValue = .9f;
            view.animate().scaleX(scaleValue).scaleY(scaleValue).setDuration(animSpeed).start();
            // The click is delivered only from onAnimationEnd, after the 50 ms shrink to 90 %
            // scale and half alpha.
            view.animate().scaleX(scaleValue).scaleY(scaleValue).alpha(.5f).setDuration(animSpeed)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finishClick(view, viewType);
                        }
                    }).start();
        }

        private void finishClick(View view, int viewType) {
            // The animator is shared per view, so the listener must be cleared first. Otherwise
            // the end of the restoring animation would call finishClick again and report the click
            // over and over.
            view.animate().setListener(null);
            view.animate().scaleX(1).scaleY(1).alpha(1).setDuration(50).start();
            switch (viewType) {
                case 2:
                case 3:
                    // NO_POSITION means the row was removed or is awaiting layout since the tap,
                    // so the click is dropped.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AppInfo appInfo = items.get(getAdapterPosition());
                        Logger.logDebug("Counter: " + appInfo.rank);
                        if (appInfo.isCustom) {
                            // Custom items report the position tagged in bindHolder; the cast
                            // relies on that tag being set for every custom item.
                            int positionNum = (int) itemView.getTag(R.string.tagPositionNum);
                            listener.onPositionClicked(positionNum);
                        } else {
                            listener.onPackageClicked(appInfo.packageName);
                        }
                        break;
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A custom entry with the regular type falls through to default and returns false, so
            // the long press goes unhandled.
            switch (getItemViewType()) {
                case 2:
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return false;
                    if (!items.get(getAdapterPosition()).isCustom) {
                        showPopupMenu(view);
                        return true;
                    }
                default:
                    return false;
            }
        }

        private void showPopupMenu(View view) {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.getMenuInflater().inflate(R.menu.pop_up_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                // The item and its position are captured when the menu opens.
                final int position = getAdapterPosition();
                final AppInfo appInfo = items.get(position);

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        // Removal is requested only for non-custom entries. The listener gets the
                        // captured position so it can drop that row.
                        case R.id.uninstall:
                            Logger.logDebug("delete clicked");
                            if (!appInfo.isCustom)
                                listener.onPackageRemoveRequested(appInfo.packageName, position);
                            break;
                        case R.id.app_detail:
                            // Opens the system settings screen for this package.
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from the application context, not from an activity.
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + appInfo.packageName));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.getInstance().getContext().startActivity(intent);
                            break;
                    }
                    // Returns true for any menu item, marking the click as consumed.
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    public void bindHolder(AppViewHolder holder, int position) {
        AppInfo appInfo = items.get(position);
        if (appInfo.isCustom) {
            // Tagged with its position; the listener maps it to the shortcut it shows.
            holder.itemView.setTag(R.string.tagPositionNum, position);
        }
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 2:
            case 3:
                // A missing or empty icon URI clears the image instead of loading one.
                if (appInfo.iconUri != null && !appInfo.iconUri.isEmpty()) {
                    // System apps' icons are shown as loaded; others go through
                    // RoundedPaletteTransformation with iconPadding. Custom (type 3) rows load at
                    // low priority so regular icons fill in first.
                    if (appInfo.isSystem) {
                        Picasso.with(holder.iconView.getContext()).load(Uri.parse(appInfo.iconUri))
                                .priority(viewType == 3 ? Picasso.Priority.LOW : Picasso.Priority.HIGH).into(holder.iconView);
                    } else {
                        Picasso.with(holder.iconView.getContext()).load(Uri.parse(appInfo.iconUri))
                                .priority(viewType == 3 ? Picasso.Priority.LOW : Picasso.Priority.HIGH)
                                .transform(new RoundedPaletteTransformation(25, iconPadding)).into(holder.iconView);
                    }
                } else {
                    // Holders are recycled, so a request still pending from an earlier bind would
                    // otherwise drop its image into this row later.
                    Picasso.with(holder.iconView.getContext()).cancelRequest(holder.iconView);
                    holder.iconView.setImageDrawable(null);
                }
                holder.labelView.setText(appInfo.label);
                holder.labelView.setTextColor(IconThemeManager.iconLabelColor);
                break;
            case 1:
                // A nonzero viewType on a footer entry is passed to Picasso as a resource id and
                // shown as an image with an empty label. Zero shows the entry's label text and no
                // image.
                if (appInfo.viewType != 0) {
                    Picasso.with(holder.iconView.getContext()).load(appInfo.viewType).into(holder.iconView);
                    holder.labelView.setText("");
                    holder.labelView.setTextColor(IconThemeManager.iconLabelColor);
                } else {
                    holder.iconView.setImageDrawable(null);
                    holder.labelView.setText(appInfo.label);
                    holder.labelView.setTextColor(IconThemeManager.iconLabelColor);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list without notifying the RecyclerView, so the caller has to issue a notify
     * call for the change to appear.
     */
    public void setItems(ArrayList<AppInfo> appInfos) {
        items = appInfos;
    }
}
