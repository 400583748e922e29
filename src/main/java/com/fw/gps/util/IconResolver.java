package com.fw.gps.util;

public class IconResolver {

	/**
	 * Maps a heading in degrees to one of eight ids by 45-degree sectors. Because direction is an
	 * int, 0–22 and 338 and up give up, and 45 gives up-right. A value that matches no branch,
	 * including 293–337, keeps the up-left default.
	 */
	public static int getDirectionIcon(int direction) {
		int icon_id = 2131493012;// 左上
		if ((direction >= 0 ? direction <= 22.5: false)
				|| (direction > 337.5)) {
			icon_id = 2131493009;// 上
		} else if (direction > 22.5 && direction <= 67.5) {
			icon_id = 2131493007;// 右上
		} else if (direction > 67.5 && direction <= 112.5) {
			icon_id = 2131493006;// 右
		} else if (direction > 112.5 && direction <= 157.5) {
			icon_id = 2131493008;// 右下
		} else if (direction > 157.5 && direction <= 202.5) {
			icon_id = 2131493010;// 下
		} else if (direction > 202.5 && direction <= 247.5) {
			icon_id = 2131493013;// 左下
		} else if (direction > 247.5 & direction <= 292.5) {
			icon_id = 2131493011;// 左
		}
		return icon_id;
	}

	/**
	 * Terminal types 0, 3 and 4 share one id set, 1 has its own, and every other type uses a
	 * third. A status outside 1–5 keeps the initial id.
	 */
	public static int getStatusIcon(int status, int mileage, int terminal_type) {
		int icon_id = 2131099785;
		if (terminal_type == 3 || terminal_type == 0 || terminal_type == 4) {
			if (status == 1) {
				icon_id = 2131099785;
			} else if (status == 2) {
				icon_id = 2131100155;
			} else if (status == 3) {
				icon_id = 2131100096;
			} else if (status == 4) {
				icon_id = 2131099908;
			} else if (status == 5) {
				icon_id = 2131100016;
			}
		} else if (terminal_type == 1) {
			if (status == 1) {
				icon_id = 2131099786;
			} else if (status == 2) {
				icon_id = 2131100156;
			} else if (status == 3) {
				icon_id = 2131100097;
			} else if (status == 4) {
				icon_id = 2131099907;
			} else if (status == 5) {
				icon_id = 2131100015;
			}
		} else {
			if (status == 1) {
				icon_id = 2131099784;
			} else if (status == 2) {
				icon_id = 2131100154;
			} else if (status == 3) {
				icon_id = 2131100095;
			} else if (status == 4) {
				icon_id = 2131099909;
			} else if (status == 5) {
				icon_id = 2131100017;
			}
		}
		return icon_id;
	}
}
