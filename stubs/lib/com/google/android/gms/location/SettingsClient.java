// Stand-in for Play services location's SettingsClient (Play services, a host program that isn't
// here). It answers from Android's LocationManager: a high-accuracy request needs the GPS
// provider on, any other request the GPS or the network provider. When a need is not met the task
// fails with a ResolvableApiException whose resolution opens the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SettingsClient {
    private final Context context;

    SettingsClient(Context context) { this.context = context; }

    /**
     * The task is already complete when it is returned, while Play services answers later; only
     * each request's priority is read here, and none of the request's other settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest r : request.requests) {
            boolean met = r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : gps || network;
            if (!met) {
                PendingIntent settings = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(
                        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location settings", settings)));
            }
        }
        boolean present = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                || lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(present)));
    }
}
