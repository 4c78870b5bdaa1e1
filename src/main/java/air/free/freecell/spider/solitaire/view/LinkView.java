/*
 * Shows the page named by the intent's url extra in a WebView, with the title extra in the action
 * bar. Links open inside the same view, and both the back key and the action bar's home button
 * close the activity.
 */
package air.free.freecell.spider.solitaire.view;

import air.free.freecell.spider.solitaire.R;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkView extends MyActivity {
    private String       _title;

    public WebView _webView;
    private MyWebChromeClient _myWebChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_link);
        _webView=findViewById(R.id._webView);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        _title = intent.getStringExtra("title");

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(_title);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is shown without the home icon; a tap on it arrives in
        // onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayShowHomeEnabled(false);

        _myWebChromeClient=new MyWebChromeClient(null);
        _webView.setWebChromeClient(_myWebChromeClient);
        _webView.setWebViewClient(new WebViewClient() {
            private int  loading=0;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing the URL to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.printf("onPageStarted:%s\r\n",url);
                loading++;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.printf("onPageFinished:%s\r\n",url);
                loading--;
            }
        });

        _webView.requestFocus();
        _webView.cancelLongPress();
        _webView.setLongClickable(false);
        WebSettings webSettings = _webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // JavaScript is enabled and allowed to open windows, and wide viewport with overview mode
        // fits wide pages to the screen.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);

        _webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            // Back closes the activity at once rather than stepping back through the page history.
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
