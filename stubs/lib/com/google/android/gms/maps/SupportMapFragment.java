// Stand-in for Google Maps' SupportMapFragment (Play services, a host program that isn't here):
// an androidx Fragment that a layout can hold. Its view is a plain surface whose size the map's
// projection uses; getMapAsync hands over the one GoogleMap that keeps what the app puts on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new FrameLayout(inflater.getContext());
        return map.view;
    }

    /** Hands the map to the callback on the main thread, as the map service does once it is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Any thread may call this here, while Google Maps needs the main thread and throws
        // IllegalStateException otherwise.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
