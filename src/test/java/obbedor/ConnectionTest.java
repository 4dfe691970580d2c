/*
 * Checks Connection against a loopback ServerSocket. Opening a link is expected to set the tray
 * icon to the ok image. A link is expected to count as down once its time field lies further back
 * than the configured timeout. Received bytes are expected to be decoded as cp1250, and a read
 * after closing is expected to give an empty string and the error icon. The class set-up loads the
 * settings and makes a tray icon before any test, because connect and both tests compare that
 * icon's image.
 */
package obbedor;

import static obbedor.PrintServerPeer.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.TrayIcon;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionTest {
    private static ServerSocket server;

    @BeforeClass
    public static void start() throws Exception {
        Configuration.init("safeq");
        ObbeDor.trayIcon = new TrayIcon(icon(Configuration.ICON_INIT));
        // Port 0 lets the system pick a free port, which connect reads back with getLocalPort. The
        // backlog of 5 holds pending links, and only the second test accepts one.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    private static Connection connect() {
        Connection connection = new Connection("localhost", server.getLocalPort());
        connection.openConnection();
        assertTrue(connection.isConnected());
        // assertSame compares identity, so this needs icon to hand back the very image object the
        // client set.
        assertSame(icon(Configuration.ICON_OK), ObbeDor.trayIcon.getImage());
        return connection;
    }

    @Test
    public void silenceLongerThanTheTimeoutMarksTheLinkDown() throws Exception {
        Connection connection = connect();
        // Moving time back by the timeout less 1000 ms leaves the link 1000 ms inside the limit.
        // With a 30000 ms timeout, for example, the link looks 29000 ms silent, and the further
        // 2000 ms below puts it 1000 ms past.
        connection.time -= Integer.valueOf(Configuration.getProperty(Configuration.TIMEOUT)) - 1000;
        assertTrue(connection.isConnected());
        connection.time -= 2000;
        assertFalse(connection.isConnected());
        assertSame(icon(Configuration.ICON_ERR), ObbeDor.trayIcon.getImage());
    }

    @Test
    public void receiveDecodesCp1250AndAReadErrorMarksTheLinkDown() throws Exception {
        Connection connection = connect();
        Socket peer = server.accept();
        peer.getOutputStream().write("action:message\r\ntext:P\u0159\u00edli\u0161 \u017elu\u0165ou\u010dk\u00fd\r\n".getBytes("cp1250"));
        String message = "";
        // Polls up to 50 times with 100 ms between tries, about five seconds; the loop treats an
        // empty result as nothing received yet.
        for (int i = 0; i < 50 && message.isEmpty(); i++) {
            Thread.sleep(100);
            message = connection.receiveMessage();
        }
        assertEquals("action:message\r\ntext:P\u0159\u00edli\u0161 \u017elu\u0165ou\u010dk\u00fd\r\n", message);

        // After closing, receiveMessage is expected to fail its read inside, return empty, and
        // mark the link down.
        connection.closeConnection();
        assertEquals("", connection.receiveMessage());
        assertFalse(connection.isConnected());
        assertSame(icon(Configuration.ICON_ERR), ObbeDor.trayIcon.getImage());
    }
}
