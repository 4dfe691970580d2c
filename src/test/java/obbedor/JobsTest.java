/*
 * Drives the whole client end to end. ObbeDor.main runs on a daemon thread against a
 * PrintServerPeer, and the set-up finds the main window's login, password, remember box and editor
 * once. Each test sends server messages through the peer or posts tray actions, then polls the
 * Swing components or the peer's received messages for the result. All tests share one client and
 * one window. hideWindow resets only the window's visibility and the editor text before each test;
 * the fields and the remember box keep whatever an earlier test or the client left in them.
 */
package obbedor;

import static obbedor.PrintServerPeer.dialog;
import static obbedor.PrintServerPeer.find;
import static obbedor.PrintServerPeer.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Label;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gui.Main;

/** The jobs that the print server and the user start, through the client that ObbeDor.main runs. */
public class JobsTest {
    private static PrintServerPeer peer;
    private static Main window;
    private static JTextField login;
    private static JPasswordField password;
    private static JCheckBox remember;
    private static JEditorPane editor;

    @BeforeClass
    public static void start() throws Exception {
        peer = PrintServerPeer.startClient();
        window = PrintServerPeer.window();
        // find walks the component tree in order, and get(0) takes the first match.
        password = find(window, JPasswordField.class).get(0);
        // JPasswordField is a JTextField, so this search returns the password field too; the loop
        // skips it and keeps the last other field as login.
        for (JTextField field : find(window, JTextField.class)) {
            if (field != password) login = field;
        }
        remember = find(window, JCheckBox.class).get(0);
        editor = find(window, JEditorPane.class).get(0);
    }

    @Before
    public void hideWindow() throws Exception {
        // invokeAndWait runs the reset on the event thread and returns only after it, so each test
        // starts from a hidden window with an empty editor. newJob and the job-list test then wait
        // for the window to be shown again.
        SwingUtilities.invokeAndWait(() -> {
            window.setVisible(false);
            editor.setText("");
        });
    }

    private static void click(String text) throws Exception {
        // Clicks every button whose text matches exactly; when no button matches, nothing happens
        // and no error is raised.
        for (AbstractButton button : find(window, AbstractButton.class)) {
            if (text.equals(button.getText())) click(button);
        }
    }

    private static void click(AbstractButton button) throws Exception {
        // doClick fires the button's listeners on the event thread, as a user click would, and
        // invokeAndWait returns after they ran.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static void newJob(int jobid, String reauth) throws Exception {
        // All lines go out as one message. The job is RTF, and the client is expected to show its
        // hex escapes as the characters checked in the first test.
        peer.send("action:newjob", "jobid:" + jobid, "reauth:" + reauth,
                "job:{\\rtf1\\ansi P\\'f8\\'edli\\'9a \\'9elu\\'9dou\\'e8k\\'fd k\\'f9\\'f2|"
                + " \\'fap\\'ecl \\'ef\\'e1belsk\\'e9 \\'f3dy\\par \\'d8\\'d9\\'cf\\'cc\\'c8\\'d2\\'8a\\'8d\\'8e}");
        // the job's text is the last that the client sets
        until("job not shown", 10000, () -> window.isVisible() && editor.getText().trim().endsWith("\u017d"));
    }

    private static String line(String message, String key) {
        // Returns the value after "key:" on the first CRLF line that starts with it, or null when
        // no line has that key. Only the key and its colon are cut off, so a value may itself hold
        // colons.
        for (String line : message.split("\r\n")) {
            if (line.startsWith(key + ":")) return line.substring(key.length() + 1);
        }
        return null;
    }

    /** Menu items and the icon act as AWT hands them a click: an action event on the event queue. */
    private static void choose(Object source, String label) {
        // postEvent queues the event and returns at once, so callers wait on the peer or the
        // window for its effect.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new ActionEvent(source, ActionEvent.ACTION_PERFORMED, label));
    }

