/*
 * Robolectric tests that drive MainActivity's WebView by calling its WebViewClient and
 * WebChromeClient callbacks directly instead of loading real pages, then check the resulting
 * loads, started intents, view visibility, toasts and logs. Each test builds a fresh activity
 * through open or openShop, which replaces the shared activity, web and client fields, so the last
 * and started helpers act on the newest activity. openShop goes through StartActivity, so the
 * activity opens on the shop home URL with the shop-specific link, cleanup and image rules.
 * otherStartUrlSkipsShopRules opens on a goods page instead and expects those rules not to apply.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.telnofen.bxsdkdemo.ui.start.StartActivity;
import co.telnofen.bxsdkdemo.ui.start.UserAgreementActivity;
import co.telnofen.bxsdkdemo.ui.util.JS;

import java.io.InputStream;
import java.security.Permission;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start URL that StartActivity sends and that several routed or reloaded loads are expected to
     * return to.
     */
    private static final String HOME = "http://www.shop.example/mobile/";
    private static final String GOODS = HOME + "goods.php?id=1";

    /**
     * Reassigned by open(), so a test that reopens the activity switches all three fields to the
     * new instance.
     */
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    /**
     * setup() runs the whole create, start, resume and visible sequence before the views are read.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The layout holds the SDK WebView, and getView() unwraps it to the platform WebView that
        // Robolectric's shadow can inspect for loaded URLs and installed clients.
        web = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
        client = shadowOf(web).getWebViewClient();
    }

    private void openShop() {
        // Uses the intent StartActivity actually fires, so MainActivity receives exactly the
        // extras of the real launch path.
        open(shadowOf(Robolectric.setupActivity(StartActivity.class)).getNextStartedActivity());
    }

    /**
     * URL of the latest loadUrl call, including javascript: URLs, which is how injected cleanup
     * scripts are checked.
     */
    private String last() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Pops the next queued intent; each call consumes one, so calls must follow the order of
     * launches, and null means none are left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startOpensShopHome() {
        openShop();
        assertEquals(HOME, last());
    }

    @Test
    public void spinnerAndNetworkErrorWithTapToReload() {
        openShop();
        View spin = activity.findViewById(R.id.spin_kit);
        View error = activity.findViewById(R.id.net_error);
        // The spinner is expected to show while a page loads and to hide when it finishes.
        client.onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, spin.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        client.onPageFinished(web, HOME);
        assertEquals(View.GONE, spin.getVisibility());

        client.onPageStarted(web, HOME, null);
        // The error arrives between start and finish, and the error view must still be visible
        // after onPageFinished hides the spinner.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        client.onPageFinished(web, HOME);
        assertEquals(View.GONE, spin.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        // Tapping the error view is expected to reload the home URL.
        error.performClick();
        assertEquals(HOME, last());
    }

    @Test
    public void shopLinksAreRouted() {
        openShop();
        // The chat link is consumed and routed to ServiceMallActivity instead of loading in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "tencent://message/?uin=10001"));
        assertEquals(ServiceMallActivity.class.getName(), started().getComponent().getClassName());
        // tel: links become an ACTION_VIEW intent carrying the same URI.
        client.shouldOverrideUrlLoading(web, "tel:10086");
        Intent tel = started();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:10086", tel.getDataString());
        client.shouldOverrideUrlLoading(web, GOODS);
        assertEquals(GOODS, last());
        // An unhandled scheme is handed to the system as ACTION_VIEW, and the web view is then
        // expected to have loaded the home URL again rather than staying on the goods page.
        client.shouldOverrideUrlLoading(web, "weixin://pay");
        assertEquals("weixin://pay", started().getDataString());
        assertEquals(HOME, last());

        client.shouldOverrideUrlLoading(web, GOODS);
        // A supplier link opened from a goods page is expected not to load, so the last load
        // remains GOODS.
        client.shouldOverrideUrlLoading(web, HOME + "supplier.php?suppId=1493");
        assertEquals(GOODS, last());
        // Registration and category pages are swapped for bundled asset copies.
        client.shouldOverrideUrlLoading(web, HOME + "register.php?act=register");
        assertEquals("file:///android_asset/register.html", last());
        client.shouldOverrideUrlLoading(web, HOME + "category.html");
        assertEquals("file:///android_asset/category.html", last());
        client.shouldOverrideUrlLoading(web, "http://www.agreement.example/");
        assertEquals(UserAgreementActivity.class.getName(), started().getComponent().getClassName());
        // No further intent is left in the queue once the agreement intent has been popped.
        assertNull(started());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent;
        // the tel link must still report true, so the activity is expected to absorb that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
    }

    @Test
    public void otherStartUrlSkipsShopRules() {
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", GOODS));
        // Without the shop start URL, the chat link is not routed to ServiceMallActivity but goes
        // to the system as ACTION_VIEW, and the WebView stays on GOODS.
        client.shouldOverrideUrlLoading(web, "tencent://message/?uin=10001");
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertEquals(GOODS, last());
        // The category page loads from the network here, not from assets.
        client.shouldOverrideUrlLoading(web, HOME + "category.html");
        assertEquals(HOME + "category.html", last());
        // No cleanup script is injected on finish or resource load, so the last load is still the
        // category page.
        client.onPageFinished(web, HOME + "category.html");
        client.onLoadResource(web, HOME + "style.css");
        assertEquals(HOME + "category.html", last());
        // Image interception is off as well, and a null response lets the request go to the
        // network.
        assertNull(client.shouldInterceptRequest(web, request(HOME + "images/pub_main.png")));
    }

    @Test
    public void shopPagesAreCleanedUp() {
        openShop();
        // When the home page finishes, a script hiding the second Login node (index 1) is expected
        // to be loaded.
        client.onPageFinished(web, HOME);
        assertEquals(JS.getHideNodeByClassName("Login", 1), last());
        // Loading GOODS first moves last() away from the script, so the next assertion proves
        // onLoadResource injected the Login script again.
        client.shouldOverrideUrlLoading(web, GOODS);
        client.onLoadResource(web, HOME + "style.css");
        assertEquals(JS.getHideNodeByClassName("Login", 1), last());
        // The category page gets a script hiding the eighth li (index 7) inside the first clearfix
        // node.
        client.onPageFinished(web, HOME + "category.html");
        assertEquals(JS.getHideNodeByClassAndTagName("clearfix", "li", 7), last());
    }

    @Test
    public void shopImagesComeFromAssets() throws Exception {
        openShop();
        // The logo on the image host is answered from the bundled asset with identical bytes,
        // while other images are not intercepted.
        WebResourceResponse logo = client.shouldInterceptRequest(web, request("http://img.shop.example/shop/common/home_logo.png"));
        assertEquals("image/png", logo.getMimeType());
        InputStream asset = activity.getAssets().open("home_logo.png");
        assertArrayEquals(asset.readAllBytes(), logo.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(web, request(HOME + "images/other.png")));
    }

    @Test
    public void sslErrorCancelsTheLoad() {
        openShop();
        // A one-element array lets the anonymous handler record the call from inside its override.
        boolean[] cancelled = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
        // The certificate error is expected to cancel the load.
        assertTrue(cancelled[0]);
    }

    @Test
    public void newWindowOpensItsLinkOutside() {
        openShop();
        // The message is bound to a main-looper handler, and idling that looper afterwards lets
        // any posted delivery run before the transport is read.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        message.obj = transport;
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        WebView window = transport.getWebView();
        // Navigation inside the new window is expected to leave the app as an ACTION_VIEW intent
        // for the same URL.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, GOODS);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(GOODS, view.getDataString());
        // With unresolvable intents now throwing, an unknown scheme in the new window must still
        // be reported as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "nothing:handles-this"));
    }

    @Test
    public void backKeyOnHomeAsksTwiceElsewhereGoesBack() {
        openShop();
        // The first back press on the home page only shows the exit hint and keeps the activity
        // open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // The second press is expected to call System.exit(0); this temporary manager turns exit
        // into an exception so the JVM survives, and its empty checkPermission lets the old
        // manager be put back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            fail("System.exit expected");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored even when an assertion fails, so later tests run without the throwing
            // manager.
            System.setSecurityManager(before);
        }
        // The activity is already finishing when exit throws, so finish() must run before
        // System.exit.
        assertTrue(activity.isFinishing());

        openShop();
        client.shouldOverrideUrlLoading(web, GOODS);
        // The history entries make goBack possible, so back on a goods page is expected to call
        // goBack once instead of exiting.
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(GOODS);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // On this external page, back is expected to return true without a further goBack; the
        // count stays 1 and the last load stays that URL.
        client.shouldOverrideUrlLoading(web, "https://u.jd.com/7dDMJB");
        shadowOf(web).pushEntryToHistory("https://u.jd.com/7dDMJB");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("https://u.jd.com/7dDMJB", last());

        openShop();
        client.shouldOverrideUrlLoading(web, GOODS);
        // With no history, back on a non-home page is expected to finish the activity and return
        // false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userAgreementShowsTheCompany() {
        openShop();
        client.shouldOverrideUrlLoading(web, "http://www.agreement.example/");
        // The agreement intent is expected to carry the company name that the agreement screen
        // formats into its text.
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class, started()).setup().get();
        String text = ((TextView) agreement.findViewById(R.id.agreement)).getText().toString();
        // The text is passed as the failure message, so a failing run shows what was actually
        // rendered.
        assertTrue(text, text.contains("某某集团"));
    }

    @Test
    public void serviceOpensServicePageWithoutMargins() {
        openShop();
        client.shouldOverrideUrlLoading(web, "tencent://message/?uin=10001");
        ServiceMallActivity service = Robolectric.buildActivity(ServiceMallActivity.class, started()).setup().get();
        // ServiceMallActivity forwards to MainActivity and finishes as soon as it is created.
        Intent next = shadowOf(service).getNextStartedActivity();
        assertTrue(service.isFinishing());
        assertEquals(HOME + "service.php", next.getStringExtra("url"));
        // Only create() runs first, so the margins can be set before start and resume; the service
        // page is expected to clear both margins to 0 by then.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).create();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.get().findViewById(R.id.webview).getLayoutParams();
        params.topMargin = 48;
        params.bottomMargin = 48;
        main.start().resume();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void bridgeLogsAndQqBrowserViewsHide() {
        openShop();
        // The bridge object the activity registered on the WebView under the name local_obj.
        MainActivity.InJavaScriptLocalObj bridge = (MainActivity.InJavaScriptLocalObj) shadowOf(web).getJavascriptInterface("local_obj");
        bridge.showSource("<html></html>");
        bridge.showLog("page log");
        // The expected message uses a full-width colon, so it must match the logged text character
        // for character.
        assertTrue(ShadowLog.getLogsForTag("ssssssss").stream().anyMatch(log -> log.msg.equals("showSource： <html></html>")));
        assertEquals("page log", ShadowLog.getLogsForTag("tianbing").get(0).msg);

        // A view with this label, added to the content view, is expected to be GONE once pending
        // main-looper work has run.
        TextView qq = new TextView(activity);
        qq.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(qq);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, qq.getVisibility());
    }

    /**
     * Minimal GET request for a subresource: not main-frame, no redirect or gesture, and empty
     * headers, so tests can call shouldInterceptRequest directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
