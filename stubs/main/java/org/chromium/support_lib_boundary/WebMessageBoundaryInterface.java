// Stand-in for the WebView support-library boundary interface of the same name (only the methods the app calls).
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebMessageBoundaryInterface extends FeatureFlagHolderBoundaryInterface {
    String getData();

    /* WebMessagePayload */ InvocationHandler getMessagePayload();

    /* WebMessagePort */ InvocationHandler[] getPorts();
}
