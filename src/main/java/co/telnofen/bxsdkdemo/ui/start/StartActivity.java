/*
 * Opens MainActivity on the shop's mobile home URL and finishes immediately, so backing out of
 * MainActivity does not return to this screen.
 */
package co.telnofen.bxsdkdemo.ui.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.telnofen.bxsdkdemo.MainActivity;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", "http://www.shop.example/mobile/");
        startActivity(intent);
        finish();
    }
}
