package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/** The WebView package's provider factory as the app uses it. */
public interface WebViewProviderFactory {
    /**
     * Names exactly as the glue lists them; WebViewFeatures compares them as whole strings.
     */
    String[] getWebViewFeatures();

    StaticsBoundaryInterface getStatics();

    WebViewProviderBoundaryInterface createWebView(WebView webview);
}
