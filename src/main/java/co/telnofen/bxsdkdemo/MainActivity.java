/*
 * Shows the page passed in the launching intent's "url" extra inside an X5 WebView and reshapes
 * how it behaves on the device. When the start address equals the shop's mobile home page, the
 * isLocalApp flag turns on site-specific handling: some links open native activities or bundled
 * asset pages, several images are served from the app's assets, and injected JavaScript hides page
 * elements after every page and resource load. onPageStarted, onReceivedError and onPageFinished
 * share the net_err flag to switch between the spinner and the retry panel. The back key walks web
 * history, and on the home page it needs two presses within two seconds to quit.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.telnofen.bxsdkdemo.ui.start.UserAgreementActivity;
import co.telnofen.bxsdkdemo.ui.util.JS;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebView webView;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    /**
     * Read once from the "gotoqq" extra; when true, every onResume zeroes the WebView's top and
     * bottom margins.
     */
    private boolean gotoqq = false;
    /**
     * Time in milliseconds of the last back press on the home page; starting at 0 makes the first
     * press always show the toast, since the current time minus 0 is far above 2000.
     */
    private long mPressedTime = 0;
    /**
     * Set only in onCreate by an exact string comparison with the start URL, so a query string or
     * a missing trailing slash leaves it false and turns off all site-specific rewriting.
     */
    private boolean isLocalApp = false;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished can tell whether the
     * load that just ended hit an error.
     */
    private boolean net_err  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);

        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);

        // Must be set before initWebView, because the clients read it from the very first
        // navigation.
        isLocalApp = "http://www.shop.example/mobile/".equals(url);
        initWebView(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(gotoqq){
            // The casts assume the WebView's parent is a RelativeLayout; any exception, such as a
            // failed cast, is only printed and the margins stay as they are.
            try {
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin = 0;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * url_top is the start address; besides the first load, it is reloaded whenever a non-http
     * link is handed to another app.
     */
    private void initWebView(final String url_top) {
        webView.setDrawingCacheEnabled(true);
        webChromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.e("ssssssss","onCreateWindow");
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        /**
                         * 直接打开窗口
                         */
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e){
                            // If no installed app handles the URI, the error is only printed and
                            // the link is dropped.
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // The new view must be placed in the transport and the message sent back, or the
                // engine never receives the window it asked for.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        // Several settings below are set more than once; the last call wins, so overview mode ends
        // up enabled and the cache mode stays LOAD_DEFAULT.
        webSettings = webView.getSettings();
        //将图片调整到适合WebView的大小
        webSettings.setLoadWithOverviewMode(false);
//将可以获取焦点的表单数据储存下来
        webSettings.setSaveFormData(true);
        //设置WebView缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        //分别获取焦点
        webView.requestFocus();
        webView.setFocusable(true);

//当加载的网页需要重新调整大小的时候会重新调整网页大小
        webSettings.setUseWideViewPort(true);//设置内容自适应屏幕间
//当加载的网页需要保存密码的时候，保存密码数据在当前WebView中
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);

         webSettings.setDomStorageEnabled(true);//- 启用或禁用子应用程序WebView的DOM存储API
         webSettings.setJavaScriptEnabled(true);//- 设置是否支持 JavaScript
         webSettings.setAppCacheEnabled(true);//- 在 WebView 中开启或禁用应用程序缓存

         webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//- 设置缓存模式
        // 是否加载大图并自适应
         webSettings.setUseWideViewPort(true);
         webSettings.setSupportZoom(true); // 支持缩放
         webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件
         webSettings.setDomStorageEnabled(true);//启用或禁用子应用程序WebView的DOM存储API
         webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//自动排版

         // 设置WebView支持多窗口
        webSettings .setSupportMultipleWindows(true);
         webSettings.setUseWideViewPort(true);//自适应屏幕
         webSettings.setAllowFileAccess(true); // 允许WebView使用文件
         webSettings.setUseWideViewPort(true); // 设置内容自适应屏幕大小
         webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
webSettings.setLoadsImagesAutomatically(true);
webSettings.setDefaultTextEncodingName("utf-8");
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true); // 将图片调整到适合WebView的大小
        // Exposes an InJavaScriptLocalObj to page scripts as the global local_obj; only its
        // @JavascriptInterface methods are callable from JavaScript.
        webView .addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        /**
         * 关于截屏
         */
        webView.setDrawingCacheEnabled(true);

        // 隐藏界面上带有“QQ浏览器”文字的控件
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
webView.setWebViewClient(new WebViewClient() {

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.e("ssssssss","shouldOverrideUrlLoading url="+url);
        if(isLocalApp) {
            // A substring match, so any URL containing this text opens ServiceMallActivity instead
            // of loading.
            if (url.contains("tencent://message/?uin")) {
                Intent intent = new Intent(MainActivity.this, ServiceMallActivity.class);
                startActivity(intent);
                return true;
            }
            if(url.contains("tel:")){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e){
                    e.printStackTrace();
                }
                return true;
            }
        }
        // startsWith("http") already covers "https", so only schemes not beginning with "http"
        // land here; with isLocalApp false, a "tel:" link also takes this path.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            try {
                Log.e("ssssssss","clearHistory");
                final Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(in);
                // The start page is reloaded and history cleared 500 ms later, so back does not
                // return to the page that launched the other app; if startActivity throws, both
                // steps are skipped.
                webView.loadUrl(url_top);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView. clearHistory();
                    }
                }, 500);
        } catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
        /**
         * 限制浏览页面
         */
        if(isLocalApp) {
            // Exact match: this one supplier page is blocked, and returning true without loading
            // keeps the current page on screen.
            if("http://www.shop.example/mobile/supplier.php?suppId=1493".equals(url)){
                    return true;
                }
            else if(url.contains("http://www.shop.example/mobile/register.php")){
                // Registration and category links are replaced by pages bundled in the app's
                // assets.
                webView.loadUrl("file:///android_asset/register.html");
                return true;
            }
            else if(url.contains("http://www.agreement.example")) {
                    Intent intent = new Intent(MainActivity.this, UserAgreementActivity.class);
                intent.putExtra("company_name","某某集团");
                startActivity(intent);
                return true;
            }
            else if(url.contains("http://www.shop.example/mobile/category.html")) {
                webView.loadUrl("file:///android_asset/category.html");
                return true;
            }
        }
        webView.loadUrl(url);
        return true;
    }


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        Log.e("ssssssss","onPageStarted");
        spin_kit.setVisibility(View.VISIBLE);
        net_error.setVisibility(View.GONE);
        net_err = false;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Log.e("ssssssss","onPageFinished: " + url);
        super.onPageFinished(webView, url);
        // When the load hit an error, the retry panel stays visible and a click reloads the URL
        // that just finished.
        if(net_err){
            spin_kit.setVisibility(View.GONE);
            net_error.setVisibility(View.VISIBLE);
            net_error.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.loadUrl(url);
                    Log.e("ssssssss","重新记载网页:"+url);
                }
            });
        }else{
            spin_kit.setVisibility(View.GONE);
            net_error.setVisibility(View.GONE);
        }
        // Injection runs again on every onLoadResource below, so elements added after the page
        // finishes are also hidden.
        if(isLocalApp) {
            executeCommonJs(webView, url);
        }
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        Log.e("ssssssss","onLoadResource: " + url);
        super.onLoadResource(webView, url);
        if(isLocalApp) {
            executeCommonJs(webView, url);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Log.e("ssssssss","onReceivedError");
        // Only shows the retry panel and sets net_err; onPageFinished then attaches the reload
        // handler.
        super.onReceivedError(webView, errorCode, description, failingUrl);
        spin_kit.setVisibility(View.GONE);
        net_error.setVisibility(View.VISIBLE);
        net_err = true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        if(isLocalApp) {
            String url = request.getUrl().toString();
            WebResourceResponse response = null;
            if (url.contains("/shop/store/05642292452116217_sm.png")) {
                response = replaceImgByAssetResource("sdklogo.png");
            } else if (url.contains("/shop/common/home_logo.png")) {
                response = replaceImgByAssetResource("home_logo.png");
            } else if (url.contains("/data/common/images/no_picture.gif")) {
                response = replaceImgByAssetResource("sdklogo.png");
            } else if (url.contains("/static/images/logo-login.png")) {
                response = replaceImgByAssetResource("logo-login.png");
            } else if (url.contains("/images/pub_main.png")) {
                response = replaceImgByAssetResource("pub_main.png");
            } else if (url.contains("/images/pub_goods.png")) {
                response = replaceImgByAssetResource("pub_goods.png");
            }
            if (response != null) {
                return response;
            }
        }
        return super.shouldInterceptRequest(webView, request);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling makes every page with a certificate error fail to load; the error is only
        // logged.
        handler.cancel();
        Log.e("ssssssss","onReceivedSslError: "+error);
    }
});
        // Loading starts only after both clients are attached, so the first navigation already
        // passes through them.
        webView.loadUrl(url_top);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
            if ("http://www.shop.example/mobile/".equals(webView.getUrl())) {
                long mNowTime = System.currentTimeMillis();//获取第一次按键时间

                if ((mNowTime - mPressedTime) > 2000) {

                    //比较两次按键时间差
                    Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();

                    mPressedTime = mNowTime;
                } else {//退出程序
                    finish();
                    System.exit(0);
                }
                return true;
            }else {
                if (webView.canGoBack()) {
                    // For this one fixed address, back reloads getOriginalUrl(), the URL the
                    // current page was first requested with, instead of stepping back in history.
                    if("https://u.jd.com/7dDMJB".equals(webView.getUrl())) {
                        webView.loadUrl(webView.getOriginalUrl());
                    }
                    else{
                        webView.goBack();//返回上个页面
                    }
                    return true;
                }
                else {
                    finish();
                }
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 通过className执行JS代码
     */
    public void executeCommonJs(WebView view, String url) {
        webView.loadUrl(JS.getHideNodeByClassName("index_zt_banner"));
        webView.loadUrl(JS.getHideNodeByClassName("footer"));
        webView.loadUrl(JS.getHideNodeByClassName("is_scroll"));
        webView.loadUrl(JS.getHideNodeByClassAndTagName("entry-list", "li", 1));
        webView.loadUrl(JS.getHideNodeByClassAndTagName("entry-list", "li", 3));//隐藏微信 QQ 新浪微博
        webView.loadUrl(JS.getHideNodeByClassAndTagName("entry-list", "li", 4));//shop
        webView.loadUrl(JS.getHideNodeByClassAndTagName("entry-list", "li", 6));//我的子页
        webView.loadUrl(JS.getHideNodeByClassName("hot2"));//热门搜索
        webView.loadUrl(JS.getHideNodeByClassName("info_dottm","right",0));//购物记录 我的收藏 优惠劵
        webView.loadUrl(JS.getHideNodeByClassName("Login",1));//更多 中的 常见问题 支付方式 语言设置 帮助

        if("http://www.shop.example/mobile/category.html".equals(url)) {
            webView.loadUrl(JS.getHideNodeByClassAndTagName("clearfix", "li", 1));
            webView.loadUrl(JS.getHideNodeByClassAndTagName("clearfix", "li", 1));//热销
            webView.loadUrl(JS.getHideNodeByClassAndTagName("clearfix", "li", 2));//购物车
            webView.loadUrl(JS.getHideNodeByClassAndTagName("clearfix", "li", 3));
            webView.loadUrl(JS.getHideNodeByClassAndTagName("clearfix", "li", 7));

        }
    }

    /**
     * Both methods only write their argument to the log; they run when page scripts call
     * local_obj.showSource or local_obj.showLog.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Log.e("ssssssss","showSource： " + html);
        }

        @JavascriptInterface
        public void showLog(String log) {
            Log.d("tianbing", log);
        }
    }

    /**
     * Always declares the body as PNG with utf-8, whatever the asset holds; the response reads the
     * asset stream directly. On IOException it returns null, which makes shouldInterceptRequest
     * fall back to the network.
     */
    public WebResourceResponse replaceImgByAssetResource(String imgName){
        WebResourceResponse response = null;
        try {
            response = new WebResourceResponse("image/png", "utf-8", getAssets().open(imgName));
        } catch (IOException e){
            e.printStackTrace();
        }
        return response;
    }
}
