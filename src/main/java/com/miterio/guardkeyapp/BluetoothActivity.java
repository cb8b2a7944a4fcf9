/*
 * Registers a BLE device and checks that it is nearby, then starts CloudStorageActivity and writes
 * shared "unlocked" flags. The MODE extra picks verify, register or close behaviour. The activity
 * talks to BluetoothService only through broadcasts: a scan that matches the saved MAC sends
 * ACTION_CONNECT, EVENT_SERVICE_DISCOVERED triggers ACTION_START_RSSI, and each EVENT_GET_RSSI
 * updates a rolling average that calls unlock() or lock(). A repeating runnable restarts the
 * service whenever BluetoothService.mPowerON is false. Home-key and screen on/off broadcasts stop
 * the service and clear the unlock flags.
 */
package com.miterio.guardkeyapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.miterio.cs.bluetooth.BluetoothList;
import com.miterio.cs.bluetooth.BluetoothService;
import com.miterio.utils.CommonUI;

/**
 * 處理與藍芽連接的動作，有驗證/註冊/關閉應用程式等三種模式
 */

public class BluetoothActivity extends Activity {

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String TAG = "BlueToothTest";
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static final int MODE_VERIFY = 0;
    public static final int MODE_REG = 1;
    public static final int MODE_CLOSE = 2;
    public static final String MODE = "MODE";
    public static final boolean END_APP = true;
    /**
     * Static, so every instance shares it; onCreate resets it to 0 for non-close modes, and the
     * home, screen-off and screen-on branches set it to ON_CLICK_HOME, ON_SCREEN_OFF or
     * ON_SCREEN_ON.
     */
    public static int mScreenState = 0;
    public static String EVENT_UNBIND    = "EVENT_UNBIND";
    /**
     * Only the first three slots of mRssiArr are used as the rolling window, because mRssiIndex
     * wraps at this size.
     */
    private static final int mRssiArrSize = 3;
    private int mRssiArrCount = 0;
    private int[] mRssiArr = {0,0,0,0,0};
    /**
     * Number of valid readings in the window, capped at mRssiArrSize, so early averages divide by
     * 1 or 2 rather than 3.
     */
    private int mRssiCount = 0;
    private int mRssiIndex = 0;
    private String mDeviceName = "";
    private String mDeviceMac = "";
    private SharedPreferences mSharedPref;
    /**
     * True only between unlock() and lock(); onResume and the RSSI and disconnect branches use it
     * to decide whether to lock and finish.
     */
    private boolean mUnlock = false;
    private int mMode = 0;
    /**
     * Guards against registering mGattUpdateReceiver twice, since onResume runs on every return to
     * the screen.
     */
    private boolean mRegReceiver = false;
    /**
     * Set when the first RSSI reading arrives and cleared by home or screen-off; a disconnect
     * relaunches the screen only after readings have started.
     */
    private boolean mStartRSSI = false;
    private int ON_CLICK_HOME = 1;
    private int ON_SCREEN_OFF = 2;
    private int ON_SCREEN_ON = 3;
    private CommonUI mCommonUI;
    private final static int TYPE_REQUEST = 0;
    private final static int TYPE_ENFORCE = 1;
    private int mBluetoothState = 0;
    private Handler mServiceHandle;
    private Runnable mServiceRun = new Runnable() {
        @Override
        public void run() {
            Log.d("miterio", "service is " + BluetoothService.mPowerON );
            // Reschedules itself before the check, so it keeps running every 2.5 seconds until
            // onDestroy removes it.
            mServiceHandle.postDelayed(mServiceRun,2500);
            if(!BluetoothService.mPowerON)
            {
                // A null adapter means openBlueTooth has not run yet, so Bluetooth is requested
                // first; otherwise the saved device is scanned for again.
                startService();
                if( mBtAdapter == null )
                {
                    //打開藍芽
                    openBlueTooth(TYPE_REQUEST);
                }
                else
                {
                    searchUnlockBluetoothDevice();
                }
            }
        }
    };
    private BluetoothAdapter mBtAdapter;

