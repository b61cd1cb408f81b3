/*
 * Turns a launch request from an external frontend into a started game, a hand-off to the home
 * screen, or an error dialog. onCreate tries three routes in order: a title ID extra, a copy the
 * app picked earlier (matched by URI or file name), then a readable file path. Work that touches
 * files (reading the title ID, checking the pack) runs on an "nx-frontend" thread, and its result
 * comes back through runOnUiThread. Every route ends in play, home or fail, and each of these
 * finishes the activity. ready() is shared by the routes: it finds or adds the list entry and
 * returns null for any game that cannot run yet.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Entry point for an external frontend that sends a game, either by title ID or as a file.
 *
 * <p>Shows no UI of its own beyond error dialogs: a resolved game goes straight to
 * {@link GameActivity}, anything else to the home screen.
 */
public final class FrontendLaunch extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated activity does not launch a second time.
            finish(); return;
        }
        final Intent intent = getIntent();
        String titleId = Frontend.titleId(intent.getStringExtra("title_id"));
        // A picked game is only looked up when no title ID came in, so a title ID always wins over
        // the intent's data or file.
        final Game picked = titleId != null ? null : pickedGame(intent);
        // A picked game goes ahead before the All Files access check, because byGame does its own
        // checks.
        if (picked != null) { byGame(picked); return; }
        // Without All Files access only a title ID of a game copied into app storage can go on.
        if (!Environment.isExternalStorageManager() && !copiedGame(titleId)) {
            Toast.makeText(this, Tx.s(R.string.err_turn_on_all_files_access,
                    getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            home(null);
            return;
        }
        // Reaching this line with a title ID means either All Files access is on or the game is a
        // copy in app storage.
        if (titleId != null) { byTitleId(titleId); return; }
        final String target = pathOf(intent);
        if (target == null) {
            // Say whether the frontend sent something that is not a file, or nothing at all.
            fail(intent.getData() != null
                    ? Tx.s(R.string.err_the_frontend_sent) + intent.getData()
                            + Tx.s(R.string.err_which_is_not_a_file)
                    : Tx.s(R.string.err_the_frontend_sent_no_game));
            return;
        }
        // The checks run in a fixed order (name case, then existence, then readability), so the
        // message names the first problem found.
        final File gameFile = new File(Frontend.normal(target));
        if (Nup.wrongCase(gameFile)) {
            fail(gameFile.getName() + Tx.s(R.string.err_rename_it_so_that_its));
            return;
        }
        if (!gameFile.exists()) {
            fail(gameFile + Tx.s(R.string.err_is_not_there_the_frontend) + target + ").");
            return;
        }
        if (!gameFile.canRead()) {
            fail(gameFile + Tx.s(R.string.err_cannot_be_read_check_that));
            return;
        }

        // Reading the file for its title ID is I/O, so it runs off the UI thread; resolveFile
        // posts its outcome back.
        new Thread(() -> resolveFile(gameFile), "nx-frontend").start();
    }

    /**
     * Launches a game already in the list, checking it off the UI thread first. A game that is
     * not ready goes to the home screen instead.
     */
    private void byGame(final Game game) {
        final File gameFile = new File(game.gameDir);
        // PickedNup's problem check only applies to files it picked.
        new Thread(() -> {
            // A picked copy with a reported problem yields null, which sends the file to the home
            // screen; any other game must still pass ready().
            final Game ready = PickedNup.is(this, game.gameDir)
                    && PickedNup.problem(this, gameFile) != null ? null
                    : ready(gameFile, game.titleId);
            runOnUiThread(() -> {
                // The activity may have finished while the thread ran; nothing is started then.
                if (isFinishing()) return;
                if (ready != null) play(ready); else home(gameFile);
            });
        }, "nx-frontend").start();
    }

    /**
     * The file path the frontend named, from a file or content URI or the {@code game} extra.
     */
    private String pathOf(Intent intent) {
        final Uri data = intent.getData();
        if (data != null) {
            // The intent's data takes precedence over the game extra; a URI with any other scheme
            // gives null, even when the extra is set.
            if ("file".equalsIgnoreCase(data.getScheme())) return Frontend.fileUri(data.toString());
            if ("content".equalsIgnoreCase(data.getScheme())) {
                final String path = PathUtil.documentToPath(data);
                if (path != null) return path;
                // A content path may carry a device path; use it only when it exists.
                final String embedded = Frontend.embeddedPath(data.getPath());
                if (embedded != null && new File(Frontend.normal(embedded)).exists()) return embedded;
            }
            return null;
        }
        final String game = intent.getStringExtra("game");
        // Only an absolute path from the extra is accepted; a relative one gives null.
        return game != null && game.startsWith("/") ? game : null;
    }

    /**
     * The listed game that the frontend's URI or file name points to, or null when the file can
     * be read directly.
     */
    private Game pickedGame(Intent intent) {
        // A content URI is matched against the URI each picked copy was made from.
        final Uri data0 = intent.getData();
        // The whole URI string must match exactly, and the first list entry that matches is
        // returned.
        if (data0 != null && "content".equalsIgnoreCase(data0.getScheme())) {
            for (final Game g : Game.load(this))
                if (data0.toString().equals(
                        PickedNup.uriOf(this, new File(g.gameDir)))) return g;
        }
        final String target = pathOf(intent);
        // When no path can be resolved, the URI's last segment serves as a file name, so a content
        // URI can still find a picked copy.
        String name = target != null ? target
                : (data0 != null ? data0.getLastPathSegment() : null);
        if (name == null) return null;
        // A readable file is launched as it is; otherwise look the picked copy up by file name.
        final File candidate = new File(Frontend.normal(name));
        // Null here lets onCreate take the normal file route; without All Files access, even a
        // readable file is looked up as a picked copy.
        if (Environment.isExternalStorageManager() && candidate.canRead()) return null;
        // Only the last path component is passed, so the folder the frontend named plays no part
        // in the lookup.
        return PickedNup.byName(this, candidate.getName());
    }

    /**
     * Runs on the background thread. It reads the title ID, checks the game with ready(), and
     * hands the outcome to launchResolved on the UI thread.
     */
    private void resolveFile(File file) {
        // The title ID is read from the file itself; a read failure becomes the error shown.
        String titleId;
        String error;
        try {
            titleId = Pack.playableIdOf(file);
            error = null;
        } catch (IOException e) {
            error = GpuDriver.why(e);
            titleId = null;
        }
        final Game go = error == null ? ready(file, titleId) : null;
        // Copied into a final local so the lambda can capture it.
        final String problem = error;
        runOnUiThread(() -> launchResolved(problem, go, file));
    }

    /**
     * Launches a listed game by its title ID, or explains that it is not in the list.
     */
    private void byTitleId(final String id) {
        // The match ignores case, and the first matching entry in list order is launched.
        for (Game g : Game.load(this)) if (g.titleId.equalsIgnoreCase(id)) {
            byGame(g); return;
        }
        fail(Tx.s(R.string.err_no_game_with_title_id) + id
                + Tx.s(R.string.err_is_on_home_add_it) + getString(R.string.app_name)
                + " first, or send the game's file instead.");
    }

    /**
     * Whether a game with this title ID lives in app storage, so it can be launched without
     * All Files access.
     */
    private boolean copiedGame(String id) {
        if (id == null) return false;
        // Unlike byTitleId, this is an exact, case-sensitive match, and the game's path must lie
        // under the app storage root.
        for (final Game g : Game.load(this))
            if (g.titleId.equals(id) && CopyPlan.inApp(AppStorage.root(this), g.gameDir))
                return true;
        return false;
    }

    /**
     * An error comes first, then a ready game; anything else goes home with the file so the home
     * screen can take it.
     */
    private void launchResolved(String error, Game ready, File file) {
        if (isFinishing()) return;
        if (error != null) { fail(error); return; }
        if (ready != null) { play(ready); return; }
        home(file);
    }

    private void play(Game ready) {
        // The activity is started with NEW_TASK and the extras it reads; "frontend" marks it as
        // started from here.
        startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title_id", ready.titleId).putExtra("name", ready.name)
                .putExtra("game", ready.gameDir).putExtra("pack", ready.packDir)
                .putExtra("frontend", true));
        // The game is recorded after the activity is started and before this one finishes.
        GameReturn.remember(this, ready.titleId, ready.name, ready.gameDir, ready.packDir);
        finish();
    }

    private void home(File file) {
        // Hands the file, if any, to the home screen.
        Intent it = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only a non-null file is passed on, so byTitleId's failure route and the access failure
        // open the home screen plainly.
        if (file != null) it.putExtra("frontend_game", file.getPath());
        startActivity(it);
        finish();
    }

    /**
     * The list entry for {@code f} when it is ready to play: its pack matches, reads and has
     * nothing blocking it. A new entry is added when none matches. Returns null when the game
     * is not ready.
     */
    private Game ready(File f, String titleId) {
        // A non-null message from Profile.missing means the game cannot run, so null is returned
        // without a reason.
        String problem = Profile.missing(titleId, "This game");
        if (problem != null) return null;
        List<Game> components = Game.load(this);
        // Entries are matched by title ID, path and game key. The first match becomes the sibling,
        // whose pack is reused rather than chosen again.
        List<Integer> mine = GameList.matches(components, titleId, f.getPath(),
                Game.key(f.getPath(), titleId),
                g -> Game.key(g));
        Game sibling = mine.isEmpty() ? null : components.get(mine.get(0));
        // With no sibling, Folders.packFor picks the pack; null means there is none, so the game
        // is not ready.
        File pack = sibling != null ? new File(sibling.packDir) : Folders.packFor(this, f, titleId);
        if (pack == null) return null;
        // A title that SaveUi reports busy is refused for now.
        if (SaveUi.busy(titleId)) return null;
        Pack pk;
        try {
            pk = Pack.read(pack);
            // The pack must belong to the same title, compared without case.
            if (!pk.titleId.equalsIgnoreCase(titleId)) return null;
            // Files that Nup.isNup accepts are checked through romfsPath; all others are checked
            // through romfs. A null from either means the pack cannot serve this file.
            if (Nup.isNup(f)) { if (pk.romfsPath(f) == null) return null; }
            else if (pk.romfs(f) == null) return null;
        } catch (IOException e) {
            return null;
        }
        // Any blocking pack check or library block makes the game not ready, even when it is
        // already listed.
        if (PackCheck.blocking(this, pk, f) != null) return null;
        if (Pack.libraryBlock(pack, titleId, Prefs.layerEnv(this, titleId)) != null) return null;
        // A new entry is named after the pack, or after the title ID when the pack name is empty.
        // Game.put may replace duplicates of it in the list.
        return sibling != null ? sibling
                : Game.put(this, new Game(titleId,
                        pk.name.isEmpty() ? titleId : pk.name, f.getPath(), pack.getPath()));
    }

    private void fail(String message) {
        // Closing the dialog closes the activity.
        new PadFocus.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Tx.s(R.string.err_cannot_start_the_game)).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dlg -> finish()).show();
    }

    /** Closing the failure dialog closes the activity (GameSettings$$ExternalSyntheticLambda4). */
    static void finishOnDismiss(FrontendLaunch a, android.content.DialogInterface dlg) {
        a.finish();
    }

    /** The worker that resolves a launched file (GpuGl$$ExternalSyntheticLambda0 id 18). */
    static void resolveLaunchedFile(FrontendLaunch a, File gameFile) {
        a.resolveFile(gameFile);
    }
}
