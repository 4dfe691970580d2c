/*
 * Runs the client as a separate JVM from target/classes, so its exit cannot end the test run. The
 * test waits for the client's connect on the settings port, sends action:end, and expects the
 * process to exit with status 0 within 30 seconds. The main classes must already be built under
 * target/classes.
 */
package obbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** End: the print server's end makes the client exit; the client runs as its own process. */
public class EndTest {

    @Test
    public void endMakesTheClientExit() throws Exception {
        PrintServerPeer peer = PrintServerPeer.onSettingsPort();
        Process client = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", "obbedor.ObbeDor").inheritIO().start();
        try {
            peer.expect("connect", 20000);
            assertTrue(client.isAlive());
            peer.send("action:end");
            assertTrue("the client did not exit", client.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, client.exitValue());
        } finally {
            // This ends the client if it did not exit; on a process that has already ended it has
            // no effect.
            client.destroyForcibly();
        }
    }
}
