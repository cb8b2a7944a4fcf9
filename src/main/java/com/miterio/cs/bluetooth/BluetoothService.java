/*
 * Runs as a foreground service that keeps one GATT client to a device and is driven only by
 * broadcast intents, since onBind returns null. onCreate sets up the notification, the adapter and
 * a receiver whose actions connect, disconnect, start or stop a one-second RSSI poll, read RSSI
 * once, or pulse an alert level. The GATT callback reports progress back as broadcasts: link-up
 * starts service discovery, and only a successful discovery marks the static status connected and
 * starts the poll. Handler work runs on the main thread, while GATT callbacks arrive on a binder
 * thread and share the flags and the client field with it.
 */
package com.miterio.cs.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.miterio.guardkeyapp.R;

import java.util.UUID;

public class BluetoothService extends Service {

    private static final String TAG = "BlueToothTest";
    private static final String CHANNEL_ID = "BluetoothService";
    /**
     * Holds STATE_CONNECTING after connect, then whatever newState the GATT callback reports; the
     * values 0, 1 and 2 line up with BluetoothProfile's states, so getState can be compared
     * against either set.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private BluetoothGatt mBtGatt;
    private BluetoothManager mBtManager;
    private BluetoothAdapter mBtAdapter;
    /**
     * Set only after a successful service discovery and cleared on link-up or close; the RSSI poll
     * skips its read while it is false.
     */
    private boolean mDiscoverSeriveFlag = false;
    /**
     * True while a poll loop is scheduled on run_Handler; startReadRssi does nothing while it is
     * set, so a second loop is never started beside the first.
     */
    private boolean mReadRssiFlag = false;
    public String mDeviceMac;
    private SharedPreferences mSharedPref;
    /**
     * Static, so it can be read without a service instance; true from onCreate until the end of
     * onDestroy.
     */
    public static boolean mPowerON = false;
    private String mPIN = "";
    private String mVerifyMac = "";
    private String mVerifyPIN = "";
    private String mNewPIN = "";

    /**
     * Static and read through isConnect; it becomes STATUS_CONNECTED only when service discovery
     * succeeds, not when the link comes up, and drops back on any other state callback or on
     * close.
     */
    public static int bluetoothConnectStatus = 0;
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTED = 2;


    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public static final int SEND_COMMAND_BIND          = 0x01;
    public static final int SEND_COMMAND_UNBIND        = 0x02;
    public static final int SEND_COMMAND_GET_KEY       = 0x03;
    public static final int SEND_COMMAND_SET_KEY       = 0x04;
    public static final int SEND_COMMAND_VERIFY_PIN    = 0x05;
    public static final int SEND_COMMAND_CHANGE_PIN    = 0x06;
    public static final int SEND_COMMAND_RESET         = 0x0A;

    public static final int SEND_GET_POWER = 0x0B;

    /**
     * Alert levels for writeIasAlertLevel, which sends the single byte 0x02 for HIGH_ALERT and
     * 0x00 for anything else.
     */
    public static final int NO_ALERT    = 0x00;
    public static final int HIGH_ALERT  = 0x02;

    public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";

    public static final String ACTION_CONNECT = "ACTION_CONNECT";
    public static final String ACTION_DISCONNECT = "ACTION_DISCONNECT";
    public static final String ACTION_SET_READ_RSSI = "ACTION_SET_READ_RSSI";
    public static final String ACTION_START_ALERT = "ACTION_START_ALERT";
    public static final String ACTION_START_RSSI = "ACTION_START_RSSI";
    public static final String ACTION_BIND = "ACTION_BIND";
    public static final String ACTION_CHANGE_PIN = "ACTION_CHANGE_PIN";
    public static final String ACTION_GET_KEY = "ACTION_GET_KEY";
    public static final String ACTION_GET_POWER = "ACTION_GET_POWER";
    public static final String ACTION_READ_POWER = "ACTION_READ_POWER";
    public static final String ACTION_REPLACE_BIND = "ACTION_REPLACE_BIND";
    public static final String ACTION_RESET = "ACTION_RESET";
    public static final String ACTION_SET_KEY = "ACTION_SET_KEY";
    public static final String ACTION_VERIFY_PIN = "ACTION_VERIFY_PIN";

