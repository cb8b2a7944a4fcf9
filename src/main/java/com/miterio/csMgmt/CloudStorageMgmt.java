/*
 * Lets the user build, reorder and prune an ordered list of cloud storage services, and saves the
 * list through OrderPreference after every change. onCreate loads the saved list into mCsOrder,
 * draws it with updateListView and wires the add, delete, up and down buttons. Each of those
 * handlers edits mCsOrder, saves it, then redraws the list. mPressPosition is the shared selection
 * index: item taps set it, the delete, up and down handlers read it, and -1 means nothing is
 * selected. Adding goes through managed dialogs built in onCreateDialog: a service picker, a name
 * prompt for NAS entries, and a name-and-URL form for custom entries.
 */
package com.miterio.csMgmt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.miterio.guardkeyapp.R;
import com.miterio.nas.synology.SynologyManager;
import com.miterio.utils.CommonUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class CloudStorageMgmt extends AppCompatActivity {

    public static final int CLOUD_STORAGE_DIALOG = 0;
    public static final String ICON_KEY = "ICON_KEY";
    public static final int OTHER_STORAGE_DIALOG = 1;
    public static final String TEXT_KEY = "TEXT_KEY";
    /**
     * Compared against CloudStorageEnum.getType() to pick the NAS paths, which are labelled and
     * added by a user-entered name instead of by service.
     */
    public static int TYPE_NAS = 1;
    /**
     * Current entries in display order; it is the same list that is saved and redrawn, so list
     * positions equal row positions.
     */
    private ArrayList<CloudStorageItem> mCsOrder = null;
    /**
     * The service last picked in the add dialog; the NAS OK handler reads it later, after the
     * picker has already returned.
     */
    private CloudStorageEnum csEnum;
    private OrderPreference mOrderPref;
    private CommonUI mCommonUI;
    /**
     * Index of the selected row in mCsOrder, or -1 when nothing is selected.
     */
    private int mPressPosition = -1;
    /**
     * Row view last highlighted by the adapter's getView, so the next tap can reset its
     * background.
     */
    private View mListItemView;



    /**
     * Up navigation just closes this screen: finish() is called and no parent intent is returned.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        System.out.println("getSupportParentActivityIntent");
        finish();
        return null;
    }

    /**
     * Builds one adapter row, keyed by ICON_KEY and TEXT_KEY to match the SimpleAdapter mapping.
     * The label comes from the custom name for OTHER, from the stored package name (the user's NAS
     * name) for NAS types, and from the service's title string otherwise.
     */
    private void add2ArrayList(ArrayList<HashMap<String, Object>> arrayList, CloudStorageItem csItem){
        HashMap<String, Object> item = new HashMap<>();
        CloudStorageEnum csEnum = csItem.getCsEnum();
        item.put(ICON_KEY, csEnum.getIconResID());
        if (csEnum.equals(CloudStorageEnum.OTHER)) {
            item.put(TEXT_KEY, csItem.getCustomName());
        } else if (csEnum.getType() == TYPE_NAS) {
            item.put(TEXT_KEY, csItem.getValuePackageName());
        }else {
            item.put(TEXT_KEY, getString(csEnum.getTitle()));
        }
        arrayList.add(item);
    }

    /**
     * Rebuilds the whole adapter from csOrder on every call, so any change to mCsOrder shows only
     * after this runs. The arrow and hint that invite the user to add an entry are shown only when
     * the list is empty.
     */
    private void updateListView(ArrayList<CloudStorageItem> csOrder){
        ImageView  arrowIV = (ImageView) findViewById(R.id.arrowIV);
        TextView addHintTV = (TextView) findViewById(R.id.addHintTV);
        if (csOrder.size() == 0) {
            arrowIV.setVisibility(View.VISIBLE);
            addHintTV.setVisibility(View.VISIBLE);
        }else {
            arrowIV.setVisibility(View.GONE);
            addHintTV.setVisibility(View.GONE);
        }
        final ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
        ListView list = (ListView) findViewById(R.id.listView1);
        for(CloudStorageItem csItem: csOrder){
            add2ArrayList(arrayList, csItem);
        }

        SimpleAdapter adapter = new SimpleAdapter(this,
                arrayList,
                R.layout.mylistview2,
                new String[] {ICON_KEY, TEXT_KEY },
                new int[] { R.id.imageView, R.id.textView1 }){
            // Highlights the row at mPressPosition and clears recycled rows. Without the reset, a
            // reused convertView could keep an old highlight.
            public View getView(final int position, View convertView, ViewGroup parent){
                View view = super.getView(position, convertView, parent);
                if(mPressPosition == position){
                    System.out.println("position=" + position);
                    view.setBackgroundResource(R.color.item_select_color);
                    mListItemView = view;
                }
                else{
                    view.setBackgroundResource(0);
                }
                return view;
            }
        };

        list.setAdapter(adapter);
        AdapterView.OnItemClickListener listViewItemClickListener =
                new AdapterView.OnItemClickListener() {
                    // The list is redrawn first so stale highlights drop, then the tapped row is
                    // highlighted and stored as mPressPosition. The delete, up and down buttons
                    // switch to their enabled icons and colour.
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        System.out.println("position=" + position);
                        System.out.println("id=" + id);
                        updateListView(mCsOrder);
                        if(mListItemView != null){
                            mListItemView.setBackgroundResource(R.drawable.list_selector);
                            mListItemView = null;
                        }

                        view.setSelected(true);
                        view.setBackgroundResource(R.color.item_select_color);
                        mPressPosition = position;

                        ImageView deleteIV = (ImageView)findViewById(R.id.btnDelete);
                        ImageView upIV = (ImageView)findViewById(R.id.btnUp);
                        ImageView downIV = (ImageView)findViewById(R.id.btnDown);

                        deleteIV.setImageResource(R.drawable.delete);
                        upIV.setImageResource(R.drawable.up);
                        downIV.setImageResource(R.drawable.down);

                        TextView deleteTextView = (TextView)findViewById(R.id.deleteTextView);
                        TextView upTextView = (TextView)findViewById(R.id.upTextView);
                        TextView downTextView = (TextView)findViewById(R.id.downTextView);

                        deleteTextView.setTextColor(getResources().getColor(R.color.mgmt_menu_on_color));;
                        upTextView.setTextColor(getResources().getColor(R.color.mgmt_menu_on_color));
                        downTextView.setTextColor(getResources().getColor(R.color.mgmt_menu_on_color));
                    }
                };
        list.setOnItemClickListener(listViewItemClickListener);

        // Scrolls so the selected row keeps up to two rows above it. For example, position 5 puts
        // row 3 at the top, position 1 puts row 0 at the top, and position 0 stays at 0.
        if(mPressPosition != -1){
            if(mPressPosition >= 2){
                list.setSelectionFromTop(mPressPosition-2, 0);
            }
            else if(mPressPosition >= 1){
                list.setSelectionFromTop(mPressPosition-1, 0);
            }
            else {
                list.setSelectionFromTop(mPressPosition, 0);
            }
        }
    }

    /**
     * Builds the service picker from CloudStorageEnum.getArrayList, given the services already in
     * mCsOrder. Each click index maps back into csEnums, so the names array must stay in the same
     * order.
     */
    private Dialog createCloudStorageDialog() {
        System.out.println("createCloudStorageDialog");
        final ArrayList<CloudStorageEnum> csExistEnums = new ArrayList<CloudStorageEnum>();
        for(CloudStorageItem csItem: mCsOrder){
            csExistEnums.add(csItem.getCsEnum());
        }
        final ArrayList<CloudStorageEnum> csEnums = CloudStorageEnum.getArrayList(csExistEnums);
        String[] csNames = new String[csEnums.size()];

        int i = 0;
        for(CloudStorageEnum csEnum: csEnums){
            csNames[i++] = getString(csEnum.getTitle());
        }

        DialogInterface.OnClickListener itemPressListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("which=" + which);
                // The custom entry opens its own form. removeDialog forces onCreateDialog to build
                // it fresh, because showDialog would otherwise reuse the cached instance.
                if(csEnums.get(which).equals(CloudStorageEnum.OTHER)){
                    removeDialog(OTHER_STORAGE_DIALOG);
                    showDialog(OTHER_STORAGE_DIALOG);
                }
                else{
                    csEnum = csEnums.get(which);

                    if( csEnum.equals(CloudStorageEnum.BOX) || csEnum.equals(CloudStorageEnum.SUGAR_SYNC)) {
                        int currentVersion = Build.VERSION.SDK_INT;
                        // Box and SugarSync are refused on API levels 18 to 19 (Jelly Bean MR2 to
                        // KitKat): the picker is removed and an alert is shown instead.
                        if(currentVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 && currentVersion <= Build.VERSION_CODES.KITKAT ) {
                            removeDialog(CLOUD_STORAGE_DIALOG);
                            String msg = getString(R.string.android_version_cannot_support);
                            mCommonUI.showAlertDialog(msg, null);
                            return;
                        }
                    }


                    // NAS entries are added by name, so the same service can appear more than
                    // once. The name prompt is shown here and the item is only added when its OK
                    // button is pressed.
                    if (csEnum.getType() == TYPE_NAS) {
                        final View v = LayoutInflater.from(CloudStorageMgmt.this).inflate(R.layout.activity_input_ip_address, null);
                        final AlertDialog setNameDG = new AlertDialog.Builder(CloudStorageMgmt.this).setView(v).show();
                        Button btnOK = (Button) v.findViewById(R.id.btnOK);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EditText editText = (EditText) v.findViewById(R.id.etInput);
                                String nasName = editText.getText().toString();
                                // A blank name falls back to the default "Synology".
                                if (nasName.length() <= 0) {
                                    nasName = "Synology";
                                }
                                if (csEnum.equals(CloudStorageEnum.SYNOLOGY)) {
                                    // An empty list has no name to clash with
                                    boolean ok = mCsOrder.isEmpty();
                                    // Appends the smallest suffix that makes the name unique among
                                    // Synology entries. Each pass scans the list for nasName plus
                                    // num (plain nasName when num is 0). A match increments num
                                    // and restarts the scan; a scan that reaches the end without a
                                    // match accepts the name. Example: with "Synology" and
                                    // "Synology1" saved, the passes try "Synology", then
                                    // "Synology1", and settle on "Synology2".
                                    int num = 0;
                                    while (!ok) {
                                        for (Iterator<CloudStorageItem> list = mCsOrder.iterator();
                                             list.hasNext(); ) {
                                            CloudStorageItem tempItem = list.next();
                                            if (tempItem.getCsEnum().getTitle() == R.string.synology) {
                                                String tempName = nasName;
                                                if (num != 0) {
                                                    tempName = nasName + num;
                                                }

                                                if (tempItem.getValuePackageName().equals(tempName)) {
                                                    Random rand = new Random();
                                                    num++;
                                                    break;

                                                }
                                            }
                                            if (!list.hasNext()) {
                                                if (num != 0) {
                                                    nasName += String.valueOf(num);
                                                }
                                                ok = true;
                                            }
                                        }
                                    }
                                }

                                // The name is set on the enum constant before the item is built
                                // from it.
                                csEnum.setPackageName(nasName);
                                CloudStorageItem item = new CloudStorageItem(csEnum);
                                mCsOrder.add(item);
                                // Refills csExistEnums so it mirrors mCsOrder after the addition.
                                csExistEnums.clear();
                                for (CloudStorageItem csItem : mCsOrder) {
                                    csExistEnums.add(csItem.getCsEnum());
                                }
                                mOrderPref.saveCloudStorageOrder(mCsOrder);
                                updateListView(mCsOrder);

                                setNameDG.cancel();

                            }
                        });
                    } else if (!csExistEnums.contains(csEnum)) {
                        CloudStorageItem item = new CloudStorageItem(csEnum);
                        mCsOrder.add(item);
                        csExistEnums.clear();
                        for (CloudStorageItem csItem : mCsOrder) {
                            csExistEnums.add(csItem.getCsEnum());
                        }
                    }
                    // For NAS types this save and redraw run as soon as the name prompt is shown,
                    // before OK is pressed; the OK handler saves and redraws again after adding.
                    mOrderPref.saveCloudStorageOrder(mCsOrder);
                    updateListView(mCsOrder);
                }
                System.out.println("removeDialog CLOUD_STORAGE_DIALOG");
                // Discards the picker so the next add rebuilds it from the updated list.
                removeDialog(CLOUD_STORAGE_DIALOG);
            }
        };
        String title = getResources().getString(R.string.select_cloud_storage);
        Dialog dialog = mCommonUI.createListDialog(title, csNames , itemPressListener);
         return dialog;

    }

    /**
     * Builds the form for a custom entry with a display name and a URL.
     */
    private Dialog otherStorageDialog(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.custom_dialog1, (ViewGroup)findViewById(R.id.layout_root));
        final EditText name = (EditText) layout.findViewById(R.id.dlgDisplayName);
        final EditText url = (EditText) layout.findViewById(R.id.dlgPhoneNumber);

        String title = getString(R.string.custom_cloud_storage);
        String okStr = getString(android.R.string.ok);
        String cancelStr = getString(android.R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(layout);

        final CloudStorageMgmt mgmt = this;

        builder.setPositiveButton(okStr,  new DialogInterface.OnClickListener() {
            // Checks run in order: a blank name, then a blank URL, then a URL that fails
            // Patterns.WEB_URL. Each failure shows an alert and adds nothing; the first check that
            // passes all three adds an OTHER item with that name and URL, then saves and redraws.
            public void onClick(DialogInterface dialog, int whichButton) {

                String msg;
                String nameStr = name.getText().toString();
                if(nameStr.equals("")){
                    msg = mgmt.getString(R.string.CloudStorage_NoName);
                    mCommonUI.showAlertDialog(msg, null);
                }
                else{
                    String urlStr = url.getText().toString();
                    if(urlStr.equals("")){
                        msg = mgmt.getString(R.string.CloudStorage_NoUrl);
                        mCommonUI.showAlertDialog(msg, null);
                    }
                    else{
                        if(!Patterns.WEB_URL.matcher(urlStr).matches()){
                            msg = mgmt.getString(R.string.url_format_not_correct);
                            mCommonUI.showAlertDialog(msg, null);
                        }
                        else{

                            CloudStorageItem csItem = new CloudStorageItem(CloudStorageEnum.OTHER);
                            csItem.setCustomName(nameStr);
                            csItem.setCustomUrl(urlStr);
                            mCsOrder.add(csItem);
                            mOrderPref.saveCloudStorageOrder(mCsOrder);
                            updateListView(mCsOrder);
                        }
                    }
                }
            }
        });


        builder.setNegativeButton(cancelStr, null);
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }
    /**
     * Called by showDialog for ids not yet cached; any id other than the two dialog constants
     * yields null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id){
            case CLOUD_STORAGE_DIALOG:
                dialog = createCloudStorageDialog();
                break;
            case OTHER_STORAGE_DIALOG:
                dialog = otherStorageDialog();
                break;
            default:
                Log.e("DEBUG", "Unsupport dialog");
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.could_storage_mgmt);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCommonUI = new CommonUI(this);
        mOrderPref = new OrderPreference(this);
        System.out.println("Read from preference");
        // Yields null when no order has ever been saved, in which case the list is not drawn and
        // none of the button listeners below are attached.
        mCsOrder = mOrderPref.readCloudStorageOrder();
        if(mCsOrder == null){
            System.out.println("No item in csOrder");
        }
        else{
            updateListView(mCsOrder);

            LinearLayout addLayout = (LinearLayout)findViewById(R.id.addLayout);
            LinearLayout deleteLayout = (LinearLayout)findViewById(R.id.deleteLayout);
            LinearLayout upLayout = (LinearLayout)findViewById(R.id.upLayout);
            LinearLayout downLayout = (LinearLayout)findViewById(R.id.downLayout);

            // removeDialog before showDialog makes the picker rebuild, so it always reflects the
            // current mCsOrder.
            addLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    if(mCsOrder != null){
                        removeDialog(CLOUD_STORAGE_DIALOG);
                        showDialog(CLOUD_STORAGE_DIALOG);
                    }
                }
            });

            deleteLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    // Asks for confirmation before deleting the selected entry; the confirm
                    // handler checks the selection again before acting.
                    if(mPressPosition != -1){
                        DialogInterface.OnClickListener positiveBtnListener = new Dialog.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if(mPressPosition != -1){
                                    CloudStorageItem item = mCsOrder.get(mPressPosition);
                                    CloudStorageEnum csEnum = item.getCsEnum();
                                    // A Synology entry also has its NAS record removed, and its
                                    // name removed from the safety box string set in shared
                                    // preferences.
                                    if(csEnum.equals(CloudStorageEnum.SYNOLOGY)) {
                                        String nasName = item.getValuePackageName();
                                        SynologyManager.remove(CloudStorageMgmt.this, nasName);
                                        // Get safty box
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CloudStorageMgmt.this);
                                        String safetyboxKey = getString(R.string.pref_safetybox);
                                        Set<String> readyBoxSet = sharedPref.getStringSet(safetyboxKey, null);
                                        // Remove item from SafetyBox
                                        if(readyBoxSet != null){
                                            for (Iterator<String> list = readyBoxSet.iterator(); list.hasNext(); ) {
                                                String str = list.next();

                                                if (str.equals(nasName)) {
                                                    list.remove();
                                                    break;
                                                }
                                            }
                                            // Remove SafetyBox from shared preference
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            // The key is cleared and committed before the edited
                                            // set is put back, because the set was changed in
                                            // place on the instance the preferences handed out.
                                            // The second put then stores a value different from
                                            // the one now saved.
                                            editor.putStringSet(safetyboxKey, null);
                                            editor.commit();
                                            // Save to shared preference
                                            editor = sharedPref.edit();
                                            editor.putStringSet(safetyboxKey, readyBoxSet);
                                            editor.commit();
                                        }
                                    }
                                    // The entry is removed by index, then the list is saved and
                                    // redrawn; the buttons return to their disabled look because
                                    // nothing is selected afterwards.
                                    mCsOrder.remove(mPressPosition);
                                    mOrderPref.saveCloudStorageOrder(mCsOrder);
                                    updateListView(mCsOrder);


                                    ImageView deleteIV = (ImageView)findViewById(R.id.btnDelete);
                                    ImageView upIV = (ImageView)findViewById(R.id.btnUp);
                                    ImageView downIV = (ImageView)findViewById(R.id.btnDown);

                                    deleteIV.setImageResource(R.drawable.delete_2);
                                    upIV.setImageResource(R.drawable.up_2);
                                    downIV.setImageResource(R.drawable.down_2);

                                    TextView deleteTextView = (TextView)findViewById(R.id.deleteTextView);
                                    TextView upTextView = (TextView)findViewById(R.id.upTextView);
                                    TextView downTextView = (TextView)findViewById(R.id.downTextView);

                                    deleteTextView.setTextColor(getResources().getColor(R.color.mgmt_menu_off_color));;
                                    upTextView.setTextColor(getResources().getColor(R.color.mgmt_menu_off_color));
                                    downTextView.setTextColor(getResources().getColor(R.color.mgmt_menu_off_color));


                                    mPressPosition = -1;
                                }
                            }
                        };

                        CloudStorageItem item = mCsOrder.get(mPressPosition);
                        // The prompt names the service by its title string, so NAS entries show
                        // the service title rather than the user's name.
                        int titleID = item.getCsEnum().getTitle();

                        String csName = getString(titleID);
                        String msg = getString(R.string.message);
                        String detail = getString(R.string.Delete) + csName + "?";
                        mCommonUI.showAlertDialog(msg, detail, positiveBtnListener, null);
                    }
                }
            });

            upLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    // Moves the selected entry one place up by removing it and reinserting it at
                    // the lower index. The selection moves with it, so after the redraw the same
                    // entry stays highlighted. Nothing happens at position 0.
                    if(mPressPosition != -1){
                        if(mPressPosition-1 >= 0){
                            CloudStorageItem csItem = mCsOrder.remove(mPressPosition);
                            mPressPosition--;
                            mCsOrder.add(mPressPosition, csItem);
                            mOrderPref.saveCloudStorageOrder(mCsOrder);
                            updateListView(mCsOrder);
                        }
                    }
                }
            });

            downLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    if(mPressPosition != -1){
                        // Same as up but toward the end; it does nothing when the selected entry
                        // is already last, for example position 3 in a list of 4.
                        if(mPressPosition+1 < mCsOrder.size()){
                            CloudStorageItem csItem = mCsOrder.remove(mPressPosition);
                            mPressPosition++;
                            mCsOrder.add(mPressPosition, csItem);
                            mOrderPref.saveCloudStorageOrder(mCsOrder);
                            updateListView(mCsOrder);
                        }
                    }
                }
            });
        }
    }

}
