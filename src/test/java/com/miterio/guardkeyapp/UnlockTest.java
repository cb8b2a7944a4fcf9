/*
 * Sets up each unlock method from the settings screen of a bound app, then checks what the next
 * start asks for: a PIN, an NFC card, a nearby Bluetooth key or a fingerprint. The @Before method
 * declares and enables NFC, then binds. The card, Bluetooth and fingerprint tests set a valid PIN
 * before turning their method on. steps.restart() gives the screen a fresh start shows.
 * steps.back() is given the start screen, the asking intent and the finished screen, and its
 * return value is checked as the next screen. Card taps, LE scan hits and GATT callbacks are
 * driven by hand through Robolectric shadows, and the outcomes are read from the default shared
 * preferences.
 */
package com.miterio.guardkeyapp;

import static com.miterio.guardkeyapp.AppSteps.idle;
import static com.miterio.guardkeyapp.AppSteps.message;
import static com.miterio.guardkeyapp.AppSteps.press;
import static com.miterio.guardkeyapp.AppSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.miterio.cs.bluetooth.BluetoothList;
import com.miterio.cs.bluetooth.BluetoothService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.time.Duration;

/** Issue 9: PIN, NFC card, Bluetooth key and fingerprint unlock, each set in the settings screen after binding. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    /**
     * Card id handed to the NFC screen as EXTRA_ID in tapCard.
     */
    private static final byte[] CARD = {1, 2, 3, 4};
    /**
     * The key's hardware address. Picking the key in settings must store exactly this value under
     * PRED_MAC_ID.
     */
    private static final String KEY_MAC = "00:11:22:AA:BB:CC";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSteps steps;

    @Before
    public void bind() throws Exception {
        // the phone has NFC, turned on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // On Android the NFC adapter is only available once FEATURE_NFC is declared, so the
        // feature is set before the adapter is fetched and enabled.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        steps = AppSteps.bindWithDeviceId(new File(tmp.getRoot(), "desktop.json"));
    }

    @Test
    public void aPinSetInSettingsIsAskedAtTheNextStart() {
        setPin(steps.openSettings(), "1234", "1234");
        // With a PIN stored, a restart lands on the PIN screen instead of the cloud list.
        VerifyPinActivity verify = (VerifyPinActivity) steps.restart();
        typePin(verify, "9999");
        assertEquals(app.getString(R.string.verify_pin_failed), message());
        // A wrong PIN also clears the field, so the next attempt starts from empty.
        assertEquals("", ((EditText) verify.findViewById(R.id.etInput)).getText().toString());
        typePin(verify, "1234");
        // The PIN screen's result goes back to the start screen, which then moves on to the cloud
        // list.
        assertTrue(steps.back(start(), verify.getIntent(), verify) instanceof CloudStorageActivity);
    }

    @Test
    public void aMismatchOrABadLengthGivesItsAlertAndKeepsNoPin() {
        SettingsActivity settings = steps.openSettings();
        // The entries differ in the last digit, so the mismatch alert comes first. The three-digit
        // entry is then refused for its length.
        setPin(settings, "1234", "1235");
        assertEquals(app.getString(R.string.pin_check_error), message());
        setPin(settings, "123", "123");
        assertEquals(app.getString(R.string.pin_is_not_valid), message());
        // Neither attempt stored a PIN, so a restart goes straight to the cloud list.
        assertTrue(steps.restart() instanceof CloudStorageActivity);
    }

    @Test
    public void cancelOnThePinScreenEndsTheApp() {
        setPin(steps.openSettings(), "1234", "1234");
        VerifyPinActivity verify = (VerifyPinActivity) steps.restart();
        verify.findViewById(R.id.buttonCancel).performClick();
        StartActivity start = start();
        steps.back(start, verify.getIntent(), verify);
        // Cancel on the PIN screen, passed back to the start screen, finishes that screen too,
        // which ends the app.
        assertTrue(start.isFinishing());
    }

    @Test
    public void aCardRegisteredInSettingsUnlocksTheNextStart() {
        SettingsActivity settings = steps.openSettings();
        setPin(settings, "1234", "1234");
        tap(settings, R.string.pref_mifare_unlock);
        // Tapping the card option opens the NFC screen. Its starting intent is kept because
        // steps.back needs it after the screen is done.
        NfcActivity reg = (NfcActivity) steps.run.follow();
        Intent asked = reg.getIntent();
        tapCard(reg, CARD);
        // The neutral button dismisses the dialog that confirms the card was registered.
        press(R.string.reg_mifare_unlock_ok, AlertDialog.BUTTON_NEUTRAL);
        steps.back(settings, asked, reg);
        // Registering the card turns the card preference on.
        assertTrue(prefs().getBoolean(app.getString(R.string.pref_mifare_unlock), false));

        // The next start asks for the card instead of the PIN.
        NfcActivity verify = (NfcActivity) steps.restart();
        asked = verify.getIntent();
        tapCard(verify, CARD);
        assertTrue(steps.back(start(), asked, verify) instanceof CloudStorageActivity);
    }

    @Test
    public void aWrongCardAlertsAndTheSwitchFallsBackToThePin() {
        setPin(steps.openSettings(), "1234", "1234");
        // Puts a registered card straight into the preferences, skipping the registration flow.
        prefs().edit().putInt("PREF_TAG_ID", 0x04030201).putBoolean(app.getString(R.string.pref_mifare_unlock), true).commit();
        NfcActivity verify = (NfcActivity) steps.restart();
        Intent asked = verify.getIntent();
        // An id other than the stored one brings up the wrong-card alert.
        tapCard(verify, new byte[] {9, 9, 9, 9});
        assertEquals(app.getString(R.string.card_is_not_correct), message());
        // Its positive button switches to PIN entry, so the start screen next shows the PIN
        // screen.
        press(R.string.use_mifare_unlock, AlertDialog.BUTTON_POSITIVE);
        assertTrue(steps.back(start(), asked, verify) instanceof VerifyPinActivity);
    }

    @Test
    public void aBluetoothKeyPickedInSettingsUnlocksNearAndLocksFar() {
        // a card registered before: a new unlock method replaces it
        prefs().edit().putInt("PREF_TAG_ID", 0x04030201).putBoolean(app.getString(R.string.pref_mifare_unlock), true).commit();
        SettingsActivity settings = steps.openSettings();
        setPin(settings, "1234", "1234");
        tap(settings, R.string.pref_bluetooth_unlock);
        // Answers the enable-Bluetooth request as if the user allowed it; the device list opens
        // next.
        shadowOf(settings).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        BluetoothList list = (BluetoothList) steps.run.follow();
        BluetoothDevice key = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(KEY_MAC);
        // The key gets a name for the list, then every running LE scan reports it once.
        shadowOf(key).setName("GuardKey");
        scanFinds(key);
        ListView devices = (ListView) list.findViewById(R.id.bluetooth_device_list);
        // One advertisement gives exactly one row.
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        steps.back(settings, list.getIntent(), list);
        assertEquals(app.getString(R.string.bluetooth_reg_unlock_ok), message());
        assertEquals(KEY_MAC, prefs().getString("PRED_MAC_ID", null));
        // Picking the key removes the card's id and turns the card switch off, so only one unlock
        // method stays set.
        assertFalse(prefs().contains("PREF_TAG_ID"));
        assertFalse(prefs().getBoolean(app.getString(R.string.pref_mifare_unlock), true));

        BluetoothActivity verify = (BluetoothActivity) steps.restart();
        // The unlock screen works through BluetoothService, which is created here directly.
        Robolectric.buildService(BluetoothService.class).create();
        shadowOf(verify).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        scanFinds(key);
        // The scan hit makes the app connect to the key, and the first GATT opened on it is the
        // one driven below.
        BluetoothGatt gatt = shadowOf(key).getBluetoothGatts().get(0);
        shadowOf(gatt).setRssi(-60);
        // A connection and then service discovery at an RSSI of -60 count as near, which leads on
        // to the cloud list and marks the PIN as verified.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertTrue(steps.run.follow() instanceof CloudStorageActivity);
        assertTrue(prefs().getBoolean(app.getString(R.string.pref_pin_verified), false));

        // At -100 the key counts as far. After four seconds of looper time the verified flag is
        // cleared, so the app is locked again.
        shadowOf(gatt).setRssi(-100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(prefs().getBoolean(app.getString(R.string.pref_pin_verified), true));
    }

    @Test
    public void theBluetoothServiceNotifiesOnItsChannelAndClosesItsLinkWhenDestroyed() {
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class).create();
        // The foreground notification must carry a channel that is really registered with
        // NotificationManager.
        String channel = shadowOf(service.get()).getLastForegroundNotification().getChannelId();
        assertNotNull(channel);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        service.get().connect(KEY_MAC);
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(KEY_MAC)).getBluetoothGatts().get(0);
        // Destroying the service must close the GATT link that connect() opened.
        service.destroy();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void theBluetoothScreenTakesTheKeyEventsOnlyFromThisApp() {
        Robolectric.buildActivity(BluetoothActivity.class).setup();
        int receivers = 0;
        // Counts the receivers registered for the service's RSSI event. Exactly one must exist,
        // and it must be registered as not exported, so it gets broadcasts only from this app.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(BluetoothService.EVENT_GET_RSSI)) {
                assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                receivers++;
            }
        }
        assertEquals(1, receivers);
    }

    @Test
    public void aFingerprintTurnedOnInSettingsUnlocksTheNextStart() {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        // Hardware, an enrolled finger and a secure keyguard are all set before the fingerprint
        // option is tapped.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        SettingsActivity settings = steps.openSettings();
        setPin(settings, "1234", "1234");
        tap(settings, R.string.pref_fingerprint_unlock);
        steps.run.follow();
        // Turning the option on stores PRED_FINGERPRINT. The restart still shows the PIN screen,
        // where a matching finger completes the unlock.
        assertTrue(prefs().getBoolean("PRED_FINGERPRINT", false));

        VerifyPinActivity verify = (VerifyPinActivity) steps.restart();
        // The shadow reports success to the registered callback, and idle() lets that callback
        // run.
        fingerprints.authenticationSucceeds();
        idle();
        assertTrue(steps.back(start(), verify.getIntent(), verify) instanceof CloudStorageActivity);
    }

    private static void setPin(SettingsActivity settings, String pin, String again) {
        tap(settings, R.string.pref_pin_set);
        // The PIN preference is a DialogPreference; its dialog holds both entry fields and the OK
        // button.
        Dialog dialog = ((DialogPreference) settings.findPreference(settings.getString(R.string.pref_pin_set))).getDialog();
        ((EditText) dialog.findViewById(R.id.etInput)).setText(pin);
        ((EditText) dialog.findViewById(R.id.editText2)).setText(again);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains posted work so the alert or the stored PIN is in place when the caller checks.
        idle();
    }

    private static void typePin(VerifyPinActivity verify, String pin) {
        ((EditText) verify.findViewById(R.id.etInput)).setText(pin);
        verify.findViewById(R.id.buttonOK).performClick();
        idle();
    }

    /** The card's part: its tag is held to the phone while the screen is up. */
    private static void tapCard(NfcActivity nfc, byte[] id) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, new intent, resume is the order Android uses to give an intent to a running
        // activity, so the NFC screen sees the tag as it would on a device.
        instrumentation.callActivityOnPause(nfc);
        instrumentation.callActivityOnNewIntent(nfc, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
        instrumentation.callActivityOnResume(nfc);
        idle();
    }

    /** The key's part: the running LE scans see its advertisement. */
    private static void scanFinds(BluetoothDevice key) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Every callback registered for LE scans gets the hit, with an RSSI of -60 and an
            // empty scan record.
            scan.onLeScan(key, -60, new byte[0]);
        }
        idle();
    }

    private StartActivity start() {
        // The start screen of the running app, which receives the unlock screens' results.
        return steps.run.find(StartActivity.class);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
