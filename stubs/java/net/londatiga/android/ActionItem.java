/*
 * Stand-in for net.londatiga.android.ActionItem from the NewQuickAction library (not served by
 * any package registry): one entry of a QuickAction popup menu.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
