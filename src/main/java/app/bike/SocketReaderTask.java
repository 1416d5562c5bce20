/*
 * Works on one CommandClient in three modes. Modes 0 and 1 behave the same: they try to send STOP
 * and then close the socket, ignoring errors from either step. Any other mode runs the reader
 * loop. It reads frames made of one type byte, a four-byte length and the payload, passes payloads
 * of type 'V' to the session, and queues all others as UTF-8 text in responses. The loop runs
 * until an exception closes the socket and runs the client's callback.
 */
package app.bike;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.sidesheet.MapUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;
import kotlin.ResultKt;

public final class SocketReaderTask extends Lambda implements Function0 {
  public final int mode;

  public final CommandClient connection;

  public SocketReaderTask(CommandClient connection, int mode) {
    super(0);
    this.mode = mode;
    this.connection = connection;
  }

  @Override
  public final Object invoke() {
    Unit unit = Unit.INSTANCE;
    CommandClient commandClient = this.connection;
    switch (this.mode) {
      case 0:
        try {
          CommandClient.sendWithDefaults(commandClient, "STOP", false, 6);
        } catch (Throwable th) {
          ResultKt.createFailure(th);
        }
        commandClient.getClass();
        // Closing runs even if sending STOP failed.
        try {
          commandClient.socket.close();
        } catch (Throwable th2) {
          ResultKt.createFailure(th2);
        }
        return unit;
      case 1:
        try {
          CommandClient.sendWithDefaults(commandClient, "STOP", false, 6);
        } catch (Throwable th3) {
          ResultKt.createFailure(th3);
        }
        commandClient.getClass();
        try {
          commandClient.socket.close();
        } catch (Throwable th4) {
          ResultKt.createFailure(th4);
        }
        return unit;
      default:
        try {
          InputStream inputStream = commandClient.socket.getInputStream();
          Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
          DataInputStream dataInputStream = new DataInputStream(
              inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream : new BufferedInputStream(inputStream,
                  8192));
          while (true) {
            // The length is read big-endian. The stream ending mid-frame throws EOFException,
            // which ends the loop like any other error.
            char readByte = (char) dataInputStream.readUnsignedByte();
            int readInt = dataInputStream.readInt();
            byte[] bArr = readPayload(dataInputStream, readInt);
            if (readByte == 'V') {
              commandClient.session.invoke(bArr);
            } else {
              commandClient.responses.offer(new String(bArr, Charsets.UTF_8));
            }
          }
        } catch (Exception unused) {
          try {
            commandClient.socket.close();
          } catch (Throwable th5) {
            ResultKt.createFailure(th5);
          }
          // The callback runs once, after the socket is closed, whatever error ended reading or
          // dispatch.
          commandClient.callback.invoke();
          return unit;
        }
    }
  }

  // Reads a length-prefixed payload in chunks, so memory grows only with the bytes actually received.
  private static byte[] readPayload(DataInputStream in, int length) throws IOException {
    // A negative length fails the frame, and a zero length gives an empty array. Example: a length
    // of 20000 is read in chunks of 8192, 8192 and 3616.
    if (length < 0) {
      throw new IOException("invalid payload length " + length);
    }
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      in.readFully(chunk, 0, n);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
}
