/*
 * Drives the settings screen of an already-bound app through its reset actions: resetting the key,
 * cleaning the download cache, choosing a smaller cache size and resetting the default PDF viewer.
 * Each test starts from the binding done in the @Before method. It taps a preference by its key
 * string and confirms the dialog through the AppSteps helpers. It then checks the result on disk,
 * in the started intents or in the preference state. The cache tests write sized files straight
 * into the app's cache directory. The default-app tests register two PDF viewers on the shadow
 * package manager, so a preferred one can be set and cleared.
 */
package com.miterio.guardkeyapp;

import static com.miterio.guardkeyapp.AppSteps.idle;
import static com.miterio.guardkeyapp.AppSteps.message;
import static com.miterio.guardkeyapp.AppSteps.press;
import static com.miterio.guardkeyapp.AppSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.RandomAccessFile;

/** Issue 11: reset key, the download cache and the default app, in the settings screen after binding. */
@RunWith(RobolectricTestRunner.class)
public class SettingsResetTest {
    /**
     * Both viewers handle the same filter. PDF is the one made preferred, so its package is the
     * one the details intent must name.
     */
    private static final ComponentName PDF = new ComponentName("com.example.pdf", "com.example.pdf.View");
    private static final ComponentName DOCS = new ComponentName("com.example.docs", "com.example.docs.View");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSteps steps;

    @Before
    public void bind() throws Exception {
        // The desktop's state file lives in the per-test temporary folder, so no test sees another
        // test's file.
        steps = AppSteps.bindWithDeviceId(new File(tmp.getRoot(), "desktop.json"));
    }

    @Test
    public void resetKeyLeavesTheCloudListForBindingAndBindingAgainWorks() throws Exception {
        SettingsActivity settings = steps.openSettings();
        tap(settings, R.string.pref_reset_key);
        press(R.string.question_reset_sync_info, AlertDialog.BUTTON_POSITIVE);
        // Confirming the reset closes the settings screen, and the cloud list below it then has to
        // react when it comes back.
        assertTrue(settings.isFinishing());
        // back on the cloud list, as Android resumes it once the settings close
        CloudStorageActivity cloud = steps.run.find(CloudStorageActivity.class);
        // The resume Android would give the cloud list is called by hand here. It is what sends
        // the list on to the import-key screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(cloud);
        ImportKeyActivity importKey = (ImportKeyActivity) steps.run.follow();
        assertTrue(cloud.isFinishing());
        // The import screen must show the same binding code as before, and binding again with it
        // must succeed.
        assertEquals(steps.code, ((TextView) importKey.findViewById(R.id.bindingCodeTV)).getText().toString());
        steps.bind("GK2024345678", new File(tmp.getRoot(), "desktop.json"));
    }

    @Test
    public void cleanCacheEmptiesIt() throws Exception {
        cacheFile("[a][1]_x.jpg", 1000);
        cacheFile("[a][2]_y.pdf", 2000);
        tap(steps.openSettings(), R.string.pref_clean_cache);
        press(R.string.question_clean_cache_space, AlertDialog.BUTTON_POSITIVE);
        // Only plain files are counted, so subdirectories of the cache dir do not change the
        // result.
        assertEquals(0, app.getCacheDir().listFiles(File::isFile).length);
    }

    @Test
    public void aSmallerCacheSizeRemovesFilesUntilTheRestFit() throws Exception {
        for (int i = 0; i < 3; i++) {
            // 30L << 20 is 31,457,280 bytes (30 MiB), so the three files hold 90 MiB between them.
            cacheFile("[a][" + i + "]_movie" + i + ".mp4", 30L << 20);
        }
        SettingsActivity settings = steps.openSettings();
        tap(settings, R.string.pref_cache_size);
        // Picks the first entry of the size list. The assertion below expects 30 MiB to remain, so
        // exactly one of the three files is kept.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Lets the posted trimming work finish before the sizes are read.
        idle();
        long left = 0;
        for (File file : app.getCacheDir().listFiles(File::isFile)) {
            left += file.length();
        }
        assertEquals(30L << 20, left);
    }

    @Test
    public void resetDefaultAppOpensItsDetailsAndTellsWhetherItWasCleared() {
        viewers();
        // Makes PDF the preferred handler for the PDF filter, with DOCS as the other choice.
        // Without this the reset preference starts disabled, as the last test shows.
        app.getPackageManager().addPreferredActivity(pdfFilter(), IntentFilter.MATCH_CATEGORY_TYPE, new ComponentName[] {PDF, DOCS}, PDF);
        SettingsActivity settings = steps.openSettings();
        tap(settings, R.string.pref_reset_default_app);
        press(R.string.question_reset_app, AlertDialog.BUTTON_POSITIVE);
        // Confirming starts the system details screen for the preferred package, which is read
        // here from the shadow's queue of started activities.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.pdf", details.getDataString());

        // Both results are RESULT_CANCELED, so the message depends only on whether a preferred
        // activity is still set. At first it is, which gives the failure text.
        shadowOf(settings).receiveResult(details, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.reset_default_app_failed), message());
        // As if the user had cleared the defaults on the details screen. The second result then
        // reports success and disables the preference.
        app.getPackageManager().clearPackagePreferredActivities(PDF.getPackageName());
        shadowOf(settings).receiveResult(details, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.reset_default_app_success), message());
        assertFalse(settings.findPreference(app.getString(R.string.pref_reset_default_app)).isEnabled());
    }

    @Test
    public void resetDefaultAppIsDisabledWhereNoneIsSet() {
        viewers();
        SettingsActivity settings = steps.openSettings();
        // Same two viewers but no preferred one, so the preference is already off when the screen
        // opens.
        assertFalse(settings.findPreference(app.getString(R.string.pref_reset_default_app)).isEnabled());
    }

    /** Two apps that view PDF files, so that with no default the system shows its chooser. */
    private void viewers() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Makes the shadow answer an ambiguous view intent with the chooser, as a device with two
        // handlers and no default would.
        packages.setShouldShowActivityChooser(true);
        for (ComponentName viewer : new ComponentName[] {PDF, DOCS}) {
            packages.addActivityIfNotPresent(viewer);
            packages.addIntentFilterForActivity(viewer, pdfFilter());
        }
    }

    private static IntentFilter pdfFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a fixed literal, so the checked exception is wrapped as unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
        return filter;
    }

    private void cacheFile(String name, long length) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getCacheDir(), name), "rw")) {
            // setLength extends the new file to the given size without writing its bytes, so 30
            // MiB files are cheap to create.
            file.setLength(length);
        }
    }
}