    /**
     * 對廣播收到不同訊號的處理
     * EVENT_UNBIND,EVENT_CONNECTED,EVENT_DISCONNECTED,EVENT_SERVICE_DISCOVERED,EVENT_GET_RSSI
     * */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String strAction = intent.getAction();
            if( strAction.equals(EVENT_UNBIND))
            {
                finish();
            }
            else
            if (  strAction.equals("EVENT_CONNECTED") )
            {

            }
            else if (strAction.equals("EVENT_DISCONNECTED")) {
                Log.d("miterio", "斷線啦!!!!!!!!!!");
                // After home or screen-off the service has already been stopped on purpose, so the
                // disconnect is ignored.
                if (mScreenState == ON_CLICK_HOME || mScreenState == ON_SCREEN_OFF) {

                } else if (mUnlock && mStartRSSI) {
                    // An unlocked session that loses its link is locked, and a fresh copy of this
                    // screen is brought up clear-top while this instance finishes.
                    lock(false);
                    stopService();
                    Intent intentStart = new Intent(BluetoothActivity.this, BluetoothActivity.class);
                    intentStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentStart);
                    finish();
                } else {
                    // Before any RSSI reading, a disconnect is treated as a failed attempt:
                    // restart the service and scan again.
                    startService();
                    searchUnlockBluetoothDevice();
                }

            } else if (strAction.equals("EVENT_SERVICE_DISCOVERED")) {
                // In register mode, reaching service discovery is enough: the flags are cleared
                // and the screen closes.
                if (mMode == MODE_REG) {
                    lock(false);
                    stopService();
                    finish();
                } else {
                    final Intent intentRSSI = new Intent("ACTION_START_RSSI");
                    sendBroadcast(intentRSSI);
                }
            } else if (strAction.equals("EVENT_GET_RSSI")) {
                Bundle bundle = intent.getExtras();
                int rssi = bundle.getInt("EXTRA_RSSI");
                mStartRSSI = true;

                String bluetoothDistanceKey = getString(R.string.pref_bluetooth_rssi_distance);
                // The threshold is stored as a string preference and parsed here; it defaults to
                // 50.
                int rssi_distance = Integer.valueOf(mSharedPref.getString(bluetoothDistanceKey, "50"));

                // Writes into a ring of three slots. For example, readings 60, 40, 55 fill slots 0
                // to 2, and a fourth reading overwrites slot 0.
                mRssiArr[mRssiIndex] = rssi;
                mRssiCount++;
                if (mRssiCount > mRssiArrSize) {
                    mRssiCount = mRssiArrSize;
                }
                mRssiIndex++;
                if (mRssiIndex >= mRssiArrSize) {
                    mRssiIndex = 0;
                }
                int av = 0;
                String msg = "不能低於" + rssi_distance + ",目前數值=[";
                for (int i = 0; i < mRssiCount; i++) {
                    av = av + mRssiArr[i];
                    msg += mRssiArr[i] + ",";
                }
                // mRssiCount is at least 1 here because it was just incremented. With threshold 50
                // and readings 60 and 40, av = 100 / 2 = 50, which unlocks.
                av = av / mRssiCount;
                msg += "],平均為" + av;

                Log.d("miterio", msg);

                // The mUnlock checks make both branches fire only on a state change, so repeated
                // readings on the same side of the threshold do nothing.
                if (av >= rssi_distance && mUnlock == false) {
                    unlock();
                } else if (av < rssi_distance && mUnlock) {
                    lock(false);
                    // Locks and brings this screen back to the top without creating a new copy,
                    // clearing whatever was opened above it on unlock.
                    Intent unBindIntent = new Intent(BluetoothActivity.this, BluetoothActivity.class);
                    unBindIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    unBindIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(unBindIntent);
                }
            }
        }
    };

    /**
     * 實現的回呼方法，掃描源時接收BLE設備的成功scan
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The posted work runs on the UI thread, like the rest of the activity that reads
            // mBtAdapter and mDeviceMac.
            BluetoothActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBtAdapter != null && device != null) {
                        String strMacID = device.getAddress();
                        // Matches any address ending with the saved MAC string; scanning stops at
                        // the first match, so only one connect request is sent per scan.
                        if (strMacID.endsWith(mDeviceMac)) {
                            //找到已註冊的裝置，停止掃描並要求連線
                            mBtAdapter.stopLeScan(mLeScanCallback);
                            final Intent intent = new Intent("ACTION_CONNECT");
                            intent.putExtra("EXTRA_MAC", mDeviceMac);
                            sendBroadcast(intent);
                        }
                    }
                }
            });
        }
    };

    /**
     * 監聽Home鍵是否被按下及螢幕的開關
     * */
    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The home key shows up as a close-system-dialogs broadcast whose "reason" extra is
            // "homekey".
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    Log.d(TAG, "按下Home鍵");
                    // 歸零藍芽開鎖功能
                    Intent intentStop = new Intent(BluetoothActivity.this, BluetoothService.class);
                    stopService(intentStop);
                    mStartRSSI = false;
                    lock(false);
                    mScreenState = ON_CLICK_HOME;

                    // Clears any unlocked screens above this one before sending the user to the
                    // launcher, so returning to the app lands back here.
                    Intent intentActivity = new Intent(BluetoothActivity.this, BluetoothActivity.class);
                    intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentActivity);

                    Intent start = new Intent(Intent.ACTION_MAIN);
                    start.addCategory(Intent.CATEGORY_HOME);
                    start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(start);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d(TAG, "按下關閉螢幕");
                // After the home key, screen events are ignored until onCreate resets
                // mScreenState.
                if( mScreenState == ON_CLICK_HOME )
                {
                    Log.d(TAG, "目前還是Home鍵");
                }
                else
                {
                    Intent intentStop = new Intent(BluetoothActivity.this, BluetoothService.class);
                    stopService(intentStop);
                    mStartRSSI = false;
                    lock(false);
                    mScreenState = ON_SCREEN_OFF;
                }
            }
            else if( action.equals(Intent.ACTION_SCREEN_ON))
            {
                Log.d(TAG, "解鎖");
                if( mScreenState == ON_CLICK_HOME )
                {
                    Log.d(TAG, "目前還是Home鍵");
                }
                else {
                    mScreenState = ON_SCREEN_ON;
                    // When the screen turns on, this screen is brought to the front so
                    // verification runs again.
                    Intent intentActivity = new Intent(BluetoothActivity.this, BluetoothActivity.class);
                    intentActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentActivity);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        Intent intent = getIntent();
        mCommonUI = new CommonUI(this);
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mMode = intent.getIntExtra(MODE,MODE_VERIFY);
        // Close mode registers no receivers and starts no runnable; onResume then stops the
        // service and finishes.
        if( mMode != MODE_CLOSE ) {
            IntentFilter homeFilter = new IntentFilter();
            homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
            homeFilter.addAction(Intent.ACTION_SCREEN_ON);
            // 註冊HomePressed廣播
            registerReceiver(homePressReceiver, homeFilter);
            mScreenState = 0;
            if( mServiceHandle == null )
            {
                mServiceHandle = new Handler();
                // The first watchdog run comes after one second; later runs come every 2.5 seconds
                // from inside mServiceRun.
                mServiceHandle.postDelayed(mServiceRun, 1000);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending runnable so it does not keep restarting the service after the
        // activity is gone.
        if( mServiceHandle != null )
        {
            mServiceHandle.removeCallbacks(mServiceRun);
            mServiceHandle = null;
        }
        if( mMode != MODE_CLOSE ) {
            if (homePressReceiver != null) {
                try {
                    // Wrapped in try/catch because unregistering a receiver that is not registered
                    // throws IllegalArgumentException.
                    unregisterReceiver(homePressReceiver);
                } catch (Exception e) {
                    //do nothing
                }
            }

            unregisterReceiver(mGattUpdateReceiver);
            mDeviceMac = null;
            if (mBtAdapter != null) {
                mBtAdapter.stopLeScan(mLeScanCallback);
                mBtAdapter.cancelDiscovery();
            }
            mBtAdapter = null;
            mCommonUI = null;
            stopService();
        }
    }

    /**
     * 依據mScreenState設定onResume時間的功能
     * */
    @Override
    protected  void onResume() {

        super.onResume();
        Log.d("miterio","onResume");

        // Nothing is restarted after screen-off; the screen-on broadcast later brings the screen
        // back to the front.
        if( mScreenState == ON_SCREEN_OFF )
        {

        }
        else {
            if (mMode == MODE_CLOSE) {
                stopService();
                finish();
            }
            else
            if( mUnlock )
            {
                lock(true);
                stopService();
                finish();
            }
            else {
                if( !mRegReceiver ) {
                    // The events come from BluetoothService in this app; RECEIVER_NOT_EXPORTED
                    // keeps other apps' broadcasts from reaching the receiver (Android 13 and up).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                    }
                    mRegReceiver = true;
                }
                // Starts the service after the receiver is registered, so this screen can receive
                // its events.
                startService();
                if( mBtAdapter == null )
                {
                    openBlueTooth(TYPE_REQUEST);
                }
            }

        }

    }

    public void startService()
    {
        Intent startServiceIntent = new Intent(this, BluetoothService.class);
        startService(startServiceIntent);
    }

    public void stopService()
    {
        Intent stopServiceIntent = new Intent(this, BluetoothService.class);
        stopService(stopServiceIntent);
    }

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EVENT_UNBIND);
        intentFilter.addAction("EVENT_DISCONNECTED");
        intentFilter.addAction("EVENT_SERVICE_DISCOVERED");
        intentFilter.addAction("EVENT_GET_RSSI");
        return intentFilter;
    }

    /**
     * 根據requestCode不同 處理如此連接藍芽 彈出藍芽連接訊息等動作
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result, including the user refusing to turn Bluetooth on, closes the
        // screen.
        if (resultCode != Activity.RESULT_OK) {
            finish();
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                if( data == null )
                {
                    finish();
                    return;
                }
                // The name and address come from BluetoothList's result extras, keyed by
                // EXTRAS_DEVICE_NAME and EXTRAS_DEVICE_ADDRESS.
                mDeviceName = data.getStringExtra(EXTRAS_DEVICE_NAME);
                mDeviceMac = data.getStringExtra(EXTRAS_DEVICE_ADDRESS);

                if( mDeviceMac == null || mDeviceMac.length() <= 0 )
                {
                    finish();
                    return;
                }

                final Intent intent = new Intent("ACTION_CONNECT");
                intent.putExtra("EXTRA_MAC", mDeviceMac);
                sendBroadcast(intent);

                // The MAC is saved under PRED_MAC_ID only when the dialog is confirmed;
                // searchUnlockBluetoothDevice later reads it from there.
                DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = mSharedPref.edit();
                        editor.putString("PRED_MAC_ID",mDeviceMac);
                        editor.commit();
                        BluetoothActivity.this.setResult(Activity.RESULT_OK);
                        BluetoothActivity.this.finish();
                    }
                };
                String msg = getString(R.string.bluetooth_reg_unlock_ok);
                mCommonUI.showAlertDialog(msg,positiveBtnListener);
                break;
            case REQUEST_ENABLE_BT:
                // Close mode is ignored here; only register and verify modes continue once
                // Bluetooth is on.
                if( mMode == MODE_REG )
                {
                    searchBlueToothDeviceList();
                }
                else if( mMode == MODE_VERIFY )
                {
                    searchUnlockBluetoothDevice();
                }
                break;
            default:
                break;
        }
    }

    public void searchBlueToothDeviceList()
    {
        // The chosen device comes back through onActivityResult with REQUEST_SELECT_DEVICE.
        Intent intent = new Intent(this,BluetoothList.class);
        startActivityForResult(intent,REQUEST_SELECT_DEVICE);
        // Show the page-loading text
        Toast.makeText(this, R.string.bluetooth_search, Toast.LENGTH_SHORT).show();
    }

    /**
     * 以已儲存的MAC位址掃描BLE裝置，尚未註冊裝置時顯示驗證失敗訊息
     * */
    private void searchUnlockBluetoothDevice() {
        // An empty or missing PRED_MAC_ID means no device is registered, so the verify-fail dialog
        // closes the screen.
        if (mMode != MODE_CLOSE) {
            mDeviceMac = mSharedPref.getString("PRED_MAC_ID", "");
            if( mDeviceMac != null && mDeviceMac.length() > 0 ) {
                // mCommonUI is null after onDestroy, so a late call does not start a scan.
                if( mCommonUI != null ) {
                    // The button opens StartActivity, which does not need the Bluetooth device.
                    Button button = (Button) findViewById(R.id.toPINbutton);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(BluetoothActivity.this, StartActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            finish();
                        }
                    });

                    // Relies on openBlueTooth having set mBtAdapter; every caller reaches this
                    // only after that has happened.
                    mBtAdapter.startLeScan(mLeScanCallback);
                }
            }
            else
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                String msg = getString(R.string.bluetooth_verify_fail);
                mCommonUI.showAlertDialog(msg,listener);
            }
        }
    }

    public void unlock()
    {
        String pinVerifiedKey = getString(R.string.pref_pin_verified);
        boolean pinVerifyed = mSharedPref.getBoolean(pinVerifiedKey,false);
        String guardAppEnterKey = getString(R.string.pref_guardapp_enter);
        boolean guardAppEnter = mSharedPref.getBoolean(guardAppEnterKey,false);
        // Does nothing if both flags are already true, so repeated averages over the threshold do
        // not reopen CloudStorageActivity.
        if( !pinVerifyed || !guardAppEnter ) {
            mUnlock = true;
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(pinVerifiedKey, true);
            editor.putBoolean(guardAppEnterKey, true);
            editor.commit();
            Intent intent = new Intent(this, CloudStorageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    public void lock(boolean pBEndApp)
    {
        String pinVerifiedKey = getString(R.string.pref_pin_verified);
        String guardAppEnterKey = getString(R.string.pref_guardapp_enter);
        String endAppKey = getString(R.string.pref_bluetooth_end_app);
        mUnlock = false;
        // commit() writes synchronously, so the cleared flags are saved before any screen that the
        // callers start next.
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(pinVerifiedKey, false);
        editor.putBoolean(guardAppEnterKey, false);
        editor.putBoolean(endAppKey,pBEndApp);
        editor.commit();
    }

    public void  openBlueTooth(int pType)
    {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so the screen closes.
        if( mBtAdapter == null )
        {
            finish();
            return;
        }

        //不經過使用者同意，強制開啟藍芽
        if (pType == TYPE_ENFORCE ) {
            mBtAdapter.enable();
        } else if (pType == TYPE_REQUEST ) {
            //經過使用者同意，開啟藍芽
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The system prompt's answer arrives in onActivityResult as REQUEST_ENABLE_BT; a
            // refusal closes the screen.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

}
