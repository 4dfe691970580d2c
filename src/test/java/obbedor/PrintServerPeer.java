/*
 * Acts as the print server on a loopback port. listen accepts links on a daemon thread, keeps only
 * the newest socket as the client, and reads each socket on its own thread into one shared queue,
 * answering a nop with a nop. Tests wait with expect for a message with a given action and write
 * with send, which spaces messages at least two seconds apart. The static helpers start the client
 * in the same JVM and poll the AWT windows for its main frame, its option panes and nested
 * components.
 */
package obbedor;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import gui.Main;

/** Plays the print server on loopback for the tests, and finds the client's windows. */
class PrintServerPeer {
    final int port;
    private ServerSocket serverSocket;
    /**
     * volatile because the acceptor thread sets it while test and reader threads read it in send.
     */
    private volatile Socket client;
    /**
     * All reader threads share this queue, so chunks from an old and a new link mix in arrival
     * order. Each entry is what one read gave, which may be part of a message or several messages.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Time of the last send; it is read and written only under send's lock.
     */
    private long lastSend;

    PrintServerPeer(int port) throws Exception {
        this.port = port;
        listen();
    }

    /** A peer where the settings point the client. */
    static PrintServerPeer onSettingsPort() throws Exception {
        Configuration.init("safeq");
        // The port comes from the settings, so a client started with the same settings connects
        // here.
        return new PrintServerPeer(Integer.valueOf(Configuration.getProperty(Configuration.PORT)));
    }

    /** Starts ObbeDor.main as the program runs, against a peer on the settings' port. */
    static PrintServerPeer startClient(String... args) throws Exception {
        PrintServerPeer peer = onSettingsPort();
        // A daemon thread cannot keep the JVM alive after the tests, whether main returns or
        // blocks.
        Thread main = new Thread(() -> ObbeDor.main(args));
        main.setDaemon(true);
        main.start();
        peer.expect("connect", 20000);
        // Returns only once the client's main window exists, so callers can look up its parts.
        window();
        return peer;
    }

    void listen() throws Exception {
        // Binds to loopback only. Called again after stop, it reopens on the same port.
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    // A new link replaces the old one; closing the old socket ends its reader's
                    // blocking read.
                    if (client != null) client.close();
                    client = socket;
                    new Thread(() -> read(socket)).start();
                }
            } catch (Exception closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops listening and drops the link. */
    void stop() throws Exception {
        serverSocket.close();
        if (client != null) client.close();
    }

    private void read(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read gives -1 at the end of the stream, and never 0 for a non-empty buffer, so the
            // loop ends when the link closes; an exception from a closed socket ends it the same
            // way.
            while ((count = in.read(buffer)) > 0) {
                // Decoding each chunk separately splits no character, because cp1250 uses one byte
                // per character.
                String message = new String(buffer, 0, count, "cp1250");
                received.add(message);
                // The nop answer goes through send on this reader thread and may sleep up to two
                // seconds, which holds up reads meanwhile.
                if (message.contains("action:nop\r\n")) send("action:nop");
            }
        } catch (Exception closed) {
        }
    }

    /** Waits for the client's message with this action, passing over others. */
    String expect(String action, long millis) throws Exception {
        // Polls in 100 ms steps so the deadline gets checked. A message that lacks the action is
        // dropped for good, so a later expect for it cannot see it.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && message.contains("action:" + action + "\r\n")) return message;
        }
        // fail throws, so the return below only meets Java's rule that the method return a value.
        fail("no " + action + " from the client");
        return null;
    }

    /**
     * Sends one message. The client reads all that has come in once a second and acts on the last
     * action, so two messages are kept apart.
     */
    synchronized void send(String... lines) throws Exception {
        // If the last send was at t and it is now t+500 ms, wait is 1500 ms; the first send, with
        // lastSend 0, does not wait.
        long wait = lastSend + 2000 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        // Lines are joined and ended with CRLF and encoded in cp1250. client must already be set,
        // so a send needs an accepted link.
        client.getOutputStream().write((String.join("\r\n", lines) + "\r\n").getBytes("cp1250"));
        client.getOutputStream().flush();
        lastSend = System.currentTimeMillis();
    }

    static Image icon(String key) {
        // Uses the client's own image loading, so the tests compare against the images that the
        // client sets.
        return ObbeDor.createImage(Configuration.getProperty(key), "tray icon");
    }

    static Main window() throws Exception {
        // Up to 300 tries of 100 ms, about 30 seconds.
        for (int i = 0; i < 300; i++) {
            for (Frame frame : Frame.getFrames()) {
                // the title is set once the window's parts are made
                if (frame instanceof Main
                        && frame.getTitle().equals(Configuration.getProperty(Configuration.PRG_TITLE))) {
                    return (Main) frame;
                }
            }
            Thread.sleep(100);
        }
        fail("the client's window was not made");
        return null;
    }

    /** The option pane of the dialog that the client shows. */
    static JOptionPane dialog() throws Exception {
        // Up to 100 tries of 100 ms, about ten seconds. Only dialogs that are showing count, so a
        // dialog closed by an earlier test is not found again.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    List<JOptionPane> panes = find(window, JOptionPane.class);
                    if (!panes.isEmpty()) return panes.get(0);
                }
            }
            Thread.sleep(100);
        }
        fail("no dialog");
        return null;
    }

    static void close(JOptionPane pane, Object value) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }

    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first in container order: a match is added before the components inside it. Every
        // Swing component is a Container, so the search goes into all of them.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(find((Container) component, type));
        }
        return found;
    }

    static void until(String what, long millis, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked again after each sleep, so one that turns true late still
        // passes; fail comes only when the deadline has passed with the condition still false.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(what);
            Thread.sleep(100);
        }
    }
}
