package com.norvolin.testsupport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.network.client.NorvolinRestClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the server stand-in (stubs/server, server.BackendServer) on port 443 in a process of its
 * own, since Robolectric's class loader would fake its clock. The JVM trusts it and resolves its
 * host names through the surefire argLine (trustStore, jdk.net.hosts.file).
 */
public final class TestServer {

    private static final int PORT = 443;

    private TestServer() {
    }

    /** Starts the server once per JVM unless the port already answers; it is stopped at exit. */
    public static synchronized void start() {
        if (answering()) {
            return;
        }
        try {
            File classes = new File(ClassLoader.getSystemClassLoader().getResource("server/BackendServer.class").toURI())
                    .getParentFile().getParentFile();
            File serverDir = new File(classes.getParentFile(), "server");
            File data = new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/server/data.txt");
            final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", classes.getPath(), "server.BackendServer", String.valueOf(PORT), data.getPath(),
                    new File(serverDir, "server.p12").getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(new File(serverDir, "server.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }));
            for (int i = 0; i < 100 && !answering(); i++) {
                Thread.sleep(100);
            }
            if (!answering()) {
                throw new IllegalStateException("The server stand-in did not start, see " + serverDir + "/server.log");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the server with no sessions and the app's client logged out (its login state outlives
     * a test), holding the credentials the server accepts.
     */
    public static void loggedOut() throws IOException {
        start();
        reset();
        ReflectionHelpers.setStaticField(NorvolinRestClient.class, "authenticated", false);
        NetworkSettingsHelper.getInstance().setUsername("inventory");
        NetworkSettingsHelper.getInstance().setPassword("secret");
    }

    /** Forgets the server's sessions. */
    public static void reset() throws IOException {
        new OkHttpClient().newCall(new Request.Builder().url("https://localhost/__reset")
                .post(RequestBody.create(null, new byte[0])).build()).execute().close();
    }

    private static boolean answering() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
