/*
 * Stand-in for the three servers the app calls (time, update, splash), run inside the JVM on
 * 127.0.0.1: HTTP on :80 and HTTPS on :443. Settings point the names at it (-Djdk.net.hosts.file=
 * stubs/net/hosts) and make the client trust its certificate (-Djavax.net.ssl.trustStore=
 * stubs/net/truststore.p12). /rest/api3.do answers the current time as {"data":{"t":"<ms>"}}, or with
 * -Dstub.time=<ms> that many ms later (never earlier), or with -Dstub.time=none no time ({"data":{}});
 * any other path serves the file of that name from the folder -Dstub.www (default stubs/www).
 */
package privodex.com.wxsp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val later = System.getProperty("stub.time")
        val body = if (path == "/rest/api3.do") (if (later == "none") "{\"data\":{}}"
            else "{\"data\":{\"t\":\"${System.currentTimeMillis() + (later?.toLong() ?: 0).coerceAtLeast(0)}\"}}").toByteArray()
            else File(System.getProperty("stub.www", "stubs/www"), path.substringAfterLast('/')).takeIf { it.isFile }?.readBytes()
        if (body == null) ex.sendResponseHeaders(404, -1)
        else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        ex.close()
    }

    /** Once per JVM: each Robolectric sandbox has its own copy of this object, so a system property guards it. */
    @Synchronized fun start() {
        if (System.getProperties().put("stub.server", "on") != null) return
        HttpServer.create(InetSocketAddress("127.0.0.1", 80), 16).apply { createContext("/", ::handle); start() }
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/net/keystore.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        // Robolectric puts Conscrypt first, and SunJSSE's engine cannot start beside it
        val provider = if (Security.getProvider("Conscrypt") != null) "Conscrypt" else "SunJSSE"
        val ssl = SSLContext.getInstance("TLS", provider).apply { init(kmf.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(ssl); createContext("/", ::handle); start()
        }
    }
}
