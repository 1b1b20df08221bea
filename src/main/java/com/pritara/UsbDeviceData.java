/*
 * Pairs a USB device with its device-list key. toString shows the key, device name and
 * manufacturer.
 */
package com.pritara;

import android.hardware.usb.UsbDevice;

public class UsbDeviceData {

    public String name;
    public UsbDevice device;

    public UsbDeviceData(){}

    @Override
    public String toString(){
        return name+"("+device.getDeviceName()+device.getManufacturerName()+")";
    }
}
