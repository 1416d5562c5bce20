package app.bike;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.download.CrashReporter;
import app.sidesheet.MapUtils;
import app.trip.TripRecorder;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import protocol.Frame;
import protocol.VehicleData;
import kotlin.ResultKt;
import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Mode 0 leaves streaming mode if active, then disconnects. Mode 1 sends two requests and may ask
 * for a handshake. Mode 2 polls. Default leaves streaming mode and clears the flag.
 */
public final class BoardPollTask extends Lambda implements Function0 {
  public final int mode;

  public final BikeConnection2 board;

  public BoardPollTask(BikeConnection2 bikeConnection2, int mode) {
    super(0);
    this.mode = mode;
    this.board = bikeConnection2;
  }

  @Override
  public final Object invoke() {
    try {
      Unit unit = Unit.INSTANCE;
      BikeConnection2 bikeConnection22 = this.board;
      switch (this.mode) {
        case 0:
          try {
            if (BikeConnection.streaming) {
              bikeConnection22.sendModeChange();
            }
          } catch (Throwable th) {
            ResultKt.createFailure(th);
          }
          this.board.disconnect();
          return unit;
        case 1:
          try {
            bikeConnection22.getClass();
            bikeConnection22.request(1500L, 160, new byte[]{3});
            bikeConnection22.request(1500L, 160, new byte[]{5});
          } catch (Throwable th2) {
            ResultKt.createFailure(th2);
          }
          if (BikeConnection.state.getValue().mapOnDash || BikeConnection.navigator != null) {
            BikeConnection.requestHandshake();
          }
          return unit;
        case 2:
          int i = 0;
          // Polling stops once this board disconnects or another connection replaces it.
          while (bikeConnection22.connected && BikeConnection.connection == bikeConnection22) {
            Object m0;
            try {
              // A failed request becomes a null frame and counts as a missed poll below.
              m0 = bikeConnection22.request(2000L, 6, new byte[]{1});
            } catch (Throwable th) {
              m0 = ResultKt.createFailure(th);
            }
            if ((m0 instanceof Result.Failure)) {
              m0 = null;
            }
            Frame frame = (Frame) m0;
            VehicleData vehicleData = null;
            if (frame != null) {
              byte[] bArr = frame.payload;
              // The payload must start with 2. After that come records of key byte, length byte,
              // value; e.g. 03 02 AA BB maps key 3 to {AA, BB}.
              if (bArr != null && bArr.length != 0 && bArr[0] == 2) {
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                int i2 = 1;
                while (true) {
                  int i3 = i2 + 2;
                  // A truncated record ends parsing. Entries parsed before it are kept.
                  if (i3 > bArr.length) {
                    break;
                  }
                  int i4 = bArr[i2] & 255;
                  int i5 = bArr[i2 + 1] & 255;
                  int i6 = i3 + (i5);
                  if (i6 > bArr.length) {
                    break;
                  }
                  // A repeated key replaces the earlier value.
                  linkedHashMap.put(i4, ArraysKt.copyOfRange(bArr, i3, i6));
                  i2 = (i5) + 2 + i2;
                }
                String str = null;
                byte[] bArr2 = (byte[]) linkedHashMap.get(21);
                if (bArr2 != null) {
                  // Key 21 is used only when it is exactly three bytes.
                  if (bArr2.length != 3) {
                    bArr2 = null;
                  }
                  if (bArr2 != null) {
                    str = String.format("%02d:%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(bArr2[0]),
                        Integer.valueOf(bArr2[1]), Integer.valueOf(bArr2[2])}, 3));
                  }
                }
                Long longValue = MapUtils.getLongValue(linkedHashMap, 3);
                // Narrowing to int wraps values outside the int range.
                Integer valueOf = longValue != null ? Integer.valueOf((int) (longValue).longValue()) : null;
                Long longValue2 = MapUtils.getLongValue(linkedHashMap, 2);
                Integer valueOf2 = longValue2 != null ? Integer.valueOf((int) (longValue2).longValue()) : null;
                Long longValue3 = MapUtils.getLongValue(linkedHashMap, 4);
                Float floatValue = MapUtils.getFloatValue(linkedHashMap, 10);
                Float floatValue2 = MapUtils.getFloatValue(linkedHashMap, 6);
                Float floatValue3 = MapUtils.getFloatValue(linkedHashMap, 8);
                Boolean bool = null;
                Number number;
                byte[] bArr3 = (byte[]) linkedHashMap.get(27);
                Boolean valueOf3 = bArr3 != null && (number = ArraysKt.firstOrNull(bArr3)) != null ? Boolean.valueOf(
                    (number).byteValue() != 0) : null;
                Number number2;
                byte[] bArr4 = (byte[]) linkedHashMap.get(1);
                Boolean valueOf4 = bArr4 != null && (number2 = ArraysKt.firstOrNull(bArr4)) != null ? Boolean.valueOf(
                    (number2).byteValue() == 0) : null;
                Number number3;
                byte[] bArr5 = (byte[]) linkedHashMap.get(29);
                if (bArr5 != null && (number3 = ArraysKt.firstOrNull(bArr5)) != null) {
                  // Key 29 tests only the top bit (0x80).
                  bool = Boolean.valueOf((number3.byteValue() & java.lang.Byte.MIN_VALUE) != 0);
                }
                Float f = MapUtils.getFloatValue(linkedHashMap, 9);
                vehicleData = new VehicleData(valueOf, valueOf2,
                    longValue3 != null ? Integer.valueOf((int) (longValue3).longValue()) : null, floatValue,
                    floatValue2, floatValue3, f, valueOf3, valueOf4, str, bool, linkedHashMap);
              }
            }
            // The miss counter resets when a frame arrived, while mirroring, or when a heartbeat
            // came in the last 4 s. A lastHeartbeat of 0 means none was seen.
            if (frame != null || BikeConnection.state.getValue().mirroring
                || (bikeConnection22.lastHeartbeat > 0
                && SystemClock.elapsedRealtime() - bikeConnection22.lastHeartbeat < 4000)) {
              i = 0;
            } else if (++i >= 4) {
              CrashReporter.logLine('W', "Bike", "el tablero no contesta: reconecto");
              Log.w("Bike", "el tablero no contesta: reconecto", null);
              CrashReporter.report("Moto", "El tablero dejó de contestar (se reconecta solo)",
                  BikeConnection.getDiagnostics());
              try {
                bikeConnection22.disconnect();
              } catch (Throwable th3) {
                ResultKt.createFailure(th3);
              }
              break;
            }
            if (vehicleData != null) {
              MutableStateFlow<BikeState> atomicState = BikeConnection.stateRef;
              // Compare-and-set retry: re-reads and re-copies the state until no concurrent update
              // got in between.
              while (true) {
                BikeState c = atomicState.getValue();
                if (atomicState.compareAndSet(c,
                    BikeState.copy(c, null, false, false, false, null, null, null, null, false, null, 0.0f, null, null,
                        null, false, vehicleData, null, false, null, 491519))) {
                  break;
                }
              }
              try {
                TripRecorder tripRecorder = TripRecorder.INSTANCE;
                Context context = BikeConnection.appContext;
                if (context == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("app");
                  throw null;
                }
                tripRecorder.onSample(context, vehicleData);
              } catch (Throwable th4) {
                ResultKt.createFailure(th4);
              }
            }
            // One poll per second.
            Thread.sleep(1000L);
          }
          return unit;
        default:
          try {
            bikeConnection22.sendModeChange();
          } catch (Throwable th5) {
            ResultKt.createFailure(th5);
          }
          BikeConnection.streaming = false;
          return unit;
      }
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
