// Stand-in for the WebView package's support-library glue (test scope): it advertises the features
// the app checks, records per WebView the message listener and the document-start script the app
// adds, and lets a test post a message as a page of a given origin would and read the replies.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.robolectric.Shadows;

public final class SupportLibReflectionUtil {
    /**
     * A fixed list here; a real WebView package advertises the features of its own version.
     */
    public static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1", "WEB_MESSAGE_ARRAY_BUFFER"};

    private static final Map<WebView, Provider> PROVIDERS = Collections.synchronizedMap(new WeakHashMap<>());

    private SupportLibReflectionUtil() {}

    /** The entry point the app looks up by name. */
    public static InvocationHandler createWebViewProviderFactory() {
        return handler(new WebViewProviderFactoryBoundaryInterface() {
            @Override public InvocationHandler createWebView(WebView view) { return handler(provider(view)); }
            // Gives null here, while the WebView package's factory returns a statics object.
            @Override public InvocationHandler getStatics() { return null; }
            @Override public String[] getSupportedFeatures() { return FEATURES.clone(); }
        });
    }

    /** What the app registered on one WebView. */
    public static Provider provider(WebView view) {
        return PROVIDERS.computeIfAbsent(view, v -> new Provider());
    }

    public static String script(WebView view) { return provider(view).script; }

    public static String listenerName(WebView view) { return provider(view).listenerName; }

    /** Everything posted back so far to the page of this origin, in order. */
    public static List<String> replies(WebView view, String origin) {
        return provider(view).reply(origin).messages;
    }

    /**
     * Delivers {@code json} as a string message from the main frame of a page of {@code origin}, runs
     * what the app queued on the main looper, and returns the replies that came back meanwhile.
     * The page of one origin keeps one reply proxy across posts.
     */
    public static List<String> post(WebView view, String origin, String json) {
        Provider provider = provider(view);
        if (provider.listener == null) throw new IllegalStateException("no message listener on this WebView");
        List<String> rules = Arrays.asList(provider.listenerRules);
        // Only "*" or an exact origin matches here; WebView also accepts rules with a subdomain
        // wildcard.
        if (!rules.contains("*") && !rules.contains(origin)) throw new IllegalStateException("origin not allowed: " + origin);
        Reply reply = provider.reply(origin);
        int before = reply.messages.size();
        WebMessageListenerBoundaryInterface listener = (WebMessageListenerBoundaryInterface) Proxy.newProxyInstance(
                SupportLibReflectionUtil.class.getClassLoader(),
                new Class<?>[]{WebMessageListenerBoundaryInterface.class}, provider.listener);
        listener.onPostMessage(view, handler(new Message(json)), Uri.parse(origin), true, handler(reply));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(reply.messages.subList(before, reply.messages.size()));
    }

    /** Calls reach {@code target}, which implements the interface the app sees. */
    static InvocationHandler handler(Object target) {
        return (proxy, method, args) -> {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        };
    }

    public static final class Provider implements WebViewProviderBoundaryInterface {
        public String listenerName;
        public String[] listenerRules;
        public InvocationHandler listener;
        public String script;
        public String[] scriptRules;
        private final Map<String, Reply> replies = new HashMap<>();

        @Override
        public void addWebMessageListener(String name, String[] rules, InvocationHandler listener) {
            // A later call replaces the earlier one here; WebView throws IllegalArgumentException
            // for a name already added or an invalid rule.
            this.listenerName = name;
            this.listenerRules = rules;
            this.listener = listener;
        }

        @Override
        public InvocationHandler addDocumentStartJavaScript(String script, String[] rules) {
            this.script = script;
            this.scriptRules = rules;
            return handler(new ScriptHandlerBoundaryInterface() {});
        }

        synchronized Reply reply(String origin) {
            return replies.computeIfAbsent(origin, o -> new Reply());
        }
    }

    /** A page's reply channel: keeps what the app posts and the one peer the app attaches. */
    static final class Reply implements JsReplyProxyBoundaryInterface {
        final List<String> messages = new CopyOnWriteArrayList<>();
        private Object peer;

        @Override public void postMessage(String message) { messages.add(message); }

        @Override
        public synchronized Object getOrCreatePeer(Callable<Object> create) {
            try {
                if (peer == null) peer = create.call();
                return peer;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A string message with no ports. */
    static final class Message implements WebMessageBoundaryInterface, WebMessagePayloadBoundaryInterface {
        private final String data;

        Message(String data) { this.data = data; }

        @Override public String getData() { return data; }
        @Override public InvocationHandler getMessagePayload() { return handler(this); }
        @Override public InvocationHandler[] getPorts() { return new InvocationHandler[0]; }
        @Override public int getType() { return 0; }
        @Override public String getAsString() { return data; }
        @Override public byte[] getAsArrayBuffer() { throw new IllegalStateException("string message"); }
        @Override public String[] getSupportedFeatures() { return new String[0]; }
    }
}
