/*
 * Drives CropActivity under Robolectric with native graphics and checks the result code it sets,
 * once for a real PNG and once for a .png file that holds text. Both tests launch it through
 * start, which passes the image's Uri as data and an "id" extra. The saved cover is then looked up
 * in the app's files dir, under covers/ plus Covers.key of that same id.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The cover cropper answers Covers with 1 for a saved cover and 2 for an image it cannot read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    /**
     * Each test gets fresh files, and they are deleted after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<CropActivity> start(File image) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .setData(Uri.fromFile(image)).putExtra("id", "0100ABCD00000000");
        // setup runs the lifecycle through to resumed before returning, so an image that cannot be
        // read has already been answered when the test reads the result code.
        return Robolectric.buildActivity(CropActivity.class, i).setup().visible();
    }

    @Test
    public void savedCoverAnswersOne() throws Exception {
        File png = tmp.newFile("big.png");
        // A 4:3 image, so a square result shows a crop took place; the asserts below expect each
        // side to come out as exactly Covers.MAX.
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropActivity a = start(png).get();
        a.save();
        assertEquals(CropActivity.SAVED, shadowOf(a).getResultCode());
        // This path must match where CropActivity writes, keyed by the same id the intent carried.
        File cover = new File(a.getFilesDir(), "covers/" + Covers.key("0100ABCD00000000"));
        assertTrue(cover.isFile());
        // The square cut is held to Covers.MAX a side.
        byte[] jpeg = Files.readAllBytes(cover.toPath());
        Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(Covers.MAX, saved.getWidth());
        assertEquals(Covers.MAX, saved.getHeight());
    }

    @Test
    public void unreadableImageAnswersTwo() throws Exception {
        File junk = tmp.newFile("notes.png");
        // Text bytes, so decoding fails despite the .png name.
        Files.write(junk.toPath(), "not a picture".getBytes());
        Activity a = start(junk).get();
        assertEquals(CropActivity.UNREADABLE, shadowOf(a).getResultCode());
        // Finishing shows the activity closed itself after setting UNREADABLE.
        assertTrue(a.isFinishing());
    }
}
