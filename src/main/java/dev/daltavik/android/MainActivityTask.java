/*
 * Runs one of nine MainActivity static methods, each given the stored activity and game, chosen by
 * the index fixed at construction. One Runnable class thus serves several different actions. All
 * three fields are set once and never change, so a task can be posted or handed to another thread
 * and later runs exactly the action it was built for.
 */
package dev.daltavik.android;

public final class MainActivityTask implements Runnable {
  /**
   * Selects the action in run(): 0 through 7 each pick their own method, and every other value
   * falls to the default.
   */
  public final int which;
  public final Game game;
  public final MainActivity activity;

  public MainActivityTask(MainActivity mainActivity, Game game, int i) {
    this.which = i;
    this.activity = mainActivity;
    this.game = game;
  }

  @Override // java.lang.Runnable
  public final void run() {
    // Copies the fields into locals, so each branch only reads them.
    int i = this.which;
    Game game = this.game;
    MainActivity mainActivity = this.activity;
    switch (i) {
      case 0:
        MainActivity.removeCopyFromList(mainActivity, game);
        return;
      case 1:
        MainActivity.startMoveFromMenu(mainActivity, game);
        return;
      case 2:
        MainActivity.startCover(mainActivity, game);
        return;
      case 3:
        MainActivity.resetCover(mainActivity, game);
        return;
      case 4:
        MainActivity.renameFromMenu(mainActivity, game);
        return;
      case 5:
        MainActivity.clearGameName(mainActivity, game);
        return;
      case 6:
        MainActivity.resolveEditionAndLaunch(mainActivity, game);
        return;
      case 7:
        MainActivity.askDeleteFromMenu(mainActivity, game);
        return;
      // Any index outside 0–7, negative ones included, runs this last method rather than failing.
      default:
        MainActivity.updateShaders(mainActivity, game);
        return;
    }
  }
}
