package unnamed;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

/** Small helpers: origins, fingerprints, stream reading and boundary proxies. */
public final class Awaiter {
    private Awaiter() {}

    /**
     * "scheme://host[:port]" in lower case, the default port left out; "" when the url has no
     * scheme or host (including "").
     */
    public static String originOf(String url) {
        if (url == null || url.isEmpty()) return "";
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // A url with a scheme but no host, such as "mailto:x", gives "".
        if (scheme == null || host == null || host.isEmpty()) return "";
        scheme = scheme.toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        boolean defaultPort = port == -1
                || (port == 443 && scheme.equals("https"))
                || (port == 80 && scheme.equals("http"));
        return scheme + "://" + host.toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    }

    /** SHA-256 of the certificate's encoded form, upper-case hex pairs joined by ':'. */
    public static String fingerprint(X509Certificate cert) {
        try {
            return fingerprint(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** SHA-256 of the bytes, upper-case hex pairs joined by ':'. */
    public static String fingerprint(byte[] data) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            if (sb.length() > 0) sb.append(':');
            // b & 0xff stops negative bytes printing sign-extended; 0x0A gives "0A". 32 bytes give
            // 95 characters.
            sb.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The handler seen through the interface type; null stays null. */
    public static Object proxy(Class<?> type, InvocationHandler handler) {
        if (handler == null) return null;
        // The proxy is defined in the interface's own class loader, so the type it implements
        // resolves there.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
