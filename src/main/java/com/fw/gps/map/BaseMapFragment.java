package com.fw.gps.map;

import android.app.Fragment;

/**
 * Base class of the map fragments.
 */
public class BaseMapFragment extends Fragment {
}
