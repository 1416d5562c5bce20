/*
 * Forwards each location update to BikeConnection.onLocation. The provider callbacks only check
 * their argument for null, and status changes are ignored.
 */
package app.bike;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class LocationHandler implements LocationListener {
  @Override
  public final void onLocationChanged(Location location) {
    // A null location throws here before anything is forwarded.
    Intrinsics.checkNotNullParameter(location, "l");
    BikeConnection.onLocation(BikeConnection.INSTANCE, location);
  }

  @Override
  public final void onProviderDisabled(String str) {
    Intrinsics.checkNotNullParameter(str, "provider");
  }

  @Override
  public final void onProviderEnabled(String str) {
    Intrinsics.checkNotNullParameter(str, "provider");
  }

  @Override
  public final void onStatusChanged(String str, int i, Bundle bundle) {
  }
}
