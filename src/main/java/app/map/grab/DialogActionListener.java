/*
 * Holds twenty final strings, each assigned once from the matching constructor parameter in
 * declaration order. Nothing is checked or converted, so a null or malformed value is stored
 * exactly as passed.
 */
package app.map.grab;

/**
 * One colour palette of the vector map (MapThemes.LIGHT_PALETTE and DARK_PALETTE): twenty colours
 * as "#RRGGBB" text, in constructor order.
 */
public final class DialogActionListener {
    /**
     * Every field is final, so a palette never changes after construction, and a different look
     * needs a new instance.
     */
    public final String background;
    public final String residential;
    public final String park;
    public final String wood;
    public final String water;
    public final String building;
    public final String buildingExtrusion;
    public final String minorLine;
    public final String minorCasing;
    public final String primaryLine;
    public final String primaryCasing;
    public final String motorwayLine;
    public final String motorwayCasing;
    public final String railLine;
    public final String labelText;
    public final String textHalo;
    public final String poiText;
    public final String highwayNameText;
    public final String poiTransitText;
    public final String waterText;

    /**
     * All twenty parameters are Strings, so arguments passed in the wrong order still compile and
     * silently land in the wrong fields. Callers must follow this exact order.
     */
    public DialogActionListener(String background, String residential, String park, String wood, String water,
            String building, String buildingExtrusion, String minorLine, String minorCasing, String primaryLine,
            String primaryCasing, String motorwayLine, String motorwayCasing, String railLine, String labelText,
            String textHalo, String poiText, String highwayNameText, String poiTransitText, String waterText) {
        // Each value is stored as given, with no trimming, defaulting or format check.
        this.background = background;
        this.residential = residential;
        this.park = park;
        this.wood = wood;
        this.water = water;
        this.building = building;
        this.buildingExtrusion = buildingExtrusion;
        this.minorLine = minorLine;
        this.minorCasing = minorCasing;
        this.primaryLine = primaryLine;
        this.primaryCasing = primaryCasing;
        this.motorwayLine = motorwayLine;
        this.motorwayCasing = motorwayCasing;
        this.railLine = railLine;
        this.labelText = labelText;
        this.textHalo = textHalo;
        this.poiText = poiText;
        this.highwayNameText = highwayNameText;
        this.poiTransitText = poiTransitText;
        this.waterText = waterText;
    }
}
