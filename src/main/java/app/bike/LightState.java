/*
 * Immutable snapshot of the persisted light settings, built by LightController.loadState and
 * replayed by restoreState. Equality and hashing cover all six fields.
 */
package app.bike;

public final class LightState {
    public final boolean on;
    /**
     * Packed 0xRRGGBB; only the low 24 bits are sent.
     */
    public final int rgb;
    /**
     * 0 means a solid color; any other value is sent as the effect code.
     */
    public final int effect;
    /**
     * Kept as saved; restoreState clamps it to 0..100 before sending, as it does with speed.
     */
    public final int brightness;
    public final int speed;
    /**
     * When false, restoreState sends nothing.
     */
    public final boolean auto;

    public LightState(boolean bl, int n, int n2, int n3, int n4, boolean bl2) {
        this.on = bl;
        this.rgb = n;
        this.effect = n2;
        this.brightness = n3;
        this.speed = n4;
        this.auto = bl2;
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof LightState)) return false;
        LightState lightState = (LightState)object;
        if (this.on != lightState.on) return false;
        if (this.rgb != lightState.rgb) return false;
        if (this.effect != lightState.effect) return false;
        if (this.brightness != lightState.brightness) return false;
        if (this.speed != lightState.speed) return false;
        if (this.auto != lightState.auto) return false;
        return true;
    }

    public int hashCode() {
        // Combines the fields in the same order as equals with multiplier 31, so equal states hash
        // alike.
        return ((((Boolean.hashCode(this.on) * 31 + Integer.hashCode(this.rgb)) * 31 + Integer.hashCode(this.effect)) * 31 + Integer.hashCode(this.brightness)) * 31 + Integer.hashCode(this.speed)) * 31 + Boolean.hashCode(this.auto);
    }

    public String toString() {
        return "State(on=" + this.on + ", rgb=" + this.rgb + ", effect=" + this.effect + ", brightness=" + this.brightness + ", speed=" + this.speed + ", auto=" + this.auto + ')';
    }
}
