// Stand-in for the Google Maps SDK's MapFragment, which is not served: it hosts a GoogleMap
// stand-in on a plain FrameLayout and renders no map tiles.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private GoogleMap map;
	private OnMapReadyCallback callback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		map = new GoogleMap(layout);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		deliver();
	}

	/**
	 * The callback gets the map once the view exists; the map-loaded callback follows after layout.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		// Only one callback is kept: a second call before the view exists replaces the first,
		// whereas the SDK calls each one.
		this.callback = callback;
		deliver();
	}

	private void deliver() {
		if (map == null || callback == null) {
			return;
		}
		OnMapReadyCallback c = callback;
		callback = null;
		c.onMapReady(map);
		getView().post(new Runnable() {
			@Override
			public void run() {
				map.loaded();
			}
		});
	}
}
