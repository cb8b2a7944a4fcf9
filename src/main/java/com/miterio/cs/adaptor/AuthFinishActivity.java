/*
 * Activity that shows nothing: on creation it reports RESULT_OK to its caller and closes at once.
 */
package com.miterio.cs.adaptor;

import android.app.Activity;
import android.os.Bundle;

public class AuthFinishActivity extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
