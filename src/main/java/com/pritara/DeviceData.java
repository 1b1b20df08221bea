/*
 * One scanned Bluetooth device with a display label and a value string. toString joins them as
 * label(value), so BLEMgr entries read as name(BLE)(address).
 */
package com.pritara;

import android.bluetooth.BluetoothDevice;

public class DeviceData{
    String spinnerText;
    String value;
    BluetoothDevice device;

    public DeviceData(String spinnerText, String value, BluetoothDevice device){
        this.spinnerText=spinnerText;
        this.value=value;
        this.device=device;
    }

    public String getValue(){
        return value;
    }

    public BluetoothDevice getDevice() { return device; }

    @Override
    public String toString(){
        return spinnerText+"("+value+")";
    }
}
