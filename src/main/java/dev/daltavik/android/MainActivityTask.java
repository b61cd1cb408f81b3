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
        MainActivity.$r8$lambda$zq9H71Ej3_x581yVe5k6be8JQnY(mainActivity, game);
        return;
      case 1:
        MainActivity.$r8$lambda$_fsN_0aKYKPkfbb2WFUIQhvD__A(mainActivity, game);
        return;
      case 2:
        MainActivity.$r8$lambda$7Tz6McOpEmS0POp4R5QPCZDdBlA(mainActivity, game);
        return;
      case 3:
        MainActivity.$r8$lambda$zC7_TQcvGzKKFD1m0zUX5qs8CWc(mainActivity, game);
        return;
      case 4:
        MainActivity.$r8$lambda$b176rc_QzuHoZ7g79BV561_BtSo(mainActivity, game);
        return;
      case 5:
        MainActivity.$r8$lambda$q7_BsOowscy0BGKqKOXcTraPpdI(mainActivity, game);
        return;
      case 6:
        MainActivity.$r8$lambda$C3Wmtf6joL1i_ZcssbjUoIFNKCA(mainActivity, game);
        return;
      case 7:
        MainActivity.$r8$lambda$Gsowht2gbJURatEYm9Dhgxqoi3g(mainActivity, game);
        return;
      // Any index outside 0–7, negative ones included, runs this last method rather than failing.
      default:
        MainActivity.$r8$lambda$wjnF0vSC7TK3aI7PINhGzB1gLxE(mainActivity, game);
        return;
    }
  }
}
