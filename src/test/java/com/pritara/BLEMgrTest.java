/*
 * Drives BLEMgr against Robolectric's Bluetooth shadows. Each test builds a fresh manager on the
 * default adapter's LE scanner, then plays the stack's side by calling either the scan callback
 * the manager registered or the GATT callback of the handle it opened. Scan tests check the scan
 * settings, the device list and what reaches the caller's callback. Connect tests add services to
 * the shadow GATT after connecting and fire notifyConnection so discovery finds them, then check
 * which characteristics the manager picked and read. CountedCharacteristic counts those reads, and
 * BluetoothOff makes connectGatt refuse.
 */
package com.pritara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEMgrTest {
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BLEMgr ble;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The scanner comes from the same adapter the helpers use, so shadowOf(scanner) sees the
        // scans and callbacks the manager registers on it.
        scanner = adapter.getBluetoothLeScanner();
        ble = new BLEMgr(scanner);
    }

    private ScanCallback scanCallback() {
        // Takes the first registered callback, so it only works after scanLeDevice has started a
        // scan; with none registered, next() throws NoSuchElementException.
        return shadowOf(scanner).getScanCallbacks().iterator().next();
    }

    private BluetoothDevice device(String address, String name) {
        // getRemoteDevice gives the device for an address and its shadow takes the name; a null
        // name is allowed and later shows up as null in the device list.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A characteristic that counts the reads that the stack makes of it. */
    static class CountedCharacteristic extends BluetoothGattCharacteristic {
        /**
         * Number of getValue calls so far, starting at 0 for each new characteristic.
         */
        int reads;

        CountedCharacteristic(int properties) {
            // A random UUID keeps every characteristic distinct and permissions are 0, so the
            // properties are the only thing the tests vary.
            super(UUID.randomUUID(), properties, 0);
        }

        @Override
        public byte[] getValue() {
            // Each getValue call is counted as one read; returning null means a read yields no
            // data, since the tests look only at the count.
            reads++;
            return null;
        }
    }

    /** Bluetooth turned off: connectGatt gives no handle. */
    @Implements(BluetoothDevice.class)
    public static class BluetoothOff extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            return null;
        }
    }

    @Test
    public void scanKeepsEachAddressOnceAndForwardsEveryEvent() {
        // Records each forwarded event as a string so that both their order and their repeats can
        // be checked.
        List<String> events = new ArrayList<>();
        ble.scanLeDevice(new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult result) { events.add("result " + result.getDevice().getAddress()); }
            @Override public void onBatchScanResults(List<ScanResult> results) { events.add("batch " + results.size()); }
            @Override public void onScanFailed(int errorCode) { events.add("failed " + errorCode); }
        });
        // The first active scan must have no filters, so every advertiser is reported, and must
        // use low-latency mode.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(scanner).getActiveScans().get(0);
        assertTrue(scan.scanFilters().isEmpty());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());

        ScanResult sensor = new ScanResult(device("00:11:22:33:44:55", "Sensor"), null, -60, 0);
        // The same result twice, then a device with no name, then a batch holding an address
        // already seen.
        scanCallback().onScanResult(1, sensor);
        scanCallback().onScanResult(1, sensor);
        scanCallback().onScanResult(1, new ScanResult(device("00:11:22:33:44:66", null), null, -70, 0));
        scanCallback().onBatchScanResults(Collections.singletonList(sensor));
        scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        // One entry per address in first-seen order, labelled name(BLE)(address): the repeated
        // result and the batch add nothing, and a null name prints as null.
        assertEquals("[Sensor(BLE)(00:11:22:33:44:55), null(BLE)(00:11:22:33:44:66)]", ble.getDeviceDataList().toString());
        // The caller's callback gets every event, repeats included; 3 is the value of
        // SCAN_FAILED_INTERNAL_ERROR.
        assertEquals(List.of("result 00:11:22:33:44:55", "result 00:11:22:33:44:55", "result 00:11:22:33:44:66",
                "batch 1", "failed 3"), events);

        // Stopping must remove the scan from the scanner's active list.
        ble.stopScanLeDevice();
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void scanWithoutCallbackStillKeepsResults() {
        // With a null callback the manager must still record results, and the batch and failure
        // events must not throw.
        ble.scanLeDevice(null);
        ScanResult sensor = new ScanResult(device("00:11:22:33:44:55", "Sensor"), null, -60, 0);
        scanCallback().onScanResult(1, sensor);
        scanCallback().onBatchScanResults(Collections.singletonList(sensor));
        scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        // Only the single address is kept.
        assertEquals(1, ble.getDeviceDataList().size());
    }

    @Test
    public void connectReadsAndPicksCharacteristicsAfterTheFirstService() {
        BluetoothDevice device = device("00:11:22:33:44:55", "Sensor");
        ble.scanLeDevice(null);
        // Connecting also stops the scan started just before it.
        assertTrue(ble.connectToDevice(app, device));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());

        // Each service holds a characteristic that is both writable and readable, then a
        // readable one.
        BluetoothGatt gatt = ble.getConnectedGatt();
        // The services go onto the handle after connecting, because that handle only exists once
        // connectToDevice has called connectGatt.
        for (int i = 0; i < 2; i++) {
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new CountedCharacteristic(
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ));
            service.addCharacteristic(new CountedCharacteristic(BluetoothGattCharacteristic.PROPERTY_READ));
            shadowOf(gatt).addDiscoverableService(service);
        }
        // Reporting the connection makes the manager discover the services and make its picks.
        shadowOf(gatt).notifyConnection(device.getAddress());

        List<BluetoothGattService> services = gatt.getServices();
        List<BluetoothGattCharacteristic> second = services.get(1).getCharacteristics();
        // The picks come from the second service: its writable characteristic for writing and its
        // read-only one for reading.
        assertSame(second.get(0), ble.getGattWriteCharacteristic());
        assertSame(second.get(1), ble.getGattReadCharacteristic());
        CountedCharacteristic read = (CountedCharacteristic) second.get(0);
        // The characteristic that gets read is the writable-and-readable one of the second
        // service, read once; the same kind in the first service is never read.
        assertEquals(1, read.reads);
        assertEquals(0, ((CountedCharacteristic) services.get(0).getCharacteristics().get(0)).reads);

        // A finished read is asked again.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, read, BluetoothGatt.GATT_SUCCESS);
        // One successful onCharacteristicRead leads to one more read, taking the count from 1 to
        // 2.
        assertEquals(2, read.reads);

        // The handle held is kept: no second connection.
        assertTrue(ble.connectToDevice(app, device));
        assertSame(gatt, ble.getConnectedGatt());
        // getBluetoothGatts counts every handle the device has handed out, so 1 shows that
        // connectGatt was not called again.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());

        // A peer with one service has nothing to read or pick.
        shadowOf(gatt).removeDiscoverableService(services.get(1));
        // Discovery runs again with only the first service left, and the earlier write pick is
        // cleared rather than kept.
        shadowOf(gatt).notifyConnection(device.getAddress());
        assertNull(ble.getGattWriteCharacteristic());
    }

    @Test
    public void refusedConnectDropsTheHandle() {
        BluetoothDevice device = device("00:11:22:33:44:55", "Sensor");
        // The interceptor runs on each handle the device creates; clearing that handle's callback
        // makes connectToDevice report false.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).setGattCallback(null));

        assertFalse(ble.connectToDevice(app, device));
        // A refused attempt leaves no handle behind.
        assertNull(ble.getConnectedGatt());

        shadowOf(device).setGattConnectionInterceptor(null);
        assertTrue(ble.connectToDevice(app, device));
        // Without the interceptor the connect succeeds and creates a second handle, so the refused
        // one was not reused.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    @Config(shadows = BluetoothOff.class)
    public void connectFailsWithBluetoothOff() {
        // With connectGatt giving null, the manager reports false and holds no handle.
        assertFalse(ble.connectToDevice(app, device("00:11:22:33:44:55", "Sensor")));
        assertNull(ble.getConnectedGatt());
    }

    @Test
    public void disconnectDropsTheLink() {
        BluetoothDevice device = device("00:11:22:33:44:55", "Sensor");
        ble.connectToDevice(app, device);
        BluetoothGatt gatt = ble.getConnectedGatt();
        // The shadow opens the link as soon as connectToDevice returns.
        assertTrue(shadowOf(gatt).isConnected());

        ble.Disconnect();
        // Disconnect closes the link on the same handle that was held before.
        assertFalse(shadowOf(gatt).isConnected());

        // A later connect opens the link again.
        assertTrue(ble.connectToDevice(app, device));
        // Only the link state is checked here, not whether the handle is the same one as before.
        assertTrue(shadowOf(ble.getConnectedGatt()).isConnected());
    }
}
