/*
 * Runs a challenge-response one-time-password screen: the user taps four fruit icons in a 3x3
 * grid, each icon adds one digit, and the four digits become a challenge string. After the fourth
 * tap the plate row is swapped for an OTP panel showing a code derived from the master key, the
 * shared random value and the challenge. A 60-second countdown then runs and, when it ends,
 * reshuffles the grid and returns to empty plates. onResume loads the keys through prepareInfo
 * before randomUI builds the grid, and mPlateIndex, mChallenge, mIconItems and mCodeMapping carry
 * the entry state between taps.
 */
package com.miterio.guardkeyapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.miterio.utils.CommonUI;
import com.miterio.utils.HexUtils;
import com.miterio.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GuardKeyActivityCR extends AppCompatActivity {

    /**
     * Countdown for the OTP on screen, or null when none is running; startTbTimer cancels any old
     * one first so only one ticks at a time.
     */
    private TimeBasedCounter tbCounter = null;
    private MOTP mMotp;
    private TextView mOtpTextView;
    private ProgressBar mProgressBar;
    /**
     * When true, onDestroy removes the pin-verified and app-enter preferences; only the cloud
     * storage menu item sets it false.
     */
    private boolean mClearPin = true;
    /**
     * Set by prepareInfo; onResume builds the grid only when it is non-null.
     */
    private byte[] mMasterKey;
    private MenuItem mItemUpload;
    private String mSharedRandomStr;
    private PhotoUploadCom mPhotoUploadCom;
    private CommonUI mCommonUI;

    private Handler mHandler = new Handler();
    private List<Map<String, Object>> mIconItems;
    private GridView gridView;

    /**
     * Grid icons; mImage, mImage2 and mCodeMapping are index-aligned, so one index names one fruit
     * in all three arrays.
     */
    private int[] mImage = new int[]{
            R.drawable.fruit_a, R.drawable.fruit_b, R.drawable.fruit_c, R.drawable.fruit_cb, R.drawable.fruit_g, R.drawable.fruit_l, R.drawable.fruit_p, R.drawable.fruit_s, R.drawable.fruit_w
    };


    /**
     * Smaller versions of the same fruits, shown on the plates once picked.
     */
    private int[] mImage2 = new int[]{
            R.drawable.fruit_a_2, R.drawable.fruit_b_2, R.drawable.fruit_c_2, R.drawable.fruit_cb_2, R.drawable.fruit_g_2, R.drawable.fruit_l_2, R.drawable.fruit_p_2, R.drawable.fruit_s_2, R.drawable.fruit_w_2
    };

    /**
     * Digit for each fruit index: reset to 1..9 and then permuted by countIndex inside randomUI.
     */
    private int[] mCodeMapping = new int[9];
    /**
     * Plate the next tap fills, 1 to 4; 5 means all four are filled and the next tap starts a new
     * challenge.
     */
    private int mPlateIndex = 1;
    private String mChallenge = "";


    /**
     * Puts the screen back into plate entry: OTP panel hidden and all four plates cleared.
     */
    private void initView() {
        ImageButton ib1 = (ImageButton) findViewById(R.id.plate1);
        ImageButton ib2 = (ImageButton) findViewById(R.id.plate2);
        ImageButton ib3 = (ImageButton) findViewById(R.id.plate3);
        ImageButton ib4 = (ImageButton) findViewById(R.id.plate4);

        LinearLayout otpLayout = (LinearLayout) findViewById(R.id.otpLayout);
        LinearLayout plateLayout = (LinearLayout) findViewById(R.id.plateLayout);

        otpLayout.setVisibility(View.GONE);
        plateLayout.setVisibility(View.VISIBLE);

        ib1.setImageResource(android.R.color.transparent);
        ib2.setImageResource(android.R.color.transparent);
        ib3.setImageResource(android.R.color.transparent);
        ib4.setImageResource(android.R.color.transparent);
    }

    /**
     * Handles a tap on the grid cell at position; position indexes mIconItems, the list the
     * adapter shows, so it names the tapped fruit.
     */
    private void setChallengUI(int position) {
        ImageButton ib1 = (ImageButton) findViewById(R.id.plate1);
        ImageButton ib2 = (ImageButton) findViewById(R.id.plate2);
        ImageButton ib3 = (ImageButton) findViewById(R.id.plate3);
        ImageButton ib4 = (ImageButton) findViewById(R.id.plate4);
        LinearLayout otpLayout = (LinearLayout) findViewById(R.id.otpLayout);
        LinearLayout plateLayout = (LinearLayout) findViewById(R.id.plateLayout);
        // A tap after a finished challenge starts over, e.g. mPlateIndex 5 becomes 1 with
        // mChallenge "" and the plates cleared, and the tap is then taken as the first pick.
        if (mPlateIndex >= 5) {
            this.initView();
            mChallenge = "";
            mPlateIndex = 1;
        }
        Map<String, Object> map = mIconItems.get(position);
        int code = (Integer) map.get("code");
        // Codes are 1 to 9, so each tap adds one character: taps on fruits with codes 3, 7, 1, 9
        // give "3719".
        mChallenge += code;
        int imageID = (Integer) map.get("icon2");
        switch (mPlateIndex) {
            case 1:
                ib1.setImageResource(imageID);
                mPlateIndex++;
                break;
            case 2:
                ib2.setImageResource(imageID);
                mPlateIndex++;
                break;
            case 3:
                ib3.setImageResource(imageID);
                mPlateIndex++;
                break;
            case 4:
                ib4.setImageResource(imageID);
                // The grid is reshuffled right after the last pick and disabled, so no tap can
                // land during the delay below.
                randomUI();
                final GridView gridView = (GridView) findViewById(R.id.main_page_gridview);
                gridView.setEnabled(false);
                mPlateIndex++;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        otpLayout.setVisibility(View.VISIBLE);
                        plateLayout.setVisibility(View.GONE);
                        System.out.println("mChallenge=" + mChallenge);
                        gridView.setEnabled(true);
                        genCrOTP(mChallenge);
                    }
                };
                // The fourth plate stays on screen for 400 ms before the OTP panel replaces the
                // plates and the OTP is made from the finished challenge.
                mHandler.postDelayed(runnable, 400);
                break;
            default:
                System.out.println("Unsupport mChooseIndex=" + mPlateIndex);
        }
    }

    /**
     * Called from onPause, so no countdown ticks while the screen is hidden.
     */
    private void stopAllTimer() {
        System.out.println("stopAllTimer");
        if (tbCounter != null) {
            tbCounter.cancel();
            tbCounter = null;
        }
    }

    private void startTbTimer() {
        System.out.println("startTbTimer");
        if (tbCounter != null) {
            tbCounter.cancel();
            tbCounter = null;
        }
        // 60 seconds at one tick per second, matching the progress bar maximum of 60 set in
        // onCreate.
        tbCounter = new TimeBasedCounter(60 * 1000, 1000);
        tbCounter.start();
    }

    private void swap(int indexA, int indexB) {
        int temp = mCodeMapping[indexA];
        mCodeMapping[indexA] = mCodeMapping[indexB];
        mCodeMapping[indexB] = temp;
    }

    /**
     * Permutes mCodeMapping by the current hour and the master key, so the same fruit gives the
     * same digit within one hour.
     */
    private void countIndex() {
        long timeMs = System.currentTimeMillis();
        System.out.println("timeMs=" + timeMs);
        // Whole hours since the epoch, e.g. 7,200,000 ms gives 2.
        long timeHr = timeMs / 1000 / 60 / 60;
        System.out.println("timeHr=" + timeHr);
        KeyManager keyManager = new KeyManager();
        String timeHrStr = String.valueOf(timeHr);
        String masterKeyHex = HexUtils.encode(mMasterKey);
        byte[] order = null;
        try {
            order = keyManager.getOrder(timeHrStr.getBytes(), masterKeyHex.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If getOrder fails, mCodeMapping is left as randomUI set it, 1 to 9 in order.
        if (order == null) {
            System.out.println("Cannot get order");
        } else {
            int[] swapIndex = new int[order.length];
            for (int i = 0; i < order.length; i++) {
                // Masking makes each byte 0 to 255 before reducing it to an index 0 to 8, e.g.
                // byte 0xC8 is 200 and 200 % 9 = 2.
                swapIndex[i] = order[i] & 0xFF;
                swapIndex[i] %= 9;
            }

            // Each pair of indices swaps two digits, e.g. bytes 10 and 4 give indices 1 and 4 and
            // swap mCodeMapping[1] with mCodeMapping[4]; an equal pair changes nothing.
            for (int i = 0; i < swapIndex.length; i += 2) {
                int indexA = swapIndex[i];
                int indexB = swapIndex[i + 1];
                if (indexA != indexB) {
                    swap(indexA, indexB);
                }
            }
            System.out.print("Order: ");
            for (int value : mCodeMapping) {
                System.out.print(value + " ");
            }
            System.out.println();

        }
    }

    /**
     * Fisher-Yates shuffle in place: each position from the end swaps with a random index at or
     * below it.
     */
    private void shuffleArray(int[] array) {
        int index;
        Random rnd = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            index = rnd.nextInt(i + 1);
            int value = array[index];
            array[index] = array[i];
            array[i] = value;
        }
    }

    /**
     * Rebuilds the grid: digits come from the hour permutation, while cell positions come from a
     * random shuffle. Each item takes its code by fruit index rather than by cell, so moving a
     * fruit never changes its digit. Uses mMasterKey through countIndex, so it runs only after
     * prepareInfo has set the key.
     */
    private void randomUI() {
        for (int i = 0; i < mCodeMapping.length; i++) {
            mCodeMapping[i] = (i + 1);
        }
        countIndex();
        int[] randomOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        shuffleArray(randomOrder);
        mIconItems = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < randomOrder.length; i++) {
            Map<String, Object> item = new HashMap<>();
            int rIndex = randomOrder[i];
            item.put("image", mImage[rIndex]);
            item.put("code", mCodeMapping[rIndex]);
            item.put("icon2", mImage2[rIndex]);
            mIconItems.add(item);
        }
        // Only "image" is bound to the cell view; "code" and "icon2" stay in the maps for
        // setChallengUI to read back.
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                mIconItems,
                R.layout.grid_item,
                new String[]{"image"},
                new int[]{R.id.image}
        );
        gridView = (GridView) findViewById(R.id.main_page_gridview);
        gridView.setNumColumns(3);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setChallengUI(position);
            }
        });
    }

    /**
     * Key loading is left to onResume, which runs after this; here the OTP panel starts hidden and
     * PREF_OTP_MODE is stored as 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_key_cr);
        mCommonUI = new CommonUI(this);
        mPhotoUploadCom = new PhotoUploadCom(this);

        ImageView switchTbIV = (ImageView) findViewById(R.id.switch_tb_mode);
        // Switches to GuardKeyActivity and finishes this screen so the two do not stack.
        switchTbIV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GuardKeyActivityCR.this,
                        GuardKeyActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        mProgressBar.setMax(60);
        mOtpTextView = (TextView) findViewById(R.id.otp_text_view);

        LinearLayout otpLayout = (LinearLayout) findViewById(R.id.otpLayout);
        LinearLayout plateLayout = (LinearLayout) findViewById(R.id.plateLayout);

        otpLayout.setVisibility(View.GONE);
        plateLayout.setVisibility(View.VISIBLE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("PREF_OTP_MODE", 1);
        editor.commit();
    }

    /**
     * Loads the shared random value and the master key from preferences; if either is missing it
     * opens StartActivity and finishes. Otherwise the shared random value is unwrapped and the
     * Base64 master key is decoded and passed to KeyManager, with a leading '$' selecting
     * isNewCode. A null key or any exception shows the no_bind_information alert.
     */
    private void prepareInfo() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String sharedRandomPref = getString(R.string.pref_shared_random);

        mSharedRandomStr = sharedPref.getString(sharedRandomPref, null);
        if (mSharedRandomStr == null) {
            System.out.println("sharedRandomStr == null");
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
            finish();
        } else {
            String masterKeyPref = getString(R.string.pref_master_key);
            String masterKeyBase64 = sharedPref.getString(masterKeyPref,
                    null);

            if (masterKeyBase64 == null) {
                System.out.println("masterKeyBase64 == null");
                Intent intent = new Intent(this, StartActivity.class);
                startActivity(intent);
                finish();
            } else {
                try {
                    KeyManager kManager = new KeyManager();
                    DataPackage dataPackage = new DataPackage();
                    // mSharedRandomStr now holds the unwrapped value, whose bytes genCrOTP uses.
                    mSharedRandomStr = dataPackage.unwrapByProgramKey(mSharedRandomStr);
                    boolean isNewCode;
                    // An empty stored string throws here and ends in the catch below with the same
                    // alert.
                    if (masterKeyBase64.charAt(0) == '$') {
                        isNewCode = true;
                    } else {
                        isNewCode = false;
                    }

                    byte[] encMasterKeyData = Base64.decode(masterKeyBase64, Base64.DEFAULT);
                    mMasterKey = kManager.getMasterKey(encMasterKeyData,
                            mSharedRandomStr, isNewCode);
                    if (mMasterKey == null) {
                        String msg = getString(R.string.no_bind_information);
                        mCommonUI.showAlertDialog(msg, null);
                    } else {
                        byte[] version = kManager.getVersion();
                        System.out.println("version="
                                + HexUtils.encode(version));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mCommonUI.showAlertDialog(getString(R.string.no_bind_information), null);
                }
            }
        }

    }

    /**
     * Builds the OTP seed from the master key, the shared random bytes and the challenge string,
     * shows the MOTP code and restarts the countdown; on an exception the alert is shown and no
     * countdown starts.
     */
    private void genCrOTP(String cr) {
        try {
            KeyManager keyManager = new KeyManager();
            byte[] seed = keyManager.getOtpSeed(mMasterKey, mSharedRandomStr.getBytes(), cr);
            mMotp = new MOTP(seed);
            mOtpTextView.setText(mMotp.getOTP());

            this.startTbTimer();
        } catch (Exception e) {
            e.printStackTrace();
            mCommonUI.showAlertDialog(getString(R.string.no_bind_information), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("DEBUG", "onResume");
        // Key data is reloaded on every resume, and the grid reshuffled when it gave a master key.
        // onPause stops the timer, so an OTP left on screen is made again and gets a new minute.
        prepareInfo();
        if (mMasterKey != null) {
            this.randomUI();
            if (findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE)
                genCrOTP(mChallenge);
        }

        // mItemUpload stays null until the menu is created; this repeats the visibility rule from
        // onCreateOptionsMenu in case the upload mode changed.
        if (mItemUpload != null) {
            if (mPhotoUploadCom.getUploadMode().equals(PhotoUploadCom.UPLOAD_METHOD_AUTO)) {
                mItemUpload.setVisible(false);
            } else {
                mItemUpload.setVisible(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("DEBUG", "onPause");
        this.stopAllTimer();
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("LANDSCAPE");
        } else {
            System.out.println("PORTRAIT");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guard_key, menu);
        int size = menu.size();
        System.out.println("MenuSize=" + size);

        MenuItem unLockGKItem = menu.findItem(R.id.unlock_guard_key);
        unLockGKItem.setIcon(R.drawable.key_d);

        MenuItem moreItem = menu.findItem(R.id.a_More);

        // The upload item is the first entry of the More submenu and is hidden in automatic upload
        // mode.
        mItemUpload = moreItem.getSubMenu().getItem(0);
        if (mPhotoUploadCom.getUploadMode().equals(PhotoUploadCom.UPLOAD_METHOD_AUTO)) {
            mItemUpload.setVisible(false);
        } else {
            mItemUpload.setVisible(true);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Utilities.getVersion(this);
        String versionClassKey = getString(R.string.pref_version_class);

        // The camera item is only switched visible for version class "01"; for the default "00"
        // and any other value it keeps its visibility from the menu resource.
        String versionClassValue = sharedPref.getString(versionClassKey, "00");
        MenuItem cameraItem = menu.findItem(R.id.camera);
        if (versionClassValue != null) {
            if (versionClassValue.equals("01")) {
                cameraItem.setVisible(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.description:
                System.out.println("description");

                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.camera:
                intent = new Intent(this, CameraActivity.class);
                startActivity(intent);
                break;
            case R.id.cloud_storage:
                System.out.println("cloud_storage");

                intent = new Intent(this, CloudStorageActivity.class);
                startActivity(intent);

                // Clearing mClearPin before finish keeps the pin flags when leaving for cloud
                // storage; the other items open their screens on top of this one.
                mClearPin = false;
                finish();
                break;
            case R.id.unlock_guard_key:
                System.out.println("guard_key");
                break;
            case R.id.photo_upload:
                intent = new Intent(this, PhotoUploadActivity.class);
                startActivity(intent);
                break;
            case R.id.temp_file:
                intent = new Intent(this, TempFileActivity.class);
                startActivity(intent);
                break;
            case R.id.settings:
                System.out.println("settings");

                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Drives the OTP lifetime: each tick shows the seconds left on the progress bar. At the end it
     * reshuffles the grid, returns to empty plates and clears tbCounter. mPlateIndex stays 5, so
     * the next tap resets the challenge in setChallengUI.
     */
    public class TimeBasedCounter extends CountDownTimer {

        public TimeBasedCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            System.out.println("TBCounter finish");
            randomUI();
            GuardKeyActivityCR.this.initView();
            tbCounter = null;
        }

        public void onTick(long millisUntilFinished) {
            // Remaining seconds rounded down, e.g. 42,300 ms left shows 42.
            int number = (int) (millisUntilFinished / 1000);
            mProgressBar.setProgress(number);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
        // Removing these two flags means later entry has to verify the pin again, except when this
        // screen was left for cloud storage.
        if (mClearPin) {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            String pinVerifiedKey = getResources().getString(
                    R.string.pref_pin_verified);
            String guardAppEnterKey = getResources().getString(
                    R.string.pref_guardapp_enter);
            editor.remove(pinVerifiedKey);
            editor.remove(guardAppEnterKey);
            editor.commit();
        }
    }
}
