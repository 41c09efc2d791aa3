// Stand-in for the WebView support-library boundary interface of the same name (only the methods the app calls).
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderBoundaryInterface {
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules,
            /* WebMessageListener */ InvocationHandler listener);

    /* ScriptHandler */ InvocationHandler addDocumentStartJavaScript(String script, String[] allowedOriginRules);
}
