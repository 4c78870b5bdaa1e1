/*
 * Mirrors a WebView's load progress (0 to 100) into an optional ProgressBar; with a null bar the
 * value is only passed on to the default handler.
 */
package air.free.freecell.spider.solitaire.view;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class MyWebChromeClient extends WebChromeClient {
    private ProgressBar _progressBar;

    public MyWebChromeClient(ProgressBar progressBar) {
        _progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (_progressBar != null) {
            _progressBar.setProgress(newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }
}
