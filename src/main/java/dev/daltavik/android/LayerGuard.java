/*
 * Holds the rules the shader-layer build uses for storage and pacing, plus readers for a shader
 * library's header and sorted entry table. quota and usage set and measure the folder's byte
 * budget, and full and noteFull keep a .quota note of an overrun between runs. entries validates
 * the header and hands {count, offset} to has, which dropCovered uses to delete request files the
 * library already answers. procs and pace turn cores, load, heat and battery into a worker count
 * and a pause or note.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Storage budget and pacing for the shader-layer build.
 */
final class LayerGuard {
	private LayerGuard() {}

	static final long QUOTA_MIN = 2L << 30, QUOTA_MAX = 2L << 30;
	/** The reserve: one twentieth of the room, at least a gibibyte. */
	static final long RESERVE_MIN = 1L << 30, RESERVE_DIV = 20;
	static final long FULL_NUM = 9, FULL_DEN = 2;
	static final float HEADROOM_WARM = 0.85f, HEADROOM_HOT = 1.00f;
	static final int BATTERY_MIN = 15;
	static final int MAX_PROCS = 3;
	/** Past this many pending jobs more workers are worth starting. */
	static final int MANY_PENDING = 150;
	/** Thermal statuses (PowerManager). */
	static final int THERMAL_LIGHT = 1, THERMAL_MODERATE = 2,
			THERMAL_SEVERE = 3, THERMAL_CRITICAL = 4;
	/** The marker noting that the folder was past its quota. */
	static final String FULL = ".quota";

	/**
	 * The build's storage budget in bytes: four and a half times the layer,
	 * at least {@link #QUOTA_MIN}, but never into the reserve of
	 * {@code used + free}. {@code free} is the partition's usable bytes,
	 * passed in so the rule is testable off-device.
	 */
	public static long quota(long used, long free, long layerLen) {
		if (used < 0) used = 0;
		if (free < 0) free = 0;
		if (layerLen < 0) layerLen = 0;
		long total = used + free;
		long wanted = Math.max(QUOTA_MIN, layerLen / 2 * 9);
		// Example: used 10 GiB, free 30 GiB, layer 1 GiB: wanted is 4.5 GiB, and the 40 GiB total
		// leaves 38 GiB after a 2 GiB reserve, so the quota is 4.5 GiB. When the total is under 1
		// GiB the outer max clamps the result to 0.
		return Math.max(0, Math.min(wanted, total - Math.max(RESERVE_MIN, total / RESERVE_DIV)));
	}

	/** The budget for a folder, measured against its partition's free space. */
	public static long quota(File dir, String fp, long used) {
		return quota(used, dir.getUsableSpace(),
				new File(new File(new File(dir, "lib"), "v-" + fp), "dmsh_vk.lib").length());
	}

	/**
	 * Bytes under a folder. With a version given, the {@code lib/} version
	 * folders of other versions are left out.
	 */
	public static long usage(File dir, String fp) {
		File[] kids = dir.listFiles();
		long total = 0;
		if (kids == null) return 0;
		for (File k : kids) {
			// lib/ is opened one level so other versions' v- folders can be skipped; entries in
			// lib/ not named v- still count.
			if (fp != null && k.getName().equals("lib") && k.isDirectory()) {
				File[] versions = k.listFiles();
				if (versions != null) {
					for (File v : versions) {
						if (!v.getName().startsWith("v-") || v.getName().equals("v-" + fp))
							total += v.isDirectory() ? usage(v) : v.length();
					}
				}
			} else {
				// Symbolic links are counted by their own length and not followed.
				total += k.isDirectory() && !Files.isSymbolicLink(k.toPath()) ? usage(k) : k.length();
			}
		}
		return total;
	}

	/** Bytes under a folder, not following symbolic links. */
	public static long usage(File dir) {
		File[] kids = dir.listFiles();
		long total = 0;
		if (kids == null) return 0;
		for (File k : kids)
			total += k.isDirectory() && !Files.isSymbolicLink(k.toPath()) ? usage(k) : k.length();
		return total;
	}

