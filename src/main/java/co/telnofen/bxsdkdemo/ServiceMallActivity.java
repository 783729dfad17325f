/*
 * Forwards to MainActivity with the shop's customer-service page as the url extra and the gotoqq
 * flag set, then finishes, so this screen does not stay on the back stack.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 在线客服：在 MainActivity 中打开商城的客服页
 */
public class ServiceMallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", "http://www.shop.example/mobile/service.php");
        intent.putExtra("gotoqq", true);
        startActivity(intent);
        finish();
    }
}
