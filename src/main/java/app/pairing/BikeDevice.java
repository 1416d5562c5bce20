package app.pairing;

/**
 * The paired bike, as read from its binding QR: the dash hotspot's name, passphrase and bssid, the
 * unit's machine code and model, and the address of the dash on that network.
 */
public final class BikeDevice {
    public final String ssid;
    public final String passphrase;
    public final String bssid;
    public final String code;
    public final String model;
    public final String host;
    public final int port;

    public BikeDevice(String ssid, String passphrase, String bssid, String code, String model, String host, int port) {
        this.ssid = ssid;
        this.passphrase = passphrase;
        this.bssid = bssid;
        this.code = code;
        this.model = model;
        this.host = host;
        this.port = port;
    }
}
