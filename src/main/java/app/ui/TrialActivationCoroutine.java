/*
 * Coroutine body that registers a scanned bike against either a free trial or a paid licence,
 * returning SuccessResult or an ErrorState carrying a user-facing message. invokeSuspend has no
 * suspension point; it takes the trial path when LicenseRemote.isTrialActive says so, otherwise
 * the token path. Both paths keep the bike id under idMoto in the same preferences file and call
 * LicenseRemote after authenticate. ApiException and other exceptions are caught and returned as
 * ErrorState values instead of thrown.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenvanor.dashride.ui.MainActivity;

import org.json.JSONObject;

import app.coroutine.ContinuationBase;
import app.device.BikeDevice;
import app.download.ApiException;
import app.download.AuthSession;
import app.download.ErrorState;
import app.download.LicenseRemote;
import app.download.SuccessResult;
import app.sidesheet.MapUtils;
import app.text.StringUtils;
import app.util.strings.StringBuilderUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

// Suspend block that checks the licence or the free trial for the scanned bike.
public final class TrialActivationCoroutine extends ContinuationBase implements Function2 {

    public final MainActivity activity;
    public final BikeDevice vehicleInfo;

    public TrialActivationCoroutine(MainActivity activity, BikeDevice vehicleInfo, Continuation continuation) {
        super(continuation);
        this.activity = activity;
        this.vehicleInfo = vehicleInfo;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Each call builds a new instance bound to the given continuation and runs it at once with
        // Unit as the resume value.
        return ((TrialActivationCoroutine) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The activity and bike carry over to the new instance, and completion becomes its
        // continuation.
        return new TrialActivationCoroutine(activity, vehicleInfo, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        MapUtils.unwrapAndThrow(obj);
        LicenseRemote licenseRemote = LicenseRemote.primary;
        BikeDevice bikeDevice = vehicleInfo;
        String machineId = bikeDevice.machineId;
        Context ctx = activity;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(machineId, "machineId");
        String ssid = bikeDevice.ssid;
        Intrinsics.checkNotNullParameter(ssid, "ssid");
        String prefsName = "dashride_lic";
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences licensePrefs = ctx.getSharedPreferences(prefsName, 0);
        boolean isTrialActive = LicenseRemote.isTrialActive(ctx);
        LicenseRemote secondaryRemote = LicenseRemote.secondary;
        SuccessResult successResult = SuccessResult.INSTANCE;
        // Only the token path reads a saved id into this; in the trial path it is still empty when
        // used as the owner-name fallback.
        String storedMotoId = "";
        long trialStart;
        if (isTrialActive) {
            SharedPreferences trialPrefs = ctx.getSharedPreferences(prefsName, 0);
            String normalizedId = LicenseRemote.normalizeCode(machineId);
            // The id prefers the normalized machineId and falls back to the normalized ssid only
            // when that is empty. A result under 4 characters, such as ABC, is rejected before any
            // network call.
            String motoId = normalizedId.length() == 0 ? LicenseRemote.normalizeCode(ssid) : normalizedId;
            if (motoId.length() < 4) {
                return new ErrorState("No se pudo leer el código de la moto. Escanea otra vez el QR del tablero.");
            }
            String trialMotoId = trialPrefs.getString("idMoto", "");
            if (trialMotoId == null) {
                trialMotoId = "";
            }
            // A trial already bound locally to a different bike is refused; an empty stored id
            // means no bike is bound yet.
            if (trialMotoId.length() > 0 && !trialMotoId.equals(motoId)) {
                return new ErrorState("Tu prueba gratis es para otra moto");
            }
            // A stored positive trial start returns success straight away, without any network
            // call.
            if (trialPrefs.getLong("pruebaInicio", 0L) > 0L) {
                return successResult;
            }
            try {
                AuthSession signIn = licenseRemote.authenticate(ctx);
                String idToken = signIn.idToken;
                String fingerprint = LicenseRemote.deviceFingerprint(ctx);
                String motoPath = "pruebas/motos/".concat(motoId);
                JSONObject data = secondaryRemote.getData(motoPath, idToken);
                // An existing record for this bike with a different device fingerprint means the
                // trial was used from another phone. A matching fingerprint lets the same phone
                // continue.
                if (data != null && !Intrinsics.areEqual(data.optString("telefono"), fingerprint)) {
                    return new ErrorState("Esta moto ya usó su prueba gratis. Escríbenos por WhatsApp para comprar tu licencia.");
                }
                String uid = signIn.uid;
                // Only a bike with no record yet is written, so this path never overwrites an
                // existing start time.
                if (data == null) {
                    JSONObject trialRecord = new JSONObject().put("uid", uid).put("telefono", fingerprint);
                    String ownerName = trialPrefs.getString("nombre", "");
                    if (ownerName == null) {
                        ownerName = storedMotoId;
                    }
                    // The record is closed by the server timestamp placeholder appended after the JSON body
                    LicenseRemote.putData("pruebas/motos/".concat(motoId), idToken, StringUtils.dropLastChar(trialRecord.put("nombre", ownerName).put("modelo", StringUtils.truncate(60, Build.MANUFACTURER + " " + Build.MODEL)).put("ssid", StringUtils.truncate(40, ssid)).toString()).concat(",\"inicio\":{\".sv\":\"timestamp\"}}"));
                }
                // The phone's own record, keyed by fingerprint and naming this bike, is written
                // only if none exists yet.
                if (secondaryRemote.getData("pruebas/telefonos/".concat(fingerprint), idToken) == null) {
                    LicenseRemote.putData("pruebas/telefonos/".concat(fingerprint), idToken, StringUtils.dropLastChar(new JSONObject().put("uid", uid).put("moto", motoId).toString()).concat(",\"inicio\":{\".sv\":\"timestamp\"}}"));
                }
                // The record is read back so trialStart holds the stored start time. If it cannot
                // be read, trialStart is 0 and any server time above 86400000 fails the check
                // below.
                JSONObject savedRecord = secondaryRemote.getData(motoPath, idToken);
                if (savedRecord != null) {
                    trialStart = savedRecord.optLong("inicio");
                } else {
                    trialStart = 0L;
                }
                long serverTime = LicenseRemote.fetchServerTime(uid, idToken);
                // 86400000 ms is 24 hours. With trialStart 1000, serverTime 86401001 has ended the
                // trial, while exactly 86401000 still passes.
                if (serverTime > trialStart + 86400000) {
                    return new ErrorState("Tu prueba gratis de 1 día terminó. Escríbenos por WhatsApp para comprar tu licencia.");
                }
                // pruebaDesfase stores server time minus device time: server 5000 and device 4200
                // store 800. Caching the start and the bike id sends later calls through the early
                // success above.
                trialPrefs.edit().putLong("pruebaInicio", trialStart).putString("idMoto", motoId).putLong("pruebaDesfase", serverTime - System.currentTimeMillis()).apply();
                return successResult;
            } catch (ApiException e) {
                return new ErrorState(StringBuilderUtils.concatParts(new StringBuilder("No se pudo registrar la moto para la prueba ("), e.code, ")"));
            } catch (Exception e) {
                return new ErrorState("Necesitas internet para empezar la prueba con tu moto");
            }
        }
        // Licence path: a missing stored token means the app was never activated, and nothing is
        // sent.
        String token = licensePrefs.getString("token", null);
        if (token == null) {
            return new ErrorState("Activa la app con tu token");
        }
        String savedId = licensePrefs.getString("idMoto", "");
        if (savedId != null) {
            storedMotoId = savedId;
        }
        // A licence already bound to another bike is refused. This comparison ignores case and
        // uses the raw machineId, unlike the trial path's exact match on the normalized id.
        if (storedMotoId.length() > 0 && !storedMotoId.equalsIgnoreCase(machineId)) {
            return new ErrorState("Tu licencia está registrada para otra moto");
        }
        try {
            AuthSession session = licenseRemote.authenticate(ctx);
            JSONObject licensePatch = new JSONObject().put("ssid", StringUtils.truncate(40, ssid));
            // idMoto is sent only on first registration, when nothing is stored locally; ssid is
            // sent every time.
            if (storedMotoId.length() == 0) {
                licensePatch.put("idMoto", machineId);
            }
            String idToken = session.idToken;
            Intrinsics.checkNotNull(licensePatch);
            LicenseRemote.patchLicense(token, idToken, licensePatch);
            // The local id is written only after patchLicense returns, so a failed patch leaves no
            // bike bound locally.
            licensePrefs.edit().putString("idMoto", machineId).apply();
            return successResult;
        } catch (ApiException e) {
            return new ErrorState(StringBuilderUtils.concatParts(new StringBuilder("No se pudo registrar la moto ("), e.code, ")"));
        } catch (Exception e) {
            return new ErrorState("Necesitas internet para registrar la moto la primera vez");
        }
    }
}
