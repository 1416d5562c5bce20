/*
 * Handles two results for the main screen, chosen by value. With 1, an activity result is
 * forwarded to the bike service as a mirror start request. Otherwise a scanned QR code is parsed
 * into a bike device. The QR text is URL-decoded, cut to what follows its Wifi= marker, and split
 * into SSID, password and MAC, with machine and product ids read from the remaining fields. A
 * parsed device goes to a new registration coroutine; anything else shows a toast and is reported.
 */
package app.ui;

import android.content.Intent;
import android.widget.Toast;

import app.dashride.util.DashRideUtils;
import app.device.BikeDevice;
import app.download.CrashReporter;
import com.fenvanor.dashride.link.BikeService;
import com.fenvanor.dashride.ui.MainActivity;
import com.journeyapps.barcodescanner.ScanIntentResult;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public final class ScanResultHandler implements X0.i, c.b_2 {
    public final int value;
    public final MainActivity activity;

    public ScanResultHandler(MainActivity activity, int i) {
        this.value = i;
        this.activity = activity;
    }

    @Override
    public void a(Object result) {
        try {
            switch (this.value) {
                case 1:
                    c.a_2 activityResult = (c.a_2) result;
                    MainActivity mainActivity1 = this.activity;
                    J1.k_2.e(mainActivity1, "this$0");
                    J1.k_2.e(activityResult, "r");
                    int resultCode = activityResult.a;
                    // -1 is Activity.RESULT_OK. Both it and non-null data are required, because
                    // the service receives the code and the data intent as extras.
                    if (resultCode == -1 && activityResult.b != null) {
                        boolean mirroring = BikeService.mirroring;
                        D.d_2.b(mainActivity1, new Intent(mainActivity1, BikeService.class).setAction("com.example.dashride.MIRROR").putExtra("code", resultCode).putExtra("data", activityResult.b));
                    } else {
                        Toast.makeText(mainActivity1, "Transmisión cancelada", 0).show();
                    }
                    return;
                default:
                    ScanIntentResult scanResult = (ScanIntentResult) result;
                    MainActivity mainActivity = this.activity;
                    J1.k_2.e(mainActivity, "this$0");
                    String content = scanResult.getContents();
                    if (content != null) {
                        // URLDecoder decodes as UTF-8 and turns any remaining '+' into a space.
                        String decoded = URLDecoder.decode(R1.q_2.u0(content, "+", "%2B"), "UTF-8");
                        J1.k_2.b(decoded);
                        BikeDevice device = null;
                        if (R1.i.x0(decoded, "Wifi=", false)) {
                            int startIndex = R1.i.F0(decoded, "Wifi=", 0, false, 6);
                            if (startIndex != -1) {
                                // Keeps only what follows the first marker. For example,
                                // X;Wifi=A#B#C&MachineID=1 becomes A#B#C&MachineID=1.
                                String substring = decoded.substring("Wifi=".length() + startIndex, decoded.length());
                                J1.k_2.d(substring, "substring(...)");
                                decoded = substring;
                            }
                            List parts = R1.i.Q0(decoded, new String[]{"&"});
                            // The first '&' field holds SSID, password and MAC separated by '#'.
                            // Fewer than three parts leaves device null, and parts after the third
                            // are ignored.
                            List wifiParts = R1.i.Q0((CharSequence) parts.get(0), new String[]{"#"});
                            if (wifiParts.size() >= 3) {
                                String ssid = (String) wifiParts.get(0);
                                String password = (String) wifiParts.get(1);
                                String mac = (String) wifiParts.get(2);
                                // A bare 12-digit MAC is split into pairs and joined with ':'.
                                if (mac.length() == 12) {
                                    int length = mac.length();
                                    // The count rounds up for odd lengths, but this block only
                                    // runs for length 12, which gives 6 pairs. For example,
                                    // AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF.
                                    int pairCount = length / 2 + (length % 2 == 0 ? 0 : 1);
                                    ArrayList pairs = new ArrayList(pairCount);
                                    int cursor = 0;
                                    while (cursor >= 0 && cursor < length) {
                                        int endExclusive = cursor + 2;
                                        // The end index is clamped to the length, so a final pair
                                        // never reads past the string.
                                        if (endExclusive < 0 || endExclusive > length) {
                                            endExclusive = length;
                                        }
                                        CharSequence pair = mac.subSequence(cursor, endExclusive);
                                        pairs.add(pair.toString());
                                        cursor = cursor + 2;
                                    }
                                    mac = w1.g_2.P(pairs, ":", null, null, null, 62);
                                }

                                String machineId = DashRideUtils.extractAfterPrefix(parts, "MachineID=");
                                String productId = DashRideUtils.extractAfterPrefix(parts, "ProductID=");
                                // IP and port are fixed for every scanned device, not read from
                                // the QR.
                                String ip = "192.168.4.1";
                                int port = 8200;
                                device = new BikeDevice(ssid, password, mac, machineId, productId, ip, port);
                            }
                        }
                        if (device == null) {
                            Toast.makeText(mainActivity, "Ese QR no es el del tablero", 0).show();
                            CrashReporter.report("QR", "QR que no es del tablero", R1.i.V0(80, content));
                        } else {
                            S1.y_2.i(androidx.lifecycle.U_2.f(mainActivity), null, new MotoRegistrationCoroutine(mainActivity, device, null), 3);
                        }
                    }
                    return;
            }
        } catch (Throwable throwable) {
            // Catching around the switch lets checked exceptions such as the one URLDecoder.decode
            // declares leave a(), whose signature declares none.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions unchanged, without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
