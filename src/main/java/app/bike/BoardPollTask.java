/*
 * Runs one of several jobs against a board connection, chosen by mode. Mode 0 may send a mode
 * change and then disconnects. Mode 1 sends two requests and may ask for a handshake. Any other
 * mode above 2 sends a mode change and clears the streaming flag. Mode 2 is a polling loop: each
 * second it requests a frame, parses the payload into key/value entries, builds a VehicleData,
 * publishes it into the shared state flow and hands it to the trip recorder, and it disconnects
 * after four polls in a row with no sign of life.
 */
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

public final class BoardPollTask extends Lambda implements Function0 {
  /**
   * Selects the branch taken in invoke: 0, 1, 2, or anything else for the default branch.
   */
  public final int mode;

  public final BikeConnection2 board;

  public BoardPollTask(BikeConnection2 board, int mode) {
    super(0);
    this.mode = mode;
    this.board = board;
  }

  @Override
  public final Object invoke() {
    try {
      Unit unit = Unit.INSTANCE;
      switch (this.mode) {
        case 0:
          try {
            // The mode change is sent only while streaming. A failure there is swallowed, so
            // disconnect still runs.
            if (BikeConnection.streaming) {
              board.sendModeChange();
            }
          } catch (Throwable th) {
            ResultKt.createFailure(th);
          }
          this.board.disconnect();
          return unit;
        case 1:
          try {
            // Both requests use a 1500 ms timeout. If the first throws, the second is skipped, but
            // the handshake check below still runs.
            board.request(1500L, 160, new byte[]{3});
            board.request(1500L, 160, new byte[]{5});
          } catch (Throwable th2) {
            ResultKt.createFailure(th2);
          }
          // A handshake is requested when the state shows the map on the dash or a route is being
          // navigated.
          if (BikeConnection.state.getValue().mapOnDash || BikeConnection.navigator != null) {
            BikeConnection.requestHandshake();
          }
          return unit;
        case 2:
          int i = 0;
          // The loop ends once this board disconnects or another connection replaces it as the
          // current one, so a replaced board's poller stops.
          while (board.connected && BikeConnection.connection == board) {
            Object reply;
            try {
              // A thrown request and a Failure result both become a null frame, which counts as a
              // missed poll.
              reply = board.request(2000L, 6, new byte[]{1});
            } catch (Throwable th) {
              reply = ResultKt.createFailure(th);
            }
            if ((reply instanceof Result.Failure)) {
              reply = null;
            }
            Frame frame = (Frame) reply;
            VehicleData vehicleData = null;
            if (frame != null) {
              byte[] payload = frame.payload;
              // Only payloads whose first byte is 2 are parsed. Each entry after that byte is one
              // key byte, one length byte and that many value bytes, with key and length read
              // unsigned.
              if (payload != null && payload.length != 0 && payload[0] == 2) {
                LinkedHashMap raw = new LinkedHashMap();
                int offset = 1;
                // Parsing stops at the first entry whose header or value would run past the end,
                // and the entries read so far are kept. Example: payload 2,3,1,7,21,3,10,20,30
                // gives key 3 → [7] and key 21 → [10,20,30]; the offset then reaches 9 and the
                // loop ends.
                while (true) {
                  int valueStart = offset + 2;
                  if (valueStart > payload.length) {
                    break;
                  }
                  int key = payload[offset] & 255;
                  int length = payload[offset + 1] & 255;
                  int valueEnd = valueStart + (length);
                  if (valueEnd > payload.length) {
                    break;
                  }
                  // A repeated key overwrites the earlier value but keeps its first insertion
                  // position.
                  raw.put(key, ArraysKt.copyOfRange(payload, valueStart, valueEnd));
                  offset = (length) + 2 + offset;
                }
                String dashClock = null;
                byte[] clock = (byte[]) raw.get(21);
                if (clock != null) {
                  // Key 21 becomes a clock string only when it has exactly three bytes, for
                  // example 10,20,30 → "10:20:30". Any other length leaves dashClock null.
                  if (clock.length != 3) {
                    clock = null;
                  }
                  if (clock != null) {
                    dashClock = String.format("%02d:%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(clock[0]),
                        Integer.valueOf(clock[1]), Integer.valueOf(clock[2])}, 3));
                  }
                }
                // Whole-number values are narrowed to int where VehicleData takes an Integer. A
                // null from the MapUtils helper stays null.
                Long rpmValue = MapUtils.getLongValue(raw, 3);
                Integer rpm = rpmValue != null ? Integer.valueOf((int) (rpmValue).longValue()) : null;
                Long speedValue = MapUtils.getLongValue(raw, 2);
                Integer speedKmh = speedValue != null ? Integer.valueOf((int) (speedValue).longValue()) : null;
                Long fuelValue = MapUtils.getLongValue(raw, 4);
                Float voltage = MapUtils.getFloatValue(raw, 10);
                Float odometerKm = MapUtils.getFloatValue(raw, 6);
                Float tripAKm = MapUtils.getFloatValue(raw, 8);
                Boolean sideStandDown = null;
                Number number;
                byte[] tcs = (byte[]) raw.get(27);
                // Flags read only the first value byte. Key 27 is true when that byte is nonzero,
                // key 1 is true when it is zero, and a missing or empty value leaves the flag
                // null.
                Boolean tcsOn = tcs != null && (number = ArraysKt.firstOrNull(tcs)) != null ? Boolean.valueOf(
                    (number).byteValue() != 0) : null;
                Number number2;
                byte[] units = (byte[]) raw.get(1);
                Boolean metric = units != null && (number2 = ArraysKt.firstOrNull(units)) != null ? Boolean.valueOf(
                    (number2).byteValue() == 0) : null;
                Number number3;
                byte[] stand = (byte[]) raw.get(29);
                if (stand != null && (number3 = ArraysKt.firstOrNull(stand)) != null) {
                  // Tests the top bit of the first byte. The byte is sign-extended, so values 0x80
                  // and above give true and 0x7F gives false.
                  sideStandDown = Boolean.valueOf((number3.byteValue() & java.lang.Byte.MIN_VALUE) != 0);
                }
                Float tripBKm = MapUtils.getFloatValue(raw, 9);
                vehicleData = new VehicleData(rpm, speedKmh,
                    fuelValue != null ? Integer.valueOf((int) (fuelValue).longValue()) : null, voltage,
                    odometerKm, tripAKm, tripBKm, tcsOn, metric, dashClock, sideStandDown, raw);
              }
            }
            // A poll counts as alive if a frame arrived, mirroring is on, or a heartbeat was seen
            // within the last 4000 ms. Any of these resets the miss counter to 0.
            if (frame != null || BikeConnection.state.getValue().mirroring
                || (board.lastHeartbeat > 0
                && SystemClock.elapsedRealtime() - board.lastHeartbeat < 4000)) {
              i = 0;
            } else if (++i >= 4) {
              CrashReporter.logLine('W', "Bike", "el tablero no contesta: reconecto");
              Log.w("Bike", "el tablero no contesta: reconecto", null);
              CrashReporter.report("Moto", "El tablero dejó de contestar (se reconecta solo)",
                  BikeConnection.getDiagnostics());
              try {
                board.disconnect();
              } catch (Throwable th3) {
                ResultKt.createFailure(th3);
              }
              break;
            }
            if (vehicleData != null) {
              MutableStateFlow<BikeState> atomicState = BikeConnection.stateRef;
              // compareAndSet is retried until no other writer changed the state between the read
              // and the write, so concurrent updates are not lost.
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
                // A missing app context throws here, and the catch below swallows it, so that
                // sample is skipped.
                if (context == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("app");
                  throw null;
                }
                tripRecorder.onSample(context, vehicleData);
              } catch (Throwable th4) {
                ResultKt.createFailure(th4);
              }
            }
            // Paces polling at one request per second plus the request time. An interrupt here
            // ends the task through rethrow.
            Thread.sleep(1000L);
          }
          return unit;
        default:
          try {
            board.sendModeChange();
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
    // The cast to T is erased, so the Throwable is thrown as is. The RuntimeException return type
    // only lets callers write throw rethrow(e).
    throw (T) thrown;
  }
}
