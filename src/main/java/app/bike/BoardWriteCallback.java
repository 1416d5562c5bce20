package app.bike;

import app.sidesheet.MapUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Result;
import kotlin.ResultKt;

/**
 * Runs for each video frame. It counts the frame, forwards it to the board with code and subcode,
 * counts failed sends, and hands the same bytes to stateListener (the remote control's frame
 * listener).
 */
public final class BoardWriteCallback extends Lambda implements Function1 {
  public final BikeConnection owner;

  public final int code;

  public final int subcode;

  public BoardWriteCallback(BikeConnection bikeConnection, int i, int i2) {
    super(1);
    this.owner = bikeConnection;
    this.code = i;
    this.subcode = i2;
  }

  @Override
  public final Object invoke(Object obj) {
    Unit unit = Unit.INSTANCE;
    byte[] bArr = (byte[]) obj;
    Intrinsics.checkNotNullParameter(bArr, "it");
    BikeConnection.videoFrames++;
    Object result;
    try {
      int i = this.code;
      int i2 = this.subcode;
      BikeConnection2 bikeConnection2 = BikeConnection.connection;
      // With no board connection the result is null, not a failure, so no send error is counted.
      if (bikeConnection2 != null) {
        bikeConnection2.sendFrame(i, i2, bArr);
        result = unit;
      } else {
        result = null;
      }
    } catch (Throwable th) {
      result = ResultKt.createFailure(th);
    }
    if ((result instanceof Result.Failure ? ((Result.Failure) result).exception : null) != null) {
      BikeConnection.sendErrors++;
    }
    // stateListener receives every frame, even when the send failed.
    Function1 bikeStatusTracker = BikeConnection.stateListener;
    if (bikeStatusTracker != null) {
      bikeStatusTracker.invoke(bArr);
    }
    return unit;
  }
}
