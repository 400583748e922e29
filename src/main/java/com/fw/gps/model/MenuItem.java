/*
 * Holds the icon, label resource and click handler of one menu cell.
 */
package com.fw.gps.model;

import android.view.View;

/**
 * A Home menu entry. A label of 0 marks an empty padding cell.
 */
public class MenuItem {
	public int icon;
	public int label;
	public View.OnClickListener listener;
}
