package app.bike;

import app.download.LicenseRemote;
import app.format.Format;
import app.geocoding.Place;
import app.util.StringUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * State observer that logs a one-line summary. It logs only when the text differs from the last
 * one, so repeated identical states are written once.
 */
public final class StatusUpdater implements U1.a_2 {
  public static final StatusUpdater INSTANCE = new StatusUpdater();

  @Override
  public final void g(Object obj) {
    BikeState bikeState = (BikeState) obj;
    String str = bikeState.connection;
    boolean z = bikeState.connected;
    boolean z2 = bikeState.mapOnDash;
    boolean z3 = bikeState.mirroring;
    Place place = bikeState.destination;
    String str2;
    // Falls back to "no" when there is no destination or it has no name.
    String destinationText = place != null && (str2 = place.name) != null ? R1.i.V0(40, str2) : "no";
    String str3 = bikeState.message;
    String str5;
    // The warning part is left out when there is no message.
    if (str3 == null || (str5 = Format.concat(", aviso «", str3, "»")) == null) {
      str5 = "";
    }
    String str4 =
        StringUtils.appendAndBuild(new StringBuilder("conexión «").append(str).append("», conectado=").append(z).append(", mapa en tablero=").append(
            z2).append(", transmitiendo=").append(z3).append(", destino="), destinationText, str5);
    if (!Intrinsics.areEqual(str4, BikeConnection.lastMessage)) {
      BikeConnection.lastMessage = str4;
      LicenseRemote.logInfo("Estado", str4);
    }
  }
}
