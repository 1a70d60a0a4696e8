// Stand-in for the Google sign-in screen: an e-mail field and an OK button, built in code.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInActivity extends Activity {
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText emailEdit = new EditText(this);
        emailEdit.setHint("E-mail");
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        // An empty field, like back, leaves the result cancelled.
        okButton.setOnClickListener(v -> {
            String email = emailEdit.getText().toString().trim();
            if (!email.isEmpty()) {
                // Google's screen returns a chosen account, while here the result carries only the
                // trimmed e-mail under EXTRA_EMAIL.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email));
            }
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(emailEdit);
        layout.addView(okButton);
        setContentView(layout);
    }
}
