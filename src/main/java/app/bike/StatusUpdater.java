package app.bike;

import app.download.LicenseRemote;
import app.geocoding.Place;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * State observer that logs a one-line summary. It logs only when the text differs from the last
 * one, so repeated identical states are written once.
 */
public final class StatusUpdater implements FlowCollector<Object> {
  public static final StatusUpdater INSTANCE = new StatusUpdater();

  @Override
  public final Object emit(Object obj, Continuation<? super Unit> continuation) {
    BikeState bikeState = (BikeState) obj;
    String str = bikeState.connection;
    boolean z = bikeState.connected;
    boolean z2 = bikeState.mapOnDash;
    boolean z3 = bikeState.mirroring;
    Place place = bikeState.destination;
    String str2;
    // Falls back to "no" when there is no destination or it has no name.
    String destinationText = place != null && (str2 = place.name) != null ? StringsKt.take(str2, 40) : "no";
    String str3 = bikeState.message;
    String str5;
    // The warning part is left out when there is no message.
    if (str3 == null || (str5 = ", aviso «" + str3 + "»") == null) {
      str5 = "";
    }
    String str4 =
        new StringBuilder("conexión «").append(str).append("», conectado=").append(z).append(", mapa en tablero=").append(
            z2).append(", transmitiendo=").append(z3).append(", destino=").append(destinationText).append(str5).toString();
    if (!Intrinsics.areEqual(str4, BikeConnection.lastMessage)) {
      BikeConnection.lastMessage = str4;
      LicenseRemote.logInfo("Estado", str4);
    }
    return Unit.INSTANCE;
  }
}
