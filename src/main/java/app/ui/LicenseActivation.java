/*
 * A suspend lambda that activates a license token for this device. It first checks the app
 * signature and normalizes the token. It then reads the license record from a remote database and
 * rejects missing, inactive, expired or foreign-device licenses. Finally, it patches the record
 * and stores the session in the dashride_lic preferences. Each outcome is returned as an
 * ErrorState carrying a user message or as SuccessState.INSTANCE.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenvanor.dashride.ui.ActivationActivity;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.download.ApiException;
import app.download.AppUpdater;
import app.download.AuthSession;
import app.download.ErrorState;
import app.download.HexFormatter;
import app.download.LicenseRemote;
import app.download.SuccessState;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * Activa la licencia del token: la valida contra la base remota, la marca como usada
 * por este dispositivo y guarda la sesión local.
 */
public final class LicenseActivation extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Kept so that create can rebuild the lambda with the same activity, name and token.
     */
    public final ActivationActivity activity;
    public final String name;
    public final String token;

    public LicenseActivation(ActivationActivity activity, String name, String token, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.name = name;
        this.token = token;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        LicenseRemote remote = LicenseRemote.primary;
        Context ctx = this.activity;
        String name = this.name;
        String token = this.token;
        // Runs before any parsing or network access; a failed check ends activation with the
        // modified-copy message.
        if (!AppUpdater.verifySignature(ctx)) {
            return new ErrorState("Esta copia de DashRide fue modificada. Descarga la original en descargas.example");
        }
        // Deja solo letras y dígitos en mayúsculas; "DR" + 12 caracteres pasa a "DR-xxxx-xxxx-xxxx".
        String upper = token.toUpperCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        int length = upper.length();
        for (int i = 0; i < length; i++) {
            char ch = upper.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(ch);
            }
        }
        String code = builder.toString();
        // Hyphens and spaces were already stripped, so only the 14-character DR form gains the DR-
        // prefix. For example, dr 1234-abcd-5678 becomes DR1234ABCD5678 and then
        // DR-1234-ABCD-5678, while any other length fails the next check.
        if (code.startsWith("DR") && code.length() == 14) {
            code = "DR-" + code.substring(2, 6) + "-" + code.substring(6, 10) + "-" + code.substring(10);
        }
        if (!code.startsWith("DR-")) {
            return new ErrorState("El token no es v\u00e1lido");
        }
        try {
            // The session supplies both the ID token, used as the auth query parameter, and the
            // uid recorded as the device.
            AuthSession session = remote.authenticate(ctx);
            String auth = session.idToken;
            String url = "https://licencias-db.example/licencias/" + code + ".json?auth=" + auth;
            JSONObject license = null;
            // A trimmed body of null, or an empty one, means no record exists for the code.
            String body = StringsKt.trim(LicenseRemote.sendRequest("GET", url, null)).toString();
            if (!body.equals("null") && body.length() != 0) {
                license = new JSONObject(body);
            }
            if (license == null) {
                return new ErrorState("El token no existe");
            }
            // Checks run in this order: activo, then the vence date, then ownership. A used token
            // is accepted again only from the same uid, so activating again on the original device
            // passes.
            if (!license.optBoolean("activo")) {
                return new ErrorState("Este token est\u00e1 desactivado");
            }
            String expires = license.optString("vence");
            if (LicenseRemote.isDateExpired(expires)) {
                return new ErrorState("Este token est\u00e1 vencido");
            }
            boolean used = license.optBoolean("usado");
            String device = session.uid;
            if (used && !license.optString("dispositivo").equals(device)) {
                return new ErrorState("Este token ya fue usado. Contacta al vendedor para liberarlo.");
            }
            // The session id comes from 16 SecureRandom bytes joined with no separator, prefix or
            // limit, each byte mapped by HexFormatter.FIRST.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            String sessionId = ArraysKt.joinToString(bytes, "", "", "", -1, "...", HexFormatter.FIRST);
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
            JSONObject update = new JSONObject().put("dispositivo", device).put("usado", true)
                    .put("sesion", sessionId)
                    .put("telefono", StringsKt.take(Build.MANUFACTURER + " " + Build.MODEL, 80))
                    .put("ultimoUso", now);
            // activada is written only when blank, which keeps the first activation time, while
            // ultimoUso and terminos are refreshed on every activation.
            String activated = license.optString("activada");
            if (StringsKt.isBlank(activated)) {
                update.put("activada", now);
            }
            update.put("terminos", "v1 " + now);
            String remoteName = license.optString("nombre");
            // A remote name wins. The local name is sent only to fill a blank one, trimmed and cut
            // to 60 characters.
            if (StringsKt.isBlank(remoteName) && !StringsKt.isBlank(name)) {
                update.put("nombre", StringsKt.take(StringsKt.trim(name).toString(), 60));
            }
            // Local preferences are written only if patchLicense returns without throwing.
            LicenseRemote.patchLicense(code, auth, update);
            // Activation removes the prueba, pruebaInicio and pruebaDesfase entries and stores the
            // formatted code and the session id.
            SharedPreferences.Editor editor = ctx.getSharedPreferences("dashride_lic", 0).edit()
                    .remove("prueba").remove("pruebaInicio").remove("pruebaDesfase")
                    .putString("token", code).putString("sesion", sessionId);
            String savedName = license.optString("nombre");
            // The stored name prefers the remote value and falls back to the trimmed local name,
            // here without the 60-character cut. ok records the current time in milliseconds.
            editor.putString("nombre", StringsKt.isBlank(savedName) ? StringsKt.trim(name).toString() : savedName)
                    .putString("idMoto", license.optString("idMoto"))
                    .putLong("ok", System.currentTimeMillis()).apply();
            return SuccessState.INSTANCE;
        } catch (ApiException e) {
            return new ErrorState("No se pudo validar el token (" + e.code + ")");
        } catch (Exception e) {
            return new ErrorState("Sin conexi\u00f3n a internet. Con\u00e9ctate para activar la app.");
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new LicenseActivation(this.activity, this.name, this.token, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((LicenseActivation) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
