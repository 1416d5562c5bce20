/*
 * Keeps the license state for this install in one private preferences file and checks it against a
 * remote license record through Fb. activate binds a canonical token to this device's anonymous
 * uid and a fresh random session, then saves the token, session, name, bike id and the time of the
 * last good check. check later re-reads the record and logs out when the record is gone, inactive,
 * expired or reassigned; network failures and HTTP errors other than 401/403 fall back to a grace
 * window measured from that saved time. registerBike needs a saved token, and every remote step
 * first runs auth.
 */
package com.fenvanor.dashride.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Gestión local de la licencia: cada token se valida contra Firebase
 * (dispositivo, sesión, vencimiento). Este objeto persiste el estado y
 * expone acciones de alto nivel; los errores llegan como mensaje legible
 * para mostrar tal cual en la interfaz.
 */
object Activation {

    /**
     * logout clears every key here, including refresh and uid, so the next auth call signs up a
     * new anonymous user.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("dashride_lic", Context.MODE_PRIVATE)

    /**
     * Days that check accepts without a server reply, counted from the last successful activate or
     * check.
     */
    private const val OFFLINE_DAYS = 7L

    sealed class Result {
        object Ok : Result()
        data class Error(val message: String) : Result()
    }

    /** Normaliza el token: solo alfanuméricos en mayúscula; reinserta los
     *  guiones si quedó en forma compacta (DR-XXXX-XXXX-XXXX). */
    fun canonical(token: String): String {
        // Example: "dr 1a2b-3c4d 5e6f" becomes "DR1A2B3C4D5E6F" (14 chars) and then
        // "DR-1A2B-3C4D-5E6F"; any other length stays compact without dashes, so activate rejects
        // it.
        val bruto = token.uppercase()
            .filter { it.isLetterOrDigit() }
        return if (bruto.startsWith("DR") && bruto.length == 14) {
            "DR-${bruto.substring(2, 6)}-${bruto.substring(6, 10)}-${bruto.substring(10, 14)}"
        } else bruto
    }

    /**
     * Only the presence of a saved token counts; this does not look at expiry or the session.
     */
    fun isActivated(ctx: Context): Boolean = prefs(ctx).getString("token", null) != null

    fun customerName(ctx: Context): String? = prefs(ctx).getString("nombre", null)

    fun logout(ctx: Context) = prefs(ctx).edit().clear().apply()

    private fun nowText(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

    /**
     * A blank or unparseable date counts as not expired. The date parses to local midnight and
     * stays valid until 24 hours after that, which covers the whole named day.
     */
    private fun expired(vence: String): Boolean {
        if (vence.isBlank()) return false
        val d = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(vence) }.getOrNull()
            ?: return false
        return System.currentTimeMillis() > d.time + 86_400_000L
    }

    /**
     * Uses the saved refresh token when there is one and otherwise creates an anonymous user. The
     * returned refresh token and uid replace the saved ones, so a.uid is the identity compared
     * with "dispositivo". Fb exceptions reach the callers' catch blocks.
     */
    private fun auth(ctx: Context): Fb.Auth {
        val p = prefs(ctx)
        val refresh = p.getString("refresh", null)
        val a = if (refresh == null) Fb.signUpAnonymous() else Fb.refresh(refresh)
        p.edit().putString("refresh", a.refreshToken).putString("uid", a.uid).apply()
        return a
    }

