package app.purchase;

/**
 * Stores information about a color stop.
 */
public class ColorStop {

    /** The color of the color stop. */
    public final int color;

    /** The position of the color stop. */
    public final float position;

    /**
     * Kept apart from position; the shown code never combines the two, so callers decide how it
     * applies.
     */
    public final float offset;

    public ColorStop(final int color,
                     final float position,
                     final float offset) {
        this.color = color;
        this.position = position;
        this.offset = offset;
    }
}
