package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands the WebView package's calls to the delegate. The glue's interface classes come from the
 * WebView's class loader, so each method is looked up again by name and parameter types through the
 * delegate's own loader.
 */
public final class MessageListener implements InvocationHandler {
    public final Object delegate;

    public MessageListener(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The delegate's loader, not the proxy's, holds the classes the delegate implements.
        ClassLoader loader = delegate.getClass().getClassLoader();
        try {
            // Parameter types are matched as given, so they must be classes both loaders share.
            Method own = Class.forName(method.getDeclaringClass().getName(), true, loader)
                    .getDeclaredMethod(method.getName(), method.getParameterTypes());
            return own.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Unwrapped so the caller sees the delegate's own exception, not the reflection
            // wrapper.
            throw e.getTargetException();
        }
    }
}
