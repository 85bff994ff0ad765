/*
 * Lists scroll effects as rows of a name and an icon, with one row marked as chosen. Binding marks
 * the row whose position equals SetScrollingActivity.scrollAnimationId and remembers its indicator
 * and position. A tap reports the position to the listener and moves the indicator directly.
 * refresh then rebinds the previously and currently chosen rows so the marks follow the static id.
 */
package com.selsarix.i7launcher.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.ui.activities.settings.SetScrollingActivity;

public class ScrollEffectAdapter extends RecyclerView.Adapter<ScrollEffectAdapter.ScrollEffectViewHolder> {

	private String[] effectNames;

	/**
	 * Parallel to effectNames by index; with ten entries here, a names array longer than ten makes
	 * binding read past the end.
	 */
	private int[] effectIcons = {
			R.drawable.ic_scroll, R.drawable.ic_grow_slide_in, R.drawable.ic_grow_slide_out,
			R.drawable.ic_cube, R.drawable.ic_smoosh, R.drawable.ic_cycle_down,
			R.drawable.ic_cycle_up, R.drawable.ic_grow, R.drawable.ic_zoom,
			R.drawable.ic_silent_scroll};
	private ScrollEffectListener listener;
	/**
	 * Position and indicator view of the row last marked as chosen; binding sets both, and clicks
	 * update the indicator.
	 */
	private int selectedPosition;
	private ImageView selectedIcon;

	public interface ScrollEffectListener {
		void onEffectSelected(int position);
	}

	public ScrollEffectAdapter(String[] effectNames, ScrollEffectListener listener) {
		this.listener = listener;
		this.effectNames = effectNames;
	}

	@Override
	public ScrollEffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createEffectViewHolder(parent, viewType);
	}

	public ScrollEffectViewHolder createEffectViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.scroll_effect_item, parent, false);

		return new ScrollEffectViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ScrollEffectViewHolder holder, int position) {
		bindEffectViewHolder(holder, position);
	}

	public void bindEffectViewHolder(ScrollEffectViewHolder holder, int position) {
		// The index comes from the holder's adapter position, not from the position argument.
		int adapterPosition = holder.getAdapterPosition();
		if (holder.label != null && holder.icon != null) {
			holder.label.setText(effectNames[adapterPosition]);
			holder.icon.setImageResource(effectIcons[adapterPosition]);
			//Mark the currently chosen effect and remember its indicator
			if (adapterPosition == SetScrollingActivity.scrollAnimationId) {
				holder.selectedIndicator.setVisibility(View.VISIBLE);
				selectedIcon = holder.selectedIndicator;
				selectedPosition = adapterPosition;
			} else {
				holder.selectedIndicator.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public int getItemCount() {
		return effectNames.length;
	}

	public class ScrollEffectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private TextView label;
		private ImageView icon;
		private ImageView selectedIndicator;

		public ScrollEffectViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			itemView.setTag(getAdapterPosition());
			label = itemView.findViewById(R.id.item_label);
			icon = itemView.findViewById(R.id.item_icon);
			selectedIndicator = itemView.findViewById(R.id.item_icon_vi);
		}

		@Override
		public void onClick(View v) {
			if (getAdapterPosition() != RecyclerView.NO_POSITION) {
				listener.onEffectSelected(getAdapterPosition());
				// Hides the previously marked indicator before showing this one, so at most one
				// indicator tracked by this adapter is visible.
				if (selectedIcon != null)
					selectedIcon.setVisibility(View.INVISIBLE);
				selectedIndicator.setVisibility(View.VISIBLE);
				selectedIcon =selectedIndicator;
			}
		}
	}

	public void refresh() {
		Logger.logDebug("update");
		// Rebinds the old and new chosen rows. For example, if row 2 was marked and
		// scrollAnimationId is now 5, row 2 rebinds with its indicator hidden and row 5 rebinds
		// with it shown and recorded.
		notifyItemChanged(selectedPosition);
		notifyItemChanged(SetScrollingActivity.scrollAnimationId);
	}
}
