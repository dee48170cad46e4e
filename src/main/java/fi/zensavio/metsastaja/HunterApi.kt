/*
 * Sends one HTTPS request to the fixed server and returns the reply as a JSONObject, throwing
 * ApiError for any non-2xx status. A non-null body turns the GET into a JSON POST, and a non-empty
 * token adds a bearer header; callers can read the stored token with token(context).
 */
package fi.zensavio.metsastaja

import android.content.Context
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object HunterApi {
    const val SERVER = "https://app-server.example"

    fun request(path: String, body: JSONObject? = null, token: String = ""): JSONObject {
        require(path.startsWith("/api/"))
        val connection = URL(SERVER + path).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            // Redirects are not followed, so a 3xx reply falls into the error branch below.
            connection.instanceFollowRedirects = false
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            body?.let {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output -> output.write(it.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Empty or non-object text becomes an empty object instead of an exception, so errors
            // without a JSON body still reach ApiError.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // A 403 whose detail is an object with code and message throws ApiError(403, code,
                // message); a string detail gives an empty code; anything else uses a generic
                // message with the status.
                val detail = json.opt("detail")
                throw ApiError(status,
                    (detail as? JSONObject)?.optString("code").orEmpty(),
                    when (detail) {
                        is String -> detail
                        is JSONObject -> detail.optString("message")
                        else -> "Palvelinyhteys epäonnistui ($status)."
                    })
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    fun token(context: Context) = PrivateSettings(context).get("token")
}
