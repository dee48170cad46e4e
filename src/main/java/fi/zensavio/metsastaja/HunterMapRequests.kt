/*
 * Intercepts WebView requests for the server's /api/maps/ paths and fetches them natively, so they
 * carry the stored bearer token. Any other request returns null, and the WebView then loads it
 * itself. The reply is buffered fully in memory, capped at 8,000,000 bytes, and wrapped in a
 * WebResourceResponse with CORS and cache headers. Any exception, including hitting that cap,
 * yields a JSON 502 response instead.
 */
package fi.zensavio.metsastaja

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object HunterMapRequests {
    fun intercept(context: Context, r: WebResourceRequest): WebResourceResponse? {
        val uri = r.url
        // Only https on the default port, reported as -1, or an explicit 443 matches; a request on
        // port 8443 returns null.
        if (uri.scheme != "https" || uri.host != "app-server.example" ||
            uri.port != -1 && uri.port != 443) return null
        if (!uri.path.orEmpty().startsWith("/api/maps/")) return null
        var connection: HttpsURLConnection? = null
        return try {
            connection = URL(uri.toString()).openConnection() as HttpsURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 20000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty(
                "Authorization",
                "Bearer ${HunterApi.token(context)}")
            val status = connection.responseCode
            // Parameters after ';', such as charset, are dropped; the encoding is passed
            // separately below, UTF-8 only for JSON types.
            val mime = (connection.contentType ?: "application/octet-stream")
                .substringBefore(';')
            val stream = if (status in 200..299) connection.inputStream
                         else connection.errorStream
            val data = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                var read: Int
                while (input.read(buffer).also { read = it } >= 0) {
                    output.write(buffer, 0, read)
                    // Past the cap, check throws IllegalStateException, which the catch turns into
                    // the 502 response.
                    check(output.size() <= 8_000_000)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            // Error statuses are passed through with their body. The server's Cache-Control is
            // kept, defaulting to no-store, and Vary marks the reply as depending on the
            // Authorization header.
            WebResourceResponse(
                mime,
                if (mime.contains("json")) "UTF-8" else null,
                status,
                "Map response",
                mapOf(
                    "Access-Control-Allow-Origin" to
                        "https://appassets.androidplatform.net",
                    "Cache-Control" to
                        (connection.getHeaderField("Cache-Control") ?: "no-store"),
                    "Vary" to "Authorization"
                ),
                ByteArrayInputStream(data))
        } catch (_: Exception) {
            WebResourceResponse(
                "application/json", "UTF-8", 502, "Map unavailable",
                mapOf("Access-Control-Allow-Origin" to
                    "https://appassets.androidplatform.net"),
                ByteArrayInputStream(
                    "{\"detail\":\"Karttapalveluun ei saatu yhteyttä.\"}"
                        .toByteArray()))
        } finally {
            // connection is still null if the URL or openConnection throws, which is why the safe
            // call is needed.
            connection?.disconnect()
        }
    }
}
