package com.mimetec.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import gameserver.GameServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the app on Robolectric against the stand-in server, which serves the file that
 * -Dconfig names, and prints what the app stored. Kept out of the test run; README says how to
 * start it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        serve(Paths.get(System.getProperty("config", "src/main/assets/globConfig.json")), true);
    }

    /**
     * Starts the stand-in server on the config file and points the app at it.
     */
    static void serve(Path config, boolean print) throws IOException {
        server = GameServer.start(0, config, line -> {
            requests.add(line);
            if (print) {
                System.out.println("server got " + line);
            }
        });
        System.setProperty("api.base.url", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * The bodies of the requests the server got on the path, oldest first.
     */
    static List<String> bodies(String path) {
        return requests.stream().filter(line -> line.startsWith(path + " "))
                .map(line -> line.substring(path.length() + 1)).collect(Collectors.toList());
    }

    static long count(String path) {
        return bodies(path).size();
    }

    @Test
    public void start() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        await(() -> context.getSharedPreferences("app_prefs", 0).contains("bb_forcibly_upgrade") || count("/stats") > 0);
        for (String name : new String[] {"app_prefs", "ab_test", "engineer_prefs"}) {
            System.out.println(name + ": " + new TreeMap<>(context.getSharedPreferences(name, 0).getAll()));
        }
    }
}
