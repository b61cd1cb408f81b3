/*
 * Runs PackService and DumpCheck directly under Robolectric on a dump folder the test makes
 * itself. The test dump goes through DumpCheck, becomes a saved Job, and the service is then
 * driven through start, pause and start again by intents, with await polling the job file while
 * the main looper is idled. A second test races four first checks of each fresh dump.
 * bindInProcess and dump are shared with other tests.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The prepare service run on its own: a full job (shaders too) on the packer, paused and resumed. */
@RunWith(RobolectricTestRunner.class)
public class PackServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Context app = RuntimeEnvironment.getApplication();

  /** The home screen's prepare card binds PackService: it runs in this process, as Android would run it. */
  static void bindInProcess(Application app) {
    // Registers the binder of a freshly created service, so any bindService to the PackService
    // component gets that binder at once.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PackService.class),
        Robolectric.buildService(PackService.class).create().get().onBind(null));
  }

  /** A dump folder of the first title the app knows: base/ with exefs/main, main.npdm and a RomFS. */
  static File dump(File root) throws IOException {
    File dump = new File(root, "game"), exefs = new File(dump, "base/exefs");
    exefs.mkdirs();
    // Minimal npdm: "META", 0x80 at 0x70, 0x20 at 0x74, "ACI0" at 0x80 and the title id at 0x90.
    byte[] npdm = new byte[0xa0];
    npdm[0] = 'M'; npdm[1] = 'E'; npdm[2] = 'T'; npdm[3] = 'A';
    npdm[0x70] = (byte) 0x80; npdm[0x74] = 0x20;
    npdm[0x80] = 'A'; npdm[0x81] = 'C'; npdm[0x82] = 'I'; npdm[0x83] = '0';
    // Parsed as unsigned, so a hex id with its top bit set still fits in the long.
    long id = Long.parseUnsignedLong(Profile.first().titleId, 16);
    // Stores the id little-endian: byte i is id shifted right by 8*i, so the lowest byte lands at
    // 0x90.
    for (int i = 0; i < 8; i++) npdm[0x90 + i] = (byte) (id >>> (8 * i));
    Files.write(new File(exefs, "main.npdm").toPath(), npdm);
    byte[] nso = new byte[0x100];
    nso[0] = 'N'; nso[1] = 'S'; nso[2] = 'O'; nso[3] = '0';
    Files.write(new File(exefs, "main").toPath(), nso);
    new File(dump, "base/romfs").mkdirs();
    Files.write(new File(dump, "base/romfs/data.arc").toPath(), new byte[16]);
    return dump;
  }

  /** Runs the main looper until the job file is in the state, the service's last word included. */
  static Job await(File file, String state, long seconds) throws Exception {
    long until = System.currentTimeMillis() + seconds * 1000;
    Job job = null;
    while (System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle();
      // Keeps the last job read so the timeout message can show its JSON.
      if (file.isFile() && state.equals((job = Job.read(file)).state())) {
        // After the state appears, a further wait and idle let the service's final messages
        // arrive, and the file is read again for the latest state.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return Job.read(file);
      }
      Thread.sleep(100);
    }
    throw new AssertionError("job not " + state + ": " + (job == null ? "none" : job.json()));
  }

  private Job job() throws Exception {
    // The second argument is false in every call here; a failed check shows its error text as the
    // assertion message.
    DumpCheck.Result r = DumpCheck.check(dump(tmp.getRoot()), false);
    assertTrue(r.error, r.ok());
    Job job = Job.create(r, AppStorage.pack(app, r.titleId));
    job.save();
    return job;
  }

  private static Intent start(Job job) {
    return new Intent(PackService.START).putExtra("job", job.file.getPath());
  }

  /** Checks of a dump never checked before, at one moment (taps on Prepare shaders): each finds the work folder, whoever made it. */
  @Test public void checksAtOnceAllFindTheWorkFolder() throws Exception {
    // A hundred rounds, each on a new dump folder, since only a dump never checked before
    // exercises the race.
    ExecutorService four = Executors.newFixedThreadPool(4);
    for (int round = 0; round < 100; round++) {
      File dump = dump(tmp.newFolder());
      // The barrier releases all four checks at the same moment; each must come back with a null
      // error.
      CyclicBarrier together = new CyclicBarrier(4);
      Callable<String> check = () -> { together.await(); return DumpCheck.check(dump, false).error; };
      for (Future<String> error : four.invokeAll(Collections.nCopies(4, check))) assertNull(error.get());
    }
    four.shutdown();
  }

  @Test public void pausedByTheUserThenResumedToAPack() throws Exception {
    Job job = job();
    // Created and started with start id 1; the later commands use 2 and 3.
    ServiceController<PackService> service = Robolectric.buildService(PackService.class, start(job)).create().startCommand(0, 1);
    Bundle[] last = new Bundle[1];
    Message hello = Message.obtain(null, 1);
    // Each reply's data bundle replaces last[0] on the main looper, so last[0] always holds the
    // service's latest word.
    hello.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> { last[0] = m.getData(); return true; }));
    new Messenger(service.get().onBind(start(job))).send(hello);
    while (!"running".equals(Job.read(job.file).stepState("rewrite"))) await(job.file, "running", 10);
    service.withIntent(new Intent(PackService.PAUSE).putExtra("from", "test")).startCommand(0, 2);
    Job paused = await(job.file, "paused", 10);
    assertEquals("user", paused.reason());
    // After a pause by the user, the last reply reports alive false, and the service has stopped
    // itself.
    assertFalse(last[0].getBoolean("alive"));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());

    service.withIntent(start(job)).startCommand(0, 3);
    Job done = await(job.file, "done", 90);
    // The last reply names the job file, which now reads done.
    assertEquals("done", Job.read(new File(last[0].getString("file"))).state());
    assertFalse(last[0].getBoolean("alive"));
    Pack pack = Pack.read(done.pack());
    assertNull(Pack.libraryProblem(done.pack(), job.titleId()));
    assertEquals(job.titleId(), pack.titleId);
    // Overall progress ends at exactly 1.0.
    assertEquals(1.0, done.overall(), 1e-9);
  }
}
