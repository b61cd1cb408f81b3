/*
 * Reads the app's own releases from the GitHub releases API and picks the one to offer. list reads
 * one page of releases of a Source into Release records, find picks the newest release that the
 * update channel admits and that is newer than the running build, with the APK asset of this
 * build's variant, and download streams that asset into a file, honouring a stop flag and checking
 * the size and the SHA-256 digest the API states. kind, channel and skipsHotfix hold the rules for
 * release kinds ("major", "hotfix", "critical", "preview") and channels ("stable", "major",
 * "preview").
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.LongConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's releases on GitHub, the channel rules, and the APK download. */
final class UpdateCheck {

    /** Set at startup: true only in the Android 12 build, which takes the APK named for it. */
    static boolean android12;

    /** The repository the app's releases are published in. */
    static final String REPO = "example-dev/BananaNative";

    /** Channel ids, in the order the channel picker lists them. */
    static final String[] CHANNELS = {"stable", "major", "preview"};

    private UpdateCheck() {}

    /** Where releases come from: a GitHub repository, and the hosts its pictures may come from. */
    static final class Source {
        final String name;
        final String repo;
        final List<String> hosts;

        Source(String name, String repo, List<String> hosts) {
            this.name = name;
            this.repo = repo;
            this.hosts = hosts;
        }

        /** Whether a picture of the notes may be fetched from this host. */
        boolean allows(String host) {
            return host != null && hosts.contains(host.toLowerCase(Locale.ROOT));
        }
    }

    /** One file of a release; digest is the API's "sha256:<hex>" or null. */
    static final class Asset {
        final String name;
        final String url;
        final long size;
        final String digest;

        Asset(String name, String url, long size, String digest) {
            this.name = name;
            this.url = url;
            this.size = size;
            this.digest = digest;
        }
    }

