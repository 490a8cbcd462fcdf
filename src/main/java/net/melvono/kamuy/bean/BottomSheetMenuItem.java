/*
 * Bottom sheet entry with icon and title resource ids, a text title taken from the url argument,
 * and a visibility flag defaulting to true.
 */
package net.melvono.kamuy.bean;

public class BottomSheetMenuItem {
	public int iconResId;
	public int titleResId;
	public String title;
	public boolean visible;

	public BottomSheetMenuItem(int icon, int title, String url) {
		this(icon, title, url, true);
	}

	public BottomSheetMenuItem(int icon, int title, String url, boolean v) {
		super();
		this.iconResId = icon;
		this.titleResId = title;
		this.title = url;
		this.visible = v;
	}
}
