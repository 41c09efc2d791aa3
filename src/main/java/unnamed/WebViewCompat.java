package unnamed;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * The WebView's support-library side for one view. The glue is the WebView package's
 * SupportLibReflectionUtil, found through the WebView's class loader; where the platform gives no
 * such loader, the app's own loader is asked instead.
 */
public final class WebViewCompat {
    static final String GLUE = "org.chromium.support_lib_glue.SupportLibReflectionUtil";

    private static boolean looked;
    private static WebViewProviderFactory factory;

    public final WebViewProviderBoundaryInterface boundary;

    public WebViewCompat(WebViewProviderBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    /** Each call asks the glue again; the glue keeps one provider per view. */
    public static WebViewCompat providerFor(WebView view) {
        WebViewProviderFactory factory = factory();
        if (factory == null) {
            throw new UnsupportedOperationException("The WebView package offers no support-library glue");
        }
        return new WebViewCompat(factory.createWebView(view));
    }

    /** The glue's provider factory, looked up once; null when the WebView package has no glue. */
    public static synchronized WebViewProviderFactory factory() {
        // Under the class lock, the lookup runs at most once, even across threads.
        if (!looked) {
            // Set before the lookup, so a failed lookup is never retried and null stays null.
            looked = true;
            factory = lookUp();
        }
        return factory;
    }

    private static WebViewProviderFactory lookUp() {
        ClassLoader loader = WebView.getWebViewClassLoader();
        if (loader == null) {
            loader = WebViewCompat.class.getClassLoader();
        }
        try {
            // false: the glue class is located but not initialised here.
            Class<?> glue = Class.forName(GLUE, false, loader);
            // A static method without arguments; a result that is no InvocationHandler fails the
            // cast, caught below.
            InvocationHandler handler = (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
            Object boundary = Awaiter.proxy(WebViewProviderFactoryBoundaryInterface.class, handler);
            // A null proxy counts as no glue, like a failed lookup.
            return boundary == null ? null : new PeerStore(boundary, (byte) 19);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
