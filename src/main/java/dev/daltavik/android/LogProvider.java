/*
 * Gives other apps read-only access, through content URIs, to launch logs and digest files in the
 * app's external "logs" directory. uri builds a link from a file name, and openFile and query both
 * turn it back into a file through file(), which allows only .log or digest names directly inside
 * that directory. newest picks the most recently modified log using a LogFileFilter of kind 0,
 * which calls acceptNewest. Insert, update and delete always throw.
 */
package dev.daltavik.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

// Read-only content provider exposing the launch logs and their digest files.
public final class LogProvider extends ContentProvider {
    static final String AUTHORITY = "dev.lichii.android.logs";
    static final String DIGEST = ".digest.txt";

    public static File newest(Context context) {
        return newest(context, null);
    }

    // Newest launch log by modification time, optionally limited to names starting
    // with "<variant>-"; null when there is none.
    public static File newest(Context context, String variant) {
        // listFiles returns null when the directory cannot be listed, which is handled like an
        // empty directory.
        File[] all = dir(context).listFiles(new LogFileFilter(variant, 0));
        if (all != null && all.length != 0) {
            // max cannot be empty here, since the array was just checked to be non-empty.
            return Arrays.stream(all).max(Comparator.comparingLong(File::lastModified)).get();
        }
        return null;
    }

    public static boolean acceptNewest(String variant, File file, String name) {
        // Digest files end in ".digest.txt", so they never match; with variant "foo", "foo-1.log"
        // is accepted and "foobar.log" is not.
        return name.endsWith(".log") && (variant == null || name.startsWith(variant.concat("-")));
    }

    public static File dir(Context context) {
        File d = new File(context.getExternalFilesDir(null), "logs");
        // The directory is created on every call, so callers may list or write to it without
        // checking first.
        d.mkdirs();
        return d;
    }

    // Resolves a content URI to a log or digest file directly inside the log directory;
    // names containing a slash are refused so a crafted URI cannot reach outside it.
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // getLastPathSegment returns the decoded segment, so an encoded slash appears here as "/"
        // and is refused.
        if (name == null || name.contains("/")
                || !name.endsWith(".log") && !name.endsWith(DIGEST)) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File f = new File(dir(getContext()), name);
        if (!f.isFile()) {
            throw new FileNotFoundException(f.getPath());
        }
        return f;
    }

    public static Uri uri(File log) {
        // The name is encoded so that the decoded segment read by file() matches the file name
        // exactly.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(log.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is allowed; "rw", "w" and similar modes are refused.
        if (!"r".equals(mode)) {
            throw new SecurityException("logs are read-only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // Minimal OpenableColumns metadata so receivers can show a sensible filename and size.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        try {
            f = file(uri);
        } catch (FileNotFoundException e) {
            // An unknown or disallowed URI yields a null cursor rather than an exception.
            return null;
        }
        MatrixCursor c = new MatrixCursor(new String[] {
            android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
        c.addRow(new Object[] {f.getName(), f.length()});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
