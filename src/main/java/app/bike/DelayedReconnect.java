/*
 * Waits the given delay, then clears the video flag. It reconnects only if the state still wants a
 * connection, no current connection is connected, and no network is bound. An interrupt during the
 * sleep propagates unchecked through rethrow.
 */
package app.bike;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DelayedReconnect extends Lambda implements Function0 {
  public final long delayMs;

  public DelayedReconnect(long delayMs) {
    super(0);
    this.delayMs = delayMs;
  }

  @Override
  public final Object invoke() {
    try {
      Thread.sleep(this.delayMs);
      BikeConnection.videoOn = false;
      // Checked after the sleep, so a change of mind during the delay cancels the reconnect.
      if (((BikeState) BikeConnection.state.c()).wanted) {
        BikeConnection2 bikeConnection2 =
            BikeConnection.connection;
        if ((bikeConnection2 == null || !bikeConnection2.connected) && BikeConnection.boundNetwork == null) {
          BikeConnection.reconnect();
        }
      }
      return Unit.INSTANCE;
    } catch (InterruptedException e) {
      throw rethrow(e);
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