	/**
	 * Drops requests under {@code req/} that the library already covers,
	 * unless a pairing in {@code pairs.tsv} ties them to a request still open.
	 *
	 * @return how many requests were dropped
	 */
	public static int dropCovered(File dir, File lib, String fp) {
		int dropped = 0;
		// Nothing is dropped when no library is given or ShaderLibs.kept reports it as kept.
		if (lib != null && !ShaderLibs.kept(lib)) {
			File req = new File(dir, "req");
			// Request files are named by 16 hex characters plus .ctl, 20 characters in all; the
			// 16-character stem is the key looked up in the library.
			File[] ctls = req.listFiles((d, name) -> name.endsWith(".ctl") && name.length() == 20);
			if (ctls != null && ctls.length != 0) {
				TreeSet<String> pending = new TreeSet<>();
				for (File c : ctls) pending.add(c.getName().substring(0, 16));
				HashSet<String> covered = new HashSet<>();
				try (RandomAccessFile r = new RandomAccessFile(lib, "r")) {
					long[] t = entries(r, fp);
					if (t == null) return 0;
					for (String h : pending) {
						long key;
						try {
							key = Long.parseUnsignedLong(h, 16);
						} catch (NumberFormatException e) {
							continue;
						}
						if (has(r, t[0], t[1], key)) covered.add(h);
					}
				} catch (IOException e) {
					// Any read failure, of the library here or of pairs.tsv below, drops nothing.
					return 0;
				}
				if (covered.isEmpty()) return 0;
				HashSet<String> paired = new HashSet<>();
				File pairs = new File(req, "pairs.tsv");
				if (pairs.isFile()) {
					try (BufferedReader reader = new BufferedReader(new FileReader(pairs))) {
						String line;
						while ((line = reader.readLine()) != null) {
							String[] cols = line.split("\t");
							if (cols.length != 2) continue;
							// A pair is protected when either side is still open, that is pending
							// but not covered; then both names are kept, so a covered request is
							// not dropped while its partner still waits.
							boolean open0 = pending.contains(cols[0]) && !covered.contains(cols[0]);
							boolean open1 = pending.contains(cols[1]) && !covered.contains(cols[1]);
							if (!open0 && !open1) continue;
							paired.add(cols[0]);
							paired.add(cols[1]);
						}
					} catch (IOException e) {
						return 0;
					}
				}
				for (String h : covered) {
					// The .code file is removed only after its .ctl is deleted, and the count
					// reflects .ctl deletions alone.
					if (paired.contains(h) || !new File(req, h + ".ctl").delete()) continue;
					dropped++;
					new File(req, h + ".code").delete();
				}
				return dropped;
			}
		}
		return 0;
	}

	/**
	 * The entry table of a shader library: {count, offset}, or null when the
	 * header is not valid or names another version.
	 */
	public static long[] entries(RandomAccessFile file, String fp) throws IOException {
		if (file.length() < 128) return null;
		byte[] head = new byte[128];
		file.seek(0);
		file.readFully(head);
		// File magic and format version 1.
		if (u32(head, 0) == 1263948621L && u32(head, 4) == 1L) {
			int end;
			// The version text sits in bytes 40 to 55, ending at the first zero byte or after 16
			// bytes; a null fp skips the version test.
			for (end = 40; end < 56 && head[end] != 0; end++) {}
			if (fp != null && !fp.equals(new String(head, 40, end - 40, StandardCharsets.US_ASCII)))
				return null;
			long count = u32(head, 72);
			long off = u32(head, 76);
			// The table must start past the 128-byte header and its 64-byte entries must end
			// within the file.
			if (off >= 128 && 64 * count + off <= file.length()) {
				ShaderLibs.Header header = new ShaderLibs.Header();
				header.entryCount = count;
				header.entryOff = off;
				header.bindCount = u32(head, 80);
				header.bindOff = u32(head, 84);
				header.modCount = u32(head, 88);
				header.modOff = u32(head, 92);
				header.blobOff = u32(head, 96) | u32(head, 100) << 32;
				header.blobSize = u32(head, 104) | u32(head, 108) << 32;
				// A non-null answer from ShaderLibs.tableProblem rejects the header even when the
				// checks above passed.
				if (ShaderLibs.tableProblem(header, file.length()) != null) return null;
				return new long[]{count, off};
			}
		}
		return null;
	}

	/**
	 * The noted usage and the current quota when the folder's {@link #FULL}
	 * note still exceeds it, else null.
	 */
	public static long[] full(File dir, String fp, long free) {
		File note = new File(dir, FULL);
		if (!note.isFile()) return null;
		try {
			// The note's first tab-separated field is the usage noteFull wrote; a missing, empty
			// or non-numeric field ends in null through the caught RuntimeException.
			long used = Long.parseLong(new String(Files.readAllBytes(note.toPath()), StandardCharsets.US_ASCII)
					.trim().split("\t")[0]);
			// The quota is recomputed with the current free space, so a note stays in force only
			// while the noted usage is still above it.
			long quota = quota(used, free < 0 ? dir.getUsableSpace() : free,
					new File(new File(new File(dir, "lib"), "v-" + fp), "dmsh_vk.lib").length());
			if (used > quota) return new long[]{used, quota};
		} catch (IOException | RuntimeException e) {}
		return null;
	}

