/*
 * Runs the free-trial activation for this phone as a coroutine body and returns either
 * SuccessState or an ErrorState carrying a user message. It checks the app signature first, then
 * authenticates and reads this phone's trial record, whose key is derived from a device
 * fingerprint. A record whose start is more than 24 hours before server time rejects the trial. On
 * success it writes the trial flag, start time, bike id, trimmed name and a timestamp to the
 * "dashride_lic" preferences. The body never suspends.
 */
package app.ui;

import com.fenvanor.dashride.ui.ActivationActivity;

import org.json.JSONObject;

import app.download.ApiException;
import app.download.AppUpdater;
import app.download.AuthSession;
import app.download.ErrorState;
import app.download.LicenseRemote;
import app.download.SuccessState;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class TrialActivationCoroutine2 extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ActivationActivity activity;
    public final String riderName;

    public TrialActivationCoroutine2(ActivationActivity activity2, String str, Continuation continuation) {
        super(2, continuation);
        this.activity = activity2;
        this.riderName = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invoke builds a fresh instance through create, so runs never share state.
        return ((TrialActivationCoroutine2) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new TrialActivationCoroutine2(this.activity, this.riderName, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        String str;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure passed in as the resume value is rethrown here before any work.
        ResultKt.throwOnFailure(obj);
        LicenseRemote licenseRemote = LicenseRemote.primary;
        ActivationActivity context = this.activity;
        String str2 = this.riderName;
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(str2, "name");
        // The signature check runs before any network call; a failed check returns an error and
        // leaves the preferences untouched.
        if (!AppUpdater.verifySignature(context)) {
            return new ErrorState("Esta copia de DashRide fue modificada. Descarga la original en descargas.example");
        }
        try {
            AuthSession session = licenseRemote.authenticate(context);
            String str3 = session.idToken;
            try {
                String path = "pruebas/telefonos/".concat(LicenseRemote.deviceFingerprint(context));
                Intrinsics.checkNotNullParameter(path, "path");
                String sendRequest = LicenseRemote.sendRequest("GET", "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/" + path + ".json?auth=" + str3, null);
                // A response of "null" or an empty body means this phone has no record, so
                // jSONObject stays null and the trial is treated as new.
                String trim = StringsKt.trim(sendRequest).toString();
                JSONObject jSONObject = (Intrinsics.areEqual(trim, "null") || trim.length() == 0) ? null : new JSONObject(trim);
                // With no record, j stays 0 and str4 stays empty, and both are stored as the start
                // time and bike id below.
                long j = 0;
                String str4 = "";
                if (jSONObject != null) {
                    // optLong gives 0 for a missing "inicio" and optString gives "" for a missing
                    // "moto".
                    j = jSONObject.optLong("inicio");
                    str4 = jSONObject.optString("moto");
                    Intrinsics.checkNotNullExpressionValue(str4, "optString(...)");
                    long fetchServerTime = LicenseRemote.fetchServerTime(session.uid, str3);
                    // the trial lasts 24 hours from its recorded start
                    if (fetchServerTime > 86400000L + j) {
                        return new ErrorState("Este celular ya usó su prueba gratis. Escríbenos por WhatsApp para comprar tu licencia.");
                    }
                    // Stores server time minus device time, for example 5000 when the server is 5
                    // s ahead. This happens only when a record already existed.
                    context.getSharedPreferences("dashride_lic", 0).edit().putLong("pruebaDesfase", fetchServerTime - System.currentTimeMillis()).apply();
                    str = str4;
                } else {
                    str = str4;
                }
                // The name is trimmed and cut to 60 characters, and "ok" gets device time, not
                // server time.
                context.getSharedPreferences("dashride_lic", 0).edit().putBoolean("prueba", true).putLong("pruebaInicio", j)
                        .putString("idMoto", str)
                        .putString("nombre", StringsKt.take(StringsKt.trim(str2).toString(), 60))
                        .putLong("ok", System.currentTimeMillis()).apply();
                return SuccessState.INSTANCE;
            } catch (ApiException e) {
                return new ErrorState("No se pudo iniciar la prueba (" + e.code + ")");
            } catch (Exception unused) {
                return new ErrorState("Sin conexión a internet. Conéctate para empezar la prueba.");
            }
        } catch (ApiException e2) {
            return new ErrorState("No se pudo iniciar la prueba (" + e2.code + ")");
        } catch (Exception unused2) {
            return new ErrorState("Sin conexión a internet. Conéctate para empezar la prueba.");
        }
    }
}
