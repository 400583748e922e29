package com.fw.gps.util;

import com.fw.gps.xzz.R;

public class IconResolver {

	/**
	 * Maps a heading in degrees to one of eight direction names by 45-degree sectors. Because
	 * direction is an int, 0–22 and 338 and up give up, and 45 gives up-right. A value that
	 * matches no branch, including 293–337, keeps the up-left default.
	 */
	public static int getDirectionName(int direction) {
		int nameId = R.string.direction_northwest;// 左上
		if ((direction >= 0 && direction <= 22.5)
				|| (direction > 337.5)) {
			nameId = R.string.direction_north;// 上
		} else if (direction > 22.5 && direction <= 67.5) {
			nameId = R.string.direction_northeast;// 右上
		} else if (direction > 67.5 && direction <= 112.5) {
			nameId = R.string.direction_east;// 右
		} else if (direction > 112.5 && direction <= 157.5) {
			nameId = R.string.direction_southeast;// 右下
		} else if (direction > 157.5 && direction <= 202.5) {
			nameId = R.string.direction_south;// 下
		} else if (direction > 202.5 && direction <= 247.5) {
			nameId = R.string.direction_southwest;// 左下
		} else if (direction > 247.5 && direction <= 292.5) {
			nameId = R.string.direction_west;// 左
		}
		return nameId;
	}

	/**
	 * Statuses 0, 3 and 4 share one icon set, 1 has its own, and every other status uses a third.
	 * An icon type outside 1–5 keeps the initial id.
	 */
	public static int getStatusIcon(int iconType, int course, int status) {
		int iconId = R.drawable.car1;
		if (status == 3 || status == 0 || status == 4) {
			if (iconType == 1) {
				iconId = R.drawable.car1;
			} else if (iconType == 2) {
				iconId = R.drawable.car2;
			} else if (iconType == 3) {
				iconId = R.drawable.car3;
			} else if (iconType == 4) {
				iconId = R.drawable.car4;
			} else if (iconType == 5) {
				iconId = R.drawable.car5;
			}
		} else if (status == 1) {
			if (iconType == 1) {
				iconId = R.drawable.car1_acc;
			} else if (iconType == 2) {
				iconId = R.drawable.car2_acc;
			} else if (iconType == 3) {
				iconId = R.drawable.car3_acc;
			} else if (iconType == 4) {
				iconId = R.drawable.car4_acc;
			} else if (iconType == 5) {
				iconId = R.drawable.car5_acc;
			}
		} else {
			if (iconType == 1) {
				iconId = R.drawable.car1_offline;
			} else if (iconType == 2) {
				iconId = R.drawable.car2_offline;
			} else if (iconType == 3) {
				iconId = R.drawable.car3_offline;
			} else if (iconType == 4) {
				iconId = R.drawable.car4_offline;
			} else if (iconType == 5) {
				iconId = R.drawable.car5_offline;
			}
		}
		return iconId;
	}
}
