/*
 * Replaces UsbDeviceConnection in the tests that name it in @Config, keeping all of its state in
 * static fields that the tests set and read directly.
 */
package com.pritara;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the USB device at the other end of a connection, for the tests: it answers IN
 * transfers with the bytes a test gives, records OUT ones, counts closes, and refuses claims
 * while busy.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceStandIn extends ShadowUsbDeviceConnection {
    /**
     * Bytes that every IN transfer returns; while empty, IN transfers read nothing.
     */
    static byte[] answer = new byte[0];
    /**
     * Collects the bytes of every OUT transfer in order until a test resets it.
     */
    static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    static boolean busy;
    /**
     * Volatile because close may run on a thread other than the test's.
     */
    static volatile int closes;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !busy;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            // Copies at most what was asked: with 128 asked and a two-byte answer, 2 bytes are
            // copied and returned, and the rest of the buffer is left as it was.
            int n = Math.min(length, answer.length);
            System.arraycopy(answer, 0, buffer, 0, n);
            return n;
        }
        // OUT transfers always report their full length as sent, and the timeout is ignored.
        received.write(buffer, 0, length);
        return length;
    }

    @Implementation
    protected void close() {
        closes++;
    }
}
