/*
 * Builds and shows the app's standard dialogs from the Context given at construction: text input,
 * edit, list, alert and progress dialogs. Most methods create a fresh AlertDialog.Builder per call
 * and wire the caller's click listeners to its buttons. The input dialog is the one place with
 * shared state: showInputDialog stores its EditText in a field, and getEditText reads it back
 * later, usually from the positive-button listener. Progress dialogs are returned to the caller,
 * who updates and dismisses them through the helper methods here.
 */
package com.miterio.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

public class CommonUI {
	private Context context;
	private EditText mEditText;
	
	public CommonUI(Context context) {
		this.context = context;
	}

	/**
	 * Reads the field set by the latest showInputDialog call. Calling it before any input dialog
	 * has been built throws NullPointerException, and a second dialog replaces the field so it
	 * then reads the newer box.
	 */
	public String getEditText(){
		return mEditText.getText().toString();
	}
	
	/**
	 * textType define
	 *0: password
	 *1: All Numeric
	 *2: All alphanumeric
	 */
	public void showInputDialog(int textType, String title, String msg, int maxLength,
			DialogInterface.OnClickListener positiveBtnListener) {
		// A new box is created on each call and replaces the one getEditText reads.
		mEditText = new EditText(context);
		switch(textType){
		// Password mode masks the text and accepts only digits, but applies no length filter, so
		// maxLength is ignored here.
		case 0:
			mEditText.setHint("Password");
			mEditText.setTransformationMethod(new PasswordTransformationMethod());
	        mEditText.setKeyListener(new DigitsKeyListener());
			break;
		case 1:
			mEditText.setKeyListener(new DigitsKeyListener());
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
			break;
		case 2:
			InputFilter alphaNumericFilter = new InputFilter(){
				// Returning an empty string rejects the whole inserted chunk, and returning null
				// accepts it unchanged. Pasting "ab-c" therefore inserts nothing, while typing
				// "abc" passes.
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	                for (int k = start; k < end; k++) {
	                    if (!Character.isLetterOrDigit(source.charAt(k))) {
	                        return "";
	                    }
	                }
	                return null;
	           }
	        };
	        InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
	        // Filters run in array order, so characters are checked before the length limit trims
	        // the input.
	        mEditText.setFilters(new InputFilter[] { alphaNumericFilter, lengthFilter });
	        break;
		default:
			// An unknown type only prints a message and returns before any dialog is built or
			// shown.
			System.out.println("Unsupport textType =" + textType);
			return;
		}
		String okMsg = context.getResources().getString(android.R.string.ok);
		// The negative button uses the platform's "No" label, not "Cancel".
		String cancelMsg = context.getResources().getString(android.R.string.no);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setView(mEditText);
		alertDialog.setPositiveButton(okMsg, positiveBtnListener);
		alertDialog.setNegativeButton(cancelMsg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					System.out.println("cancel");
				}
			});
		alertDialog.show();
	}
	
	public Dialog createEditDialog(String title, View layout,
			DialogInterface.OnClickListener negativeBtnListener, DialogInterface.OnClickListener positiveBtnListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setNegativeButton(android.R.string.cancel, negativeBtnListener);
		builder.setPositiveButton(android.R.string.ok, positiveBtnListener);
		return builder.create();
	}
	
	/**
	 * With no negative button and cancelable off, back presses and outside taps do not close it,
	 * so only the OK button can.
	 */
	public Dialog createEditDialog(String title, View layout, DialogInterface.OnClickListener positiveBtnListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, positiveBtnListener);
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		return dialog;
	}

	public Dialog createListDialog(String title, String[] items,
			DialogInterface.OnClickListener pressListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// The listener's which argument is the index of the tapped item in items.
		builder.setItems(items, pressListener);
		return builder.create();
	}

	public void showAlertDialog(String msg,  DialogInterface.OnClickListener positiveBtnListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);
		// A single neutral OK button is the only way out, because cancelable is off.
		alertDialog.setNeutralButton(android.R.string.ok, positiveBtnListener);
		alertDialog.show();
	}
	
	public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener positiveBtnListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);
		alertDialog.setNeutralButton(android.R.string.ok, positiveBtnListener);
		alertDialog.show();
	}

	public void showAlertDialog(String title, String msg, 
			String actionStr1, DialogInterface.OnClickListener action1Listener,
			String actionStr2, DialogInterface.OnClickListener action2Listener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);
		// Both button labels come from the caller. The positive button uses the first label and
		// listener, and the negative button uses the second.
		alertDialog.setPositiveButton(actionStr1, action1Listener);
		alertDialog.setNegativeButton(actionStr2, action2Listener);
		alertDialog.show();
	}

	public void showAlertDialog(String title, String msg,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(context.getResources().getText(
				android.R.string.yes).toString(), positiveListener);
		alertDialog.setNegativeButton(context.getResources().getText(
				android.R.string.cancel).toString(), negativeListener);
		alertDialog.show();
	}
	
	public ProgressDialog showProgressDialog(String title, String msg) {
		System.out.println("showProcessDialog");
		// The true argument makes the dialog indeterminate, a spinner with no percentage.
		return ProgressDialog.show(
				context, title, msg, true);
	}
	
	/**
	 * Shows a horizontal bar with a range of 0 to 100. Feed it values through
	 * updateProgressDialog. Back does not close it, but the cancel button does and then calls
	 * cancelListener.
	 */
	public ProgressDialog startPercentDialog(String message, DialogInterface.OnClickListener cancelListener) {
		ProgressDialog progDialog = new ProgressDialog(context);
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMax(100);
		progDialog.setMessage(message);
		String cancelStr = context.getString(android.R.string.cancel);
		progDialog.setButton(cancelStr, cancelListener);
		progDialog.setCancelable(false);
		progDialog.show();
		return progDialog;
	}

	public ProgressDialog startPercentDialog(String message) {
		ProgressDialog progDialog = new ProgressDialog(context);
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMax(100);
		progDialog.setMessage(message);
		progDialog.setCancelable(false);
		progDialog.show();

		return progDialog;
	}

	/**
	 * A null dialog is ignored, so callers may pass a dialog that was never created.
	 */
	public void updateProgressDialog(ProgressDialog progressDialog, int progress) {
		if (progressDialog != null) {
			progressDialog.setProgress(progress);
		}
	}

	public void stopProgressDialog(ProgressDialog processDialog) {
		System.out.println("stopProcessDialog");
		// Dismissing only when showing avoids acting on a dialog that is already gone. Null is
		// ignored.
		if (processDialog != null && processDialog.isShowing()) {
			processDialog.dismiss();
		}
	}
}
