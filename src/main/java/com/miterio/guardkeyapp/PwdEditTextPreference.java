/*
 * Presents a dialog for choosing a new PIN, with two masked entry fields and a show-characters
 * checkbox, and ties the stored value to dependent preferences. The layout is bound each time the
 * dialog opens. On confirmation, a matching pair is handed to the preference's change listener
 * rather than written here. Storage happens through setText, which writes to the default shared
 * preferences and then tells dependents whether to disable themselves, a decision read back from
 * that same stored value.
 */
package com.miterio.guardkeyapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.miterio.utils.CommonUI;

public class PwdEditTextPreference extends DialogPreference {
    private EditText mEditText, mEditText2;
    private CheckBox mCheckBox;
    private CommonUI mCommonUI;
    private Context mContext;

    /**
     * Setting the dialog layout here means every dialog shown uses the two-field PIN form. The
     * context is kept for string lookup when a mismatch is reported.
     */
    public PwdEditTextPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        setDialogLayoutResource(R.layout.pwd_edit_preference);
        mCommonUI = new CommonUI(context);
        mContext = context;
    }


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mEditText = (EditText) view.findViewById(R.id.etInput);
        mEditText2 = (EditText) view.findViewById(R.id.editText2);
        mCheckBox = (CheckBox) view.findViewById(R.id.checkBox1);
        // Checked shows the typed characters in both fields and unchecked masks them again; both
        // fields always switch together.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mEditText2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mEditText2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        System.out.println("positiveResult=" + positiveResult);
        // A negative or cancelled close does nothing. A mismatch, for example "1234" against
        // "1243", shows the pin_check_error alert and drops the entry. An exact match, including
        // two empty fields, is passed as the new value to the change listener.
        if (positiveResult) {
            String key = this.getKey();
            String newPin = mEditText.getText().toString();
            String newPinAgain = mEditText2.getText().toString();
            if (!newPin.equals(newPinAgain)) {
                String msgError = mContext.getString(R.string.pin_check_error);
                mCommonUI.showAlertDialog(msgError, null);
            } else {
                System.out.println("getKey=" + key);
                Preference.OnPreferenceChangeListener opcListen = this.getOnPreferenceChangeListener();
                opcListen.onPreferenceChange(this, newPin);
            }

        }
    }

    @Override
    public boolean shouldDisableDependents() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String key = this.getKey();
        String value = sharedPref.getString(key, null);
        boolean ret = false;
        // Dependents stay disabled while no PIN is stored: a missing key and an empty string both
        // count as unset.
        if (value == null || value.equals("")) {
            ret = true;
        }
        return ret;

    }


    public void setText(String seedValue) {
        String key = this.getKey();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString(key, seedValue);
        // commit writes synchronously, so the following shouldDisableDependents call reads the new
        // value; setText("") therefore disables dependents at once.
        edit.commit();
        this.notifyDependencyChange(this.shouldDisableDependents());
    }
}