    /** The tray menu's item whose label ends so. */
    private static MenuItem menuItem(String label) {
        // Matching on the label's end lets a test name an item by its last words; the first
        // matching item in menu order wins.
        PopupMenu menu = ObbeDor.trayIcon.getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).getLabel().endsWith(label)) return menu.getItem(i);
        }
        // An AssertionError makes a missing item fail the test like a failed assert.
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void newJobShowsTheJobAndOkSendsEncryptedAuth() throws Exception {
        newJob(7, "-1");
        assertEquals("P\u0159\u00edli\u0161 \u017elu\u0165ou\u010dk\u00fd k\u016f\u0148 \u00fap\u011bl "
                + "\u010f\u00e1belsk\u00e9 \u00f3dy\n\u0158\u016e\u010e\u011a\u010c\u0147\u0160\u0164\u017d",
                editor.getText().trim());
        // With reauth -1, both fields are expected to be editable.
        assertTrue(login.isEnabled() && password.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            // Swing components are set on the event thread, before the click reads them.
            remember.setSelected(true);
            login.setText("novak");
            password.setText("heslo");
        });
        click("OK");

        // expect passes over the nop messages that the keep-alive sends meanwhile.
        String auth = peer.expect("auth", 5000);
        assertEquals("novak", line(auth, "user"));
        // The client is expected to echo the job id and to send logedin -1 here, where the login
        // was typed in; the second test expects 0.
        assertEquals("-1", line(auth, "logedin"));
        assertEquals("7", line(auth, "jobid"));
        String pass = line(auth, "pass");
        // The key is login@local user name:job id. 05000000 is the 5-byte length, so the pass
        // decrypts to the password followed by zeros up to one block of 16.
        assertEquals("05000000", pass.substring(0, 8));
        assertArrayEquals(Arrays.copyOf("heslo".getBytes(), 16),
                EncryptTest.decrypt(pass, "novak@" + System.getProperty("user.name") + ":7"));
        // Sending auth is expected to hide the window.
        assertFalse(window.isVisible());
    }

    @Test
    public void reauthAndRememberedLoginSetTheFieldsAndEnterSendsAuth() throws Exception {
        newJob(8, "0");
        // The client is expected to open this job with remember checked and both fields locked;
        // this test did not set either of them.
        assertTrue(remember.isSelected());
        assertFalse(login.isEnabled() || password.isEnabled());
        // Each click toggles remember and, with it, whether the fields can be edited. After three
        // clicks from checked, the box is unchecked and the fields are open for typing.
        click(remember);
        assertTrue(login.isEnabled() && password.isEnabled());
        click(remember);
        assertFalse(login.isEnabled() || password.isEnabled());
        click(remember);
        SwingUtilities.invokeAndWait(() -> {
            login.setText("dvorak");
            password.setText("tajne");
            // Calling the field's key listeners directly, inside the same invokeAndWait, delivers
            // Enter without focus. The client is expected to act on it in a KeyListener's
            // keyPressed.
            KeyEvent enter = new KeyEvent(password, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    0, KeyEvent.VK_ENTER, '\n');
            for (KeyListener listener : password.getKeyListeners()) listener.keyPressed(enter);
        });

        String auth = peer.expect("auth", 5000);
        assertEquals("dvorak", line(auth, "user"));
        assertEquals("0", line(auth, "logedin"));
        assertEquals("8", line(auth, "jobid"));
        assertFalse(window.isVisible());
    }

    @Test
    public void stornoCancelsTheJob() throws Exception {
        newJob(9, "-1");
        // The cancel button is found by its exact text.
        click("Stornovat \u00falohu");
        // authreject is expected to carry the cancelled job's id.
        assertEquals("9", line(peer.expect("authreject", 5000), "jobid"));
        assertFalse(window.isVisible());
    }

    @Test
    public void jobListAsksAndShowsTheTable() throws Exception {
        // The label goes in as the action command, the way AWT passes it for a menu item.
        choose(menuItem("Job List"), "Job List");
        peer.expect("joblist", 5000);
        // In the reply, tab separates cells and par ends a row. The client is expected to turn the
        // first row into header cells and the later rows into data cells.
        peer.send("action:joblist",
                "job:{\\rtf1\\ansi Jm\\'e9no\\tab Strany\\par|dopis.doc\\tab 3\\par faktura.pdf\\tab 12}");
        List<String> table = Arrays.asList("th:Jm\u00e9no", "th:Strany", "td:dopis.doc", "td:3",
                "td:faktura.pdf", "td:12");
        // the client fills the table after it shows the window
        until("job list not shown as a table", 10000, () -> window.isVisible() && table.equals(cells()));
        // In the job-list view, the login fields and every button with text are expected to be
        // hidden.
        assertFalse(login.isVisible() || password.isVisible());
        for (AbstractButton button : find(window, AbstractButton.class)) {
            assertFalse(button.getText().length() > 0 && button.isVisible());
        }
    }

    /** The job list's header and data cells, read under the document's lock. */
    private static List<String> cells() {
        List<String> cells = new ArrayList<>();
        // Until the client sets HTML, the editor may hold another kind of document; an empty list
        // then lets until keep polling.
        if (!(editor.getDocument() instanceof HTMLDocument)) return cells;
        HTMLDocument document = (HTMLDocument) editor.getDocument();
        // render runs the walk under the document's read lock, so the event thread cannot change
        // the elements between getStartOffset and getText.
        document.render(() -> {
            ElementIterator elements = new ElementIterator(document);
            for (Element element = elements.first(); element != null; element = elements.next()) {
                Object tag = element.getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute);
                // Only header and data cell elements count. Their text comes with surrounding
                // whitespace and newlines, which trim removes, and empty cells are left out.
                if (tag != HTML.Tag.TH && tag != HTML.Tag.TD) continue;
                try {
                    String text = document.getText(element.getStartOffset(),
                            element.getEndOffset() - element.getStartOffset()).trim();
                    if (!text.isEmpty()) cells.add(tag + ":" + text);
                } catch (javax.swing.text.BadLocationException e) {
                    // The Runnable cannot throw the checked BadLocationException, so it is wrapped
                    // in an unchecked one.
                    throw new IllegalStateException(e);
                }
            }
        });
        return cells;
    }

    @Test
    public void noauthJobsAsksForUnauthorizedJobs() throws Exception {
        choose(menuItem("Noauth. jobs"), "Noauth. jobs");
        // rejob is the request the client is expected to send for this item; the test sends no
        // reply.
        peer.expect("rejob", 5000);
    }

    @Test
    public void messageShowsADialogTitledByItsType() throws Exception {
        // type is expected to set the dialog's title and, for this type, a warning icon. The | in
        // the text is expected to become a CRLF in the dialog, and show -1 to make the main window
        // visible as well.
        peer.send("action:message", "type:Varov\u00e1n\u00ed",
                "text:Tisk\u00e1rna je mimo provoz.|Zkuste to pozd\u011bji.", "show:-1");
        JOptionPane pane = dialog();
        assertEquals("Varov\u00e1n\u00ed", ((java.awt.Dialog) SwingUtilities.getWindowAncestor(pane)).getTitle());
        assertEquals("Tisk\u00e1rna je mimo provoz.\r\nZkuste to pozd\u011bji.", pane.getMessage());
        assertEquals(JOptionPane.WARNING_MESSAGE, pane.getMessageType());
        assertTrue(window.isVisible());
        // Setting the pane's value closes its dialog as a button press would, so the client's call
        // that showed it returns.
        PrintServerPeer.close(pane, JOptionPane.OK_OPTION);
    }

    @Test
    public void hintShowsATrayBalloon() throws Exception {
        peer.send("action:hint", "type:Informace", "title:Tisk", "text:\u00daloha byla vyti\u0161t\u011bna");
        // The balloon is searched for among all showing windows by the AWT labels they hold, so
        // the search only finds it where the tray balloon is such a window. The test expects one
        // label with the text and one ending in " - " and the title.
        until("no balloon", 10000, () -> {
            for (Window balloon : Window.getWindows()) {
                if (!balloon.isShowing()) continue;
                List<String> texts = new ArrayList<>();
                for (Label label : find(balloon, Label.class)) texts.add(label.getText());
                if (texts.contains("\u00daloha byla vyti\u0161t\u011bna")
                        && texts.stream().anyMatch(text -> text.endsWith(" - Tisk"))) return true;
            }
            return false;
        });
    }

    @Test
    public void aboutAndTheIconShowVersionAndTheIconAsksBeforeExit() throws Exception {
        choose(menuItem("About"), "About");
        JOptionPane about = dialog();
        // The About text is expected to begin with the configured about string, a space, the
        // version and a CRLF.
        assertTrue(about.getMessage().toString().startsWith(
                Configuration.getProperty(Configuration.ABOUT) + " 1.0\r\n"));
        PrintServerPeer.close(about, JOptionPane.OK_OPTION);

        // An action event whose source is the tray icon itself, with no command, stands for
        // activating the icon; the client is expected to ask before exiting.
        choose(ObbeDor.trayIcon, null);
        JOptionPane exit = dialog();
        assertTrue(exit.getMessage().toString().endsWith(
                " v. 1.0\r\n" + Configuration.getProperty(Configuration.EXIT)));
        assertEquals(JOptionPane.OK_CANCEL_OPTION, exit.getOptionType());
        // Cancel keeps the client running for the other tests, which share it.
        PrintServerPeer.close(exit, JOptionPane.CANCEL_OPTION);
    }

    @Test
    public void historyAndWebOpenTheServerPagesInTheBrowser() throws Exception {
        URI history = URI.create(Configuration.getProperty(Configuration.PAGE_HISTORY));
        URI web = URI.create(Configuration.getProperty(Configuration.PAGE_WEB));
        BlockingQueue<String> requested = new LinkedBlockingQueue<>();
        // The server listens on the history page's port on loopback, so both pages must use that
        // port to be seen here.
        HttpServer pages = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), history.getPort()), 0);
        pages.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // 204 with length -1 sends no body, and the handler closes the exchange at once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        pages.start();
        try {
            choose(menuItem("History"), "History");
            // The request reaching this server shows that the browser was opened. poll returns
            // null after 30 seconds, which fails the assert.
            assertEquals(history.getPath(), requested.poll(30, TimeUnit.SECONDS));
            choose(menuItem(" web"), "web");
            assertEquals(web.getPath(), requested.poll(30, TimeUnit.SECONDS));
        } finally {
            // stop(0) frees the port at once, even when an assert failed.
            pages.stop(0);
        }
    }
}