    /** Activa el token en este teléfono (se ata al dispositivo y a una sesión). */
    fun activate(ctx: Context, name: String, token: String): Result {
        val tok = canonical(token)
        if (!tok.startsWith("DR-")) return Result.Error("El token no es válido")
        return try {
            val a = auth(ctx)
            val lic = Fb.getLicense(tok, a.idToken) ?: return Result.Error("El token no existe")
            if (!lic.optBoolean("activo")) return Result.Error("Este token está desactivado")
            if (expired(lic.optString("vence"))) return Result.Error("Este token está vencido")
            val usado = lic.optBoolean("usado")
            // A used license passes only when it is already bound to this same uid.
            if (usado && lic.optString("dispositivo") != a.uid)
                return Result.Error("Este token ya fue usado. Contacta al vendedor para liberarlo.")

            // Each activation creates a new session. Writing it to the license makes any other
            // install's check fail on the session comparison.
            val sesion = newSession()
            val ahora = nowText()
            val patch = JSONObject()
                .put("dispositivo", a.uid)
                .put("usado", true)
                .put("sesion", sesion)
                .put("telefono", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
                .put("ultimoUso", ahora)
            // activada records only the first activation time, while terminos is overwritten on
            // every activation.
            if (lic.optString("activada").isBlank()) patch.put("activada", ahora)
            patch.put("terminos", "v1 $ahora")
            // El nombre ingresado solo se guarda si la licencia aún no tiene uno.
            if (lic.optString("nombre").isBlank() && name.isNotBlank())
                patch.put("nombre", name.trim().take(60))
            // The remote patch runs before anything is saved locally, so if it throws, the device
            // stays not activated.
            Fb.patchLicense(tok, a.idToken, patch)

            prefs(ctx).edit()
                .putString("token", tok)
                .putString("sesion", sesion)
                .putString("nombre", lic.optString("nombre").ifBlank { name.trim() })
                .putString("idMoto", lic.optString("idMoto"))
                .putLong("ok", System.currentTimeMillis())
                .apply()
            Result.Ok
        } catch (e: Fb.HttpError) {
            Result.Error("No se pudo validar el token (${e.code})")
        } catch (e: Exception) {
            Result.Error("Sin conexión a internet. Conéctate para activar la app.")
        }
    }

    /** Revalidación periódica: confirma que la licencia siga asignada a este dispositivo. */
    fun check(ctx: Context): Result {
        val p = prefs(ctx)
        val tok = p.getString("token", null) ?: return Result.Error("Introduce tu token")
        return try {
            val a = auth(ctx)
            val lic = Fb.getLicense(tok, a.idToken)
            val motivo = when {
                lic == null -> "Tu licencia ya no existe"
                !lic.optBoolean("activo") -> "Tu licencia fue desactivada"
                expired(lic.optString("vence")) -> "Tu licencia venció"
                // Both the uid and the saved session must match. A later activation anywhere
                // replaces sesion and lands here.
                lic.optString("dispositivo") != a.uid ||
                    lic.optString("sesion") != p.getString("sesion", "") ->
                    "Esta licencia ya no está asignada a este teléfono"
                else -> null
            }
            if (motivo != null) {
                // Clearing everything makes isActivated false until the user activates again.
                logout(ctx)
                return Result.Error(motivo)
            }
            Fb.patchLicense(tok, a.idToken, JSONObject().put("ultimoUso", nowText()))
            p.edit().putLong("ok", System.currentTimeMillis())
                .putString("idMoto", lic!!.optString("idMoto")).apply()
            Result.Ok
        } catch (e: Fb.HttpError) {
            // Only 401 and 403 count as lost access. Other codes, and any other exception, use the
            // grace window.
            if (e.code == 401 || e.code == 403) {
                logout(ctx)
                Result.Error("Tu sesión ya no es válida")
            } else offlineGrace(p)
        } catch (e: Exception) {
            offlineGrace(p)
        }
    }

    private fun offlineGrace(p: android.content.SharedPreferences): Result {
        val ultimo = p.getLong("ok", 0L)
        // Seven days is 604,800,000 ms. A missing ok reads as 0, so the gap is huge and grace is
        // refused.
        return if (System.currentTimeMillis() - ultimo < OFFLINE_DAYS * 86_400_000L) Result.Ok
        else Result.Error("Conéctate a internet para validar tu licencia")
    }

    /** Registra la moto y el SSID configurado en la licencia. */
    fun registerBike(ctx: Context, machineId: String, ssid: String): Result {
        val p = prefs(ctx)
        val tok = p.getString("token", null) ?: return Result.Error("Activa la app con tu token")
        val registrada = p.getString("idMoto", "") ?: ""
        // A saved bike id blocks a different machine id (compared ignoring case). An empty one
        // lets the first registration claim the license.
        if (registrada.isNotEmpty() && !registrada.equals(machineId, ignoreCase = true))
            return Result.Error("Tu licencia está registrada para otra moto")
        return try {
            val a = auth(ctx)
            val patch = JSONObject().put("ssid", ssid.take(40))
            // idMoto is sent only when none is saved; ssid, cut to 40 chars, is sent every time.
            if (registrada.isEmpty()) patch.put("idMoto", machineId)
            Fb.patchLicense(tok, a.idToken, patch)
            p.edit().putString("idMoto", machineId).apply()
            Result.Ok
        } catch (e: Fb.HttpError) {
            Result.Error("No se pudo registrar la moto (${e.code})")
        } catch (e: Exception) {
            Result.Error("Necesitas internet para registrar la moto la primera vez")
        }
    }

    private fun newSession(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Each byte becomes two lowercase hex digits (a negative byte formats as its unsigned
        // value), so the session is always 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
