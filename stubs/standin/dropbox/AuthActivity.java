// Stand-in for the Dropbox Android sign-in (com.dropbox.core.android.Auth with its AuthActivity,
// which sends the user to dropbox.com and hands back an OAuth2 access token). A plain sign-in
// screen: the user enters the access token that the Dropbox server stand-in (standin.DropboxServer)
// printed and allows, or cancels; the screen is started for a result, which it reports (RESULT_OK
// or RESULT_CANCELED) to the caller's request code. getOAuth2Token gives the token of the last
// sign-in started by startOAuth2Authentication, or null while none was allowed.
package standin.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AuthActivity extends Activity {
    private static String sToken;

    public static void startOAuth2Authentication(Activity activity, int requestCode) {
        sToken = null;
        activity.startActivityForResult(new Intent(activity, AuthActivity.class), requestCode);
    }

    public static String getOAuth2Token() {
        return sToken;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Sign in to Dropbox");
        final EditText tokenField = new EditText(this);
        tokenField.setHint("Access token");
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> {
            String token = tokenField.getText().toString().trim();
            if (!token.isEmpty()) {
                sToken = token;
                setResult(RESULT_OK);
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(title);
        layout.addView(tokenField);
        layout.addView(allow);
        layout.addView(cancel);
        setContentView(layout);
    }
}
