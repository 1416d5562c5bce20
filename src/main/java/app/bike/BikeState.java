/*
 * Immutable snapshot of the bike link, navigation, location, vehicle and mirroring state, built in
 * the shape of a Kotlin data class. copy makes a changed snapshot in which each bit of mask keeps
 * the matching field from the source instead of the passed value. equals and hashCode cover all
 * nineteen fields and treat two nulls as equal.
 */
package app.bike;

import android.graphics.Bitmap;

import app.geocoding.LatLng2;
import app.geocoding.NavState;
import app.geocoding.Place;
import app.geocoding.RouteData;
import protocol.VehicleData;

import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class BikeState {
    /**
     * The only field checked for null; every other reference field may be null.
     */
    public final String connection;
    public final boolean connected;
    /**
     * DashOverlay discards vehicle data while this is false.
     */
    public final boolean wanted;
    public final boolean mapOnDash;
    public final Place destination;
    public final NavState nav;
    public final String message;
    public final Bitmap dashFrame;
    public final boolean hasGps;
    public final LatLng2 position;
    /**
     * Compared with Float.compare in equals, so NaN equals NaN while 0.0 and -0.0 differ.
     */
    public final float heading;
    public final LatLng2 shownPosition;
    public final RouteData preview;
    public final Place previewPlace;
    public final boolean routing;
    /**
     * Its timestamp lets DashOverlay ignore data older than 15 s.
     */
    public final VehicleData vehicle;
    public final Map deviceInfo;
    public final boolean mirroring;
    public final String androidAuto;

    public BikeState(String connection, boolean connected, boolean wanted, boolean mapOnDash, Place destination, NavState nav, String message, Bitmap dashFrame, boolean hasGps, LatLng2 position, float heading, LatLng2 shownPosition, RouteData preview, Place previewPlace, boolean routing, VehicleData vehicle, Map deviceInfo, boolean mirroring, String androidAuto) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        this.connection = connection;
        this.connected = connected;
        this.wanted = wanted;
        this.mapOnDash = mapOnDash;
        this.destination = destination;
        this.nav = nav;
        this.message = message;
        this.dashFrame = dashFrame;
        this.hasGps = hasGps;
        this.position = position;
        this.heading = heading;
        this.shownPosition = shownPosition;
        this.preview = preview;
        this.previewPlace = previewPlace;
        this.routing = routing;
        this.vehicle = vehicle;
        this.deviceInfo = deviceInfo;
        this.mirroring = mirroring;
        this.androidAuto = androidAuto;
    }

    /**
     * Bit n of mask keeps field n from bikeState, in constructor order, from connection at bit 0
     * to androidAuto at bit 18; a clear bit takes the passed argument instead. Example: to change
     * only message, pass mask 524287 - 64 = 524223, so the other eighteen fields are copied and
     * the message argument is used.
     */
    public static BikeState copy(BikeState bikeState, String connection, boolean connected, boolean wanted, boolean mapOnDash, Place destination, NavState nav, String message, Bitmap dashFrame, boolean hasGps, LatLng2 position, float heading, LatLng2 shownPosition, RouteData preview, Place previewPlace, boolean routing, VehicleData vehicle, Map deviceInfo, boolean mirroring, String androidAuto, int mask) {
        if ((mask & 1) != 0) {
            connection = bikeState.connection;
        }
        if ((mask & 2) != 0) {
            connected = bikeState.connected;
        }
        if ((mask & 4) != 0) {
            wanted = bikeState.wanted;
        }
        if ((mask & 8) != 0) {
            mapOnDash = bikeState.mapOnDash;
        }
        if ((mask & 16) != 0) {
            destination = bikeState.destination;
        }
        if ((mask & 32) != 0) {
            nav = bikeState.nav;
        }
        if ((mask & 64) != 0) {
            message = bikeState.message;
        }
        if ((mask & 128) != 0) {
            dashFrame = bikeState.dashFrame;
        }
        if ((mask & 256) != 0) {
            hasGps = bikeState.hasGps;
        }
        if ((mask & 512) != 0) {
            position = bikeState.position;
        }
        if ((mask & 1024) != 0) {
            heading = bikeState.heading;
        }
        if ((mask & 2048) != 0) {
            shownPosition = bikeState.shownPosition;
        }
        if ((mask & 4096) != 0) {
            preview = bikeState.preview;
        }
        if ((mask & 8192) != 0) {
            previewPlace = bikeState.previewPlace;
        }
        if ((mask & 16384) != 0) {
            routing = bikeState.routing;
        }
        if ((32768 & mask) != 0) {
            vehicle = bikeState.vehicle;
        }
        if ((65536 & mask) != 0) {
            deviceInfo = bikeState.deviceInfo;
        }
        if ((131072 & mask) != 0) {
            mirroring = bikeState.mirroring;
        }
        if ((mask & 262144) != 0) {
            androidAuto = bikeState.androidAuto;
        }
        // Dereferences bikeState, so a null source fails here even when no mask bit read from it.
        bikeState.getClass();
        // Checked again because a clear bit 0 lets a caller-supplied connection through, and that
        // value must not be null.
        Intrinsics.checkNotNullParameter(connection, "connection");
        return new BikeState(connection, connected, wanted, mapOnDash, destination, nav, message, dashFrame, hasGps, position, heading, shownPosition, preview, previewPlace, routing, vehicle, deviceInfo, mirroring, androidAuto);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BikeState)) {
            return false;
        }
        BikeState bikeState = (BikeState) obj;
        // Intrinsics.areEqual handles nulls, so two null fields count as equal. Fields are checked
        // in constructor order and the first mismatch returns false.
        if (!Intrinsics.areEqual(this.connection, bikeState.connection) || this.connected != bikeState.connected || this.wanted != bikeState.wanted || this.mapOnDash != bikeState.mapOnDash || !Intrinsics.areEqual(this.destination, bikeState.destination) || !Intrinsics.areEqual(this.nav, bikeState.nav) || !Intrinsics.areEqual(this.message, bikeState.message) || !Intrinsics.areEqual(this.dashFrame, bikeState.dashFrame) || this.hasGps != bikeState.hasGps || !Intrinsics.areEqual(this.position, bikeState.position) || Float.compare(this.heading, bikeState.heading) != 0 || !Intrinsics.areEqual(this.shownPosition, bikeState.shownPosition) || !Intrinsics.areEqual(this.preview, bikeState.preview) || !Intrinsics.areEqual(this.previewPlace, bikeState.previewPlace) || this.routing != bikeState.routing || !Intrinsics.areEqual(this.vehicle, bikeState.vehicle) || !Intrinsics.areEqual(this.deviceInfo, bikeState.deviceInfo) || this.mirroring != bikeState.mirroring || !Intrinsics.areEqual(this.androidAuto, bikeState.androidAuto)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Standard chain that multiplies by 31 over the fields in constructor order. A null
        // reference adds 0, which matches equals treating nulls as equal; int overflow simply
        // wraps.
        int hash = (((this.connection.hashCode() * 31 + Boolean.hashCode(this.connected)) * 31 + Boolean.hashCode(this.wanted)) * 31 + Boolean.hashCode(this.mapOnDash)) * 31;
        Place place = this.destination;
        int hash2 = (hash + (place == null ? 0 : place.hashCode())) * 31;
        NavState navState = this.nav;
        int hash3 = (hash2 + (navState == null ? 0 : navState.hashCode())) * 31;
        String str = this.message;
        int hash4 = (hash3 + (str == null ? 0 : str.hashCode())) * 31;
        Bitmap bitmap = this.dashFrame;
        int hash5 = ((hash4 + (bitmap == null ? 0 : bitmap.hashCode())) * 31 + Boolean.hashCode(this.hasGps)) * 31;
        LatLng2 latLng = this.position;
        int hash6 = (hash5 + (latLng == null ? 0 : latLng.hashCode())) * 31;
        // Float.hashCode agrees with the Float.compare test in equals, so NaN headings hash alike.
        int hash7 = (Float.hashCode(this.heading) + hash6) * 31;
        LatLng2 shownLatLng = this.shownPosition;
        int hash8 = (hash7 + (shownLatLng == null ? 0 : shownLatLng.hashCode())) * 31;
        RouteData routeData = this.preview;
        int hash9 = (hash8 + (routeData == null ? 0 : routeData.hashCode())) * 31;
        Place place2 = this.previewPlace;
        int hash10 = ((hash9 + (place2 == null ? 0 : place2.hashCode())) * 31 + Boolean.hashCode(this.routing)) * 31;
        VehicleData vehicleData = this.vehicle;
        int hash11 = (hash10 + (vehicleData == null ? 0 : vehicleData.hashCode())) * 31;
        Map map = this.deviceInfo;
        int hash12 = ((hash11 + (map == null ? 0 : map.hashCode())) * 31 + Boolean.hashCode(this.mirroring)) * 31;
        String str2 = this.androidAuto;
        // The last field is added without a further multiply, ending the chain.
        return hash12 + (str2 != null ? str2.hashCode() : 0);
    }

    public final String toString() {
        // Prints every field as name=value in constructor order, using each value's own string
        // form.
        StringBuilder sb = new StringBuilder("BikeState(connection=");
        sb.append(this.connection);
        sb.append(", connected=");
        sb.append(this.connected);
        sb.append(", wanted=");
        sb.append(this.wanted);
        sb.append(", mapOnDash=");
        sb.append(this.mapOnDash);
        sb.append(", destination=");
        sb.append(this.destination);
        sb.append(", nav=");
        sb.append(this.nav);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(", dashFrame=");
        sb.append(this.dashFrame);
        sb.append(", hasGps=");
        sb.append(this.hasGps);
        sb.append(", position=");
        sb.append(this.position);
        sb.append(", heading=");
        sb.append(this.heading);
        sb.append(", shownPosition=");
        sb.append(this.shownPosition);
        sb.append(", preview=");
        sb.append(this.preview);
        sb.append(", previewPlace=");
        sb.append(this.previewPlace);
        sb.append(", routing=");
        sb.append(this.routing);
        sb.append(", vehicle=");
        sb.append(this.vehicle);
        sb.append(", deviceInfo=");
        sb.append(this.deviceInfo);
        sb.append(", mirroring=");
        sb.append(this.mirroring);
        sb.append(", androidAuto=");
        return sb.append(this.androidAuto).append(")").toString();
    }
}
