/*
 * Hosts the game page in a WebView that is served by a local HTTP server on G.httpPort, which
 * initHttp creates in onCreate and stores in G.httpServer. The first onStart builds the home URL
 * and loads it. Each later onStart restarts that server, tells the page it is active and may show
 * an ad. On onStop, or on the exit path of the back key, saveWebData tells the page it is going
 * inactive, waits briefly on a worker thread so the page can react, then stops the server. _inited
 * gates both paths, so nothing is stopped or reactivated before the first load.
 */
package air.free.freecell.spider.solitaire.view;

import air.free.freecell.spider.solitaire.App;
import air.free.freecell.spider.solitaire.G;
import air.free.freecell.spider.solitaire.R;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import my.Envir;
import my.patch;

public class MainView_Web extends MyActivity {

    public WebView _webView;
    private MyJavascriptInterface _myJavascriptInterface = new MyJavascriptInterface();
    private MyWebChromeClient _myWebChromeClient = new MyWebChromeClient(null);
    /**
     * Set once the home URL has been loaded. onStart uses it to choose between the first load and
     * a resume, and saveWebData does nothing while it is false.
     */
    private boolean _inited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_main);
        _webView = findViewById(R.id._webView);
        initWebView();
        initHttp();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // 初始化web客户端
            if(!_inited) {
                // String.format fills in the query first, and then the {port} and {path}
                // placeholders in G.homeUrl are replaced in the result; a density of 2.0 appears
                // as dpr=2.000. The debug config value is cast to Integer because %d needs an
                // integral argument.
                String url = String.format("%s?app_port=%d&is_debug=%d&dpr=%.3f&game_p=%d&is_webview=1", G.homeUrl, G.httpPort, (Integer) G.conf.get("debug"), Envir.getScreenDensity(), G.getCurrentGameP());
                url = url.replace("{port}", String.valueOf(G.httpPort));
                url = url.replace("{path}", G.execPrefixPath);
                patch.trace("[HOME URL] %s", url);
                _inited = true;
                // The cache is cleared before the first load so the page is fetched fresh from the
                // local server.
                _webView.clearCache(true);
                _webView.loadUrl(url);
            } else {
                // 重启本地web服务器
                G.httpServer.start();
                // app激活事件
                _webView.loadUrl("javascript:onWindowActivate()");
                // 显示广告
                if(G.showAd1) {
                    patch.trace("[AD] show 1");
                    App.ins.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            G.ad.Show(1);
                        }
                    });
                }
            }
        } catch(Exception ex) {
            patch.trace("onStart:%s", ex.toString());
        }
    }

    // 进入后台前的处理
    public interface CallbackFunction { public void onComplete(); }
    /**
     * The deactivate script is sent before the 100 ms wait so the page can act while the server is
     * still running. The server is stopped and cb is called on the worker thread, not the UI
     * thread. If the page was never loaded, the method returns at once and cb is never called.
     */
    private void saveWebData(CallbackFunction cb) {
        if(!_inited) return;
        // app失去激活事件
        _webView.loadUrl("javascript:onWindowDeactivate()");
        new Thread(new Runnable() { @Override public void run() { try {
            // 等待页面处理完成
            Thread.sleep(100);
        } catch (Throwable e) {}
            // 关闭本地web服务器
            G.httpServer.stop();
            // 回调
            if(cb != null)
                cb.onComplete();
        }}).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveWebData(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(App.ins.wantToExit) {
                    final MainView_Web web = this;
                    // On this path the app exits only after saveWebData has stopped the server,
                    // and the exit is called from saveWebData's worker thread.
                    saveWebData(new CallbackFunction() {
                        @Override public void onComplete() { App.ins.exit(web); }
                    });
                } else {
                    App.ins.exit(this);
                }
                // super.onKeyDown is skipped for the back key; every other key goes to it.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    void initWebView() {
        // 设置背景色
        _webView.setBackgroundColor(Color.BLACK);
        // 设置WebView属性
        _webView.requestFocus();
        _webView.cancelLongPress();
        _webView.setLongClickable(false);
        _webView.setHorizontalScrollBarEnabled(false);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setWebChromeClient(_myWebChromeClient);
        _webView.addJavascriptInterface(_myJavascriptInterface, "APP");
        _webView.setWebViewClient(new WebViewClient() {
            // Counts page loads that have started but not yet finished, so the start ad is shown
            // only when the count returns to zero, not at every finish callback.
            private int loading = 0;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView; returning true tells the WebView that
                // the load was handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                this.loading++;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                patch.trace("onPageFinished:%s", url);
                this.loading--;
                if(this.loading != 0) return;
                if(G.showAdStart) {
                    patch.trace("[AD] show 1");
                    App.ins.currentActivity.runOnUiThread(new Runnable() {
                        @Override public void run() { G.ad.Show(1); }
                    });
                }
            };
        });
        WebSettings webSettings = _webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
    }

    void initHttp() {
        // 启动本地web服务器
        try {
            // Files under G.execUri are served at the prefix "/" plus G.execPrefixPath. If
            // creating or starting the server throws, the error is only traced.
            G.httpServer = new MyHttp(G.httpPort, "/"+G.execPrefixPath, new File(G.execUri));
            G.httpServer.start();
        } catch(Exception ex) {
            patch.trace("initHttp:%s", ex.toString());
        }
    }
}
