/*
 * Decides whether the app may be used and returns either a success result or an error state
 * carrying the message to show. It first checks the app signature. It then either enforces a
 * one-day trial measured against server time, or checks the stored token against the remote
 * license record, updating the record's last use and local prefs when the record is valid. Errors
 * other than 401 or 403 fall back to the cached license check, so offline runs depend on what
 * earlier checks stored.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvanor.dashride.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.download.ApiException;
import app.download.AppUpdater;
import app.download.AuthSession;
import app.download.BaseResult;
import app.download.ErrorState;
import app.download.LicenseRemote;
import app.download.SuccessResult;

public final class LicenseCheckCoroutine extends B1.i implements I1.p {
    public final MainActivity activity;

    public LicenseCheckCoroutine(MainActivity mainActivity, z1.d_2 continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object c(Object coroutineScope, Object continuation) {
        // Each call builds a fresh instance through m with the same activity and runs its body at
        // once, so no state carries over between runs.
        return ((LicenseCheckCoroutine) m((S1.u_2) coroutineScope, (z1.d_2) continuation)).o(v1.i.a);
    }

    @Override
    public final z1.d_2 m(Object coroutineScope, z1.d_2 continuation) {
        return new LicenseCheckCoroutine(activity, continuation);
    }

    @Override
    public final Object o(Object result) {
        d1.b_2.a0(result);
        BaseResult licenseResult;
        LicenseRemote licenseRemote = LicenseRemote.primary;
        Context context = activity;

        J1.k_2.e(context, "ctx");
        // A failed signature check also clears the stored license, so passing it later still needs
        // a new token.
        if (!AppUpdater.verifySignature(context)) {
            LicenseRemote.clearLicense(context);
            licenseResult = new ErrorState("Esta copia de DashRide fue modificada. Descarga la original en descargas.example");
        } else if (LicenseRemote.isTrialActive(context)) {
            SharedPreferences prefs = context.getSharedPreferences("dashride_lic", 0);
            final long inicio = prefs.getLong("pruebaInicio", 0L);
            // A start of 0 means no trial start was recorded; the trial then counts as active
            // without any time check.
            if (inicio != 0L) {
                // Prefer server time; fall back to the local clock plus the last known offset.
                long serverTime;
                try {
                    AuthSession session = licenseRemote.authenticate(context);
                    serverTime = LicenseRemote.fetchServerTime(session.uid, session.idToken);
                    // The stored offset lets later offline runs estimate server time. For example,
                    // a server time of 1,000,500 ms against a local 1,000,000 ms stores 500.
                    prefs.edit().putLong("pruebaDesfase", serverTime - System.currentTimeMillis()).apply();
                } catch (Exception error) {
                    // With no saved offset, this fallback is plain local time.
                    serverTime = System.currentTimeMillis() + prefs.getLong("pruebaDesfase", 0L);
                }
                long ahora = serverTime;
                // 86,400,000 ms is 24 h, so a trial started at 0 is still valid at 86,400,000 and
                // expires at 86,400,001.
                if (ahora > inicio + 86400000L) {
                    LicenseRemote.clearLicense(context);
                    return new ErrorState("Tu prueba gratis de 1 día terminó. Escríbenos por WhatsApp para comprar tu licencia.");
                }
            }
            licenseResult = SuccessResult.instance;
        } else {
            SharedPreferences prefs = context.getSharedPreferences("dashride_lic", 0);

            String token = prefs.getString("token", null);
            // Without a token, no network call is made.
            if (token == null) {
                licenseResult = new ErrorState("Introduce tu token");
                return licenseResult;
            }

            final int code;
            try {
                AuthSession session = licenseRemote.authenticate(context);
                String idToken = session.idToken;

                final String body = R1.i.X0(LicenseRemote.sendRequest("GET", "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/licencias/" + token + ".json?auth=" + idToken, null)).toString();

                // A body that is the literal text null, or an empty body, means no record exists
                // for this token.
                JSONObject registration = (J1.k_2.a(body, "null") || body.length() == 0) ? null : new JSONObject(body);

                String message = null;
                if (registration == null) {
                    message = "Tu licencia ya no existe";
                } else if (!registration.optBoolean("activo")) {
                    message = "Tu licencia fue desactivada";
                } else if (LicenseRemote.isDateExpired(registration.optString("vence"))) {
                    message = "Tu licencia venció";
                } else if (!J1.k_2.a(registration.optString("dispositivo"), session.uid) || !J1.k_2.a(registration.optString("sesion"), prefs.getString("sesion", ""))) {
                    message = "Esta licencia ya no está asignada a este teléfono";
                }
                if (message != null) {
                    LicenseRemote.clearLicense(context);
                    licenseResult = new ErrorState(message);
                } else {
                    // Only a fully valid record gets its last-use time patched, at minute
                    // precision. Locale.US keeps the digits ASCII whatever the phone's language.
                    LicenseRemote.patchLicense(token, idToken, new JSONObject().put("ultimoUso", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())));
                    prefs.edit().putLong("ok", System.currentTimeMillis()).putString("idMoto", registration.optString("idMoto")).apply();
                    licenseResult = SuccessResult.instance;
                }
                return licenseResult;
            } catch (ApiException error) {
                code = error.code;
                // 401 and 403 mean the credentials were rejected, so the license is cleared. Any
                // other HTTP error is treated like a network failure.
                if (code == 401 || code == 403) {
                    LicenseRemote.clearLicense(context);
                    licenseResult = new ErrorState("Tu sesión ya no es válida");
                } else {
                    licenseResult = LicenseRemote.checkCachedLicense(prefs);
                }
                return licenseResult;
            } catch (Exception error) {
                licenseResult = LicenseRemote.checkCachedLicense(prefs);
                return licenseResult;
            }
        }
        return licenseResult;
    }
}
