/*
 * Opens a shader library once and answers whether it holds given request hashes, caching each
 * answer for the object's life. The file stays open only when LayerGuard.entries accepts its
 * header, otherwise every query reports not covered; close releases it. verifyOnly builds on
 * covers to pick owed requests to treat as done.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The hashes a shader library covers, read from its entry table and
 * memoized per query.
 */
final class LayerKept implements Closeable {
	private final RandomAccessFile f;
	private final long n, off;
	private final Map<String, Boolean> memo = new HashMap<>();

	public LayerKept(File guest, String fp) {
		RandomAccessFile r = null, kept = null; long[] t = null;
		try { r = new RandomAccessFile(guest, "r"); t = LayerGuard.entries(r, fp); }
		catch (IOException e) {}
		// A rejected header closes the file at once, so f is null exactly when no valid table was
		// read.
		if (t == null && r != null) try { r.close(); } catch (IOException e) {}
		else kept = r;
		f = kept;
		n = t == null ? 0 : t[0]; off = t == null ? 0 : t[1];
	}

	@Override
	public void close() { try { if (f != null) f.close(); } catch (IOException e) {} }
	/**
	 * Synchronized because the memo map and the shared file position used by seek and read must
	 * not be touched by two threads at once.
	 */
	public synchronized boolean covers(String h) {
		if (f == null) return false;
		Boolean v = memo.get(h);
		if (v != null) return v;
		boolean r = false;
		// A hash that is not hexadecimal, or a read error, is memoized as not covered and is not
		// retried.
		try { r = LayerGuard.has(f, n, off, Long.parseUnsignedLong(h, 16)); }
		catch (IOException | NumberFormatException e) {}
		memo.put(h, r);
		return r;
	}
	/** Whether the library opened with a valid table. */
	public boolean ok() { return f != null; }

	/**
	 * The requests in {@code owed} that the library covers, leaving out
	 * those in {@code skip} and those paired in {@code pairs.tsv} with an
	 * owed request the library does not cover.
	 */
	public Set<String> verifyOnly(File guest, Set<String> owed, Set<String> skip) {
		Set<String> proven = new HashSet<>();
		if (f == null) return proven;
		Set<String> uncovered = new HashSet<>();
		for (String h : owed) if (!covers(h)) uncovered.add(h);
		Set<String> partners = new HashSet<>();
		File pairs = new File(guest, "pairs.tsv");
		// pairs.tsv is read only when some owed hash is uncovered; a pair counts only when both
		// sides are owed, and a covered side whose partner is uncovered is held back.
		if (!uncovered.isEmpty() && pairs.isFile()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(pairs))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] cols = line.split("\t");
					if (cols.length == 2 && owed.contains(cols[0]) && owed.contains(cols[1])) {
						if (uncovered.contains(cols[0])) partners.add(cols[1]);
						if (uncovered.contains(cols[1])) partners.add(cols[0]);
					}
				}
			} catch (IOException e) {
				return proven;
			}
		}
		for (String h : owed)
			if (covers(h) && !skip.contains(h) && !partners.contains(h)) proven.add(h);
		return proven;
	}
}
