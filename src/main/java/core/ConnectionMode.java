package core;

/**
 * The connection state HaloView shows: off, searching for the bike, online. HaloView (ui/hud) names
 * it here; the other version's main screen names the same three states app.bike.ConnectionMode and
 * app.hud.ConnectionMode.
 */
public enum ConnectionMode {
    OFF,
    SEARCHING,
    ONLINE
}