	/** Binary search of the 64-byte entries, keyed by their first eight bytes (little-endian, unsigned). */
	public static boolean has(RandomAccessFile file, long count, long off, long key) throws IOException {
		// With count 0, hi starts at -1 and the loop never runs; the entries must be sorted by
		// unsigned key for a match to be found.
		long hi = count - 1;
		byte[] bs = new byte[8];
		long lo = 0;
		while (lo <= hi) {
			// Shift binds looser than addition, so this is (lo + hi) >>> 1; the unsigned shift
			// keeps the midpoint positive.
			long mid = lo + hi >>> 1;
			file.seek(64 * mid + off);
			file.readFully(bs);
			long v = 0;
			// Bytes are taken from the last to the first so byte 0 ends as the lowest, giving the
			// little-endian value.
			for (int i = 7; i >= 0; i--) v = v << 8 | bs[i] & 0xff;
			int c = Long.compareUnsigned(v, key);
			if (c == 0) return true;
			if (c < 0) lo = mid + 1;
			else hi = mid - 1;
		}
		return false;
	}

	/** Writes the {@link #FULL} note while usage exceeds the quota, removes it otherwise. */
	public static void noteFull(File dir, long used, long quota) {
		File note = new File(dir, FULL);
		if (used <= quota) {
			note.delete();
			return;
		}
		try {
			// Writes used and quota separated by a tab, the layout full reads back; a failed write
			// is ignored.
			Files.write(note.toPath(), (used + "\t" + quota + "\n").getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {}
	}

	/** How many worker processes to run. */
	public static int procs(int cores, int running, int pendingWhole, float headroom) {
		// Example: 8 cores, none running, 200 pending, headroom 0.5 gives max(2, min(3, 4)) = 3;
		// with 10 pending it gives 2 since none runs yet, and 1 once one runs. Fewer than 6 cores
		// always gives 1.
		boolean many = cores >= 6 && pendingWhole >= MANY_PENDING;
		// A NaN headroom compares false, so an unknown reading never counts as over budget.
		boolean overBudget = headroom >= HEADROOM_WARM;
		if (many && running < MAX_PROCS && !overBudget) return Math.max(2, Math.min(MAX_PROCS, cores / 2));
		if (cores >= 6 && running < 1)
			return 2;
		return 1;
	}

	public static String WARM_NOTE() { return Words.s("game_layer_phone_is_warm", "phone is warm"); }

	public static String HOT_NOTE() { return Words.s("game_layer_phone_is_hot_1_worker", "phone is hot: 1 worker"); }

	/** A pacing verdict: a reason to pause, or null, and a note to show, or null. */
	public static final class Pace { final String pause, note; public Pace(String p, String n) { pause = p; note = n; } }

	/**
	 * The pacing verdict for a sample: a pause on low battery while not
	 * charging, otherwise a note when the phone is warm or hot.
	 */
	public static Pace pace(int thermal, float headroom, int battery, boolean charging,
			int pending, long free) {
		// A negative battery level is taken as unknown and never pauses; charging also lifts the
		// pause.
		if (battery >= 0 && battery < BATTERY_MIN && !charging)
			return new Pace("battery low", null);
		if (thermal >= THERMAL_SEVERE) return new Pace(null, HOT_NOTE());
		// At moderate heat the headroom picks between the hot and warm notes; a NaN headroom
		// always gives the warm note.
		if (thermal >= THERMAL_MODERATE)
			return new Pace(null, headroom >= HEADROOM_HOT ? HOT_NOTE() : WARM_NOTE());
		return new Pace(null, null);
	}

	/** Why the build must pause, or null to build on. */
	public static String pauseReason(int thermal, int battery, boolean charging) {
		// Only the pause is read, so headroom, pending and free get values that cannot change it.
		return pace(thermal, Float.NaN, battery, charging, 0, Long.MAX_VALUE).pause;
	}

	/** The sentence a paused build shows. */
	public static String pausedText(String reason) {
		return "Shader build paused (" + reason + ")";
	}

	/** An unsigned little-endian 32-bit value. */
	private static long u32(byte[] bs, int i) {
		// Each byte is masked to a long before shifting, so values at or above 2^31 stay positive.
		long low = bs[i] & 0xffL | (bs[i + 1] & 0xffL) << 8 | (bs[i + 2] & 0xffL) << 16;
		return (bs[i + 3] & 0xffL) << 24 | low;
	}

	/** The request-file filter (Nacp$$ExternalSyntheticLambda0 id 5): 16 hex characters plus .ctl. */
	static boolean isRequestFile(File d, String name) {
		return name.endsWith(".ctl") && name.length() == 20;
	}
}
