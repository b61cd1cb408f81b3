/*
 * Routes a view click to one of nine static GameSettings handlers chosen by an integer ID fixed at
 * construction, so a given listener always reaches the same handler. Both constructors only store
 * references; onClick adds the clicked view and forwards all four stored values unchanged. Nothing
 * is checked for null here, so whatever the creator passed, null included, reaches the handler.
 */
package dev.daltavik.android;

import android.view.View;

/* A GameSettingsClickListener is a click listener holding an activity, a game, a name and a
 * runnable. On a click it passes them, together with the clicked view, to the GameSettings
 * click handler selected by its class ID. */

public final class GameSettingsClickListener implements View.OnClickListener
{
    /* Selects the GameSettings handler that onClick calls. */
    public final int classId;

    /* The activity passed to the handler. */
    public final MainActivity activity;

    /* The game passed to the handler. */
    public final Game game;

    /* The name passed to the handler. */
    public final String name;

    /* The runnable passed to the handler. */
    public final Runnable runnable;

    /**
     * Stores the five arguments as given; any int is accepted as the ID, and values outside 0 to 7
     * select the fallback handler in onClick.
     */
    public GameSettingsClickListener( final MainActivity activityValue, final Game gameValue,
            final String nameValue, final Runnable runnableValue, final int classIdValue )
    {
        classId = classIdValue;
        activity = activityValue;
        game = gameValue;
        name = nameValue;
        runnable = runnableValue;
    }

    /* Creates the click listener for the handler with class ID 7. */
    public GameSettingsClickListener( final MainActivity activityValue,
            final String nameValue, final Game gameValue, final Runnable runnableValue )
    {
        // Unlike the five-argument constructor, this one takes the name before the game, so
        // callers must keep that order or the fields will be swapped.
        classId = 7;
        activity = activityValue;
        name = nameValue;
        game = gameValue;
        runnable = runnableValue;
    }

    @Override
    public void onClick( final View view )
    {
        // Every case returns right after its call, so exactly one handler runs per click and no
        // case falls through to the next.
        switch ( classId ) {
        case 0:
            GameSettings.onPictureSizeClick( activity, game, name, runnable, view );
            return;

        case 1:
            GameSettings.onLayerLabelClick( activity, game, name, runnable, view );
            return;

        case 2:
            GameSettings.onRumbleClick( activity, game, name, runnable, view );
            return;

        case 3:
            GameSettings.onTouchModeClick( activity, game, name, runnable, view );
            return;

        case 4:
            GameSettings.onRotationClick( activity, game, name, runnable, view );
            return;

        case 5:
            GameSettings.onPanelPadClick( activity, game, name, runnable, view );
            return;

        case 6:
            GameSettings.onPauseOnReturnClick( activity, game, name, runnable, view );
            return;

        case 7:
            GameSettings.onAdvancedClick( activity, game, name, runnable, view );
            return;

        // Catches every other ID, negatives included, so classId 8 or -1 both call
        // onSettingsClickOther.
        default:
            GameSettings.onSettingsClickOther( activity, game, name, runnable, view );
            return;
        }
    }
}
