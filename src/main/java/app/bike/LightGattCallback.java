/*
 * Handles connection events for LightController.connectDevice. A new connection moves on to
 * service discovery, and the matching characteristic goes into LightController's shared field,
 * after which the connect latch is released. Any other connection state clears that shared state,
 * closes the connection and also releases the latch.
 */
package app.bike;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.text.StringsKt;

public final class LightGattCallback extends BluetoothGattCallback {
    public final CountDownLatch done;

    public LightGattCallback(final CountDownLatch countDownLatch) {
        super();
        this.done = countDownLatch;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int n, final int n2) {
        // State 2 is connected; any other new state is treated as a drop.
        if (n2 == 2) {
            bluetoothGatt.discoverServices();
        } else {
            // Only the connection currently published in LightController clears the shared fields,
            // so a late event from an older connection cannot wipe a newer link.
            if (bluetoothGatt == LightController.gatt) {
                LightController.writeCharacteristic = null;
                LightController.gatt = null;
                LightController.setStatus("Luces desconectadas");
            }
            bluetoothGatt.close();
            // Releasing here lets connectDevice stop waiting at once instead of after its 10 s
            // timeout.
            this.done.countDown();
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, final int n) {
        // The discovery status argument is not checked. An empty service list leaves found null.
        final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        for (final BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
            characteristics.addAll(bluetoothGattService.getCharacteristics());
        }
        // commands go to the first characteristic whose UUID starts with 0000fff3
        BluetoothGattCharacteristic found = null;
        for (final BluetoothGattCharacteristic writeCharacteristic : characteristics) {
            final String string = writeCharacteristic.getUuid().toString();
            if (StringsKt.startsWith(string, "0000fff3", false)) {
                found = writeCharacteristic;
                break;
            }
        }
        // A null value here makes connectDevice count the attempt as failed.
        LightController.writeCharacteristic = found;
        this.done.countDown();
    }
}
