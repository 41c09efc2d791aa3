package unnamed

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request as HttpRequest

/**
 * 5 s to connect and 15 s per read. Pinned clients are built from this one with newBuilder, so
 * they share its connection pool.
 */
private val plainClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
}

/** With a pin, exactly the certificate with that fingerprint is trusted, whatever its name or issuer. */
private fun clientFor(pin: String?): OkHttpClient {
    if (pin == null) return plainClient
    val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
            throw CertificateException("client certificates are not used")

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            // Only the leaf certificate is compared with the pin. Its issuer and name play no
            // part, and the hostname check is turned off below.
            if (chain.isEmpty() || Awaiter.fingerprint(chain[0]) != pin) {
                throw CertificateException("certificate does not match the pinned fingerprint")
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
    // Each call with a pin builds a new SSLContext and client.
    val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
    return plainClient.newBuilder()
        .sslSocketFactory(context.socketFactory, trust)
        .hostnameVerifier { _, _ -> true }
        .build()
}

private fun Request.get(path: String, client: OkHttpClient): ErrorResult {
    val call = HttpRequest.Builder().url(url.trimEnd('/') + path).build()
    // Any HTTP status is returned as a result, including 4xx and 5xx; use closes the response.
    return client.newCall(call).execute().use { ErrorResult(it.code, it.body?.string() ?: "") }
}

/** GET url + path on the server itself; status 0 with the reason when it was not reached. */
fun Request.request(path: String): ErrorResult = try {
    get(path, clientFor(pin))
} catch (e: Exception) {
    // Status 0 marks a server that was not reached.
    ErrorResult(0, e.message ?: e.javaClass.simpleName)
}

/**
 * Whether the server answers at its own URL. A TLS failure counts as reached: the page load then
 * shows the certificate problem (untrusted or changed) instead of hiding it behind the relay.
 */
fun Request.reachableBase(): Boolean = try {
    get("/", clientFor(pin).newBuilder().callTimeout(5, TimeUnit.SECONDS).build())
    // Any HTTP status counts as reached. The 5 s call timeout limits the whole probe.
    true
} catch (e: SSLException) {
    true
} catch (e: Exception) {
    false
}
