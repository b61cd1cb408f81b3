/*
 * Runnable for the "nx-edition-pack" worker thread that playGame starts: id 6 resolves the game's
 * edition pack and then launches, which is the only id constructed.
 */
package dev.daltavik.android;

public final class MainActivity$$ExternalSyntheticLambda8 implements Runnable {
    public final int $r8$classId;
    public final MainActivity f$0;
    public final Game f$1;

    public MainActivity$$ExternalSyntheticLambda8(MainActivity mainActivity, Game game, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = game;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            default:
                f$0.resolveEditionAndLaunch(f$1);
                return;
        }
    }
}
