package it.galremex.changer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Points the app at the app server stand-in, started once, and waits for the app's background work.
 */
public class StandIn {

    static AppServer server;

    public static void start() throws IOException {
        if (server == null) server = new AppServer(0, "1");
        System.setProperty("changer.server", server.address());
    }

    /** Runs the main looper until done holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
