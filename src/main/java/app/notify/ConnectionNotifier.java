package app.notify;

import android.content.Context;

import app.trip.TripRecorder;

/**
 * Tells the ride recorder about the dash connection: a connection starts (or resumes) the ride, a
 * disconnection schedules its end, which a reconnection within five minutes cancels.
 */
public final class ConnectionNotifier {
    public static final ConnectionNotifier INSTANCE = new ConnectionNotifier();

    private ConnectionNotifier() {
    }

    public final void onConnected(Context context) {
        TripRecorder.INSTANCE.startTrip(context);
    }

    public final void onDisconnected() {
        TripRecorder.INSTANCE.scheduleStop();
    }
}
