/*
 * Tests photo upload from end to end: photos reach the box's ProtectedPhotos folder as .GKCFS
 * files by picking them in PhotoUploadActivity, sharing from another app, taking a picture in the
 * app, or the automatic upload service. Most tests begin with start. It binds with a chosen
 * version class and software info, writes the box into a temporary drive folder that the
 * onedrive.root system property points at, adds that cloud and signs in. gallery stands in the
 * Gallery provider for the media store. Results are read back both by listing the box with
 * uploaded and by decrypting every uploaded file through the app's browser in openAll. Background
 * work is awaited with waitUntil, and the After hook clears the drive property.
 */
package com.miterio.guardkeyapp;

import static com.miterio.guardkeyapp.AppSteps.addCloud;
import static com.miterio.guardkeyapp.AppSteps.browseSignedIn;
import static com.miterio.guardkeyapp.AppSteps.decryptToSelectApp;
import static com.miterio.guardkeyapp.AppSteps.idle;
import static com.miterio.guardkeyapp.AppSteps.message;
import static com.miterio.guardkeyapp.AppSteps.nextStarted;
import static com.miterio.guardkeyapp.AppSteps.rows;
import static com.miterio.guardkeyapp.AppSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.miterio.nas.synology.SynologyManager;
import com.miterio.utils.HexUtils;

import org.json.JSONObject;
import org.junit.After;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.Desktop;
import standin.SynologyServer;

