/*
 * Routes a compound button's state change to one of three static GameSettings handlers chosen by
 * an integer ID fixed at construction. The handler receives the stored activity, name and runnable
 * array along with the button and its new checked state.
 */
package dev.daltavik.android;

import android.widget.CompoundButton;

/* A GameSettingsCheckedListener passes its activity, name and runnables, together with the
 * changed button and its new state, to the GameSettings handler selected by its class ID. */

public final class GameSettingsCheckedListener implements CompoundButton.OnCheckedChangeListener
{
    /* Selects the GameSettings handler that onCheckedChanged calls. */
    public final int classId;

    /* The activity passed to the handler. */
    public final MainActivity activity;

    /* The runnables passed to the handler. */
    public final Runnable[] runnables;

    /* The name passed to the handler. */
    public final String name;

    /**
     * The runnable array is kept by reference, so later changes to its elements through the
     * caller's array are seen by the handler.
     */
    public GameSettingsCheckedListener( final MainActivity activityValue,
            final String nameValue, final Runnable[] runnablesValue, final int classIdValue )
    {
        classId = classIdValue;
        activity = activityValue;
        name = nameValue;
        runnables = runnablesValue;
    }

    @Override
    public void onCheckedChanged( final CompoundButton checkable, final boolean checked )
    {
        // IDs 0 and 1 each select their own handler; every other value, such as 2 or -1, selects
        // onSettingsCheckedOther.
        switch ( classId ) {
        case 0:
            GameSettings.onHold60Toggled( activity, name, runnables, checkable, checked );
            return;

        case 1:
            GameSettings.onFullVegetationToggled( activity, name, runnables, checkable, checked );
            return;

        default:
            GameSettings.onSettingsCheckedOther( activity, name, runnables, checkable, checked );
            return;
        }
    }
}
