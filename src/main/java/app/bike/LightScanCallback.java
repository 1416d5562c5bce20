/*
 * Looks for the first advertiser whose name contains one of LightController.deviceNames. It stores
 * that device in the shared ref and releases the latch that writeCommand waits on.
 */
package app.bike;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class LightScanCallback extends ScanCallback {
    public final Ref.ObjectRef result;

    public final CountDownLatch found;

    public LightScanCallback(final Ref.ObjectRef result, final CountDownLatch found) {
        super();
        this.result = result;
        this.found = found;
    }

    @Override
    public void onScanResult(final int n, final ScanResult scanResult) {
        Object value;
        // The name comes from the advertisement record, else from the device's own name, else an
        // empty string that matches nothing. It is then upper-cased with Locale.ROOT.
        if ((value = scanResult.getScanRecord()) != null) {
            value = ((ScanRecord)value).getDeviceName();
        }
        else {
            value = null;
        }
        Comparable<String> name2;
        if ((name2 = (Comparable<String>)value) == null) {
            name2 = (Comparable<String>)scanResult.getDevice().getName();
        }
        Comparable<String> comparable = name2;
        if (name2 == null) {
            comparable = (Comparable<String>)"";
        }
        name2 = (Comparable<String>)((String)comparable).toUpperCase(Locale.ROOT);
        final Ref.ObjectRef result = this.result;
        // Once a device is stored, later results are ignored.
        if (result.element != null) {
            return;
        }
        for (final String s : (List<String>) LightController.deviceNames) {
            // Example: the name "elk-bledom" becomes "ELK-BLEDOM". "MELK" is absent but "ELK" is
            // contained, so that device is taken.
            if (StringsKt.startsWith((String)name2, s, false) || StringsKt.contains((String)name2, s, false)) {
                result.element = scanResult.getDevice();
                this.found.countDown();
                break;
            }
        }
    }
}
