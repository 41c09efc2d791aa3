// Stand-in for the WebView support-library boundary interface of the same name (only the methods the app calls).
package org.chromium.support_lib_boundary;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public interface WebMessageListenerBoundaryInterface extends FeatureFlagHolderBoundaryInterface {
    void onPostMessage(WebView view, /* WebMessage */ InvocationHandler message, Uri sourceOrigin,
            boolean isMainFrame, /* JsReplyProxy */ InvocationHandler replyProxy);
}
