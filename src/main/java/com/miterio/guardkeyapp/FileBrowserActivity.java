/*
 * Lets the user walk the external storage tree and return one folder. loadDir is the only place
 * that changes mCurrentDir and refills mDirNames, which the ListView adapter shares. Item clicks
 * navigate by calling it, and the select button returns whatever folder it last loaded. The result
 * stays RESULT_CANCELED unless select is pressed.
 */
package com.miterio.guardkeyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder picker for SELECT_DIRECTORY_ACTION: lists the subfolders of the current folder (".."
 * goes up) and returns the chosen folder under directoryPathRet.
 */
public class FileBrowserActivity extends Activity {

    public static final String INTENT_ACTION_SELECT_DIR = "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION";
    public static final String RETURN_DIRECTORY_PARAMETER = "ua.com.vassiliev.androidfilebrowser.directoryPathRet";
    public static final String SHOW_CANNOT_READ_PARAMETER = "ua.com.vassiliev.androidfilebrowser.showCannotRead";
    private static final String PARENT_DIR = "..";

    private File mCurrentDir;
    private boolean mShowCannotRead;
    private ArrayList<String> mDirNames = new ArrayList<String>();
    private ArrayAdapter<String> mListAdapter;
    private TextView mPathText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        // Set first so that leaving with Back reports cancellation; only the select button
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // When false, loadDir hides folders whose canRead is false. When the extra is absent it
        // defaults to true and every subfolder is listed.
        mShowCannotRead = getIntent().getBooleanExtra(SHOW_CANNOT_READ_PARAMETER, true);
        mPathText = (TextView) findViewById(R.id.file_browser_path);
        // The adapter holds mDirNames itself, so loadDir edits that same list in place and then
        // notifies. Assigning a new list to the field would leave the adapter showing the old one.
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mDirNames);
        ListView listView = (ListView) findViewById(R.id.file_browser_list);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mDirNames.get(position);
                // ".." is added only when the folder has a parent, so getParentFile here does not
                // return null.
                if (name.equals(PARENT_DIR)) {
                    loadDir(mCurrentDir.getParentFile());
                } else {
                    loadDir(new File(mCurrentDir, name));
                }
            }
        });

        Button selectButton = (Button) findViewById(R.id.file_browser_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(RETURN_DIRECTORY_PARAMETER, mCurrentDir.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        loadDir(Environment.getExternalStorageDirectory());
    }

    private void loadDir(File dir) {
        mCurrentDir = dir;
        mPathText.setText(dir.getAbsolutePath());
        mDirNames.clear();
        // A folder without a parent (the root) gets no "..", which keeps the click handler from
        // loading null.
        if (dir.getParentFile() != null) {
            mDirNames.add(PARENT_DIR);
        }
        ArrayList<String> names = new ArrayList<String>();
        // listFiles returns null when the folder cannot be listed, and the list then shows only
        // "..", if anything.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && (mShowCannotRead || file.canRead())) {
                    names.add(file.getName());
                }
            }
        }
        // Only the subfolder names are sorted, so ".." stays first.
        Collections.sort(names);
        mDirNames.addAll(names);
        mListAdapter.notifyDataSetChanged();
    }
}
