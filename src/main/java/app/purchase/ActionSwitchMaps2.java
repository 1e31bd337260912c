/*
 * Holds two lookup tables that turn an ActionHandler.Action constant into a small case number by
 * indexing with the constant's ordinal(), so a switch can branch on plain ints from 1 to 8. Both
 * tables are filled once, in the static initializer, when the class loads. Any constant left out
 * of a table reads as 0, the default int value, and matches none of the numbered cases.
 */
package app.purchase;

public final class ActionSwitchMaps2 {
    /**
     * Sized by values().length, so every ordinal is a valid index even when Action has more
     * constants than the eight numbered here.
     */
    public static final int[] $SwitchMap$app$purchase$ActionHandler$Action = new int[ActionHandler.Action.values().length];
    /**
     * Blank final, so the static block must assign it exactly once. Its numbering differs from the
     * first table: MEDIA_PRO_REQUIRED gets 3 instead of 6, and SELECT_FAVORITES, STREAM and
     * PRO_UPGRADE each move up by one, from 3, 4, 5 to 4, 5, 6.
     */
    public static final int[] $SwitchMap$app$purchase$ActionHandler$Action$;

    static {
        $SwitchMap$app$purchase$ActionHandler$Action[ActionHandler.Action.SETTINGS.ordinal()] = 1;
        $SwitchMap$app$purchase$ActionHandler$Action[ActionHandler.Action.HIDDEN_APPS.ordinal()] = 2;
        $SwitchMap$app$purchase$ActionHandler$Action[ActionHandler.Action.SELECT_FAVORITES.ordinal()] = 3;
        $SwitchMap$app$purchase$ActionHandler$Action[ActionHandler.Action.STREAM.ordinal()] = 4;
        $SwitchMap$app$purchase$ActionHandler$Action[ActionHandler.Action.PRO_UPGRADE.ordinal()] = 5;
        $SwitchMap$app$purchase$ActionHandler$Action[ActionHandler.Action.MEDIA_PRO_REQUIRED.ordinal()] = 6;
        $SwitchMap$app$purchase$ActionHandler$Action[ActionHandler.Action.MEDIA_EDIT.ordinal()] = 7;
        $SwitchMap$app$purchase$ActionHandler$Action[ActionHandler.Action.SESAME_EDIT_ACTIONS.ordinal()] = 8;
        $SwitchMap$app$purchase$ActionHandler$Action$ = new int[ActionHandler.Action.values().length];
        $SwitchMap$app$purchase$ActionHandler$Action$[ActionHandler.Action.SETTINGS.ordinal()] = 1;
        $SwitchMap$app$purchase$ActionHandler$Action$[ActionHandler.Action.HIDDEN_APPS.ordinal()] = 2;
        $SwitchMap$app$purchase$ActionHandler$Action$[ActionHandler.Action.MEDIA_PRO_REQUIRED.ordinal()] = 3;
        $SwitchMap$app$purchase$ActionHandler$Action$[ActionHandler.Action.SELECT_FAVORITES.ordinal()] = 4;
        $SwitchMap$app$purchase$ActionHandler$Action$[ActionHandler.Action.STREAM.ordinal()] = 5;
        $SwitchMap$app$purchase$ActionHandler$Action$[ActionHandler.Action.PRO_UPGRADE.ordinal()] = 6;
        $SwitchMap$app$purchase$ActionHandler$Action$[ActionHandler.Action.MEDIA_EDIT.ordinal()] = 7;
        $SwitchMap$app$purchase$ActionHandler$Action$[ActionHandler.Action.SESAME_EDIT_ACTIONS.ordinal()] = 8;
    }
}
