/*
 * Finds attached USB devices through the system UsbManager, selects one by vendor ID, requests
 * permission and opens a bulk connection to its second interface. selectDevice sets the selection
 * that hasPermission, requestPermission, connectDevice and _connectDevice use, so it must run
 * first or be triggered by passing a positive vendor ID. connectDevice stores the connection and
 * its bulk IN and OUT endpoints in public fields, which sendCmd and readBuf then use, and
 * closeConnection clears all three. Static helpers test whether a device looks like mass storage
 * and create files on storage.
 */
package com.pritara;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class USBMgr {
    /**
     * The permission answer arrives as a broadcast with this action, so a receiver must match this
     * exact string.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.android.example.USB_PERMISSION";

    private ArrayList<DeviceData> _deviceDataList = new ArrayList<DeviceData>();

    private UsbManager mUsbManager = null;
    /**
     * Set only by selectDevice. It is null until a vendor ID matches, and again after a search
     * that finds none.
     */
    private UsbDevice mSelectedUsbDevice = null;
    private Context mContext = null;

    public USBMgr(Context ctx) {
        mSelectedUsbDevice = null;
        mContext = ctx;
        mUsbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

        updateList();
    }

    /**
     * Creates an empty file in the external storage root if none exists and returns an existing
     * file untouched. A failed create is only printed, so the returned File may name nothing on
     * disk.
     */
    public static File createFileOnExternalStorage(String strFn) {

        File file = new File(Environment.getExternalStorageDirectory(), strFn);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    public File createFileOnFirstUSBMassStorage(String strFn) {
        assert mUsbManager != null;

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        UsbDevice device;

        if(deviceList != null) {
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            while (deviceIterator.hasNext()){
                device = deviceIterator.next();
            }
        }

        File file = new File("/storage/UsbDriveA/", strFn );
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Set by connectDevice and cleared by closeConnection. It is public, so callers may also use
     * it directly.
     */
    public UsbDeviceConnection mConn = null;
    public UsbEndpoint mEpIN = null;
    public UsbEndpoint mEpOUT = null;

    /**
     * True only for a bulk endpoint that carries data from host to device.
     */
    public static boolean isUsbMassStorageEndpoint(UsbEndpoint ep)
    {
        // direction is output and type is bulk
        return (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK);
    }

    /**
     * Blocks up to 1000 ms for one bulk IN transfer into a new 128-byte buffer. The byte count is
     * not returned, so unfilled bytes stay zero and a timeout yields a zero-filled buffer.
     */
    public byte[] readBuf() {
        assert mConn != null;


        byte[] buf = new byte[128];
        mConn.bulkTransfer(mEpIN, buf, buf.length, 1000);

        return buf;
    }

    // detect if it is a mass usb-device
    public static boolean isUsbMassStorage(UsbDevice device)
    {
        boolean bRet = false;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbIf = device.getInterface(i);

            if((	usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                    || usbIf.getInterfaceSubclass() == 6 /* SCSI transparent command set */
                    || usbIf.getInterfaceProtocol() == 80 /* bulk-only transport*/)
                    &&  usbIf.getEndpointCount() == 2
                    && (isUsbMassStorageEndpoint(usbIf.getEndpoint(0))
                    || isUsbMassStorageEndpoint(usbIf.getEndpoint(1)))
                    )
            {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    /**
     * Builds a new list from the current attachments on every call, using the manager's map key as
     * each entry's name.
     */
    public ArrayList<UsbDeviceData> getDeviceDataList() {

        ArrayList<UsbDeviceData> deviceDataList = new ArrayList<UsbDeviceData>();
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for(Map.Entry<String, UsbDevice> entry: deviceList.entrySet()) {
            UsbDeviceData udd = new UsbDeviceData();

            udd.name = entry.getKey();
            udd.device = entry.getValue();
            deviceDataList.add(udd);
        }

        return deviceDataList;
    }

    private void updateList() {

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if(deviceList != null) {
            if(deviceList.isEmpty()) {
            }
        }
    }

    /**
     * Clearing the old selection first means a vendor ID with no attached match leaves nothing
     * selected. When several devices share a vendor, the first in HashMap iteration order wins,
     * and that order is unspecified.
     */
    public UsbDevice selectDevice(int vendorId) {

        mSelectedUsbDevice = null;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if(deviceList != null) {
            if(!deviceList.isEmpty()) {
                Iterator<String> iterator = deviceList.keySet().iterator();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    if(deviceList.get(key).getVendorId() == vendorId) {
                        mSelectedUsbDevice = deviceList.get(key);
                        break;
                    }
                }
            }
        }

        return mSelectedUsbDevice;
    }

    /**
     * Needs selectDevice to have found a device first.
     */
    public boolean hasPermission() {
        assert mSelectedUsbDevice != null;

        return mUsbManager.hasPermission(mSelectedUsbDevice);
    }

    /**
     * The same action and request code 0 on every call mean that repeated requests reuse one
     * matching PendingIntent.
     */
    public void requestPermission() {
        assert mSelectedUsbDevice != null;

        // Android 12 and later need a mutability flag: mutable, so that the system can add the
        // device and the answer to the broadcast, and explicit, as Android 14 requires of that.
        mUsbManager.requestPermission(mSelectedUsbDevice,
                PendingIntent.getBroadcast(mContext, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                        PendingIntent.FLAG_MUTABLE));
    }

    public UsbEndpoint GetEIn() {
        return mEpIN;
    }

    public UsbEndpoint GetEOut() {
        return mEpOUT;
    }

    public UsbDeviceConnection GetConnection() {
        return mConn;
    }

    /**
     * A vendorId of 0 or less keeps the current selection. Any earlier connection is closed first.
     * Returns null if no device is selected, or open or claim fails. With fewer than two
     * interfaces, the connection is returned with endpoints unset.
     */
    public UsbDeviceConnection connectDevice(int vendorId) {
        // Closing first means a failed attempt below leaves no connection or endpoints from
        // before.
        closeConnection();
        if(vendorId > 0) {
            selectDevice(vendorId);
        }

        mConn = mSelectedUsbDevice == null ? null : mUsbManager.openDevice(mSelectedUsbDevice);

        if(mConn != null) {
            int nInterfCount = mSelectedUsbDevice.getInterfaceCount();

            if(nInterfCount >= 2) {
                UsbInterface usbIf = mSelectedUsbDevice.getInterface(1);

                // Passing true for force detaches any kernel driver bound to the interface before
                // claiming it.
                if (mConn.claimInterface(usbIf, true)) {
                    for (int i = 0; i < usbIf.getEndpointCount(); i++) {

                        // Only bulk endpoints are kept. If several share a direction, the last one
                        // wins.
                        if (usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                                mEpIN = usbIf.getEndpoint(i);
                            } else {
                                mEpOUT = usbIf.getEndpoint(i);
                            }
                        }
                    }
                } else {
                    mConn.close();
                    mConn = null;
                    return null;
                }
            }
        }

        return mConn;
    }

    /**
     * Sends the string's bytes in the platform default charset. A timeout of 0 waits until the
     * transfer ends, and the result is the byte count or a negative value on failure.
     */
    public int sendCmd(String strCmd) {
        assert mConn != null;

        byte[] data = strCmd.getBytes();
        return mConn.bulkTransfer(mEpOUT, data, data.length, 0);
    }

    /**
     * Can be called with nothing open, in which case it only resets the endpoints.
     */
    public void closeConnection() {
        if(mConn != null) {
            mConn.close();
            mConn = null;
        }

        mEpOUT = mEpIN = null;
    }

    /**
     * Runs on its own thread with a separate connection. It sends "1" once and closes, without
     * touching mConn or the endpoint fields. Nothing is sent without a selected device with two
     * interfaces, an open, a claim or a bulk OUT endpoint.
     */
    public void _connectDevice(int vendorId) {
        if(vendorId > 0) {
            selectDevice(vendorId);
        }

        // The worker reads mSelectedUsbDevice when it runs, so a selectDevice call made in between
        // changes which device it opens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UsbDeviceConnection conn = mSelectedUsbDevice == null || mSelectedUsbDevice.getInterfaceCount() < 2
                        ? null : mUsbManager.openDevice(mSelectedUsbDevice);
                if (conn == null)
                    return;
                if (!conn.claimInterface(mSelectedUsbDevice.getInterface(1), true))
                {
                    conn.close();
                    return;
                }

                UsbInterface usbIf = mSelectedUsbDevice.getInterface(1);
                UsbEndpoint end_point_in = null, end_point_out = null;
                for (int i=0; i<usbIf.getEndpointCount(); i++) {
                    if(usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if(usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                            end_point_in = usbIf.getEndpoint(i);
                        }
                        else {
                            end_point_out = usbIf.getEndpoint(i);
                        }
                    }
                }

                if (end_point_out != null)
                    conn.bulkTransfer(end_point_out, "1".getBytes(), 1, 0);
                conn.close();
            }
        }).start();
    }
}
