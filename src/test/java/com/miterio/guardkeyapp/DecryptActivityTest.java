/*
 * Drives DecryptActivity under Robolectric with files that Desktop.encryptInto encrypts for the
 * serial bound by ImportKeyActivityTest.bind, then checks the decrypted bytes in the app's files
 * folder, the result alert and what its OK button does. Each test calls bind first, which gives a
 * fresh state file, binding and cache folder. It then calls encrypt, which keeps the random
 * plaintext in data for comparison, and open, which runs the main looper until an alert other than
 * the progress dialog shows. The intent is either the app's own call, carrying CALL_BY_ITSELF, or
 * a VIEW intent resolved through the manifest.
 */
package com.miterio.guardkeyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Random;

import standin.Desktop;

/** Opening an encrypted .GKCFS file: its own call, a VIEW intent from another app, the trial limit. */
@RunWith(RobolectricTestRunner.class)
public class DecryptActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Desktop's state file, passed to both the binding and encryptInto so that both work from the
     * same state.
     */
    private File state;
    /**
     * Plaintext of the latest encrypt call; the decrypted output is compared against it.
     */
    private byte[] data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bind() throws Exception {
        state = tmp.newFile("state.json");
        ImportKeyActivityTest.bind(state);
        // The folder that the app's install makes on a device.
        new File(Definitions.DECRYPTION_APP_CACHE_DIR).mkdirs();
    }

    /**
     * Writes size pseudo-random bytes under name in a fresh folder and encrypts them into another
     * fresh folder. Random is seeded with size, so the same size always gives the same content;
     * for example, 1000 always yields the same 1000 bytes.
     */
    private File encrypt(String name, int size) throws Exception {
        data = new byte[size];
        new Random(size).nextBytes(data);
        File plain = new File(tmp.newFolder(), name);
        Files.write(plain.toPath(), data);
        return Desktop.encryptInto(plain, tmp.newFolder(), ImportKeyActivityTest.SERIAL, state);
    }

    /** Runs DecryptActivity on the intent until its decrypting thread ends in an alert. */
    private AlertDialog open(Intent intent) throws Exception {
        // Clearing the shadow's record first keeps an alert from an earlier open from being
        // returned.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(DecryptActivity.class, intent).setup();
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds in all. The decrypting
        // thread's result reaches the screen only when idle() runs what it posted to the main
        // looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog subclass, so the progress shown while
            // decrypting has to be skipped here.
            if (alert != null && alert.isShowing() && !(alert instanceof ProgressDialog)) {
                return alert;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert");
    }

    /** The app's own call to decrypt the file, as the browser makes it. */
    private Intent ownCall(File enc) throws Exception {
        // The data is a bare path Uri with no scheme, built from the encrypted file's canonical
        // path.
        return new Intent(app, DecryptActivity.class)
                .setData(new Uri.Builder().path(enc.getCanonicalPath()).build())
                .putExtra(DecryptActivity.CALL_BY_ITSELF, true);
    }

    private byte[] decrypted(String name) throws Exception {
        // The decrypted file is read from the app's files folder under the plaintext's original
        // name.
        return Files.readAllBytes(new File(app.getFilesDir(), name).toPath());
    }

    @Test
    public void decryptsItsOwnCallToTheOriginalBytesAndStartsTheViewer() throws Exception {
        // 3,000,000 bytes stays below the 10 * 1024 * 1024 size refused in the last test.
        File enc = encrypt("report.txt", 3_000_000);
        Intent intent = ownCall(enc);

        AlertDialog alert = open(intent);

        assertEquals(app.getString(R.string.decrypt_ok), shadowOf(alert).getTitle().toString());
        assertArrayEquals(data, decrypted("report.txt"));
        // OK starts a viewer, and its asserted type text/plain matches the .txt name.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
    }

    @Test
    public void decryptsAViewIntentFromAnotherApp() throws Exception {
        File enc = encrypt("photo.jpg", 200_000);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(enc), "application/octet-stream");
        // the system picks the app's screen for the file through the manifest's filter
        Intent intent = new Intent(view).setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        AlertDialog alert = open(intent);

        assertEquals(app.getString(R.string.decrypt_ok), shadowOf(alert).getTitle().toString());
        assertArrayEquals(data, decrypted("photo.jpg"));
        // A VIEW intent also leaves a copy of the encrypted file, under its own name, in the cache
        // folder that bind creates.
        assertTrue(new File(Definitions.DECRYPTION_APP_CACHE_DIR, enc.getName()).exists());
    }

    @Test
    public void keepsTheDecryptedFileToTheApp() throws Exception {
        File enc = encrypt("secret.txt", 1000);
        // as on a device, where an app's new files are readable by the app alone
        File out = new File(app.getFilesDir(), "secret.txt");
        // The output file is made beforehand with owner-only permissions, so the check below shows
        // that decrypting into it adds no read access for others.
        Files.createFile(out.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        Intent intent = ownCall(enc);

        open(intent);

        assertArrayEquals(data, decrypted("secret.txt"));
        assertFalse(Files.getPosixFilePermissions(out.toPath()).contains(PosixFilePermission.OTHERS_READ));
    }

    @Test
    public void openWithNoAppForTheTypeSaysSo() throws Exception {
        File enc = encrypt("notes.xyz", 1000);
        Intent intent = ownCall(enc);
        AlertDialog alert = open(intent);
        // From here Robolectric fails any activity start that no app resolves, so a viewer for
        // .xyz cannot be found and the activity has to answer with a toast.
        shadowOf(app).checkActivities(true);

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.unsupport_file_type), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAFileOver10MbUnderTheTrial() throws Exception {
        // 10 * 1024 * 1024 = 10,485,760 bytes of plaintext is refused, while the 3,000,000 bytes
        // above pass.
        File enc = encrypt("movie.mp4", 10 * 1024 * 1024);
        Intent intent = ownCall(enc);

        AlertDialog alert = open(intent);

        assertEquals(app.getString(R.string.size_limit_reach), shadowOf(alert).getMessage().toString());
        // The refusal comes before any output file is created.
        assertFalse(new File(app.getFilesDir(), "movie.mp4").exists());
    }
}
