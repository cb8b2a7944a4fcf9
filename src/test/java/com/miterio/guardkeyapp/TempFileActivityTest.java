/*
 * Opens the temp-file screen from the cloud list's menu and checks that it lists the two .GKCFS
 * files in the decryption cache dir. Tapping a row starts DecryptActivity on that file. The row's
 * second child opens a dialog whose second item, once confirmed, deletes the file and shrinks the
 * list.
 */
package com.miterio.guardkeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Listing, opening and deleting the temp files. */
@RunWith(RobolectricTestRunner.class)
public class TempFileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsOpensAndDeletesTempFiles() throws Exception {
        AppRun run = ImportKeyActivityTest.bind(tmp.newFile("state.json"));
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Definitions.DECRYPTION_APP_CACHE_DIR);
        dir.mkdirs();
        new File(dir, "a.txt.GKCFS").createNewFile();
        // The files are empty; only their names and presence matter to the list.
        new File(dir, "b.pdf.GKCFS").createNewFile();

        shadowOf(run.find(CloudStorageActivity.class)).clickMenuItem(R.id.temp_file);
        TempFileActivity screen = (TempFileActivity) run.follow();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());

        View row = adapter.getView(1, null, list);
        // The file at position 1 depends on the adapter's order, so its name is read from the
        // row's first child rather than assumed.
        File second = new File(dir, ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        list.performItemClick(row, 1, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DecryptActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(second.getCanonicalPath(), open.getData().getPath());
        assertTrue(open.getBooleanExtra(DecryptActivity.CALL_BY_ITSELF, false));

        ((ViewGroup) row).getChildAt(1).performClick();
        // Item 1 of the row's dialog is followed by a positive-button confirmation. The looper is
        // then drained so the deletion and the list refresh run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(second.exists());
        // The adapter is fetched again in case the list was given a new one after the deletion.
        assertEquals(1, list.getAdapter().getCount());
    }
}
