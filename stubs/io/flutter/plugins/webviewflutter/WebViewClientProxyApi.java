// Stand-in for the webview_flutter plugin's WebViewClientProxyApi: the client and the callbacks posted for it.
package io.flutter.plugins.webviewflutter;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientProxyApi {
    public static class WebViewClientImpl extends WebViewClient {
        /** Hands a login request on to the client. */
        public static void v(WebViewClientImpl impl, WebView view, String realm, String account, String args) {
            impl.onReceivedLoginRequest(view, realm, account, args);
        }

        /** Hands an HTTP auth request on to the client. */
        public static void l(WebViewClientImpl impl, WebView view, HttpAuthHandler handler, String host, String realm) {
            impl.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }
}