    public static final String EXTRA_ENABLE = "EXTRA_ENABLE";
    public static final String EXTRA_MAC = "EXTRA_MAC";
    public static final String EXTRA_KEY = "EXTRA_KEY";
    public static final String EXTRA_NEW_PIN = "EXTRA_NEW_PIN";
    public static final String EXTRA_PHONE_MAC = "EXTRA_PHONE_MAC";
    public static final String EXTRA_PIN = "EXTRA_PIN";
    public static final String EXTRA_POWER = "EXTRA_POWER";
    public static final String EVENT_CONNECTED = "EVENT_CONNECTED";
    public static final String EVENT_DISCONNECTED = "EVENT_DISCONNECTED";
    public static final String EVENT_SERVICE_DISCOVERED = "EVENT_SERVICE_DISCOVERED";
    public static final String EVENT_GET_RSSI = "EVENT_GET_RSSI";
    public static final String EVENT_CLICK_KEY = "EVENT_CLICK_KEY";
    public static final String EVENT_POWER_DATA = "EVENT_POWER_DATA";
    public static final String EXTRA_RSSI = "EXTRA_RSSI";

    public static final String RETURN_BIND_ERROR_NOKEY  =   "RETURN_BIND_ERROR_NOKEY";
    public static final String RETURN_BIND_FINISH       =   "RETURN_BIND_FINISH";
    public static final String RETURN_BIND_PIN_ERROR    =   "RETURN_BIND_PIN_ERROR";
    public static final String RETURN_CHANGE_PIN_ERROR  =   "RETURN_CHANGE_PIN_ERROR";
    public static final String RETURN_CHANGE_PIN_FINISH =   "RETURN_CHANGE_PIN_FINISH";
    public static final String RETURN_CONNECT_FAIL      =   "RETURN_CONNECT_FAIL";
    public static final String RETURN_CONNECT_FINISH    =   "RETURN_CONNECT_FINISH";
    public static final String RETURN_GET_KEY_FAIL      =   "RETURN_GET_KEY_FAIL";
    public static final String RETURN_GET_KEY_FINISH    =   "RETURN_GET_KEY_FINISH";
    public static final String RETURN_GET_KEY_NO_KEY    =   "RETURN_GET_KEY_NO_KEY";
    public static final String RETURN_NOT_BIND          =   "RETURN_NOT_BIND";
    public static final String RETURN_REPLACE_BIND_ERROR     = "RETURN_REPLACE_BIND_ERROR";
    public static final String RETURN_REPLACE_BIND_FINISH    = "RETURN_REPLACE_BIND_FINISH";
    public static final String RETURN_RESET_OK          =   "RETURN_RESET_OK";
    public static final String RETURN_SET_KEY_FINISH    =   "RETURN_SET_KEY_FINISH";
    public static final String RETURN_TIMEOUT           =   "RETURN_TIMEOUT";
    public static final String RETURN_VERIFY_FAIL       =   "RETURN_VERIFY_FAIL";
    public static final String RETURN_VERIFY_FINISH     =   "RETURN_VERIFY_FINISH";
    public static final String RETURN_VERIFY_PIN_ERROR  = "RETURN_VERIFY_PIN_ERROR";

    public static final String RETURN_ALERT_END = "RETURN_ALERT_END";

    public static final byte    RESPONSE_SUCCESS    =   0x01;  //成功
    public static final byte    RESPONSE_BINDED     =   0x02;   //已被綁定
    public static final byte    RESPONSE_NOT_BIND   =   0x03;   //未被綁定
    public static final byte    RESPONSE_PIN_ERROR  =   0x04;   //PIN 碼錯誤
    public static final byte    RESPONSE_TIMEOUT   =   0x09;    //逾時
    public static final byte    RESPONSE_FAIL      =   0x10;       //失敗



