/*
 * The posted step of a user picker over the game screen, which CoverUi$$ExternalSyntheticLambda0
 * runs as id 9. Nothing constructs that id, and the native side asks for text (TextInput) and
 * the controller screen (CtrlScreen) but never for a user: a game plays as the user picked on
 * the home screen, so this step has nothing to show.
 */
package dev.daltavik.android;

final class UserPicker {
    private UserPicker() {}

    static void doNothing() {
    }
}
