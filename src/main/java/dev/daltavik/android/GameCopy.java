/*
 * Copies a game into app storage from a folder picked in the system tree picker or from one
 * .nup/.nsp document. The copy runs on a background thread while a non-cancelable dialog shows
 * progress and a Stop button. pickTree launches the picker, activityResult takes the returned
 * tree, and copyNup handles a single document; all of these go through start. The worker lists the
 * source into Items and checks the name, any existing copy and the free space. It then writes
 * everything under a part path and renames that to the final name. A static flag allows one copy
 * at a time.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class GameCopy {
    /**
     * Request code for the tree picker; activityResult compares against the literal 50, so both
     * must change together.
     */
    static final int PICK_TREE = 50;
    /**
     * Set before the worker starts and cleared by the worker in a finally block; volatile so that
     * start and running() on the UI thread see the worker's clear.
     */
    private static volatile boolean running;

    private GameCopy() {
    }

    /**
     * One source document to copy: its content URI, its path relative to the picked folder (empty
     * for a single file), and its reported size, 0 when unknown.
     */
    public static final class Item {
        final String rel;
        final long size;
        final Uri uri;

        public Item(Uri uri, String rel, long size) {
            this.uri = uri;
            this.rel = rel;
            this.size = size;
        }
    }

    /**
     * The result comes back through activityResult with request code PICK_TREE.
     */
    public static void pickTree(MainActivity mainActivity) {
        // read access, kept across restarts
        mainActivity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), PICK_TREE);
    }

    /**
     * Returns false for any other request code so the caller can try other handlers; for PICK_TREE it
     * always returns true once the copy has been started.
     */
    public static boolean activityResult(MainActivity mainActivity, int requestCode, Intent intent) {
        if (requestCode != PICK_TREE) {
            return false;
        }
        // Expects a non-null intent carrying the picked tree URI.
        Uri data = intent.getData();
        try {
            // A SecurityException is swallowed, so the copy still proceeds with whatever access
            // the picker granted.
            mainActivity.getContentResolver().takePersistableUriPermission(data, 1);
        } catch (SecurityException e) {
        }
        start(mainActivity, data, true);
        return true;
    }

    /**
     * Copies one document rather than a tree; the worker thread checks that its name ends in .nup
     * or .nsp.
     */
    public static void copyNup(MainActivity mainActivity, Uri uri) {
        start(mainActivity, uri, false);
    }

    public static boolean running() {
        return running;
    }

    /**
     * Deletes only when CopyPlan judges the path a copy under the app's storage root; otherwise
     * returns false without touching anything, and returns true only if the file is gone
     * afterwards.
     */
    public static boolean deleteCopy(Context context, File file) {
        if (!CopyPlan.isCopy(AppStorage.root(context), file.getPath())) {
            return false;
        }
        deleteTree(file);
        return !file.exists();
    }

    /**
     * Builds and shows the dialog and sets window flags before handing off to the worker thread,
     * so it is meant to be called from the UI thread.
     */
    private static void start(final MainActivity mainActivity, final Uri uri, final boolean fromTree) {
        // A second request while a copy is in progress is reported as an error and dropped.
        if (running) {
            mainActivity.error(Tx.s(R.string.prepare_a_copy_is_already_running));
            return;
        }
        final ContentResolver contentResolver = mainActivity.getContentResolver();
        final File games = CopyPlan.games(AppStorage.root(mainActivity));
        final TextView textViewSmall = Ui.small(mainActivity, Tx.s(R.string.prepare_reading_the_list_of_files));
        textViewSmall.setTextSize(15.0f);
        // A one-element array, so the Stop listener and the worker share a mutable flag; the
        // worker polls it per listed entry and per buffer read.
        final boolean[] stop = {false};
        // Non-cancelable, so back presses and outside taps cannot close it; only the Stop button
        // or the worker's completion does.
        final AlertDialog dialog = Ui.sheet(mainActivity, Tx.s(R.string.prepare_copy_into_the_app), textViewSmall).setNegativeButton(Tx.s(R.string.common_stop), new GameCopy$$ExternalSyntheticLambda0(stop, 0)).setCancelable(false).show();
        // keep the screen on while copying
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set before the thread starts, so any start call made in the meantime is refused.
        running = true;
        new Thread(() -> {
            File target = null;
            File part = null;
            String error = null;
            try {
                try {
                    ArrayList<Item> items = new ArrayList<>();
                    String name;
                    if (fromTree) {
                        String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                        // The picked folder's own display name becomes the name of the copy under
                        // games.
                        name = CopyPlan.safeName(displayName(contentResolver, DocumentsContract.buildDocumentUriUsingTree(uri, treeDocumentId)));
                        if (name == null) {
                            throw new IOException("the folder has no name the app can use");
                        }
                        // Starts the recursive walk with an empty prefix, so top-level items get
                        // bare relative paths.
                        list(contentResolver, uri, treeDocumentId, "", items, stop);
                    } else {
                        name = CopyPlan.safeName(displayName(contentResolver, uri));
                        if (name == null) {
                            throw new IOException("the file has no name the app can use");
                        }
                        if (Nup.extOf(name) == null) {
                            throw new IOException(name + " is not a .nup or .nsp file (its name must end in \".nup\" or \".nsp\", lower case)");
                        }
                        // A single-file Item has an empty rel, which later makes part itself the
                        // output file.
                        items.add(new Item(uri, "", size(contentResolver, uri)));
                    }
                    File dest = new File(games, name);
                    // Data goes to part first and is renamed to dest only at the end, so the
                    // presence of dest implies a finished copy.
                    part = CopyPlan.partOf(dest);
                    // An existing copy is never overwritten; the user must remove it first.
                    if (dest.exists()) {
                        throw new IOException("a copy named " + name + " is already in the app (" + dest + Tx.s(R.string.prepare_remove_that_game_with_its));
                    }
                    long total = 0;
                    for (Item item : items) {
                        // Negative sizes count as 0, and documents of unknown size add nothing to
                        // the space estimate.
                        total += Math.max(0L, item.size);
                    }
                    if (!games.isDirectory() && !games.mkdirs()) {
                        throw new IOException("cannot make " + games);
                    }
                    // CopyPlan.fits returns null when the total fits the usable space; otherwise
                    // it returns the message used as the error.
                    String fits = CopyPlan.fits(total, games.getUsableSpace());
                    if (fits != null) {
                        throw new IOException(fits);
                    }
                    // Clears leftovers from an earlier interrupted copy before writing.
                    deleteTree(part);
                    byte[] buffer = new byte[1048576];
                    long copied = 0;
                    long reported = 0;
                    for (Item item : items) {
                        // For a tree, part is a directory and each item goes to part/rel; for a
                        // single file, part is itself the output file.
                        File outFile = fromTree ? new File(part, item.rel) : part;
                        File parentFile = outFile.getParentFile();
                        if (parentFile != null && !parentFile.isDirectory() && !parentFile.mkdirs()) {
                            throw new IOException("cannot make " + parentFile);
                        }
                        long fileBytes = 0;
                        try (InputStream input = contentResolver.openInputStream(item.uri);
                             OutputStream output = new FileOutputStream(outFile)) {
                            if (input == null) {
                                throw new IOException("cannot open " + item.rel);
                            }
                            while (true) {
                                int read = input.read(buffer);
                                // A read of 0 bytes also ends the loop, the same as end of stream.
                                if (read <= 0) {
                                    break;
                                }
                                // Checked after each read, so a stop takes effect within one 1 MiB
                                // buffer; throwing here sends control to the catch, which deletes
                                // part.
                                if (stop[0]) {
                                    throw new IOException("stopped");
                                }
                                output.write(buffer, 0, read);
                                copied += read;
                                fileBytes += read;
                                // update the progress text every 64 MiB
                                if (copied - reported > 67108864L) {
                                    // Example: with 200 MiB copied and 136 MiB last reported, the
                                    // difference is exactly 64 MiB, which is not greater than the
                                    // threshold, so the update waits for a later read.
                                    final String text = progress(name, copied, total, item.rel);
                                    mainActivity.runOnUiThread(() -> setProgressText(textViewSmall, text));
                                    reported = copied;
                                }
                            }
                        }
                        // CopyPlan.shortBy checks the announced size against the bytes written and
                        // returns a message, or null when it accepts the count; it names the item
                        // by its rel, or by the copy name for a single file.
                        String shortBy = CopyPlan.shortBy(item.size, fileBytes, item.rel.isEmpty() ? name : item.rel);
                        if (shortBy != null) {
                            throw new IOException(shortBy);
                        }
                    }
                    // The rename is the commit point; if it fails, the catch deletes part, so no
                    // partial copy is left under dest.
                    if (!part.renameTo(dest)) {
                        throw new IOException("cannot rename " + part + " to " + dest);
                    }
                    target = dest;
                    // Records the source URI under a key derived from the copy's name; commit
                    // writes synchronously, which runs here on the worker thread.
                    Prefs.of(mainActivity).edit().putString("copied_from_" + dest.getName(), uri.toString()).commit();
                } catch (IOException | RuntimeException e) {
                    error = e.getMessage();
                    if (part != null) {
                        deleteTree(part);
                    }
                }
            } finally {
                // Cleared before the result is posted, so a new copy can already be started when
                // the UI sees the result.
                running = false;
            }
            final File result = target;
            final String message = error;
            // target is non-null only on success; the UI callback picks the success or error path
            // from that alone.
            mainActivity.runOnUiThread(() -> finishCopy(mainActivity, dialog, result, message));
        }, "game-copy").start();
    }

    /**
     * Static entry points that forward to the private handlers below, called from listener and
     * Runnable objects.
     */
    public static void onCopyFinished(MainActivity mainActivity, AlertDialog alertDialog, File file, String message) {
        finishCopy(mainActivity, alertDialog, file, message);
    }

    public static void onStopClick(boolean[] stop, DialogInterface dialogInterface, int which) {
        requestStop(stop, dialogInterface, which);
    }

    public static void updateProgress(TextView textView, String text) {
        setProgressText(textView, text);
    }

    /**
     * Only raises the flag; the worker notices it at its next check and does the cleanup itself.
     */
    private static void requestStop(boolean[] stop, DialogInterface dialogInterface, int which) {
        stop[0] = true;
    }

    private static void setProgressText(TextView textView, String text) {
        textView.setText(text);
    }

    /**
     * Clears keep-screen-on even when the activity is gone, then skips the dialog and the
     * callbacks for a destroyed activity.
     */
    private static void finishCopy(MainActivity mainActivity, AlertDialog alertDialog, File file, String message) {
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mainActivity.isDestroyed()) {
            return;
        }
        alertDialog.dismiss();
        if (file != null) {
            mainActivity.copied(file);
        } else {
            mainActivity.error(Tx.s(R.string.err_not_copied, message));
        }
    }

    /**
     * Returns the first row's display name, or null when the query yields no cursor or no rows;
     * the cursor is closed on both the normal and the failing path.
     */
    private static String displayName(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = contentResolver.query(uri, new String[]{"_display_name"}, null, null, null);
        String name = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Throwable e) {
                try {
                    cursor.close();
                } catch (Throwable e1) {
                    e.addSuppressed(e1);
                }
                throw e;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    /**
     * Same pattern as displayName; a missing row or a null column gives 0.
     */
    private static long size(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = contentResolver.query(uri, new String[]{"_size"}, null, null, null);
        long size = 0L;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    size = cursor.getLong(0);
                }
            } catch (Throwable e) {
                try {
                    cursor.close();
                } catch (Throwable e1) {
                    e.addSuppressed(e1);
                }
                throw e;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return size;
    }

    /**
     * Depth-first listing: directories recurse with their rel as the new prefix, for example
     * sub/file.bin. Other documents become Items, and any name that CopyPlan.safeName rejects
     * fails the whole listing.
     */
    private static void list(ContentResolver contentResolver, Uri uri, String documentId, String prefix, List<Item> list, boolean[] stop) throws IOException {
        Cursor cursor = contentResolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId), new String[]{"document_id", "_display_name", "mime_type", "_size"}, null, null, null);
        try {
            if (cursor == null) {
                throw new IOException("cannot list " + (prefix.isEmpty() ? "the folder" : prefix));
            }
            while (cursor.moveToNext()) {
                // Stop is honored during listing too, checked once per entry.
                if (stop[0]) {
                    throw new IOException("stopped");
                }
                String childId = cursor.getString(0);
                String rel = CopyPlan.safeName(cursor.getString(1));
                String mimeType = cursor.getString(2);
                if (rel == null) {
                    throw new IOException("a file in " + (prefix.isEmpty() ? "the folder" : prefix) + Tx.s(R.string.prepare_has_a_name_the_app) + cursor.getString(1));
                }
                if (!prefix.isEmpty()) {
                    rel = prefix + "/" + rel;
                }
                if ("vnd.android.document/directory".equals(mimeType)) {
                    list(contentResolver, uri, childId, rel, list, stop);
                } else {
                    // A null size column records 0.
                    list.add(new Item(DocumentsContract.buildDocumentUriUsingTree(uri, childId), rel, cursor.isNull(3) ? 0L : cursor.getLong(3)));
                }
            }
            // On success the cursor is closed here; on failure the catch closes it, and a null
            // cursor skips the close and rethrows.
            cursor.close();
        } catch (Throwable e) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e1) {
                    e.addSuppressed(e1);
                }
            }
            throw e;
        }
    }

    /**
     * Integer percent: 3 GiB copied of 12 GiB gives 3·100/12 = 25; a total of 0 shows 0 instead of
     * dividing by zero.
     */
    private static String progress(String name, long copied, long total, String rel) {
        return Tx.s(R.string.prepare_copying_progress, name, CopyPlan.gib(copied), CopyPlan.gib(total), total > 0 ? (int) ((copied * 100) / total) : 0, rel);
    }

    /**
     * Deletes children first because File.delete cannot remove a non-empty directory. Failures are
     * ignored, so callers check exists() afterwards where it matters.
     */
    private static void deleteTree(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
