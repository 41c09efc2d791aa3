package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/** The app's side of a page's reply channel: one per reply proxy. */
public final class JsPeer {
    public final JsReplyProxyBoundaryInterface boundary;

    public JsPeer(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    /** Delivers a string message to the page's listener object. */
    public void send(String message) {
        // Each call is one string message posted through the boundary to the page.
        boundary.postMessage(message);
    }
}
