/*
 * Adapts a raw Consumer to three uses chosen by an ID, casting both the stored instance and the
 * accepted value to the types that ID expects.
 */
package dev.daltavik.android;

import java.util.function.Consumer;

/* A GameSettingsConsumer holds one instance and, selected by its class ID, either adds the
 * accepted setting to a GameSettings section or forwards the accepted value to a
 * GameActivity or a MainActivity. */

public final class GameSettingsConsumer implements Consumer
{
    public final int classId;
    public final Object instance;

    public GameSettingsConsumer( final int classIdValue, final Object instanceValue )
    {
        classId = classIdValue;
        instance = instanceValue;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public void accept( final Object second )
    {
        // The casts throw ClassCastException when the instance or value does not match the ID's
        // types; for example, ID 0 with a GameActivity instance fails.
        switch ( classId ) {
        case 0:
            ( (GameSettings.Section) instance ).add( (Ui.Setting) second );
            break;

        case 1:
            ( (GameActivity) instance ).display( (Boolean) second );
            break;

        // Any ID other than 0 or 1 expects a MainActivity and an Integer.
        default:
            ( (MainActivity) instance ).assist( (Integer) second );
            break;
        }
    }
}