    static final class Release {
        final String tag;
        final boolean draft;
        final boolean prerelease;
        final String body;
        final List<Asset> assets;
        final Source source;

        Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets, Source source) {
            this.tag = tag;
            this.draft = draft;
            this.prerelease = prerelease;
            this.body = body;
            this.assets = assets;
            this.source = source;
        }
    }

    /** A release newer than the running build, with the APK to install and the channel it was found on. */
    static final class Update {
        final Release release;
        final int[] version;
        final Asset apk;
        final String channel;

        Update(Release release, int[] version, Asset apk, String channel) {
            this.release = release;
            this.version = version;
            this.apk = apk;
            this.channel = channel;
        }

        /** The version as shown: the tag without its leading v, such as "0.3.56-hotfix". */
        String label() {
            return release.tag.replaceFirst("^[vV]", "");
        }
    }

    static Source github(String repo) {
        return new Source("GitHub", repo, Arrays.asList("github.com", "raw.githubusercontent.com",
                "user-images.githubusercontent.com", "private-user-images.githubusercontent.com",
                "objects.githubusercontent.com", "camo.githubusercontent.com"));
    }

    /**
     * "preview" for a pre-release or a tag ending in -preview, else the tag's suffix when it is a
     * known kind ("v1.2-hotfix" gives "hotfix"), else "major".
     */
    static String kind(Release release) {
        int dash = release.tag.indexOf('-');
        String kind = BuildKind.of(release.tag, release.prerelease ? "preview"
                : dash > 0 ? release.tag.substring(dash + 1) : "");
        return kind.isEmpty() ? "major" : kind;
    }

    /** Size in MB with one decimal, such as "112.5 MB". */
    static String mb(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * The channel in force: a known stored one, else "major" when the legacy hotfix switch was
     * turned off, else "stable".
     */
    static String channel(String storedChannel, Boolean legacyHotfixUpdates) {
        if (storedChannel != null && Arrays.asList(CHANNELS).contains(storedChannel)) return storedChannel;
        return Boolean.FALSE.equals(legacyHotfixUpdates) ? "major" : "stable";
    }

    /** The "major" channel leaves hotfixes out; critical builds are offered on every channel. */
    static boolean skipsHotfix(String channel) {
        return "major".equals(channel);
    }

    /** Whether a channel offers releases of this kind. */
    static boolean admits(String channel, String kind) {
        if ("preview".equals(kind)) return "preview".equals(channel);
        return !"hotfix".equals(kind) || !skipsHotfix(channel);
    }

    /** The numbers of a tag or version: "v0.3.56-hotfix" gives {0, 3, 56}; none gives {}. */
    static int[] version(String tag) {
        String[] parts = BuildKind.base(tag.trim().replaceFirst("^[vV]", "")).split("\\.");
        int[] out = new int[parts.length];
        int n = 0;
        for (String p : parts) {
            if (!p.matches("\\d{1,9}")) break;
            out[n++] = Integer.parseInt(p);
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Positive when (a, kindA) is the later build. Numbers decide first; for equal numbers a
     * preview comes before the major build, and a hotfix or critical build after it.
     */
    static int compare(int[] a, String kindA, int[] b, String kindB) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return Integer.compare(rank(kindA), rank(kindB));
    }

    private static int rank(String kind) {
        return "preview".equals(kind) ? 0 : BuildKind.isHotfix(kind) ? 2 : 1;
    }

    /** The APK of this build's variant in a release, or null. */
    static Asset apk(Release release) {
        for (Asset a : release.assets) {
            String n = a.name.toLowerCase(Locale.ROOT);
            if (n.endsWith(".apk") && n.contains("android12") == android12 && a.url.startsWith("https://")) return a;
        }
        return null;
    }

    /**
     * The newest release on the channel that is later than the running build and carries an APK
     * for this variant, or null when there is none.
     */
    static Update find(Source source, String channel, String running, String runningKind)
            throws IOException, JSONException {
        int[] have = version(running);
        Update best = null;
        for (Release r : list(source)) {
            String kind = kind(r);
            int[] v = version(r.tag);
            Asset apk = apk(r);
            if (r.draft || apk == null || v.length == 0 || !admits(channel, kind)
                    || compare(v, kind, have, runningKind) <= 0) continue;
            if (best == null || compare(v, kind, best.version, kind(best.release)) > 0) {
                best = new Update(r, v, apk, channel);
            }
        }
        return best;
    }

    /** One page of the repository's releases, in the API's order. */
    static List<Release> list(Source source) throws IOException, JSONException {
        HttpsURLConnection c = open("https://api.github.com/repos/" + source.repo
                + "/releases?per_page=30", "application/vnd.github+json");
        String json;
        try (InputStream in = c.getInputStream()) {
            json = new String(Streams.readAll(in), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        List<Release> out = new ArrayList<>();
        JSONArray releases = new JSONArray(json);
        for (int i = 0; i < releases.length(); i++) {
            JSONObject rel = releases.getJSONObject(i);
            List<Asset> assets = new ArrayList<>();
            JSONArray files = rel.optJSONArray("assets");
            for (int j = 0; files != null && j < files.length(); j++) {
                JSONObject a = files.getJSONObject(j);
                assets.add(new Asset(a.optString("name", ""), a.optString("browser_download_url", ""),
                        a.optLong("size", 0), a.isNull("digest") ? null : a.optString("digest", null)));
            }
            out.add(new Release(rel.optString("tag_name", rel.optString("name", "?")),
                    rel.optBoolean("draft"), rel.optBoolean("prerelease"),
                    rel.isNull("body") ? "" : rel.optString("body", ""), assets, source));
        }
        return out;
    }

    /**
     * Streams the asset into {@code to}. Throws when stop[0] is set, when more bytes arrive than
     * the API stated, and when the file does not match the stated size or digest; the file is
     * deleted then.
     */
    static void download(Asset asset, File to, boolean[] stop, LongConsumer progress) throws IOException {
        HttpsURLConnection c = open(asset.url, "application/octet-stream");
        boolean ok = false;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                if (stop[0]) throw new DriverFetch.Failure("stopped");
                total += n;
                if (asset.size > 0 && total > asset.size) {
                    throw new DriverFetch.Failure("the download is larger than the release says");
                }
                out.write(buf, 0, n);
                sha.update(buf, 0, n);
                progress.accept(total);
            }
            if (asset.size > 0 && total != asset.size) {
                throw new DriverFetch.Failure("the download ended early (" + total + " of " + asset.size + " bytes)");
            }
            if (asset.digest != null && asset.digest.startsWith("sha256:")
                    && !asset.digest.substring(7).equalsIgnoreCase(hex(sha.digest()))) {
                throw new DriverFetch.Failure("the download does not match the release's checksum");
            }
            ok = true;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            c.disconnect();
            if (!ok) to.delete();
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    /** A connection that must answer 200; only https links are opened. */
    static HttpsURLConnection open(String url, String accept) throws IOException {
        return DriverFetch.open(url, accept, "BananaNative-update-check");
    }
}
