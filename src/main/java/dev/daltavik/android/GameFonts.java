/*
 * Deploys bundled font bytes into a fonts directory and builds the DM_FONT_DIR line that points
 * the core at it. place is idempotent: it writes only when the bytes on disk differ, so it can run
 * on every launch.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The font files placed for the game, and the environment line that points the core at them.
 */
final class GameFonts {

    /** The deployed file names. */
    static final String STANDARD = "standard.ttf";
    static final String EXT = "nintendo_ext.ttf";

    /** Bundled asset paths. */
    static final String ASSET = "fonts/NotoSans-Regular-subset.ttf";
    static final String EXT_ASSET = "fonts/nintendo_ext.ttf";

    private GameFonts() {
    }

    /** The environment line that points the core at the fonts directory. */
    public static String envLine(File fontsDir) {
        return "DM_FONT_DIR=" + fontsDir.getPath();
    }

    /** Writes a font file unless the same bytes are already there; written to a .part file
     *  first, then moved into place. Returns whether anything was written. */
    public static boolean place(File fontsDir, String name, byte[] bytes) throws IOException {
        // isDirectory is checked again after mkdirs fails, so a folder created by someone else in
        // the meantime still counts as success.
        if (!fontsDir.isDirectory() && !fontsDir.mkdirs() && !fontsDir.isDirectory()) {
            throw new IOException("cannot create " + fontsDir);
        }
        File dst = new File(fontsDir, name);
        // The cheap length comparison comes first, so a file of a different size is never read.
        if (dst.isFile()
                && dst.length() == bytes.length
                && Arrays.equals(Files.readAllBytes(dst.toPath()), bytes)) {
            return false;
        }
        File part = new File(fontsDir, name + ".part");
        // The bytes go to a .part file and are then moved over dst, so a failed write leaves the
        // old font intact; a leftover .part is truncated by the next write.
        Files.write(part.toPath(), bytes);
        Files.move(part.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
