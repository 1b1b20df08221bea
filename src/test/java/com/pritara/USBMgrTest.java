/*
 * Checks USBMgr against Robolectric's UsbManager shadow, with every UsbDeviceConnection replaced
 * by UsbDeviceStandIn. That lets a test script what the far end answers, read what it was sent,
 * count closes and make interface claims fail. Devices are built by the helper chain endpoint,
 * iface, device and plug, which attaches them with or without permission. The tests cover listing,
 * selection by vendor id, permission requests, connecting and bulk transfers, the background
 * connect, the mass-storage rules and file creation. Because the UsbDeviceStandIn state is static,
 * setUp resets it before every test.
 */
package com.pritara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceStandIn.class)
public class USBMgrTest {
    /**
     * Transfer-type values as passed in UsbEndpoint's attributes.
     */
    private static final int BULK = 2, INTERRUPT = 3;

    private Application app;
    private UsbManager usbManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usbManager = app.getSystemService(UsbManager.class);
        // These fields are static and outlive a test, so each test starts with no answer, an empty
        // record, claims allowed and no closes.
        UsbDeviceStandIn.answer = new byte[0];
        UsbDeviceStandIn.received.reset();
        UsbDeviceStandIn.busy = false;
        UsbDeviceStandIn.closes = 0;
    }

    private static UsbEndpoint endpoint(int address, int attributes) {
        // Max packet size 64 and interval 0 for every endpoint.
        return new UsbEndpoint(address, attributes, 64, 0);
    }

    private static UsbInterface iface(int id, int cls, int subclass, int protocol, UsbEndpoint... endpoints) {
        // Alternate setting 0, with the name built from the id.
        UsbInterface usbIf = new UsbInterface(id, 0, "if" + id, cls, subclass, protocol);
        usbIf.setEndpoints(endpoints);
        return usbIf;
    }

    private static UsbDevice device(String name, int vendorId, String manufacturer, UsbInterface... interfaces) {
        // One configuration holds every interface given, and the serial reader returns the same
        // serial for any package.
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, manufacturer, "product", "1.0",
                new UsbConfiguration[] { config }, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "serial"; }
                });
    }

    /** Interface 0 for control, interface 1 with a bulk IN and a bulk OUT endpoint. */
    private UsbDevice plug(String name, int vendorId, boolean permission) {
        UsbDevice device = device(name, vendorId, "Maker", iface(0, 2, 2, 1),
                iface(1, 10, 0, 0, endpoint(0x81, BULK), endpoint(0x02, BULK)));
        // The permission flag decides what hasPermission reports once this device is selected.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Test
    public void listsEachAttachedDevice() {
        plug("/dev/bus/usb/001/002", 0x2341, true);
        plug("/dev/bus/usb/001/003", 0x0403, true);

        // Collected into a set because the test does not rely on the order the manager lists
        // devices in.
        Set<String> labels = new HashSet<>();
        for (UsbDeviceData data : new USBMgr(app).getDeviceDataList()) {
            labels.add(data.toString());
        }
        // Each label reads name(name followed by manufacturer).
        assertEquals(Set.of("/dev/bus/usb/001/002(/dev/bus/usb/001/002Maker)",
                "/dev/bus/usb/001/003(/dev/bus/usb/001/003Maker)"), labels);
    }

    @Test
    public void selectsByVendorAndAsksPermission() {
        UsbDevice arduino = plug("/dev/bus/usb/001/002", 0x2341, true);
        UsbDevice ftdi = plug("/dev/bus/usb/001/003", 0x0403, false);
        USBMgr usb = new USBMgr(app);

        // selectDevice returns the attached device with that vendor id, or null when none matches.
        assertSame(arduino, usb.selectDevice(0x2341));
        assertTrue(usb.hasPermission());
        assertNull(usb.selectDevice(0x9999));

        assertSame(ftdi, usb.selectDevice(0x0403));
        // hasPermission follows the selected device, here one attached without permission.
        assertFalse(usb.hasPermission());
        usb.requestPermission();
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so finding one shows that
        // requestPermission registered a broadcast with this action and package.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION")
                .setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE);
        assertNotNull(asked);
        assertTrue(shadowOf(asked).isBroadcast());
    }

    @Test
    public void connectsAndTalksOverTheBulkEndpoints() {
        plug("/dev/bus/usb/001/002", 0x2341, true);
        USBMgr usb = new USBMgr(app);

        UsbDeviceConnection conn = usb.connectDevice(0x2341);
        assertNotNull(conn);
        assertSame(conn, usb.GetConnection());
        // Endpoints come from interface 1: IN at 0x81, OUT at 0x02.
        assertEquals(0x81, usb.GetEIn().getAddress());
        assertEquals(0x02, usb.GetEOut().getAddress());

        // sendCmd returns the number of bytes written, five for this command.
        assertEquals(5, usb.sendCmd("hello"));
        assertEquals("hello", UsbDeviceStandIn.received.toString());
        UsbDeviceStandIn.answer = new byte[] { 'o', 'k' };
        // readBuf asks for 128 bytes; only the two answer bytes are filled in and the rest stays
        // zero.
        byte[] buf = usb.readBuf();
        assertEquals(128, buf.length);
        assertArrayEquals(new byte[] { 'o', 'k', 0 }, Arrays.copyOf(buf, 3));

        usb.closeConnection();
        // closeConnection clears both endpoints.
        assertNull(usb.GetEIn());
        assertNull(usb.GetEOut());
    }

    @Test
    public void connectFailsWithoutADeviceOrAClaimAndKeepsTheSelection() {
        plug("/dev/bus/usb/001/002", 0x2341, true);
        USBMgr usb = new USBMgr(app);
        // No attached device has this vendor id.
        assertNull(usb.connectDevice(0x9999));
        usb.selectDevice(0x2341);

        UsbDeviceStandIn.busy = true;
        // Vendor 0 matches nothing, so connectDevice is expected to use the device chosen by
        // selectDevice; a refused claim makes it return null and hold no connection.
        assertNull(usb.connectDevice(0));
        assertNull(usb.GetConnection());

        UsbDeviceStandIn.busy = false;
        // The selection survived the failed claim, so the retry connects and finds the OUT
        // endpoint.
        assertNotNull(usb.connectDevice(0));
        assertNotNull(usb.GetEOut());
    }

    @Test
    public void connectWithOneInterfaceSetsNoEndpoints() {
        // A single interface carrying both bulk endpoints.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x1234, "Maker",
                iface(0, 8, 6, 80, endpoint(0x81, BULK), endpoint(0x02, BULK))), true);
        USBMgr usb = new USBMgr(app);

        assertNotNull(usb.connectDevice(0x1234));
        // The connection opens, yet the endpoints stay null when the device has only one
        // interface.
        assertNull(usb.GetEIn());
        assertNull(usb.GetEOut());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 s and returns quietly on timeout, leaving the assert that
        // follows to report the failure.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    @Test
    public void backgroundConnectSendsOne() throws InterruptedException {
        plug("/dev/bus/usb/001/002", 0x2341, true);
        // This device's interface 1 has only a bulk IN endpoint.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x1234, "Maker",
                iface(0, 2, 2, 1), iface(1, 10, 0, 0, endpoint(0x81, BULK))), true);
        USBMgr usb = new USBMgr(app);

        // With no bulk OUT endpoint nothing is sent, and the connection is still closed.
        usb._connectDevice(0x1234);
        // _connectDevice does its work on another thread, hence the wait; closes is volatile so
        // this thread sees the increment.
        await(() -> UsbDeviceStandIn.closes == 1);
        assertEquals(1, UsbDeviceStandIn.closes);

        usb._connectDevice(0x2341);
        await(() -> UsbDeviceStandIn.received.size() > 0);
        // The device with a bulk OUT endpoint is sent the single character 1, and no connection is
        // held afterwards.
        assertEquals("1", UsbDeviceStandIn.received.toString());
        assertNull(usb.GetConnection());
    }

    @Test
    public void massStorageNeedsOneOfItsCodesAndTwoEndpointsWithABulkOut() {
        UsbEndpoint bulkIn = endpoint(0x81, BULK), bulkOut = endpoint(0x02, BULK);
        // Only a bulk OUT endpoint qualifies; bulk IN and interrupt OUT do not.
        assertTrue(USBMgr.isUsbMassStorageEndpoint(bulkOut));
        assertFalse(USBMgr.isUsbMassStorageEndpoint(bulkIn));
        assertFalse(USBMgr.isUsbMassStorageEndpoint(endpoint(0x02, INTERRUPT)));

        // Any one of class 8, subclass 6 or protocol 80, on any interface, is enough, and the
        // endpoint order does not matter.
        assertTrue(USBMgr.isUsbMassStorage(device("a", 1, "m", iface(0, 8, 0, 0, bulkIn, bulkOut))));
        assertTrue(USBMgr.isUsbMassStorage(device("a", 1, "m", iface(0, 0, 6, 0, bulkOut, bulkIn))));
        assertTrue(USBMgr.isUsbMassStorage(device("a", 1, "m", iface(0, 2, 2, 1), iface(1, 0, 0, 80, bulkIn, bulkOut))));
        // Class 10 on its own does not qualify.
        assertFalse(USBMgr.isUsbMassStorage(device("a", 1, "m", iface(0, 10, 0, 0, bulkIn, bulkOut))));
        // A third endpoint disqualifies an interface even when all three codes match.
        assertFalse(USBMgr.isUsbMassStorage(device("a", 1, "m", iface(0, 8, 6, 80, bulkIn, bulkOut, endpoint(0x83, INTERRUPT)))));
        // Two endpoints with no bulk OUT among them do not qualify.
        assertFalse(USBMgr.isUsbMassStorage(device("a", 1, "m", iface(0, 8, 6, 80, bulkIn, endpoint(0x82, BULK)))));
    }

    @Test
    public void createsFiles() {
        // The file is created under the external storage directory and exists afterwards.
        File file = USBMgr.createFileOnExternalStorage("log.txt");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "log.txt"), file);
        assertTrue(file.exists());

        plug("/dev/bus/usb/001/002", 0x2341, true);
        // Only the returned File is compared against a fixed path, not whether that file exists.
        assertEquals(new File("/storage/UsbDriveA/log.txt"), new USBMgr(app).createFileOnFirstUSBMassStorage("log.txt"));
    }
}
