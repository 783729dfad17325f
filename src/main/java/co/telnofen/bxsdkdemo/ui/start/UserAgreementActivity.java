/*
 * Shows the user agreement text, filling the string resource's placeholder with the company_name
 * extra from the launching intent; a missing extra passes null as the format argument.
 */
package co.telnofen.bxsdkdemo.ui.start;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import co.telnofen.bxsdkdemo.R;

public class UserAgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        TextView agreement = findViewById(R.id.agreement);
        agreement.setText(getString(R.string.user_agreement, getIntent().getStringExtra("company_name")));
    }
}
