package com.fw.gps.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps icon names to ids. Keys must match exactly, and yccq_icon and sbcq_icon share one id.
 */
public class IconMap {
	Map<String, Integer> icons = null;

	public IconMap() {
		icons = new HashMap<String, Integer>();
		icons.put("hfyd_icon", 2131099903);
		icons.put("dyd_icon", 2131099879);
		icons.put("sf_icon", 2131100153);
		icons.put("cf_icon", 2131099804);
		icons.put("scjg_icon", 2131100146);
		icons.put("qqhm_icon", 2131100103);
		icons.put("zkhm_icon", 2131100207);
		icons.put("ccbj_icon", 2131099801);
		icons.put("dsggps_icon", 2131099875);
		icons.put("dskgps_icon", 2131099876);
		icons.put("dssc_icon", 2131099877);
		icons.put("gbgz_icon", 2131099893);
		icons.put("kqgz_icon", 2131099938);
		icons.put("hfcc_icon", 2131099901);
		icons.put("jtth_icon", 2131099937);
		icons.put("sos_icon", 2131100160);
		icons.put("xmms_icon", 2131100200);
		icons.put("yccq_icon", 2131100144);
		icons.put("ycgj_icon", 2131100203);
		icons.put("deviceinfo_icon", 2131099860);
		icons.put("changepass_icon", 2131099807);
		icons.put("csbj_icon", 2131099853);
		icons.put("ddian_icon", 2131099858);
		icons.put("dwscsj_icon", 2131099878);
		icons.put("dyou_icon", 2131099880);
		icons.put("gbcsbj_icon", 2131099892);
		icons.put("gzms_icon", 2131099897);
		icons.put("hfccsz_icon", 2131099902);
		icons.put("lxjh_icon", 2131099985);
		icons.put("sbcq_icon", 2131100144);
		icons.put("sbxx_icon", 2131100145);
		icons.put("xgmm_icon", 2131100199);
		icons.put("xtbsz_icon", 2131100201);
		icons.put("yyjh_icon", 2131100205);
		icons.put("zdbj_icon", 2131100206);
		icons.put("znms_icon", 2131100208);
		icons.put("lowpower_icon", 2131099984);
	}

	/**
	 * An unknown name falls back to the id also used for scjg_icon, so a value is always returned.
	 */
	public int getIconResource(Context context, String icon_name) {
		if (icons.containsKey(icon_name)) {
			return icons.get(icon_name);
		}
		return 2131100146;
	}
}
