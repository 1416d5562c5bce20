/*
 * Makes blocking HttpURLConnection calls for anonymous Firebase sign-up, token refresh, and
 * reading or partly updating license records over REST. Every request goes through call, which
 * sends JSON, turns any status of 300 or above into HttpError carrying the response body, and
 * always disconnects. The two auth methods turn the server's lifetime into an absolute expiry. The
 * license methods pass the id token as the auth query parameter.
 */
package com.fenvanor.dashride.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Cliente REST mínimo: autenticación anónima de Firebase y
 * base de datos en tiempo real (/licencias/{hash}).
 */
object Fb {

    /**
     * expiresAt is epoch milliseconds, set one minute before the real expiry.
     */
    data class Auth(val idToken: String, val refreshToken: String, val uid: String, val expiresAt: Long)

    /**
     * code is the HTTP status and the message is the error body text.
     */
    class HttpError(val code: Int, msg: String) : IOException(msg)

    private fun call(method: String, url: String, body: String? = null): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 12000
            if (method == "PATCH") {
                // HttpURLConnection no soporta PATCH; se usa el override de Firebase
                requestMethod = "POST"
                // The server reads this header and treats the POST as a PATCH, so only the fields
                // sent are changed.
                setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else requestMethod = method
            setRequestProperty("Content-Type", "application/json")
        }
        /**
         * The body is written only when one is given, so GET requests send none.
         */
        body?.let {
            conn.doOutput = true
            conn.outputStream.use { os -> os.write(it.toByteArray()) }
        }
        try {
            val code = conn.responseCode
            // If errorStream is null the text becomes empty, and the HttpError is still thrown.
            val text = (if (code < 300) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code >= 300) throw HttpError(code, text)
            return text
        } finally {
            conn.disconnect()
        }
    }

    fun signUpAnonymous(): Auth {
        val r = call(
            "POST",
            "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=YOUR_FIREBASE_API_KEY",
            JSONObject().put("returnSecureToken", true).toString()
        )
        val o = JSONObject(r)
        return Auth(
            o.getString("idToken"), o.getString("refreshToken"), o.getString("localId"),
            System.currentTimeMillis() + o.getString("expiresIn").toLong() * 1000 - 60_000
        )
    }

    fun refresh(refreshToken: String): Auth {
        val r = call(
            "POST",
            "https://securetoken.googleapis.com/v1/token?key=YOUR_FIREBASE_API_KEY",
            JSONObject().put("grant_type", "refresh_token").put("refresh_token", refreshToken).toString()
        )
        val o = JSONObject(r)
        // The refresh reply uses snake_case field names, and user_id holds the same uid that
        // sign-up returns as localId.
        return Auth(
            o.getString("id_token"), o.getString("refresh_token"), o.getString("user_id"),
            System.currentTimeMillis() + o.getString("expires_in").toLong() * 1000 - 60_000
        )
    }

    fun getLicense(hash: String, idToken: String): JSONObject? {
        val r = call("GET", "https://license-db.example/licencias/$hash.json?auth=$idToken").trim()
        // A missing record comes back as the literal body null, which maps to a Kotlin null.
        return if (r == "null" || r.isEmpty()) null else JSONObject(r)
    }

    fun patchLicense(hash: String, idToken: String, fields: JSONObject) {
        // The response body is ignored; failure shows up only as a thrown exception.
        call("PATCH", "https://license-db.example/licencias/$hash.json?auth=$idToken", fields.toString())
    }
}
