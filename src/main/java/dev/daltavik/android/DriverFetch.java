/*
 * Lets the user download a GPU driver zip from a fixed set of GitHub repositories and install it.
 * dialog shows the repo list, and pickRepo reads one repo's release assets through list on a
 * worker thread, then offers them with the recommended one first. download runs fetch on another
 * worker thread, which streams the zip into the cache, hands it to GpuDriver.install and then
 * selects the result. Each worker posts its outcome to the main-looper handler UI, which drops it
 * if the activity has closed. why turns any Throwable from a worker into the one-line text shown
 * in a toast.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download helper of the GPU-driver picker. The user picks a GitHub repo
 * from a fixed list, sees its releases and .zip assets straight from the GitHub
 * API, and picks one: it is fetched over https and fed to
 * {@link GpuDriver#install}.
 *
 * The download is size-capped both by the API's claimed size and while
 * streaming. All network work runs on short-lived threads; the results are
 * posted back to the UI handler.
 */
final class DriverFetch {
    /** Known repos that carry Adreno/turnip driver zips (owner/repo + a label). */
    static final String[][] REPOS = {
        {"dev-one/turnip-drivers", "Dev One Turnip"},
        {"dev-two/AdrenoToolsDrivers", "Dev Two Turnip"},
        {"dev-three/freedreno_turnip-CI", "Dev Three Turnip CI"},
        {"dev-four/freedreno_turnip-CI", "Dev Four Freedreno CI"},
        {"dev-five/GameHub-8Elite-Drivers", "GameHub Adreno 8xx"},
        {"dev-six/Adreno-Tools-Drivers", "Dev Six Qualcomm 891.14 (recommended) and Turnip"},
    };

    /**
     * Every worker thread posts its dialog and toast work through this handler, because views may
     * only be touched on the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /** Largest zip accepted; anything bigger is rejected as not a driver package. */
    private static final long MAX_ZIP = 512L * 1024 * 1024;

    private DriverFetch() {}

