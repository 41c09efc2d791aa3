// Stand-in for the WebView support-library boundary interface of the same name (only the methods the app calls).
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
    /* SupportLibraryWebViewChromium */ InvocationHandler createWebView(WebView webview);

    /* StaticsAdapter */ InvocationHandler getStatics();

    String[] getSupportedFeatures();
}