    /**
     * Returning null makes the service unbindable, so callers reach it only through the broadcast
     * actions registered in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mPowerON = true;

        Log.d(TAG, "BlueToothService-onCreate");
        // The notification id must be nonzero, or startForeground rejects it. From Android 8 the
        // notification must also name an existing channel.
        Notification notification = new Notification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.pref_bluetooth_unlock_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            notification = new Notification.Builder(this, CHANNEL_ID).build();
        }
        startForeground(999, notification);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Initializes Bluetooth adapter.
        if (mBtManager == null || mBtAdapter == null) {
            mBtManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBtManager == null) {
            }
        }
        mBtAdapter = mBtManager.getAdapter();
        if (mBtAdapter == null) {
        }



        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it; older versions use the call without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mActionReceiver, makeActionIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, makeActionIntentFilter());
        }

    }

    // Handles various events fired by the Service.
    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String strAction = intent.getAction();
            final Bundle bundle = intent.getExtras();

            if (strAction.equals(ACTION_STOP_SERVICE)) {
                stopSelf();
            } else if (strAction.equals(ACTION_CONNECT)) {
                // The address is stored before connect runs, so it replaces the previous one even
                // when the attempt fails.
                mDeviceMac = bundle.getString(EXTRA_MAC);
                String res = connect(mDeviceMac);
                // The result string itself becomes the reply's action; RETURN_CONNECT_FINISH only
                // means the attempt was started, and EVENT_CONNECTED follows later from the GATT
                // callback.
                Intent returnIntent = new Intent(res);
                sendBroadcast(returnIntent);
            } else if (strAction.equals(ACTION_DISCONNECT)) {
                disconnect();
            } else if (strAction.equals(ACTION_SET_READ_RSSI)) {
                // EXTRA_ENABLE true starts the one-second poll and false stops it; a missing extra
                // reads as false.
                if (bundle.getBoolean(EXTRA_ENABLE)) {
                    startReadRssi(mDeviceMac);
                } else {
                    stopReadRssi(mDeviceMac);

                }
            } else if (strAction.equals(ACTION_START_ALERT)) {
                startAlert();
            }else if (strAction.equals(ACTION_START_RSSI)) {
                // A single read; its value comes back asynchronously as an EVENT_GET_RSSI
                // broadcast from onReadRemoteRssi.
                readRemoteRssi(mDeviceMac);
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling stops before the disconnect so no queued RSSI read or poll start runs during
        // teardown.
        run_Handler.removeCallbacksAndMessages(null);
        run_rssi = null;
        alertHandler.removeCallbacks(runAlert);

        // Removes the same receiver instance registered in onCreate, so no new action can arrive
        // during the rest of teardown.
        unregisterReceiver(mActionReceiver);

        // disconnect must run before close: close nulls mBtGatt, after which disconnect returns
        // false without asking the device to drop the link.
        disconnect();
        close();

        Log.d(TAG, "BlueToothService-onDestroy");
        mPowerON = false;
    }

    // Returns true if connected to a GATT server or false otherwise.
    public static boolean isConnect() {
        // True only between a successful service discovery and the next state callback or close,
        // because only onServicesDiscovered sets STATUS_CONNECTED.
        return (bluetoothConnectStatus == STATUS_CONNECTED);
    }

    // Connect to a GATT server.
    public String connect(String pStrMacAddress) {
        // A null address fails at once and leaves any existing client untouched.
        if (pStrMacAddress == null) {
            return RETURN_CONNECT_FAIL;
        }

        // Closing first keeps at most one client; close also resets bluetoothConnectStatus and the
        // discovery flag, so the old link's state does not carry over to the new one.
        if (mBtGatt != null) {
            close();
        }

        // A malformed address makes getRemoteDevice throw IllegalArgumentException instead of
        // returning null, and this method does not catch it.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(pStrMacAddress);
        if (device == null) {

            return RETURN_CONNECT_FAIL;
        }

        // autoConnect false asks for a direct connection attempt; the outcome arrives later on
        // mGattCallback, not in this return value.
        mBtGatt = device.connectGatt(this, false, mGattCallback);
        if (mBtGatt == null) {
            return RETURN_CONNECT_FAIL;
        }
        mDeviceMac = pStrMacAddress;
        mConnectionState = STATE_CONNECTING;
        return RETURN_CONNECT_FINISH;
    }

    // Disconnect from a GATT server.
    // Note: Asynchronous method since the disconnect status is
    // received in Callback.
    public boolean disconnect() {
        // Returns false when there is no client, such as before the first connect or after close;
        // otherwise it only requests the disconnect and returns true before the link is down.
        if (mBtAdapter == null || mBtGatt == null) {

            return false;
        }
        if (mBtGatt != null) {
            mBtGatt.disconnect();
        }

        return true;
    }

    public  void setMacAddress(String pStrMacAddress) {
        mDeviceMac = pStrMacAddress;
    }

    public int getState() {
        return mConnectionState;
    }

    /**
     * Overwrites the value the GATT callback set; the next state callback overwrites it again.
     */
    public void setState(int pIntState) {
        mConnectionState = pIntState;
    }

