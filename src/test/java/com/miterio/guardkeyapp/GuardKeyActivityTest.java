/*
 * Checks the six-digit codes shown by GuardKeyActivity and GuardKeyActivityCR against codes
 * computed here from the master key that Desktop holds for the bound serial. The seed is HMAC-SHA1
 * of the master key over an empty message in time mode, or over the binding code followed by four
 * fruit codes in challenge mode. expectedOtp then turns the seed and a minute count into the code.
 * The minute can roll over while the screen is built, so each test accepts the code for the minute
 * read either before or after.
 */
package com.miterio.guardkeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.Desktop;

/** The one-time passwords shown for the bound key: time-based, and challenge-response (fruit grid). */
@RunWith(RobolectricTestRunner.class)
public class GuardKeyActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] hmacSha1(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    /** RFC 4226 HOTP, 6 digits, over the seed and the minute. */
    private static String expectedOtp(byte[] seed, long minute) throws Exception {
        // The counter is the minute count as an 8-byte big-endian long, which is ByteBuffer's
        // default order.
        byte[] hash = hmacSha1(seed, ByteBuffer.allocate(8).putLong(minute).array());
        // Dynamic truncation: the low four bits of the last of the 20 hash bytes give an offset
        // from 0 to 15, so offset + 3 stays inside the hash.
        int offset = hash[19] & 0x0f;
        // Masking the first byte with 0x7f clears the sign bit, so the 31-bit value is never
        // negative. For example, 123456789 % 1000000 gives 456789, and %06d pads 4567 to 004567.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }

    /** The cloud storage screen's menu item that shows the one-time password. */
    private static GuardKeyActivity openOtpScreen(AppRun run) {
        // The password screen is reached through the cloud storage screen's menu, and follow
        // returns the activity that the click started.
        shadowOf(run.find(CloudStorageActivity.class)).clickMenuItem(R.id.unlock_guard_key);
        return (GuardKeyActivity) run.follow();
    }

    @Test
    public void showsHotpOfTheBoundKeyForTheCurrentMinute() throws Exception {
        File state = tmp.newFile("state.json");
        AppRun run = ImportKeyActivityTest.bind(state);
        byte[] masterKey = Desktop.masterKey(ImportKeyActivityTest.SERIAL, state);

        // Whole minutes since the epoch; for example, 179999 ms gives minute 2.
        long before = System.currentTimeMillis() / 60000L;
        GuardKeyActivity screen = openOtpScreen(run);
        long after = System.currentTimeMillis() / 60000L;
        String otp = ((TextView) screen.findViewById(R.id.otp_text_view)).getText().toString();

        byte[] seed = hmacSha1(masterKey, new byte[0]);
        assertTrue(otp, otp.equals(expectedOtp(seed, before)) || otp.equals(expectedOtp(seed, after)));
    }

    @Test
    public void challengeModeShowsHotpAfterFourFruitTaps() throws Exception {
        File state = tmp.newFile("state.json");
        AppRun run = ImportKeyActivityTest.bind(state);
        String code = ImportKeyActivityTest.code(run.find(ImportKeyActivity.class));
        byte[] masterKey = Desktop.masterKey(ImportKeyActivityTest.SERIAL, state);
        // The mode switch starts the challenge-response screen, which follow then hands back.
        openOtpScreen(run).findViewById(R.id.switch_cr_mode).performClick();
        GuardKeyActivityCR screen = (GuardKeyActivityCR) run.follow();
        GridView grid = (GridView) screen.findViewById(R.id.main_page_gridview);
        // The code field of the grid's first entry, which the four taps below enter.
        String fruit = String.valueOf(((Map<?, ?>) grid.getAdapter().getItem(0)).get("code"));

        long before = System.currentTimeMillis() / 60000L;
        for (int i = 0; i < 4; i++) {
            grid.performItemClick(null, 0, 0);
        }
        // Advances the looper's clock by 400 ms so that work the taps posted with a delay runs and
        // the code is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        long after = System.currentTimeMillis() / 60000L;
        String otp = ((TextView) screen.findViewById(R.id.otp_text_view)).getText().toString();

        // The challenge is the binding code followed by the same fruit code four times, as bytes
        // in the platform charset.
        byte[] seed = hmacSha1(masterKey, (code + fruit + fruit + fruit + fruit).getBytes());
        assertTrue(otp, otp.equals(expectedOtp(seed, before)) || otp.equals(expectedOtp(seed, after)));
    }

    @Test
    public void challengeModeWithoutABindingGoesToTheStart() {
        // Built without any binding stored, the screen finishes at once and starts StartActivity.
        GuardKeyActivityCR screen = Robolectric.buildActivity(GuardKeyActivityCR.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(StartActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
