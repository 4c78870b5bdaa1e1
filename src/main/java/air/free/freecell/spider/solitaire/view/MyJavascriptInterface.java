/*
 * Object that the WebView exposes to page scripts under the name APP.
 */
package air.free.freecell.spider.solitaire.view;

import android.webkit.JavascriptInterface;

public class MyJavascriptInterface {
    // 测试接口：返回参数后接"123"
    @JavascriptInterface
    public String test(String v) {
        return v + "123";
    }

}
