/*
 * Backs a RecyclerView of apps mixed with header and footer rows, where tapping an app row toggles
 * its disabled flag. Each AppInfo's hasHeader and hasFooter flags pick a view type. The type
 * decides which layout is inflated, which views the holder looks up, and how binding draws the
 * row. The same list is used for counting, typing, binding and clicks, so a click changes AppInfo
 * objects that later binds read.
 */
package com.selsarix.i7launcher.ui.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.IconThemeManager;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.transform.picasso.RoundedPaletteTransformation;

import java.util.ArrayList;

/**
 * For the All Apps RecyclerView
 */
public class AllAppsAdapter extends RecyclerView.Adapter<AllAppsAdapter.AllAppsViewHolder> {

	/**
	 * The caller's list, held by reference; adapter positions index straight into it.
	 */
	private ArrayList<AppInfo> apps;

	//---Configuration---
	public AllAppsAdapter(ArrayList<AppInfo> apps) {
		this.apps = apps;
	}

	/**
	 * Only swaps the reference; rows redraw once the RecyclerView is notified of the change.
	 */
	public void setApps(ArrayList<AppInfo>apps) {
		this.apps = apps;
	}

	//---Standard stuff---
	//Gets count of how many items this category has
	public int getItemCount() {
		return apps.size();
	}

	//Returns which type of view to display
	public int getItemViewType(int position) {
		AppInfo app = apps.get(position);
		// Header wins over footer: hasHeader true gives 0, otherwise hasFooter true gives 1,
		// otherwise a plain app gives 2. For example, hasHeader false with hasFooter true yields
		// 1.
		return (app.hasHeader) ? 0 : ((app.hasFooter) ? 1 : 2);
	}

	public AllAppsViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
		int layout;
		// Type 1 inflates the category layout, type 2 the app layout, and 0 or any other value the
		// empty layout.
		switch (viewType) {
			case 1:
			layout = R.layout.allapps_item_category;
			break;
			case 2:
			layout = R.layout.hide_apps_item;
			break;
			case 0:
			default:
			layout = R.layout.allapps_item_empty;
		}
		View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		return new AllAppsViewHolder(itemView, viewType);
	}

	public class AllAppsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private ImageView icon;
		private TextView label;
		private ImageView badge;

		public AllAppsViewHolder(View itemView, int viewType) {
			super(itemView);
			// Type 0 rows use the empty layout, so icon, label and badge stay null and must not be
			// touched for those rows.
			if (viewType != 0) {
				itemView.setOnClickListener(this);

				label = itemView.findViewById(R.id.item_app_label);
				icon = itemView.findViewById(R.id.item_app_icon);
				badge = itemView.findViewById(R.id.icon_image_v);
			}
		}

		@Override
		public void onClick(View view) {
			int pos = getAdapterPosition();
			// A row that was removed or is pending layout reports NO_POSITION, so the click is
			// dropped instead of indexing the list with -1.
			if (pos != RecyclerView.NO_POSITION) {
				int viewType = getItemViewType();
				View icon = view.findViewById(R.id.item_app_icon);
				apps.get(getAdapterPosition()).isDisabled = true;
				AppInfo app = apps.get(getAdapterPosition());
				switch (viewType) {
					case 2:
					// The icon's opacity is the toggle state. Full opacity flips to half with the
					// badge hidden, and half flips back to full with the badge shown. isDisabled
					// is stored so a rebind draws the same state.
					if (icon.getAlpha() == 1.0f) {
						icon.setAlpha(0.5f);
						label.setAlpha(0.5f);
						app.isDisabled = false;
						badge.setVisibility(View.INVISIBLE);
					} else {
						icon.setAlpha(1.0f);
						label.setAlpha(1.0f);
						badge.setVisibility(View.VISIBLE);
						app.isDisabled = true;
					}
				}
			}
		}
	}

	//---Actual rendering---
	@Override
	public void onBindViewHolder(AllAppsViewHolder holder, int position) {
		bindAppViewHolder(holder, position);
	}

	//Renders item of ViewHolder
	public void bindAppViewHolder(AllAppsViewHolder holder, int position) {

		//Tag the view with its position
		holder.itemView.setTag(R.string.tagPositionNum, position);

		AppInfo app = apps.get(position);

		// Type 0 falls to default and binds nothing, matching a holder that looked up no views.
		switch (getItemViewType(position)) {

			case 1: //Categories
			// A nonzero viewType is handed to Picasso in place of an icon URI and the label is blanked.
			// Zero shows only the label text.
			if (app.viewType != 0) {
				//Categories
				Picasso.with(holder.icon.getContext()).load(app.viewType).into(holder.icon);
				holder.label.setText("");
			} else {
				holder.icon.setImageDrawable(null);
				holder.label.setText(app.label);
				holder.label.setTextColor(IconThemeManager.iconLabelColor);
			}
			break;

			case 2: //Apps
			if (app.isSystem) {
				Picasso.with(holder.icon.getContext())
						.load(Uri.parse(app.iconUri)).into(holder.icon);
			} else {
				Picasso.with(holder.icon.getContext())
						.load(Uri.parse(app.iconUri)).transform(new RoundedPaletteTransformation(25, 5)).into(holder.icon);
			}
			holder.label.setText(app.label);
			holder.label.setTextColor(IconThemeManager.iconLabelColor);
			// Mirrors the click toggle: isDisabled true draws full opacity with the badge, and
			// false draws half opacity with the badge hidden, so recycled rows keep the state set
			// by taps.
			if (app.isDisabled) {
				holder.label.setAlpha(1.0f);
				holder.icon.setAlpha(1.0f);
				holder.badge.setVisibility(View.VISIBLE);
			} else {
				holder.label.setAlpha(0.5f);
				holder.icon.setAlpha(0.5f);
				holder.badge.setVisibility(View.INVISIBLE);
			}
			break;

			default:
			break;
		}
	}

	//---Override parent class methods---
	//onCreateViewHolder is invoked when the layout manager wants to put a new element on screen
	@Override
	public AllAppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createAppViewHolder(parent, viewType);
	}
}
