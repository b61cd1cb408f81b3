/*
 * Manages the per-version shader layer folders under a pack's lib/ folder. resolve picks the pack
 * folder, preferring shaders/layer/ under a root and moving the legacy shader_layer/ into it
 * through migrate. tidy then runs three passes in order over the v- folders: stray .tmp files of
 * any version, then other versions untouched longer than OTHER_KEEP_MS, then the coldest remaining
 * others until the pack fits the LayerGuard quota.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Layout of the {@code layer/} folder: one {@code lib/v-<version>/} per
 * version, each holding that version's shader layer.
 */
final class LayerDir {
	static final String NAME = "layer", TEMP_NAME = "shader_layer";
	/**
	 * How long a version other than the running one keeps its layer before
	 * {@link #tidy} reclaims it: 30 days untouched.
	 */
	static final long OTHER_KEEP_MS = 30L * 24 * 3600 * 1000;

	private LayerDir() {}

	/** Whether an entry under {@code lib/} is a version folder. */
	private static boolean isVersionDir(File f) {
		return f.isDirectory() && f.getName().startsWith("v-");
	}

	/** The tidy filter (Nacp$$ExternalSyntheticLambda0 id 4). */
	static boolean acceptsTmpName(File dir, String name) {
		return isTmpName(dir, name);
	}

	private static boolean isTmpName(File dir, String name) {
		// The folder argument is required by the FilenameFilter shape used in tidy and is not
		// consulted.
		return name.endsWith(".tmp");
	}

	/**
	 * Moves the legacy folder to {@code dst} when {@code dst} is missing or
	 * empty. A populated {@code dst} keeps its contents.
	 *
	 * @return whether the legacy folder was moved
	 */
	public static boolean migrate(File legacy, File dst) {
		// list returns null when dst is missing or not a folder, so only an existing empty folder
		// reaches the delete below; a missing dst goes straight to the rename.
		String[] old = dst.list();
		if (old != null && old.length > 0) return false;
		if (!legacy.isDirectory()) return false;
		// The empty folder is removed first so the rename can take its name; if that delete fails
		// nothing moves.
		if (old != null && !dst.delete()) return false;
		if (legacy.renameTo(dst)) return true;
		// The empty destination was removed for the rename; put it back.
		dst.mkdirs();
		return false;
	}

	/**
	 * Where the packs live: {@code shaders/layer/} under {@code root} when it
	 * exists or can be made and is writable, else the legacy
	 * {@code shader_layer/} in {@code pack}. An existing legacy folder is
	 * carried over to the new place.
	 */
	public static File resolve(File root, File pack) {
		File legacy = new File(pack, TEMP_NAME);
		File dst = new File(new File(root, "shaders"), NAME);
		// mkdirs returns false when the folder already exists, so the second isDirectory accepts a
		// folder made between the first check and mkdirs; an existing folder that is not writable
		// also falls back to the legacy one.
		if (!dst.isDirectory() && !dst.mkdirs() && !dst.isDirectory()
				|| !dst.canWrite()) return legacy;
		if (legacy.isDirectory()) migrate(legacy, dst);
		return dst;
	}

	/**
	 * A version folder's most recent change, for the age test: the folder's
	 * own mtime or that of the files a build or a run leaves in it.
	 */
	public static long touched(File dir) {
		// lastModified gives 0 for a missing file, so absent markers never raise the result above
		// the folder's own time.
		long t = dir.lastModified();
		for (String m : new String[]{"dmsh_vk.lib", "built.tsv",
				"layer_state.json", "results"})
			t = Math.max(t, new File(dir, m).lastModified());
		return t;
	}

	/** Whether a folder is not the pack's legacy {@code shader_layer/}. */
	public static boolean inPack(File dir, File pack) {
		return !dir.equals(new File(pack, TEMP_NAME));
	}

	/**
	 * Removes unfinished files of a stopped build, other versions' layers
	 * unused for {@link #OTHER_KEEP_MS}, and, coldest first, other versions'
	 * layers while the folder is past its quota. Does nothing during a build.
	 *
	 * @return a note of what was removed, empty when nothing was
	 */
	public static String tidy(File pack, String active) {
		return tidy(pack, active, System.currentTimeMillis(), -1);
	}

	public static String tidy(File pack, String active, long now, long free) {
		// No pass runs while LayerPending reports a build in progress, so files it is writing are
		// left alone.
		if (LayerPending.building(pack, now)) return "";
		File lib = new File(pack, "lib");
		File[] versions = lib.listFiles(LayerDir::isVersionDir);
		if (versions == null) return "";
		int reclaimed = 0;
		for (File d : versions) {
			// Unfinished files left by a stopped build.
			File v = new File(d, "dmsh_vk.lib.tmp");
			if (v.delete()) reclaimed++;
			File[] r = new File(d, "results").listFiles(LayerDir::isTmpName);
			if (r != null) for (File f : r) if (f.delete()) reclaimed++;
		}
		List<File> others = new ArrayList<>();
		for (File d : versions) if (!d.getName().equals("v-" + active)) others.add(d);
		// Sorted ascending by touched time, so the coldest folders come first in both the age pass
		// and the quota pass.
		others.sort(Comparator.comparingLong(LayerDir::touched));
		int stale = 0;
		for (Iterator<File> it = others.iterator(); it.hasNext(); ) {
			File d = it.next();
			// it.remove keeps folders already deleted out of the quota pass below.
			if (now - touched(d) > OTHER_KEEP_MS) { deleteTree(d); it.remove(); stale++; }
		}
		// Past the quota the coldest other versions go first; the running
		// version's folder is never removed here.
		int squeezed = 0;
		if (!others.isEmpty()) {
			// used leaves out other versions' folders, so the quota is sized as if only the
			// running version were kept, while remaining counts everything and drops with each
			// removal. Example: remaining 6 GiB, quota 4 GiB, coldest others 1.5 GiB then 1 GiB:
			// 4.5 GiB is still over, 3.5 GiB stops the loop.
			long used = LayerGuard.usage(pack, active);
			long remaining = LayerGuard.usage(pack, null);
			// A negative free means the partition's usable space is read now; the layer length is
			// the running version's library, 0 when it is missing.
			long quota = LayerGuard.quota(used, free >= 0 ? free : pack.getUsableSpace(),
					new File(new File(lib, "v-" + active), "dmsh_vk.lib").length());
			for (File d : others) {
				if (remaining <= quota) break;
				remaining -= LayerGuard.usage(d);
				deleteTree(d);
				squeezed++;
			}
		}
		StringBuilder sb = new StringBuilder();
		if (reclaimed > 0) sb.append("removed ").append(reclaimed)
				.append(" unfinished file").append(reclaimed == 1 ? "" : "s")
				.append(" of a stopped build");
		if (stale > 0) {
			sb.append(sb.length() > 0 ? "; " : "").append("removed ").append(stale)
					.append(" other version").append(stale == 1 ? "'s" : "s'")
					.append(" layer, unused for 30 days");
		}
		if (squeezed > 0) {
			sb.append(sb.length() > 0 ? "; " : "").append("removed ").append(squeezed)
					.append(" other version").append(squeezed == 1 ? "'s" : "s'")
					.append(" layer: the folder was past its quota");
		}
		return sb.toString();
	}

	private static void deleteTree(File dir) {
		// Children go first because File.delete removes only empty folders; failed deletes are
		// ignored.
		File[] kids = dir.listFiles();
		if (kids != null) for (File k : kids) deleteTree(k);
		dir.delete();
	}
}
