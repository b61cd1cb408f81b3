package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the release stand-in (stubs/releases/ReleaseServer.java) once per test JVM on port 443,
 * serving a temporary folder that the tests fill, and makes this JVM's https connections trust its
 * certificate. The code's host names reach it through -Djdk.net.hosts.file=stubs/releases/hosts
 * (surefire's argLine); without that mapping the tests stop before any connection is made.
 */
public final class ReleaseStandIn {
    private static File folder;
    private static Process process;

    private ReleaseStandIn() {}

    /** The folder served; wiped at every call, so each test lays out its own releases. */
    public static synchronized File folder() throws Exception {
        if (!InetAddress.getByName("api.github.com").isLoopbackAddress()
                || !InetAddress.getByName("github.com").isLoopbackAddress()) {
            throw new IllegalStateException("the GitHub host names must map to 127.0.0.1:"
                    + " run with -Djdk.net.hosts.file=stubs/releases/hosts");
        }
        if (process == null) start();
        try (var files = Files.walk(folder.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .filter(f -> !f.equals(folder)).forEach(File::delete);
        }
        return folder;
    }

    /** Writes a file under the served folder. */
    public static File put(String path, byte[] bytes) throws Exception {
        File f = new File(folder, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static void start() throws Exception {
        folder = Files.createTempDirectory("releases").toFile();
        File certs = new File(System.getProperty("java.io.tmpdir"), "release-stand-in-certs");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        process = new ProcessBuilder(java, "stubs/releases/ReleaseServer.java", folder.getPath(), certs.getPath())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        StringBuilder seen = new StringBuilder();
        while ((line = out.readLine()) != null && !line.startsWith("listening on")) seen.append(line).append('\n');
        if (line == null) throw new IllegalStateException("the release stand-in did not start:\n" + seen);
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) { }
            } catch (Exception ignored) { }
        }, "release-stand-in-log");
        drain.setDaemon(true);
        drain.start();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(certs, "trust.p12"))) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }
}
