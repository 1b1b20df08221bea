/*
 * Scans for Bluetooth LE devices, keeps one list entry per address, and holds a single GATT
 * connection to a chosen device. scanLeDevice starts an unfiltered low-latency scan. Its internal
 * callback records each new device and then forwards every event to the caller's callback.
 * connectToDevice opens the connection and stops the scan. Once the peer connects, service
 * discovery runs and fills the write, read and notify characteristic fields that the getters
 * expose, and Disconnect releases the handle so a later connect can start over.
 */
package com.pritara;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLEMgr {
    /**
     * Descriptor that is looked up on the notify characteristic and written to switch its
     * notifications on or off.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Devices seen by scans, one per address. Nothing in this class clears it, so entries from
     * earlier scans remain, and getDeviceDataList returns this same list object.
     */
    private ArrayList<DeviceData> _deviceDataList = new ArrayList<DeviceData>();
    /**
     * Caller's callback, replaced by each scanLeDevice call. While it is null, scan events are
     * handled only here.
     */
    private ScanCallback _ScanCallbackUser;
    /**
     * The one callback ever handed to the scanner. It updates the device list first and then
     * forwards each event to _ScanCallbackUser.
     */
    private ScanCallback _ScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice btDevice = result.getDevice();

            // A device that advertises repeatedly yields many results, but only its first result
            // adds an entry. The label appends "(BLE)" to the name, so a device that reports no
            // name shows as "null(BLE)".
            if(!isInList(btDevice)) {
                _deviceDataList.add(new DeviceData(btDevice.getName() + "(BLE)", btDevice.getAddress(), btDevice));
            }

            // Forwarding comes after the list update, so a user callback that reads
            // getDeviceDataList already sees this device.
            if(_ScanCallbackUser != null)
                _ScanCallbackUser.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged and forwarded; unlike single results, they never add
            // entries to the device list.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }

            if(_ScanCallbackUser != null)
                _ScanCallbackUser.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);

            if(_ScanCallbackUser != null)
                _ScanCallbackUser.onScanFailed(errorCode);
        }
    };

    /**
     * Settings and an empty filter list are built once here and reused by every scan start; an
     * empty filter list matches all advertisers.
     */
    public BLEMgr(BluetoothLeScanner scanner) {
        _LEScanner = scanner;
        _settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        _filters = new ArrayList<ScanFilter>();
    }

    public ArrayList<DeviceData> getDeviceDataList() {
        return _deviceDataList;
    }

    /**
     * The scanner always gets the same internal callback, which is what lets stopScanLeDevice stop
     * this scan without the caller's callback.
     */
    public void scanLeDevice(ScanCallback callback) {
        _ScanCallbackUser = callback;
        _LEScanner.startScan(_filters, _settings, _ScanCallback);
    }

    public void stopScanLeDevice() {
        _LEScanner.stopScan(_ScanCallback);
    }

    /**
     * Linear search over the list that compares address strings and returns true at the first
     * exact match.
     */
    private boolean isInList(BluetoothDevice device) {
        boolean bRet = false;

        for(int i = 0; i < _deviceDataList.size(); i++) {
            if(_deviceDataList.get(i).getDevice().getAddress().compareTo(device.getAddress()) == 0) {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    /**
     * Callback for the connection opened in connectToDevice. It starts discovery on connect and
     * then picks the characteristics the getters return.
     */
    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);

            // The status argument is only logged, so the new state alone picks the branch, and
            // only a connect starts service discovery.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            List<BluetoothGattService> services = gatt.getServices();
            Log.i("onServicesDiscovered", services.toString());

            // Reads the first characteristic of the second service, when the peer has one.
            if(services.size() > 1 && !services.get(1).getCharacteristics().isEmpty())
                gatt.readCharacteristic( services.get(1).getCharacteristics().get(0));
            // Clearing first keeps characteristics from an earlier connection from surviving a new
            // discovery when the new peer lacks a match.
            _csWrite = _csRead = _csNotify = null;

            // skip the first service and pick write/read/notify characteristics from the rest
            for (int i=0; i<services.size()-1; i++) {
                // Index i+1 walks services 1 through size-1. With zero or one service the loop
                // body never runs and all three fields stay null.
                BluetoothGattService service = services.get(i+1);

                for (int j=0; j<service.getCharacteristics().size(); j++) {
                    BluetoothGattCharacteristic ch = service.getCharacteristics().get(j);
                    int prop = ch.getProperties();
                    // The checks exclude each other and later matches overwrite earlier ones. A
                    // characteristic with both WRITE and READ counts only as write, and properties
                    // READ|NOTIFY set _csRead, not _csNotify. Each field ends up holding the last
                    // match in discovery order.
                    if( (prop & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                        _csWrite = ch;
                    }
                    else if( (prop & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                        _csRead = ch;
                    }
                    else if( (prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        _csNotify = ch;
                        Log.i("!!! PROPERTY_NOTIFY", "");
                    }
                }
            }
        }

        private void TestWrite(final BluetoothGatt gatt) {
            String strUUID = "713D0000-503E-4C75-BA94-3148F18D941E";
            BluetoothGattService linkLossService = gatt.getService(UUID.fromString(strUUID));
            if (linkLossService != null) {
                String alertLevelCharacteristicUUID = "713D0003-503E-4C75-BA94-3148F18D941E";
                BluetoothGattCharacteristic alertLevel = linkLossService.getCharacteristic(UUID.fromString(alertLevelCharacteristicUUID));
                if (_csWrite != null)
                    alertLevel = _csWrite;
                if (alertLevel != null) {
                    alertLevel.setValue("Test1234");

                    if (gatt.writeCharacteristic(alertLevel)) {
                        Log.i("!!!Write succeeded!!!", "");
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("onCharacteristicRead", characteristic.toString());
            // Requests another read of the same characteristic, so each finished read is followed
            // by a new one for as long as the request is accepted.
            gatt.readCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("onCharacteristicWrite", characteristic.toString());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * Chosen by onServicesDiscovered on the GATT callback and read through the getters. Each is
     * null until discovery ends, or when no characteristic matches.
     */
    private BluetoothGattCharacteristic _csWrite = null;
    private BluetoothGattCharacteristic _csRead = null;
    private BluetoothGattCharacteristic _csNotify = null;

    /**
     * Non-null means a connect was accepted, not that the link is up. Only Disconnect or a refused
     * connect clears it.
     */
    private BluetoothGatt _gatt = null;

    /**
     * _gatt is closed and dropped here, so a later connectToDevice calls connectGatt again.
     */
    public void Disconnect() {
        if(_gatt != null) {
            _gatt.disconnect();
            _gatt.close();
            _gatt = null;
        }
    }

    public BluetoothGatt getConnectedGatt() {
        return _gatt;
    }

    /**
     * Null until discovery finds a writable characteristic in some service after the first.
     */
    public BluetoothGattCharacteristic getGattWriteCharacteristic() {
        return _csWrite;
    }

    public BluetoothGattCharacteristic getGattReadCharacteristic() {
        return _csRead;
    }

    private BluetoothLeScanner _LEScanner = null;
    private ScanSettings _settings;
    private List<ScanFilter> _filters;

    /**
     * Does nothing while a connection is held, so switching devices needs Disconnect first, and
     * the result then just reports the existing handle. Passing false for autoConnect asks for a
     * direct connection now.
     */
    public boolean connectToDevice(Context context, BluetoothDevice device) {
        if(_gatt == null) {
            _gatt = device.connectGatt(context, false, _gattCallback);
            stopScanLeDevice();

            // No handle (Bluetooth off) or a refused connect leaves none held, so the next call
            // can try again from scratch.
            if(_gatt != null && _gatt.connect() == false) {
                _gatt.close();
                _gatt = null;
            }
        }

        return _gatt != null;
    }

    /**
     * Needs _gatt and _csNotify set and the descriptor present. Both the local enable and the
     * descriptor write are done, because the peer sends notifications only after the descriptor
     * write.
     */
    private boolean setCharacteristicNotification(boolean enable) {
        _gatt.setCharacteristicNotification(_csNotify, enable);
        BluetoothGattDescriptor descriptor = _csNotify.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return _gatt.writeDescriptor(descriptor);
    }
}
