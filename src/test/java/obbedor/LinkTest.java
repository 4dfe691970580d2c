/*
 * Uses one client, started against the peer, to check the link. Once connected, the tray is
 * expected to show the ok icon, and a nop keep-alive is expected within 40 seconds. After the peer
 * stops listening and drops the link, the icon is expected to turn to error. When the peer listens
 * again, the client is expected to reconnect with a connect message.
 */
package obbedor;

import static obbedor.PrintServerPeer.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start and link: connect message, nop keep-alive, reconnect after the link drops, tray icon. */
public class LinkTest {
    private static PrintServerPeer peer;
    /**
     * Every message from the client is expected to start with these two lines, in this order.
     */
    private static final String HEAD = "version:1.0\r\nlogin:" + System.getProperty("user.name") + "\r\n";

    @BeforeClass
    public static void start() throws Exception {
        peer = PrintServerPeer.startClient();
    }

    @Test
    public void connectsAndKeepsTheLinkWithNop() throws Exception {
        assertSame(icon(Configuration.ICON_OK), ObbeDor.trayIcon.getImage());
        assertEquals(HEAD + "action:nop\r\n", peer.expect("nop", 40000));
    }

    @Test
    public void reconnectsAfterTheLinkDrops() throws Exception {
        peer.stop();
        PrintServerPeer.until("icon not set to err", 90000,
                () -> ObbeDor.trayIcon.getImage() == icon(Configuration.ICON_ERR));
        // Listening again on the same port lets the client's reconnect reach the new server
        // socket.
        peer.listen();
        assertEquals(HEAD + "action:connect\r\n", peer.expect("connect", 30000));
        PrintServerPeer.until("icon not set to ok", 5000,
                () -> ObbeDor.trayIcon.getImage() == icon(Configuration.ICON_OK));
    }
}
