/*
 * Turns each collected BikeState into a one-line summary of connection name, connected flag, dash
 * map, mirroring, destination and message. It logs the summary only when it differs from the last
 * one, stored in BikeConnection.lastMessage, so repeated identical states produce no log lines.
 */
package app.bike;

import app.download.LicenseRemote;
import app.geocoding.Place;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowCollector;

public final class StatusUpdater implements FlowCollector<Object> {
  public static final StatusUpdater INSTANCE = new StatusUpdater();

  @Override
  public final Object emit(Object obj, Continuation<? super Unit> continuation) {
    BikeState bikeState = (BikeState) obj;
    String connection = bikeState.connection;
    boolean connected = bikeState.connected;
    boolean mapOnDash = bikeState.mapOnDash;
    boolean mirroring = bikeState.mirroring;
    Place place = bikeState.destination;
    String name;
    // The destination name is cut to 40 characters. A missing place or name shows as "no".
    String destinationText = place != null && (name = place.name) != null ? StringsKt.take(name, 40) : "no";
    String message = bikeState.message;
    // The warning part is left out when there is no message.
    String warning = message == null ? "" : ", aviso «" + message + "»";
    String summary =
        new StringBuilder("conexión «").append(connection).append("», conectado=").append(connected).append(", mapa en tablero=").append(
            mapOnDash).append(", transmitiendo=").append(mirroring).append(", destino=").append(destinationText).append(warning).toString();
    if (!Intrinsics.areEqual(summary, BikeConnection.lastMessage)) {
      BikeConnection.lastMessage = summary;
      LicenseRemote.logInfo("Estado", summary);
    }
    return Unit.INSTANCE;
  }
}
