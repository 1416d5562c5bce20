/*
 * Backs license checks by talking to a JSON database and an anonymous token service over
 * HttpURLConnection, plus local helpers over the license SharedPreferences. Every network helper
 * goes through sendRequest, which blocks and throws ApiException for status codes of 300 and
 * above. authenticate obtains or refreshes a session and stores the refresh token and uid. Its id
 * token is then passed as the auth query parameter to getData, putData, patchLicense and
 * fetchServerTime. The offline fallback, trial and expiry checks read only local timestamps, flags
 * and dates.
 */
package app.download

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * Instances hold no fields; they serve as the monitors for the synchronized authenticate and as
 * receivers for getData.
 */
class LicenseRemote {

    companion object {
        /**
         * Each instance has its own monitor, so authenticate on primary and on secondary does not
         * block the other; only primary is a plain Java field.
         */
        @JvmField val primary = LicenseRemote()
        val secondary = LicenseRemote()

        /**
         * Mirrors the line into the crash log before logcat and returns Log.i's written byte
         * count.
         */
        @JvmStatic
        fun logInfo(tag: String, msg: String): Int {
            CrashReporter.logLine('I', tag, msg)
            return Log.i(tag, msg, null)
        }

        @JvmStatic
        fun logDebug(tag: String, msg: String) {
            CrashReporter.logLine('D', tag, msg)
            Log.d(tag, msg, null)
        }

        @JvmStatic @Throws(IOException::class)
        fun sendRequest(method: String, urlStr: String, body: String?): String {
            var result = ""
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 12000
            conn.readTimeout = 12000
            // HttpURLConnection rejects PATCH as a request method, so it is sent as POST with an
            // override header for servers that honour it.
            if (method == "PATCH") {
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else {
                conn.requestMethod = method
            }
            conn.setRequestProperty("Content-Type", "application/json")
            // A null body, as for GET, means no output stream is opened.
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            try {
                // Reading responseCode performs the request; for 300 and above the error stream is
                // read, and a null stream becomes "".
                val code = conn.responseCode
                val stream: InputStream? = if (code < 300) conn.inputStream else conn.errorStream
                val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
                result = text
                if (code >= 300) {
                    throw ApiException(code, text)
                }
            } catch (e: Throwable) {
                // Disconnect runs on both the error and success paths before the exception is
                // rethrown or the body returned.
                conn.disconnect()
                throw e
            }
            conn.disconnect()
            return result
        }

        /**
         * Expiry is set a minute early: expiresIn "3600" gives now + 3,600,000 − 60,000 ms.
         */
        fun signUpAnonymously(): AuthSession {
            val body = JSONObject().put("returnSecureToken", true).toString()
            val url = "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=YOUR_API_KEY"
            val json = JSONObject(sendRequest("POST", url, body))
            return AuthSession(
                json.getString("idToken"),
                json.getString("refreshToken"),
                json.getString("localId"),
                System.currentTimeMillis() + json.getString("expiresIn").toLong() * 1000 - 60000
            )
        }

        /**
         * The refresh response uses snake_case keys, unlike sign-up; a missing key throws
         * JSONException.
         */
        fun refreshIdToken(refreshToken: String): AuthSession {
            val body = JSONObject()
                .put("grant_type", "refresh_token")
                .put("refresh_token", refreshToken)
                .toString()
            val url = "https://securetoken.googleapis.com/v1/token?key=YOUR_API_KEY"
            val json = JSONObject(sendRequest("POST", url, body))
            return AuthSession(
                json.getString("id_token"),
                json.getString("refresh_token"),
                json.getString("user_id"),
                System.currentTimeMillis() + json.getString("expires_in").toLong() * 1000 - 60000
            )
        }

        // Solo letras y dígitos en mayúsculas, hasta 32 caracteres.
        fun normalizeCode(code: String): String {
            // E.g. "ab-12 cd" becomes "AB12CD"; isLetterOrDigit also keeps accented and non-Latin
            // letters.
            return code.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(32)
        }

        // Sin red, la licencia vale mientras la última validación tenga menos de una semana.
        fun checkCachedLicense(prefs: SharedPreferences): BaseResult {
            // The default 0 makes the elapsed time huge, so a device never validated gets the
            // error.
            val lastOk = prefs.getLong("ok", 0L)
            // 168 × 3,600,000 = 604,800,000 ms.
            if (System.currentTimeMillis() - lastOk < 168 * 3600000L) return SuccessState.INSTANCE
            return ErrorState("Conéctate a internet para validar tu licencia")
        }

        @JvmStatic
        fun deviceFingerprint(context: Context): String {
            // If ANDROID_ID is missing, only the fixed prefix is hashed, so all such devices share
            // one fingerprint.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("dashride-prueba:$androidId".toByteArray())
            // 12 digest bytes give 24 hex characters.
            return digest.take(12).joinToString("") { "%02x".format(it) }
        }

        @JvmStatic
        fun fetchServerTime(uid: String, token: String): Long {
            // Writes a server-timestamp placeholder under reloj/uid and parses the echoed value; a
            // non-numeric reply throws NumberFormatException.
            return putData("reloj/$uid", token, """{".sv":"timestamp"}""").toLong()
        }

        // Vencida cuando ya pasó un día entero desde la fecha indicada.
        @JvmStatic
        fun isDateExpired(dateStr: String): Boolean {
            if (dateStr.isBlank()) return false
            return try {
                // Parsed as local midnight of that day; blank or unparsable input counts as not
                // expired.
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateStr) ?: return false
                // The named day itself still counts as valid; expiry starts 24 h after its
                // midnight.
                System.currentTimeMillis() > date.time + 24 * 3600000L
            } catch (e: Exception) { false }
        }

        fun clearLicense(ctx: Context) {
            // Also removes the refresh token and uid, so the next authenticate signs up a new
            // anonymous account.
            ctx.getSharedPreferences("dashride_lic", Context.MODE_PRIVATE).edit().clear().apply()
        }

        fun isTrialActive(ctx: Context): Boolean {
            val prefs = ctx.getSharedPreferences("dashride_lic", Context.MODE_PRIVATE)
            // The trial counts only while no token is stored.
            return prefs.getBoolean("prueba", false) && prefs.getString("token", null) == null
        }

        @JvmStatic
        fun patchLicense(codeKey: String, idToken: String, fields: JSONObject) {
            // codeKey is inserted into the path as given; the write goes through sendRequest's
            // POST override.
            sendRequest(
                "PATCH",
                "https://license-db.example/licencias/$codeKey.json?auth=$idToken",
                fields.toString()
            )
        }

        fun putData(path: String, token: String, body: String): String {
            return sendRequest("PUT", "https://license-db.example/$path.json?auth=$token", body).trim()
        }
    }

    @Synchronized @Throws(IOException::class)
    fun authenticate(context: Context): AuthSession {
        // Synchronized per instance so concurrent callers cannot both rotate the same refresh
        // token.
        val prefs = context.getSharedPreferences("dashride_lic", Context.MODE_PRIVATE)
        val existingRefresh = prefs.getString("refresh", null)
        // If the request throws, preferences are left untouched and the old refresh token stays
        // stored.
        val session = if (existingRefresh != null) refreshIdToken(existingRefresh) else signUpAnonymously()
        // apply writes asynchronously; the returned session is usable immediately.
        prefs.edit().putString("refresh", session.refreshToken).putString("uid", session.uid).apply()
        return session
    }

    fun getData(path: String, token: String): JSONObject? {
        val res = sendRequest("GET", "https://license-db.example/$path.json?auth=$token", null).trim()
        // An empty reply or literal null gives null; a reply that is not a JSON object throws
        // JSONException.
        return if (res == "null" || res.isEmpty()) null else JSONObject(res)
    }
}
