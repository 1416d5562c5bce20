/*
 * Requests a handshake when forced or while a route is active. Otherwise, only while streaming, it
 * sends a mode change on the given board and clears the streaming flag. The flag is cleared even
 * if the send fails.
 */
package app.bike;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StopOrResetTask extends Lambda implements Function0 {
  public final boolean force;

  public final BikeConnection2 board;

  public StopOrResetTask(boolean force, BikeConnection2 bikeConnection2) {
    super(0);
    this.force = force;
    this.board = bikeConnection2;
  }

  @Override
  public final Object invoke() {
    Unit unit = Unit.INSTANCE;
    if (this.force || BikeConnection.navigator != null) {
      BikeConnection.requestHandshake();
    } else if (BikeConnection.streaming) {
      BikeConnection2 bikeConnection2 = this.board;
      try {
        bikeConnection2.sendModeChange();
      } catch (Throwable th) {
        ResultKt.createFailure(th);
      }
      BikeConnection.streaming = false;
    }
    return unit;
  }
}
