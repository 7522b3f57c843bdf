// Stand-in for the webview_flutter plugin's WebViewClientProxyApi: the client and the callbacks posted for it.
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientProxyApi {
    public static class WebViewClientImpl extends WebViewClient {
        /** Hands a login request on to the client. */
        public static void v(WebViewClientImpl impl, WebView view, String realm, String account, String args) {
            impl.onReceivedLoginRequest(view, realm, account, args);
        }

        /** Hands a page request on to the client. */
        public static void e(WebViewClientImpl impl, WebView view, WebResourceRequest request) {
            impl.shouldOverrideUrlLoading(view, request);
        }

        /** Hands a client certificate request on to the client. */
        public static void s(WebViewClientImpl impl, WebView view, ClientCertRequest request) {
            impl.onReceivedClientCertRequest(view, request);
        }

        /** Hands an HTTP auth request on to the client. */
        public static void l(WebViewClientImpl impl, WebView view, HttpAuthHandler handler, String host, String realm) {
            impl.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }
}
