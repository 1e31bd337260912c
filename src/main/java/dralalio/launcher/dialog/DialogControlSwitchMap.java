/*
 * Gives each SelectionDialog.ItemType ordinal a switch case number: checkbox 1, radio button 2 and
 * switch 3.
 */
package dralalio.launcher.dialog;

/**
 * Maps {@link SelectionDialog.ItemType} ordinals to switch case labels.
 */
public final class DialogControlSwitchMap {
    public static final int[] itemTypeMap =
        new int[SelectionDialog.ItemType.values().length];

    static {
        // Any other constant keeps the array default of 0.
        itemTypeMap[SelectionDialog.ItemType.CHECKBOX.ordinal()] = 1;
        itemTypeMap[SelectionDialog.ItemType.RADIO_BUTTON.ordinal()] = 2;
        itemTypeMap[SelectionDialog.ItemType.SWITCH.ordinal()] = 3;
    }
}
