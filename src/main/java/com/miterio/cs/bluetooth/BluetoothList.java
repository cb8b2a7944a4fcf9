/*
 * Scans for Bluetooth LE devices and lets the user pick one. onCreate marks the result as
 * cancelled, sets up the list and starts the scan. The scan callback appends each new device to
 * mDeviceList and its label to the adapter at the same index, so a tapped row's position picks its
 * device directly. A tap stops the scan and finishes with the device's details. onDestroy stops
 * the scan on every other exit.
 */
package com.miterio.cs.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miterio.guardkeyapp.BluetoothActivity;
import com.miterio.guardkeyapp.R;

import java.util.ArrayList;

/**
 * 掃描BLE裝置並列出，選取的裝置名稱及MAC位址以EXTRAS_DEVICE_NAME / EXTRAS_DEVICE_ADDRESS回傳；
 * 未選取就離開時回傳RESULT_CANCELED
 */
public class BluetoothList extends Activity {

    /**
     * Null on hardware without Bluetooth, in which case onCreate finishes at once.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Kept in step with mListAdapter, with the same order and one entry per device, so a list
     * position indexes both.
     */
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mListAdapter;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Both lists change only on the UI thread, where the adapter must be updated.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A scan reports the same device many times; contains compares devices by
                    // address, so each device gets one row.
                    if (device != null && !mDeviceList.contains(device)) {
                        mDeviceList.add(device);
                        mListAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_list);
        // Set before anything else, so leaving by back or the no-adapter exit reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.bluetooth_device_list);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = mDeviceList.get(position);
                mBtAdapter.stopLeScan(mLeScanCallback);
                Intent data = new Intent();
                data.putExtra(BluetoothActivity.EXTRAS_DEVICE_NAME, device.getName());
                data.putExtra(BluetoothActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            finish();
            return;
        }
        mBtAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            // Stops the scan when the screen closes without a pick.
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
