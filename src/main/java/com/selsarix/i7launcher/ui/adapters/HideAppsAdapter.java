package com.selsarix.i7launcher.ui.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.MainActivity;

/**
 * Lists a category's apps for hiding; each row is one app, and clicks are reported to the listener
 * by package name.
 */
public class HideAppsAdapter extends RecyclerView.Adapter<HideAppsAdapter.HideAppsViewHolder> {

	private final AppCategory appCollection; //Stores what this is holding

	private HideAppsListener listener;

	private AdManager.AdCategory folderSettings;

	//Providing implementation for clicks
	public interface HideAppsListener {
		//Will be triggered if item clicked
		void onItemClicked(String packageNameOrLabel, boolean isHeaderItem);
	}

	public HideAppsAdapter(final AppCategory apps,
			HideAppsListener listener, AdManager.AdCategory adSettings) {
		appCollection = apps;
		this.listener = listener;
	}

	//---Standard stuff---
	//Gets count of how many items this category has
	public int getItemCount() {
		// With folder settings set, the count is padded to full rows of three plus one extra row.
		// For example, 7 apps gives 7 % 3 = 1, so 9, then 12. Without folder settings it equals
		// the app count.
		int numApps = appCollection.apps.size();
		if (folderSettings != null) {
			//Fill up to the nearest row of three
			switch (numApps % 3) {
				case 1: //Two free spaces left on this row
				numApps += 2;
				break;
				case 2: //One free space left on this row
				numApps += 1;
				break;
				default: //Row already full
				break;
			}
			//Add one more full row
			numApps += 3;
		}
		return numApps;
	}

	//Returns which type of view to display
	public int getItemViewType(int position) {
		// Every position reports type 1, so holders always look up the label, icon and badge
		// views.
		return 1;
	}

	//---Configuring different layouts---
	public HideAppsViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.hide_apps_folder_item, parent, false);

		return new HideAppsViewHolder(itemView, viewType);
	}

	//Holder
	public class HideAppsViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		private ImageView icon;
		private TextView label;
		private ImageView newBadge;

		public HideAppsViewHolder(View itemView, int viewType) {
			super(itemView);
			itemView.setOnClickListener(this);

			//View type 3 has no label or icon views to look up
			if (viewType != 3) {
				label = itemView.findViewById(R.id.item_app_label);
				// The adapter and holder are stored as tags so code holding only the view can
				// reach both.
				itemView.setTag(R.string.tagAdapter, HideAppsAdapter.this);
				itemView.setTag(R.string.tagViewHolder, this);
				icon = itemView.findViewById(R.id.item_app_icon);
				newBadge = itemView.findViewById(R.id.icon_new);
			}
		}

		//Invoked when a click occurs
		@Override
		public void onClick(View view) {
			//Click animation, skipped in wobble mode
			if (!MainActivity.sWobbleMode) {
				Animation clickAnim = AnimationUtils.loadAnimation(
						view.getContext(), R.anim.on_click_gesture);
				view.startAnimation(clickAnim);
			}
			ImageView newBadge = view
					.findViewById(R.id.icon_new);
			// A click that lands between a change and the next layout gets NO_POSITION and is
			// ignored.
			int pos = getAdapterPosition();

			//Pass the clicked app to the listener and clear its new badge
			if (pos != RecyclerView.NO_POSITION) {

				AppInfo appInfo = HideAppsAdapter.this.appCollection.apps.get(pos);
				listener.onItemClicked(appInfo.packageName, appInfo.isHeaderItem);
				// The badge is cleared once per app. After this click isSelected stays false, so
				// later binds no longer show it.
				if (appInfo.isSelected) {
					newBadge.setVisibility(View.GONE);
					appInfo.isSelected = false;
				}
			}
		}
	}

	//---Actual rendering---
	@Override
	public void onBindViewHolder(HideAppsViewHolder holder, int position) {
		bindItemView(holder, position);
	}

	//Renders item of ViewHolder
	public void bindItemView(HideAppsViewHolder holder, int position) {
		AppInfo app = null;
		//Positions past the end of the list have no app
		if (position < appCollection.apps.size()) {
			app = appCollection.apps.get(position);
		}

		// Each bind re-tags the view with its current position, so a recycled view never carries
		// an old one.
		holder.itemView.setTag(R.string.tagPositionNum, position);

		switch (getItemViewType(position)) {

			// Handling apps
			case 1:
			if (app != null && app.label != null) {

				//Set list item's app icon
				Picasso.with(holder.icon.getContext())
						.load(Uri.parse(app.iconUri)).into(holder.icon);

				holder.label.setText(app.label);
				//Show a new badge if we've been flagged as being new
				if (appCollection.apps.get(position).isSelected) {
					holder.newBadge.setVisibility(View.VISIBLE);
				} else {
					holder.newBadge.setVisibility(View.GONE);
				}
			}
			break;

			default:
			break;
		}
	}

	//---Override parent class methods---
	//onCreateViewHolder is invoked when the layout manager wants to put a new element on screen
	@Override
	public HideAppsViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return createItemViewHolder(parent, viewType);
	}
}