    // Intent: ACTION_STOP_SERVICE - Stop BlueToothService service.
    //         ACTION_CONNECT - Connect GATT server.
    //         ACTION_DISCONNECT - Disconnect from GATT server.
    //         ACTION_SET_READ_RSSI - Start or stop periodic RSSI reading.
    // Note: Add Intent action string to filter.
    private IntentFilter makeActionIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STOP_SERVICE);

        intentFilter.addAction(ACTION_CONNECT);
        intentFilter.addAction(ACTION_DISCONNECT);
        intentFilter.addAction(ACTION_SET_READ_RSSI);
        intentFilter.addAction(ACTION_READ_POWER);
        intentFilter.addAction(ACTION_VERIFY_PIN);
        intentFilter.addAction(ACTION_BIND);
        intentFilter.addAction(ACTION_REPLACE_BIND);
        intentFilter.addAction(ACTION_CHANGE_PIN);
        intentFilter.addAction(ACTION_RESET);
        intentFilter.addAction(ACTION_START_ALERT);
        intentFilter.addAction(ACTION_GET_KEY);
        intentFilter.addAction(ACTION_START_RSSI);
        intentFilter.addAction(ACTION_SET_KEY);
        return intentFilter;
    }

    //Intent: The GATT client callback when the connection status of the GATT
    // server is changed, services or characteristics is discover, and characteristics
    // is read, write or changed.
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            UUID characUUID = characteristic.getUuid();
            if(BluetoothUUID.CHARAC_TOKEN_NOTIFI.equals(characUUID)){

            }else if(BluetoothUUID.CHARAC_TOKEN_POWER.equals(characUUID)){
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        // Runs on a binder thread. Every state except connected, including connecting and
        // disconnecting, is broadcast as EVENT_DISCONNECTED and clears bluetoothConnectStatus.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String strMacAddress = gatt.getDevice().getAddress();
            String intentAction;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = EVENT_CONNECTED;

                // Clearing the flag keeps the poll from reading until discovery on this link
                // completes; bluetoothConnectStatus also stays disconnected until then.
                mDiscoverSeriveFlag = false;
                mBtGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = EVENT_DISCONNECTED;
                bluetoothConnectStatus = STATUS_DISCONNECTED;

            } else {
                intentAction = EVENT_DISCONNECTED;
                bluetoothConnectStatus = STATUS_DISCONNECTED;
            }

            // The raw state is stored, so getState can also return
            // BluetoothProfile.STATE_DISCONNECTING (3), which has no named constant here.
            mConnectionState = newState;
            broadcastUpdate(intentAction, strMacAddress);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt device, int rssi, int status) {

            Intent intent = new Intent(EVENT_GET_RSSI);
            // rssi is signed dBm; ConvertRSSI shifts it into 0..255, so the listener sees a larger
            // number for a stronger signal.
            int intRssi = ConvertRSSI(rssi);
            intent.putExtra(EXTRA_RSSI, intRssi);
            sendBroadcast(intent);


        }

        //Received GATT service when client call
        // device.discoverServices()
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sets nothing and broadcasts nothing, so no
            // EVENT_SERVICE_DISCOVERED is sent and isConnect stays false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDiscoverSeriveFlag = true;
                String strMacAddress = gatt.getDevice().getAddress();
                bluetoothConnectStatus = STATUS_CONNECTED;

                // Has no effect if a poll loop is already running. Posted, so the poll's flag and
                // runnable change only on the main thread, as in stopReadRssi and onDestroy.
                run_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startReadRssi(mDeviceMac);
                    }
                });
                broadcastUpdate(EVENT_SERVICE_DISCOVERED, strMacAddress);
            }
        }
    };


    /**
     * Every connection event carries the device address under EXTRA_MAC, taken from the callback's
     * gatt rather than from mDeviceMac.
     */
    private void broadcastUpdate(String action, String strMac) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_MAC, strMac);

        sendBroadcast(intent);
    }

    /**
     * Created while the service is constructed on the main thread, so every runnable posted here,
     * including the poll, runs on the main looper.
     */
    final Handler run_Handler = new Handler();
    /**
     * The current poll runnable; startReadRssi replaces it, and onDestroy clears it after removing
     * its callbacks.
     */
    Runnable run_rssi;

    Handler alertHandler = new Handler();
    /**
     * Second stage of the alert: startAlert writes HIGH_ALERT at 0 s, this runs at 2 s to write
     * NO_ALERT, and RETURN_ALERT_END is broadcast at 3 s.
     */
    Runnable runAlert = new Runnable() {
        @Override
        public void run() {
            writeIasAlertLevel(NO_ALERT, mDeviceMac);

            // 1 sec
            alertHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(RETURN_ALERT_END);
                    sendBroadcast(intent);
                }
            }, 1000);

        }
    };

    /**
     * The timer is scheduled whatever writeIasAlertLevel returns, so RETURN_ALERT_END is sent even
     * when no write happened, for example before services are discovered.
     */
    private void startAlert() {
        writeIasAlertLevel(HIGH_ALERT, mDeviceMac);
        // 2 sec
        alertHandler.postDelayed(runAlert, 2000);
    }

    /**
     * The first tick runs synchronously in the caller, and each tick reposts itself after 1000 ms
     * whether or not it read, so the loop lives until stopReadRssi or onDestroy removes it.
     */
    public void startReadRssi(final String address) {
        if (mReadRssiFlag == false) {
            // The earlier runnable is removed before a new one is built, so a stale loop cannot
            // keep ticking beside the new one.
            if (run_rssi != null) {
                run_Handler.removeCallbacks(run_rssi);
            }

            run_rssi = new Runnable() {
                @Override
                public void run() {
                    // Reads only after discovery; while the flag is false the loop keeps ticking
                    // without touching the client.
                    if (mDiscoverSeriveFlag) {
                        readRemoteRssi(address);
                    }

                    run_Handler.postDelayed(this, 1000);
                }
            };
            mReadRssiFlag = true;
            run_rssi.run();
        }
    }

    /**
     * The flag is cleared even when no loop ran, so the next startReadRssi always builds a fresh
     * runnable.
     */
    public void stopReadRssi(String address) {
        if (mReadRssiFlag && run_rssi != null) {
            run_Handler.removeCallbacks(run_rssi);
        }
        mReadRssiFlag = false;
    }

    public void readRemoteRssi(String address) {
        // The read goes through the current mBtGatt, so a client must exist; the result arrives
        // through onReadRemoteRssi.
        mBtGatt.readRemoteRssi();
    }

    public static int ConvertRSSI(int pIntRssi) {
        // Adds 128 and keeps the low eight bits: -60 becomes 68, -128 becomes 0 and 127 becomes
        // 255. Inputs below -128 wrap, since Java's % keeps the sign and & 0xFF then maps it: -130
        // gives -2 % 256 = -2, then 254.
        return ((pIntRssi + 128) % 256) & 0xFF;
    }

    public void close() {

        // After close, disconnect returns false, and the next connect allocates a new client.
        // A closed client gets no disconnect callback, so its link state is cleared here.
        if (mBtGatt != null) {
            mBtGatt.close();
            mBtGatt = null;
            bluetoothConnectStatus = STATUS_DISCONNECTED;
            mDiscoverSeriveFlag = false;
        }
    }

    /**
     * Returns true once the write is handed to the client, not when the device confirms it; it
     * returns false when there is no client or when the service or characteristic is absent, which
     * is the case before discovery finishes.
     */
    public boolean writeIasAlertLevel(int iAlertLevel, String pStrDeviceMac) {
        boolean value = false;
        // Write Alert Level
        if (mBtGatt == null) {

            return value;        }
        BluetoothGattService alertService = mBtGatt.getService(BluetoothUUID.SERVICE_TOKEN_UUID);
        if (alertService != null) {
            BluetoothGattCharacteristic alertLevel = alertService.getCharacteristic(BluetoothUUID.CHARAC_TOKEN_ALERT);
            if (alertLevel != null) {
                int iType = alertLevel.getWriteType();
                // Only HIGH_ALERT sends 0x02; every other level, such as 1, sends 0x00.
                byte[] byteArray = {(byte)0x00};
                if(iAlertLevel == HIGH_ALERT){
                    byteArray[0] = (byte)0x02;
                }
                alertLevel.setValue(byteArray);
                mBtGatt.writeCharacteristic(alertLevel);
                value = true;
            }
        }
        return value;
    }
}
