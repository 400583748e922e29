/*
 * Maps icon names from a fixed table to drawable resource ids; the constructor builds the table
 * and later calls only read it.
 */
package com.fw.gps.util;

import android.content.Context;

import com.fw.gps.xzz.R;

import java.util.HashMap;
import java.util.Map;

public class IconMap {
	/**
	 * Keys are icon names and values are drawable ids; two names may share one id.
	 */
	Map<String, Integer> icons = null;

	/**
	 * Every instance builds its own copy of the full table of 37 names.
	 */
	public IconMap() {
		icons = new HashMap<String, Integer>();
		icons.put("hfyd_icon", R.drawable.hfyd_icon);
		icons.put("dyd_icon", R.drawable.dyd_icon);
		icons.put("sf_icon", R.drawable.sf_icon);
		icons.put("cf_icon", R.drawable.cf_icon);
		icons.put("scjg_icon", R.drawable.scjg_icon);
		icons.put("qqhm_icon", R.drawable.qqhm_icon);
		icons.put("zkhm_icon", R.drawable.zkhm_icon);
		icons.put("ccbj_icon", R.drawable.ccbj_icon);
		icons.put("dsggps_icon", R.drawable.dsggps_icon);
		icons.put("dskgps_icon", R.drawable.dskgps_icon);
		icons.put("dssc_icon", R.drawable.dssc_icon);
		icons.put("gbgz_icon", R.drawable.gbgz_icon);
		icons.put("kqgz_icon", R.drawable.kqgz_icon);
		icons.put("hfcc_icon", R.drawable.hfcc_icon);
		icons.put("jtth_icon", R.drawable.jtth_icon);
		icons.put("sos_icon", R.drawable.sos_icon);
		icons.put("xmms_icon", R.drawable.xmms_icon);
		// yccq_icon points at the sbcq_icon drawable, so both names resolve to the same image.
		icons.put("yccq_icon", R.drawable.sbcq_icon);
		icons.put("ycgj_icon", R.drawable.ycgj_icon);
		icons.put("deviceinfo_icon", R.drawable.deviceinfo_icon);
		icons.put("changepass_icon", R.drawable.changepass_icon);
		icons.put("csbj_icon", R.drawable.csbj_icon);
		icons.put("ddian_icon", R.drawable.ddian_icon);
		icons.put("dwscsj_icon", R.drawable.dwscsj_icon);
		icons.put("dyou_icon", R.drawable.dyou_icon);
		icons.put("gbcsbj_icon", R.drawable.gbcsbj_icon);
		icons.put("gzms_icon", R.drawable.gzms_icon);
		icons.put("hfccsz_icon", R.drawable.hfccsz_icon);
		icons.put("lxjh_icon", R.drawable.lxjh_icon);
		icons.put("sbcq_icon", R.drawable.sbcq_icon);
		icons.put("sbxx_icon", R.drawable.sbxx_icon);
		icons.put("xgmm_icon", R.drawable.xgmm_icon);
		icons.put("xtbsz_icon", R.drawable.xtbsz_icon);
		icons.put("yyjh_icon", R.drawable.yyjh_icon);
		icons.put("zdbj_icon", R.drawable.zdbj_icon);
		icons.put("znms_icon", R.drawable.znms_icon);
		icons.put("lowpower_icon", R.drawable.lowpower_icon);
	}

	/**
	 * An unknown name falls back to scjg_icon, so a value is always returned.
	 */
	public int getIconResource(Context context, String icon_name) {
		// containsKey guards the unboxing in get, which would throw on a missing key if its null
		// result were returned directly.
		if (icons.containsKey(icon_name)) {
			return icons.get(icon_name);
		}
		return R.drawable.scjg_icon;
	}
}
