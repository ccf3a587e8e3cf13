// Stand-in for VideoEnabledWebView, which no registry serves: a WebView whose page can tell its
// VideoEnabledWebChromeClient that a full-screen video has ended.
package itemtouchhelperdemo.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {
    private VideoEnabledWebChromeClient chromeClient;

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        chromeClient = client instanceof VideoEnabledWebChromeClient ? (VideoEnabledWebChromeClient) client : null;
        super.setWebChromeClient(client);
    }

    /** Lets the page report the end of a video as _VideoEnabledWebView.notifyVideoEnd(). */
    public void addJavascriptInterface() {
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void notifyVideoEnd() {
                post(() -> {
                    if (chromeClient != null) chromeClient.onHideCustomView();
                });
            }
        }, "_VideoEnabledWebView");
    }
}
