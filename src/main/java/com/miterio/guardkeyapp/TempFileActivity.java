/*
 * Lists the files found in the decryption cache directory and lets the user reopen or delete them.
 * updateListView reads the directory into mTempFiles and builds the list from it. The row index
 * assigned there is what the click handlers later use to index back into mTempFiles, so the array
 * and the list must come from the same read. A row tap opens the file at once, while the row's
 * option button records mSelectedID and shows an Open/Delete menu; a delete is confirmed before
 * the list is rebuilt. On resume, a missing master key sends the user to StartActivity instead.
 */
package com.miterio.guardkeyapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miterio.utils.CommonUI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class TempFileActivity extends AppCompatActivity {
    private ListView listView;

    /**
     * Localized labels of the two menu entries; buttonMenuListener compares the chosen item
     * against them, so they must be set in onCreate before any menu is shown.
     */
    private String option_open;
    private String option_delete;
    private CharSequence[] optionItems;
    /**
     * Snapshot of the cache directory taken by updateListView; positions match the list rows, and
     * the array is replaced on every refresh.
     */
    private File[] mTempFiles;
    /**
     * Index into mTempFiles of the row whose option button was last pressed; both the Open and
     * Delete menu actions read it.
     */
    private int mSelectedID;

    private DialogInterface.OnClickListener buttonMenuListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            // Matches by label text rather than by position, so reordering optionItems does not
            // require changing these branches.
            if (optionItems[item].equals(option_open)) {
                Log.e("DEBUG", "OPTION_OPEN");
                openTempFile(mSelectedID);
            } else if(optionItems[item].equals(option_delete)) {
                Log.e("DEBUG", "OPTION_DELETE, id="+mSelectedID);
                processDeleteFile();
            } else {
                Log.e("DEBUG", "item cannot handler");
            }
        }
    };

    /**
     * Asks for confirmation first; only the positive button deletes mTempFiles[mSelectedID] and
     * rebuilds the list, which drops the file from the screen and renumbers the remaining rows.
     */
    private void processDeleteFile() {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //delete file
                mTempFiles[mSelectedID].delete();
                //refresh screen
                updateListView();
            }
        };

        String warningTitle = getResources().getString(R.string.warning);
        String warningStr = getResources().getString(R.string.question_delete_temp_file);
        CommonUI commonUI = new CommonUI(TempFileActivity.this);
        commonUI.showAlertDialog(warningTitle, warningStr, positiveListener, null);
    }

    private void showOptionMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TempFileActivity.this);
        builder.setTitle(getResources().getString(R.string.Option));
        // Each entry of optionItems becomes a menu row, and the index of the clicked row is what
        // buttonMenuListener receives as item.
        builder.setItems(optionItems, buttonMenuListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private View.OnClickListener listButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int vid = v.getId();
            Log.e("DEBUG", "vid=" + vid);
            // The button's view id is used directly as the index into mTempFiles, so it must equal
            // the row's position.
            mSelectedID = vid;
            showOptionMenu();
        }
    };

    /**
     * Builds a path-only Uri from the canonical path of the chosen file and hands it to
     * DecryptActivity, marked as launched from within the app with DEC_NAME false. If resolving
     * the canonical path throws IOException, nothing is started.
     */
    private void openTempFile(int selectId) {
        Uri.Builder builder = new Uri.Builder();
        Uri uri = null;
        try {
            uri = builder.path(mTempFiles[selectId].getCanonicalPath())
                    .build();
            Intent intent = new Intent(TempFileActivity.this, DecryptActivity.class);
            intent.setData(uri);
            intent.putExtra("CALL_BY_ITSELF", true);
            intent.putExtra("DEC_NAME", false);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            //寫一個取得現在點選的是第幾個 for HashMap
            int selectId = view.getId();
            Log.e("DEBUG", "position=" + position + ", certSelectedID=" + selectId);
            // As with the option button, the row view's id rather than position selects the file,
            // so both must agree with the index stored in prepareListView.
            openTempFile(selectId);
        }
    };

    /**
     * Builds one map per name holding the label, the option icon and the index i as ID. Names must
     * be in the same order as mTempFiles because that index later picks the file; for names
     * {"a.pdf", "b.txt"} the maps carry ID 0 and 1.
     */
    private void prepareListView(String[] names) {
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            HashMap<String, Object> map = new HashMap<String, Object>();
            Log.e("DEBUG", "name="+name);
            map.put("ItemWinName", name);
            map.put("ItemCloseWin", R.drawable.option);

            Integer id = i;
            Log.e("DEBUG", "id="+id);
            map.put("ID", id);
            items.add(map);
        }
        // because of the option button, we should use our class
        CertItemAdapter certItemAdapter = new CertItemAdapter(TempFileActivity.this, items,
                R.layout.general_list_item, new String[] {"ItemWinName", "ItemCloseWin"}, new int[] {R.id.ItemWinName,R.id.ItemCloseWin});
        // Option-button taps go to listButtonClickListener, separately from the row tap handled
        // below.
        certItemAdapter.setOptionListener(listButtonClickListener);
        listView.setAdapter(certItemAdapter);
        //set item_lick event
        listView.setOnItemClickListener(listViewItemClickListener);
    }

    /**
     * True shows textView1 and the list; false hides both and shows textView2 as the empty state.
     */
    private void enableListView(boolean isEnable) {
        TextView textView1 = (TextView)findViewById(R.id.textView1);
        TextView textView2 = (TextView)findViewById(R.id.textView2);
        if(isEnable) {
            textView1.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            textView1.setVisibility(View.GONE);
            textView2.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the screen from the current directory contents. A missing directory, a null
     * listFiles result (for example when the path is not a directory or cannot be read) and an
     * empty directory all take the same empty-state path; otherwise mTempFiles is replaced and the
     * list is rebuilt from its names.
     */
    private void updateListView() {
        System.out.println("updateListView");
        //list all the files
        File targetDir = new File(Definitions.DECRYPTION_APP_CACHE_DIR);
        if(targetDir.exists() == false) {
            //screen
            System.out.println("No temp file");
            enableListView(false);
        } else {
            mTempFiles = targetDir.listFiles();
            if (mTempFiles == null) {
                //screen
                System.out.println("No temp file");

                enableListView(false);
            } else if (mTempFiles.length == 0){
                //screen
                System.out.println("No temp file");

                enableListView(false);
            } else {
                enableListView(true);

                String[] names = new String[mTempFiles.length];
                System.out.println("mTempFiles.length=" + mTempFiles.length);
                for (int i = 0; i < mTempFiles.length; i++) {
                    names[i] = mTempFiles[i].getName();
                    System.out.println("name=" + names[i]);
                }
                prepareListView(names);
            }
        }
    }

    /**
     * Returning null after finish() means Up navigation just closes this screen instead of
     * launching a parent activity.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        System.out.println("getSupportParentActivityIntent");
        finish();
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_file);

        ActionBar actionBar = getSupportActionBar();
        // Enables the Up arrow, which is routed through getSupportParentActivityIntent above.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // initialize text
        option_open = getResources().getString(R.string.Open);
        option_delete = getResources().getString(R.string.Delete);

        // create the setting items for option button
        optionItems = new CharSequence[] {option_open, option_delete};

        // initialize the listview
        listView = (ListView)findViewById(android.R.id.list);
        // Runs once at creation; after that the list refreshes only after a delete, not on resume.
        updateListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so if the master key preference is removed while this screen is
        // in the background, the user is redirected on return.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String masterKeyPref = getResources().getString(R.string.pref_master_key);
        String masterKeyBase64 = sharedPref.getString(masterKeyPref, null);
        if (masterKeyBase64 == null) {
            // master key 沒設定，直接離開
            System.out.println("masterKeyBase64 == null");
            Intent intent = new Intent(TempFileActivity.this, StartActivity.class);
            startActivity(intent);
            // finish() removes this screen, so backing out of StartActivity does not land here.
            finish();
            return;
        }
    }
}
