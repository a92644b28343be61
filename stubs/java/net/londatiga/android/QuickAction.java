/*
 * Stand-in for net.londatiga.android.QuickAction from the NewQuickAction library (not served by
 * any package registry): a small popup menu under an anchor view that lists its ActionItems
 * (icon and title) in a row or a column. It builds its views in code and uses no app resources.
 */
package net.londatiga.android;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final int orientation;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener = null;
	private PopupWindow window = null;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	public void addActionItem(ActionItem action) {
		items.add(action);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the menu under the anchor, which supplies the window token.
	 */
	public void show(View anchor) {
		dismiss();
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * density);
		LinearLayout llItems = new LinearLayout(context);
		llItems.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		llItems.setBackgroundColor(Color.DKGRAY);
		for (int i = 0; i < items.size(); i++) {
			final int pos = i;
			final ActionItem item = items.get(i);
			TextView tvItem = new TextView(context);
			tvItem.setText(item.title);
			tvItem.setTextColor(Color.WHITE);
			tvItem.setPadding(pad, pad, pad, pad);
			tvItem.setCompoundDrawablePadding(pad);
			if (orientation == HORIZONTAL) {
				tvItem.setGravity(Gravity.CENTER_HORIZONTAL);
				tvItem.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
			} else {
				tvItem.setGravity(Gravity.CENTER_VERTICAL);
				tvItem.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			}
			tvItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null)
						listener.onItemClick(QuickAction.this, pos, item.actionId);
				}
			});
			llItems.addView(tvItem, orientation == HORIZONTAL ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
					: new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		window = new PopupWindow(llItems, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window != null && window.isShowing())
			window.dismiss();
		window = null;
	}
}