    /**
     * Picking item i passes i straight to pickRepo as an index into REPOS, so the labels must stay
     * in REPOS order.
     */
    public static void dialog(final Activity activity, final int gpu) {
        String[] labels = new String[REPOS.length];
        for (int i = 0; i < REPOS.length; i++) {
            labels[i] = REPOS[i][1] + "\n  github.com/" + REPOS[i][0];
        }
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.game_download_a_driver_github_releases))
                .setItems(labels, (d, which) -> pickRepo(activity, gpu, which))
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /**
     * Shows a busy dialog that cannot be cancelled, reads the assets on a thread named
     * driver-list, and then either toasts a failure or an empty result, or offers the assets. In
     * the asset list, Back reopens the repo list. which must be a valid REPOS index.
     */
    private static void pickRepo(Activity activity, int gpu, int which) {
        final String repo = REPOS[which][0];
        final AlertDialog wait = busy(activity,
                "Reading the releases of " + repo + "\u2026");
        new Thread(() -> {
            List<Asset> assets = null;
            String problem = null;
            try {
                assets = list(repo);
            } catch (Throwable t) {
                problem = why(t);
            }
            // These are copied into effectively final locals so the posted lambda can capture
            // them; the lambda tests failure first, so result is only read when list returned
            // normally.
            final List<Asset> result = assets;
            final String failure = problem;
            UI.post(() -> {
                // The activity may have finished while the thread ran, and its windows can then no
                // longer be shown, so the result is dropped.
                if (gone(activity)) {
                    return;
                }
                wait.dismiss();
                if (failure != null) {
                    Toast.makeText(activity, repo + ": " + failure, Toast.LENGTH_LONG).show();
                    return;
                }
                if (result.isEmpty()) {
                    Toast.makeText(activity, Tx.s(R.string.game_no_zip_assets, repo),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Move the recommended asset to the top of the list.
                for (int i = 0; i < result.size(); i++) {
                    if (result.get(i).recommended()) {
                        // remove(i) runs before add(0, ...), so the element is taken out and
                        // reinserted at the front while the entries before it shift down; for
                        // example, [a, b, R, c] becomes [R, a, b, c]. break stops after the first
                        // match.
                        result.add(0, result.remove(i));
                        break;
                    }
                }
                String[] labels = new String[result.size()];
                for (int i = 0; i < result.size(); i++) {
                    labels[i] = result.get(i).label();
                }
                new PadFocus.Builder(activity)
                        .setTitle(repo)
                        .setItems(labels, (d, w) -> {
                            // w indexes labels, which were built from result after the reordering,
                            // so it is the asset shown on that line.
                            download(activity, result.get(w), gpu);
                        })
                        .setNegativeButton(Tx.s(R.string.common_back),
                                (d, w) -> dialog(activity, gpu))
                        .show();
            });
        }, "driver-list").start();
    }

    /**
     * Follows the same pattern as pickRepo, but runs fetch on a thread named driver-download; on
     * success the main thread toasts the driver's label and reopens GpuDriver's dialog for the
     * same gpu.
     */
    private static void download(final Activity activity, final Asset asset, final int gpu) {
        final AlertDialog wait = busy(activity, "Downloading " + asset.name + "\u2026");
        new Thread(() -> {
            GpuDriver.Info info = null;
            String problem = null;
            try {
                info = fetch(activity, asset);
            } catch (Throwable t) {
                problem = why(t);
            }
            // The driver is selected here on the worker thread, before the post, so the choice is
            // already in effect when the driver dialog reopens.
            if (info != null) {
                GpuDriver.select(activity, info);   // installed -> use it right away
            }
            final GpuDriver.Info result = info;
            final String failure = problem;
            UI.post(() -> {
                if (gone(activity)) {
                    return;
                }
                wait.dismiss();
                if (failure == null) {
                    Toast.makeText(activity,
                            Tx.s(R.string.game_installed_and_picked, result.label()),
                            Toast.LENGTH_LONG).show();
                    GpuDriver.dialog(activity, gpu);
                } else {
                    Toast.makeText(activity,
                            Tx.s(R.string.game_not_installed_reason, failure),
                            Toast.LENGTH_LONG).show();
                }
            });
        }, "driver-download").start();
    }

    /**
     * Download {@code asset} into the app cache and feed it to
     * {@link GpuDriver#install} (worker thread only). The cached zip is deleted
     * afterwards, whatever the outcome.
     */
    @SneakyThrows
    public static GpuDriver.Info fetch(Activity activity, Asset asset) throws IOException {
        // The API's claimed size is checked before anything is downloaded. A size of 0, which list
        // uses when the field is missing, passes this check and is then bounded only by the
        // streaming cap below.
        if (asset.size > MAX_ZIP) {
            throw new Failure("the zip is larger than 512 MB: not a driver package");
        }
        // The outer finally deletes this temp file on every path, including a rejected, failed or
        // successful install.
        File staged = File.createTempFile("driver-", ".zip", activity.getCacheDir());
        try {
            HttpsURLConnection c = open(asset.url, "application/octet-stream");
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(staged)) {
                byte[] buf = new byte[65536];
                long total = 0;
                int n;
                // The running total is checked before each write, so at most MAX_ZIP bytes ever
                // reach the file; once exactly 512 MB is written, the next chunk of any size
                // throws before it is stored.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_ZIP) {
                        throw new Failure("the download is larger than 512 MB: not a driver package");
                    }
                    out.write(buf, 0, n);
                }
            } finally {
                // disconnect runs after try-with-resources has closed both streams, whether the
                // copy finished or threw.
                c.disconnect();
            }
            // The zip is read back only after the download stream and the file stream are closed,
            // so install sees the complete file.
            try (InputStream in = new FileInputStream(staged)) {
                // Strips a trailing .zip or .adpkg.zip in any letter case; for example,
                // Turnip-v1.ADPKG.zip gives Turnip-v1, and a.zip.zip gives a.zip.
                String suggested = asset.name.replaceAll("(?i)(\\.adpkg)?\\.zip$", "");
                return GpuDriver.install(activity, in, suggested);
            }
        } finally {
            staged.delete();
        }
    }

    // --- github api --------------------------------------------------------

    public static final class Asset {
        final String repo;
        final String tag;
        final String name;
        final String url;
        final long size;

        public Asset(String repo, String tag, String name, String url, long size) {
            this.repo = repo;
            this.tag = tag;
            this.name = name;
            this.url = url;
            this.size = size;
        }

        /** The list line: tag first, then file name and size. */
        public String label() {
            // The size is shown in MiB with one decimal in Locale.US, so the separator is always a
            // dot; for example, 12582912 bytes gives (12.0 MB).
            return (recommended() ? "(recommended) " : "") + tag + "\n  " + name
                    + String.format(Locale.US, "  (%.1f MB)", size / (1024.0 * 1024.0));
        }

        /** The build offered first: tag v891.14 of the last repo in the list. */
        public boolean recommended() {
            // The match is on exact strings, so only that repo and tag qualify; pickRepo moves the
            // first matching asset to the top.
            return repo.equals("dev-six/Adreno-Tools-Drivers") && tag.equals("v891.14");
        }
    }

    /** Every .zip asset of the repo's latest releases, in the API's order. */
    public static List<Asset> list(String repo) throws IOException, JSONException {
        // Only one page of at most 30 releases is requested, so assets of releases beyond that
        // page are never listed.
        HttpsURLConnection c = open("https://api.github.com/repos/" + repo
                + "/releases?per_page=30", "application/vnd.github+json");
        String json;
        try (InputStream in = c.getInputStream()) {
            json = new String(Streams.readAll(in), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        List<Asset> out = new ArrayList<>();
        JSONArray releases = new JSONArray(json);
        for (int i = 0; i < releases.length(); i++) {
            JSONObject rel = releases.getJSONObject(i);
            // A missing draft field counts as false, so such releases are kept.
            if (rel.optBoolean("draft")) {
                continue;
            }
            // Falls back from tag_name to the release name, and then to ?, when a field is absent.
            String tag = rel.optString("tag_name", rel.optString("name", "?"));
            JSONArray assets = rel.optJSONArray("assets");
            // A release without an assets array adds nothing instead of failing the whole list.
            if (assets == null) {
                continue;
            }
            for (int j = 0; j < assets.length(); j++) {
                JSONObject a = assets.getJSONObject(j);
                String name = a.optString("name", "");
                String url = a.optString("browser_download_url", "");
                // Only zips served over https are offered.
                if (name.toLowerCase(Locale.ROOT).endsWith(".zip") && url.startsWith("https://")) {
                    // A missing size becomes 0, which then passes fetch's size pre-check.
                    out.add(new Asset(repo, tag, name, url, a.optLong("size", 0)));
                }
            }
        }
        return out;
    }

    /** A connection that must answer 200. */
    private static HttpsURLConnection open(String url, String accept) throws IOException {
        return open(url, accept, "BananaNative-driver-fetch");
    }

    /** A GitHub request that answered 200, sent as agent; UpdateCheck uses it too. */
    static HttpsURLConnection open(String url, String accept, String agent) throws IOException {
        // Non-https URLs are rejected before any connection is opened.
        URL u = new URL(url);
        if (!"https".equals(u.getProtocol())) {
            throw new Failure("not an https link: " + url);
        }
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", agent);
        c.setRequestProperty("Accept", accept);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        // getResponseCode sends the request, so the connect and read timeouts apply to it, and
        // redirects are followed before the code is read.
        int code = c.getResponseCode();
        // 403 and 429 are both reported as the rate limit, and any other non-200 code fails with
        // its number. Both paths disconnect here because the caller never receives the connection.
        if (code == 403 || code == 429) {
            c.disconnect();
            throw new Failure("GitHub rate limit, try again later");
        }
        if (code != 200) {
            c.disconnect();
            throw new Failure("GitHub answered HTTP " + code);
        }
        return c;
    }

    // --- helpers -------------------------------------------------------------

    private static AlertDialog busy(Activity activity, String what) {
        // The dialog cannot be cancelled, so the user cannot dismiss it while the worker runs;
        // only the posted result dismisses it.
        AlertDialog d = new PadFocus.Builder(activity).setMessage(what).setCancelable(false).create();
        d.show();
        return d;
    }

    private static boolean gone(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Network-unreachable and timeout cases get fixed wording, and Failure messages pass through
     * unchanged. JSON errors get a prefix, and anything else falls back to its message or, if that
     * is null, its class name.
     */
    private static String why(Throwable t) {
        if (t instanceof UnknownHostException || t instanceof ConnectException) {
            return "No network (cannot reach GitHub)";
        }
        if (t instanceof SocketTimeoutException) {
            return "No network (GitHub did not answer in time)";
        }
        if (t instanceof Failure) {
            return t.getMessage();
        }
        if (t instanceof JSONException) {
            return "GitHub's answer could not be read: " + t.getMessage();
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    /** A download-side failure whose message is shown to the user as is. */
    public static final class Failure extends IOException {
        /**
         * Because Failure extends IOException, methods that declare IOException can throw it, and
         * why recognizes it by type.
         */
        public Failure(String message) {
            super(message);
        }
    }
}
