/*
 * Walks through the library end to end as an application would, printing each result instead of
 * asserting it. First it attaches a USB device with two interfaces to the shadow UsbManager and
 * takes USBMgr through listing, selection by vendor id, connecting, one write and closing. Then it
 * starts a BLEMgr scan and feeds one result through the callback the manager registered. After
 * connecting, it serves two GATT services and prints which characteristics the manager picked
 * before disconnecting. Nothing is asserted, so the run fails only if a call throws.
 */
package com.pritara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * Uses the library as an app would, with Robolectric's shadows playing the phone's USB host and
 * Bluetooth stack. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Host's part: one USB device with a bulk IN and a bulk OUT endpoint on interface 1.
        UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
        // UsbEndpoint takes address, attributes, max packet size and interval; the high bit of
        // 0x81 marks an IN endpoint, 0x02 is OUT, and attributes 2 means bulk.
        data.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        // Interface 0 has no endpoints, so the bulk pair sits on interface 1.
        config.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "control", 2, 2, 1), data });
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 0, 0, 0,
                "Arduino", "Uno", "1.0", new UsbConfiguration[] { config }, "1234",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    // The serial reader returns the same serial whatever package asks.
                    @Override public String getSerial(String packageName) { return "1234"; }
                });
        // Passing true grants permission for the device, so connecting needs no prompt.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, true);

        // Library's part: USB.
        USBMgr usb = new USBMgr(app);
        System.out.println("USB devices: " + usb.getDeviceDataList());
        // selectDevice returns the attached device with this vendor id.
        System.out.println("selectDevice(0x2341): " + usb.selectDevice(0x2341).getDeviceName());
        System.out.println("isUsbMassStorage: " + USBMgr.isUsbMassStorage(usbDevice));
        // No UsbDeviceStandIn is configured in this class, so the plain Robolectric connection
        // shadow records what is written.
        UsbDeviceConnection conn = usb.connectDevice(0x2341);
        System.out.println("connectDevice: " + (conn != null) + ", IN 0x" + Integer.toHexString(usb.GetEIn().getAddress())
                + ", OUT 0x" + Integer.toHexString(usb.GetEOut().getAddress()));
        System.out.println("sendCmd(\"hello\"): " + usb.sendCmd("hello"));
        byte[] received = new byte[5];
        // readOutgoingData takes back what sendCmd wrote; the buffer holds five bytes, the length
        // of the command.
        shadowOf(conn).readOutgoingData(received);
        System.out.println("the device received: " + new String(received));
        usb.closeConnection();
        // Both endpoints print as null once the connection is closed.
        System.out.println("closeConnection: IN " + usb.GetEIn() + ", OUT " + usb.GetEOut());

        // Library's part: Bluetooth LE, the host delivering one scan result.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        BLEMgr ble = new BLEMgr(scanner);
        // A null callback is allowed; the manager still records results.
        ble.scanLeDevice(null);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Sensor");
        // Fires the callback the manager registered, as the stack would when it finds the device.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(1, new ScanResult(device, null, -60, 0));
        System.out.println("BLE devices: " + ble.getDeviceDataList());
        System.out.println("connectToDevice: " + ble.connectToDevice(app, device));

        // The host's GATT server: two services, each with a writable and a readable
        // characteristic. The library skips whichever service the stack lists first.
        for (int i = 0; i < 2; i++) {
            // Random UUIDs change from run to run, so only matching the printed lines shows which
            // service was picked.
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0));
            shadowOf(ble.getConnectedGatt()).addDiscoverableService(service);
        }
        // Reporting the connection starts discovery, after which the write and read picks are set.
        shadowOf(ble.getConnectedGatt()).notifyConnection(device.getAddress());
        // Lists every service in discovery order so that the picks printed next can be matched to
        // the second one.
        for (BluetoothGattService service : ble.getConnectedGatt().getServices()) {
            System.out.println("service " + service.getUuid() + ": characteristics "
                    + service.getCharacteristics().get(0).getUuid() + ", " + service.getCharacteristics().get(1).getUuid());
        }
        System.out.println("write characteristic: " + ble.getGattWriteCharacteristic().getUuid());
        System.out.println("read characteristic: " + ble.getGattReadCharacteristic().getUuid());
        // Kept before Disconnect so the link's state can still be read from its shadow afterwards.
        BluetoothGatt gatt = ble.getConnectedGatt();
        ble.Disconnect();
        System.out.println("Disconnect: connected " + shadowOf(gatt).isConnected() + ", handle held " + ble.getConnectedGatt());
    }
}