/** Issue 10: photos picked, shared, taken in the app and uploaded automatically, into the box on OneDrive. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * A serial of its own, used for every binding and box in this class.
     */
    private static final String SERIAL = "GK2024345678";
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSteps steps;
    /**
     * The box folder that Desktop.writeBox made in the drive; uploaded and the permissions test
     * read it directly.
     */
    private File box;

    @After
    public void clearDrive() {
        // Clears the drive root so that a later test does not see this test's deleted temporary
        // folder.
        System.clearProperty("onedrive.root");
    }

    @Test
    public void pickedPhotosArriveEncryptedAndTheUploadedOnesLeaveTheGrid() throws Exception {
        CloudStorageActivity cloud = start("00", Desktop.TRIAL_SOFTWARE_INFO);
        List<File> photos = gallery(3);
        PhotoUploadActivity upload = openPhotoUpload(cloud);
        // Waits until all 3 photos show; the taps then select the first and the third.
        GridView grid = grid(upload, 3);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        upload.findViewById(R.id.uploadButton).performClick();
        confirmMobileNetwork();
        // Done once both reach the box and the grid drops them, leaving the middle photo as its
        // one entry.
        waitUntil(() -> uploaded().size() == 2 && grid.getAdapter().getCount() == 1);
        assertEquals(set(photos.get(0), photos.get(2)), openAll());
    }

    @Test
    public void theTrialRefusesMoreThanTenPhotosADay() throws Exception {
        CloudStorageActivity cloud = start("00", Desktop.TRIAL_SOFTWARE_INFO);
        // Eleven photos, one more than the daily limit of 10 named in the expected message.
        gallery(11);
        PhotoUploadActivity upload = openPhotoUpload(cloud);
        GridView grid = grid(upload, 11);
        for (int i = 0; i < 11; i++) {
            grid.performItemClick(null, i, i);
        }
        upload.findViewById(R.id.uploadButton).performClick();
        idle();
        assertEquals(app.getString(R.string.upload_limit_reach) + 10 + app.getString(R.string.upload_limit_unit), message());
        // The whole batch is refused, so none of the 11 reaches the box.
        assertTrue(uploaded().isEmpty());
    }

    @Test
    public void sharedPhotosAreQueuedAndUploadedByTheNextPhotoUpload() throws Exception {
        CloudStorageActivity cloud = start("00", Desktop.TRIAL_SOFTWARE_INFO);
        List<File> photos = gallery(3);
        // The first share sends media store id 1. The multi-share then sends id 2 and a file Uri
        // for the third photo, so both content and file Uris are covered.
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(IMAGES, 1)));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(ContentUris.withAppendedId(IMAGES, 2), Uri.fromFile(photos.get(2))))));
        // Sharing only queues; nothing is uploaded until the photo upload screen opens.
        assertTrue(uploaded().isEmpty());
        openPhotoUpload(cloud);
        confirmMobileNetwork();
        waitUntil(() -> uploaded().size() == 3);
        assertEquals(set(photos.toArray(new File[0])), openAll());
    }

    @Test
    public void sharedPhotosStayQueuedOnDiskUntilTheirUploadStarts() throws Exception {
        CloudStorageActivity cloud = start("00", Desktop.TRIAL_SOFTWARE_INFO);
        gallery(2);
        for (int i = 1; i <= 2; i++) {
            share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(IMAGES, i)));
        }
        // the preferences' file, which the app reads when it starts again
        File prefs = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
        String saved = new String(Files.readAllBytes(prefs.toPath()));
        assertTrue(saved, saved.contains(ContentUris.withAppendedId(IMAGES, 2).toString()));
        openPhotoUpload(cloud);
        waitUntil(() -> app.getString(R.string.upload_by_mobile_network).equals(message()));
        // Declining the mobile network question must leave both queued entries in the preference
        // set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, AppSteps.prefs().getStringSet(app.getString(R.string.pref_upload_photos), new HashSet<String>()).size());
    }

    @Test
    public void theInitProgressEndsWhenTheBoxHasNoPermissionsFile() throws Exception {
        CloudStorageActivity cloud = start("01", Desktop.TRIAL_SOFTWARE_INFO);
        // Deleting @gkmetadata leaves the box without its permissions file. The init must then
        // report no_permissions and close its progress dialog.
        assertTrue(new File(box, "@gkmetadata").delete());
        PhotoUploadActivity upload = openPhotoUpload(cloud);
        waitUntil(() -> app.getString(R.string.no_permissions).equals(message()));
        assertFalse(upload.cmProDiag.isShowing());
    }

    @Test
    public void aNasWhoseHomeCannotBeListedEndsTheInitWithItsError() throws Exception {
        steps = new AppSteps();
        // Binds without start, so no drive is set up and the photos' cloud is the NAS configured
        // below.
        CloudStorageActivity cloud = steps.bind(SERIAL, new File(tmp.getRoot(), "desktop.json"));
        File home = tmp.newFolder("nas");
        // A local NAS server over the nas folder; its port is read back with getPort for the saved
        // login.
        SynologyServer server = SynologyServer.start(home, "admin", "secret", 0, false);
        try {
            // the login its login screen keeps, and the NAS as the photos' cloud, as its browser sets it
            SynologyManager.saveData(app, new JSONObject().put("Synology", SynologyManager.createLoginJson(
                    "127.0.0.1", String.valueOf(server.getPort()), "admin", "secret", SynologyManager.TYPE_HTTP)).toString());
            AppSteps.prefs().edit().putString(app.getString(R.string.pref_photo_upload_cloud), "Synology").commit();
            // Removing the home folder makes listing it fail, and the init must end with the
            // photo_check_failed toast.
            assertTrue(home.delete());
            openPhotoUpload(cloud);
            waitUntil(() -> app.getString(R.string.photo_check_failed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopped even when the wait fails, so that the server does not outlive the test.
            server.stop();
        }
    }

    @Test
    public void aPhotoTakenInTheAppArrivesEncryptedAndItsPlainCopyIsGone() throws Exception {
        byte[] picture = "the picture the camera took".getBytes();
        File plain = takePicture(start("01", Desktop.TRIAL_SOFTWARE_INFO), picture);
        waitUntil(() -> uploaded().size() == 1);
        // The plain copy the camera wrote is gone once the upload is done.
        assertFalse(plain.exists());
        // The stored bytes differ from the picture, so the photo was not stored in plain.
        assertNotEquals(new String(picture), new String(Files.readAllBytes(uploaded().get(0).toPath())));
        assertEquals(new HashSet<>(Arrays.asList(new String(picture))), openAll());
    }

    @Test
    public void aPhotoTakenWhileTheBoxBindsOnlyAnotherPhoneIsKept() throws Exception {
        CloudStorageActivity cloud = start("01", Desktop.TRIAL_SOFTWARE_INFO);
        // Rewrites the box so that it binds only another code and no longer this phone's.
        Desktop.writeBox(box.getParentFile(), SERIAL, Arrays.asList("another phone's code"), false);
        File plain = takePicture(cloud, "the picture the camera took".getBytes());
        idle();
        // the service's tasks run one after another: this one runs once its upload task has ended
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        // A refused upload keeps the plain photo instead of deleting it.
        assertTrue(plain.exists());
        assertTrue(uploaded().isEmpty());
    }

    @Test
    public void anUploadRequestWithoutAFileLeavesTheServiceRunning() {
        // Only create runs, with no startCommand; the broadcast below carries no file extra.
        Robolectric.buildService(PhotoUploadService.class).create();
        app.sendBroadcast(new Intent(PhotoUploadService.UPLOAD_PHOTO));
        // There is no assertion: the test fails only if handling the broadcast throws.
        idle();
    }

    @Test
    public void withALicenceANewPhotoOfTheChosenFolderIsUploadedAutomatically() throws Exception {
        // A software info other than the trial's, so start builds the licence and its checksum.
        start("00", 160);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A photo in DCIM, which is not the chosen folder; only the two in Holiday are expected in
        // the box.
        photo(dcim, 1);
        File chosen = new File(Environment.getExternalStorageDirectory(), "Holiday");
        File first = photo(chosen, 2);

        SettingsActivity settings = steps.openSettings();
        tap(settings, R.string.pref_scan_location);
        // Tapping the scan location starts the folder picker, which is built here from that
        // intent.
        Intent pick = shadowOf(app).getNextStartedActivity();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        ListView folders = (ListView) browser.findViewById(R.id.file_browser_list);
        folders.performItemClick(null, rows(folders).indexOf("Holiday"), 0);
        browser.findViewById(R.id.file_browser_select).performClick();
        // Hands the picker's result code and intent back to the settings screen, as the system
        // would.
        shadowOf(settings).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        choose(settings, R.string.pref_photo_upload_connection, "1");
        // Cleared so that the next started service is the one that this choice starts.
        shadowOf(app).clearStartedServices();
        choose(settings, R.string.pref_upload_method, "2");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PhotoAutoUploadService.class.getName(), service.getComponent().getClassName());
        // Starts the service from the intent the setting sent, with flags 0 and start id 1.
        Robolectric.buildService(PhotoAutoUploadService.class, service).create().startCommand(0, 1);
        try {
            waitUntil(() -> uploaded().size() == 1);
            // A photo added after the service has started is uploaded without any further action.
            File next = photo(chosen, 3);
            waitUntil(() -> uploaded().size() == 2);
            assertEquals(set(first, next), openAll());
        } finally {
            // Choosing value 1 again in finally stops the service; the wait for mIntent to become
            // null keeps it from running into later tests.
            choose(settings, R.string.pref_upload_method, "1");
            waitUntil(() -> PhotoAutoUploadService.mIntent == null);
        }
    }

    @Test
    public void theTrialRefusesAutomaticUpload() throws Exception {
        start("00", Desktop.TRIAL_SOFTWARE_INFO);
        SettingsActivity settings = steps.openSettings();
        shadowOf(app).clearStartedServices();
        choose(settings, R.string.pref_upload_method, "2");
        // The trial gets a refusal: the method stays at 1 and no service starts.
        assertEquals(app.getString(R.string.auto_upload_limit_reach), message());
        assertEquals("1", ((ListPreference) settings.findPreference(app.getString(R.string.pref_upload_method))).getValue());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    // ---- the app's screens, as the user reaches them ----

    /**
     * From the app's start: binds with the desktop's activation for a key of the version class (a
     * licence other than the trial is made here, in test code, with its checksum), adds OneDrive,
     * whose drive holds the box, and signs in to it.
     */
    private CloudStorageActivity start(String versionClass, int softwareInfo) throws Exception {
        steps = new AppSteps();
        File state = new File(tmp.getRoot(), "desktop.json");
        // Desktop builds the trial activation for the code that the binding screen shows.
        JSONObject activation = new JSONObject(Desktop.activation(steps.code, SERIAL, state, versionClass));
        // For any other software info, the field is replaced and the checksum recomputed. It is
        // HMAC-SHA1 with the master key over serial, version class and software info joined
        // together, cut to the first 10 bytes and hex-encoded.
        if (softwareInfo != Desktop.TRIAL_SOFTWARE_INFO) {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Desktop.masterKey(SERIAL, state), "HmacSHA1"));
            byte[] sum = mac.doFinal((SERIAL + versionClass + softwareInfo).getBytes("UTF-8"));
            activation.put("softwareInfo", softwareInfo).put("checkSum", HexUtils.encode(Arrays.copyOf(sum, 10)));
        }
        CloudStorageActivity cloud = steps.bind(activation.toString());
        File drive = tmp.newFolder("onedrive");
        // The box binds this phone's code and is written into the drive folder that the property
        // below points the app at.
        box = Desktop.writeBox(drive, SERIAL, Arrays.asList(steps.code), false);
        System.setProperty("onedrive.root", drive.getPath());
        // Adds OneDrive from the management screen, then returns to the refreshed cloud list.
        addCloud(steps.openMgmt(cloud), R.string.sky_drive);
        cloud = steps.cloudListAgain();
        ListView list = browse(cloud);
        // The adapter appears once sign-in and the first listing have finished.
        waitUntil(() -> list.getAdapter() != null);
        return cloud;
    }

    /** Taps OneDrive on the cloud list; the browser signs in (AuthFinishActivity reports back) and lists the box. */
    private static ListView browse(CloudStorageActivity cloud) {
        return (ListView) browseSignedIn(cloud).get().findViewById(R.id.listView1);
    }

    /** Opens every file of the box's ProtectedPhotos in the browser with DecryptActivity; the plain texts. */
    private Set<String> openAll() throws Exception {
        ListView list = browse(steps.run.find(CloudStorageActivity.class));
        // Opens ProtectedPhotos, then waits until its rows replace the box's and their number
        // equals the count of uploaded files.
        waitUntil(() -> list.getAdapter() != null && rows(list).contains("ProtectedPhotos"));
        list.performItemClick(null, rows(list).indexOf("ProtectedPhotos"), 0);
        int count = uploaded().size();
        waitUntil(() -> !rows(list).contains("ProtectedPhotos") && rows(list).size() == count);
        Set<String> opened = new HashSet<>();
        for (String name : rows(list)) {
            // Reset so that the alert found for each file belongs to its own decryption.
            ShadowAlertDialog.reset();
            list.performItemClick(null, rows(list).indexOf(name), 0);
            DecryptActivity decrypt = decryptToSelectApp(nextStarted(DecryptActivity.class));
            // Each decrypted file is read from the decrypting activity's files folder under the
            // row's name.
            opened.add(new String(Files.readAllBytes(new File(decrypt.getFilesDir(), name).toPath())));
        }
        return opened;
    }

    private PhotoUploadActivity openPhotoUpload(CloudStorageActivity cloud) {
        // follow moves the run to the activity that the menu item started.
        shadowOf(cloud).clickMenuItem(R.id.photo_upload);
        steps.run.follow();
        return steps.run.find(PhotoUploadActivity.class);
    }

    /** Unlocks, taps the camera and does the camera app's part: writes the picture and reports success; the plain file. */
    private File takePicture(CloudStorageActivity cloud, byte[] picture) throws Exception {
        shadowOf(cloud).clickMenuItem(R.id.unlock_guard_key);
        GuardKeyActivity otp = (GuardKeyActivity) steps.run.follow();
        // The camera item must be visible; the permission is granted so that tapping it starts the
        // camera.
        assertTrue(shadowOf(otp).getOptionsMenu().findItem(R.id.camera).isVisible());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Cleared so that the next started service is the one that opening the camera starts.
        shadowOf(app).clearStartedServices();
        shadowOf(otp).clickMenuItem(R.id.camera);
        Activity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The upload service is created from the intent that was started with the camera, so that
        // it exists for the upload that follows.
        Robolectric.buildService(PhotoUploadService.class, shadowOf(app).getNextStartedService()).create();

        // the camera app's part: it writes the picture where it was asked to and reports success
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The plain file sits in the camera activity's files folder, named by the output Uri's
        // last path segment.
        File plain = new File(camera.getFilesDir(), output.getLastPathSegment());
        Files.write(plain.toPath(), picture);
        // Reporting RESULT_OK hands the picture to the app; callers then wait for its upload.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        return plain;
    }

    /** The photo grid once it shows the given number of photos. */
    private static GridView grid(PhotoUploadActivity upload, int count) {
        GridView grid = (GridView) upload.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    /** Another app shares to PhotoUploadActivity, which says the photos are queued and closes on OK. */
    private void share(Intent intent) {
        // Makes the intent explicit for PhotoUploadActivity, as the system does once that screen
        // has been chosen.
        intent.setClass(app, PhotoUploadActivity.class);
        PhotoUploadActivity shared = Robolectric.buildActivity(PhotoUploadActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.photo_add_queue_success), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shared.isFinishing());
    }

    /** The phone is on its mobile network (Robolectric's default): the app asks before uploading. */
    private void confirmMobileNetwork() {
        waitUntil(() -> app.getString(R.string.upload_by_mobile_network).equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the list entry of the given key and picks the choice of the given value in its dialog. */
    private static void choose(SettingsActivity settings, int key, String value) {
        tap(settings, key);
        ListPreference pref = (ListPreference) settings.findPreference(settings.getString(key));
        // Clicks the item at the value's index; findIndexOfValue gives -1 for a value that is not
        // among the entry values.
        shadowOf((AlertDialog) pref.getDialog()).clickOnItem(pref.findIndexOfValue(value));
        idle();
    }

    // ---- the host's part: the gallery's files and media store rows ----

    /** Photos 1..n in a gallery folder, each with its own time, and the media store's image rows for them. */
    private List<File> gallery(int n) throws Exception {
        File folder = tmp.newFolder("gallery");
        // Registers Gallery under the media store's authority, so the app's MediaStore queries
        // reach it.
        Gallery gallery = Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get();
        for (int i = 1; i <= n; i++) {
            // Photos are added in order, so photo i is row i.
            gallery.photos.add(photo(folder, i));
        }
        return gallery.photos;
    }

    /** The media store's images table: row i (from 1) is the i-th photo; other tables are empty. */
    public static class Gallery extends ContentProvider {
        final List<File> photos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only _ID and DATA columns are returned, whatever projection is asked for.
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            // A Uri outside the images path gets an empty cursor. The table Uri gets every row,
            // and an id Uri gets only its own row; for example, id 2 gives row 2, while an id
            // above the photo count gives none.
            for (int i = 1; i <= photos.size() && uri.getPath().startsWith(IMAGES.getPath()); i++) {
                if (uri.equals(IMAGES) || ContentUris.parseId(uri) == i) {
                    rows.addRow(new Object[] {i, photos.get(i - 1).getPath()});
                }
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File photo(File folder, int i) throws Exception {
        folder.mkdirs();
        File photo = new File(folder, "IMG_" + i + ".jpg");
        Files.write(photo.toPath(), ("the original bytes of photo " + i).getBytes());
        // Each photo gets its own modification time, one second apart by i, so their order by time
        // is fixed.
        assertTrue(photo.setLastModified(1700000000000L + i * 1000L));
        return photo;
    }

    // ---- checks ----

    private List<File> uploaded() {
        // listFiles gives null while ProtectedPhotos does not yet exist; that case counts as no
        // uploads.
        File[] files = new File(box, "ProtectedPhotos").listFiles();
        List<File> list = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            // Every stored file must carry the encrypted extension, so a plain file fails the
            // test.
            assertTrue(file.getName(), file.getName().endsWith(".GKCFS"));
            list.add(file);
        }
        return list;
    }

    private static Set<String> set(File... photos) throws Exception {
        // Compared as sets of contents, so order does not matter and equal contents count once.
        Set<String> texts = new HashSet<>();
        for (File photo : photos) {
            texts.add(new String(Files.readAllBytes(photo.toPath())));
        }
        return texts;
    }

    /** Runs the main looper while the app's background tasks work on the drive. */
    private static void waitUntil(BooleanSupplier done) {
        AppSteps.waitUntil(30000, done);
    }
}
