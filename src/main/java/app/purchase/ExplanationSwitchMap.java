/*
 * Builds lookup tables indexed by ChannelKind ordinal, so that a switch can turn a kind into a
 * fixed case number.
 */
package app.purchase;

/**
 * Maps {@link ChannelKind} ordinals to switch case labels.
 */
public final class ExplanationSwitchMap {
    public final static int[] channelKindMap =
        new int[ChannelKind.values().length];

    public final static int[] channelKindMapFallback =
        new int[ChannelKind.values().length];

    static {
        // Both tables give MEDIA_EXPLANATION case 1, and every other kind keeps the array default
        // of 0.
        channelKindMap[ChannelKind.MEDIA_EXPLANATION.ordinal()] = 1;
        channelKindMapFallback[ChannelKind.MEDIA_EXPLANATION.ordinal()] = 1;
    }
}
