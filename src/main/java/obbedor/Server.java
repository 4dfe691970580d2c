/*
 * Exchanges text messages with a remote server over one Connection and drives the job windows.
 * Each request is a block of CRLF-terminated lines built from configured prefixes: version, login
 * (the OS user name), action, then any action-specific fields. run is the receiving thread: it
 * connects, creates the Main window and a Parser, then polls for messages, dispatches each by its
 * action and reconnects when the connection drops. Nop runs on the main thread and compares the
 * time of the last received message with TIMEOUT to decide on a forced reconnect, so run and Nop
 * share the time field.
 */
package obbedor;

import gui.Main;

import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

public class Server extends Thread {
    Connection connection;
    String pcName;
    Parser p;
    Main gui;
    boolean restart;
    boolean sec;
    /**
     * Millisecond timestamp of the last non-empty message, written by run and read by Nop.
     */
    long time;
    boolean rememberUser;
    
    public String getPcName() {
        return pcName;
    }
    
    public boolean getIsConnected() {
        return connection.isConnected();
    }

    /**
     * Only builds the Connection, and nothing is opened until Connect runs; pcName holds the OS
     * user name.
     */
    public Server(String url, int port, boolean remUser) {
        connection = new Connection(url, port);
        pcName = System.getProperty("user.name");
        rememberUser = remUser;
    }

    /**
     * Returns at once if already connected; otherwise it blocks. Each pass opens the connection,
     * sends the CONNECT command once it is up, and then sleeps 8 s, so even a first-try success
     * returns after about 8 s.
     */
    public void Connect() {
        
        if (connection.isConnected()) return;
        
        String command;
        
        command = Configuration.getProperty(Configuration.VERSION)
                  +
                  Configuration.getProperty(Configuration.VERSION_NUM)
                  +
                  "\r\n" + 
                  Configuration.getProperty(Configuration.LOGIN) + pcName +
                  "\r\n" +
                  Configuration.getProperty(Configuration.ACTION) +
                  Configuration.getProperty(Configuration.ACTION_CONNECT) +
                  "\r\n";

        while (!connection.isConnected()) {
        connection.openConnection();

            if (connection.isConnected()) {
                connection.sendMessage(command);
            }
            try {
            Thread.sleep(8000);
            } catch (Exception e) {}   
        }
    }

    /**
     * If no message has arrived for more than TIMEOUT ms, the connection is marked down so the
     * loop below reconnects before the NOP is sent. For example, with TIMEOUT 60000 and the last
     * message 61000 ms ago, it reconnects; each pass also waits another 8 s.
     */
    public void Nop() {

        String command;

        command = Configuration.getProperty(Configuration.VERSION)
                  +
                  Configuration.getProperty(Configuration.VERSION_NUM)
                  +
                  "\r\n" + 
                  Configuration.getProperty(Configuration.LOGIN) + pcName +
                  "\r\n" +
                  Configuration.getProperty(Configuration.ACTION) +
                  Configuration.getProperty(Configuration.ACTION_NOP) +
                  "\r\n";

        int val = (Integer.valueOf(Configuration.getProperty(Configuration.TIMEOUT)));

        if ((System.currentTimeMillis() - time)
             >
             val) {
             connection.setConnected(false);
        }

        while (!connection.isConnected()) {

        Connect();
        
        try      {
            java.lang.Thread.sleep(8000);
        } catch (Exception e) {}

        }
        
        connection.sendMessage(command);
    }
    
    /**
     * ReJob and JobList send just the header, and run handles the reply when it arrives.
     */
    public void ReJob() {
        String command;

        command = Configuration.getProperty(Configuration.VERSION)
                  +
                  Configuration.getProperty(Configuration.VERSION_NUM)
                  +
                  "\r\n" +
                  Configuration.getProperty(Configuration.LOGIN) + System.getProperty("user.name") +
                  "\r\n" +
                  Configuration.getProperty(Configuration.ACTION) +
                  Configuration.getProperty(Configuration.ACTION_REJOB) +
                  "\r\n";

        connection.sendMessage(command);
    }
    
    public void JobList() {
        String command;

        command = Configuration.getProperty(Configuration.VERSION)
                  +
                  Configuration.getProperty(Configuration.VERSION_NUM)
                  +
                  "\r\n" +
                  Configuration.getProperty(Configuration.LOGIN) + System.getProperty("user.name") +
                  "\r\n" +
                  Configuration.getProperty(Configuration.ACTION) +
                  Configuration.getProperty(Configuration.ACTION_JOBLIST) +
                  "\r\n";

        connection.sendMessage(command);
    }
    
    /**
     * A non-empty password is encrypted with a key derived from user@pcName:jobid, for example
     * u@w:7 for user u, pcName w and jobid 7; an empty password sends an empty PASS field. LOGEDIN
     * is sent as -1 when logedin is true and 0 otherwise.
     */
    public void Auth(String user, String passwd, boolean logedin, int jobid) {
        
        String command;
        String pass;
            
        command = Configuration.getProperty(Configuration.VERSION)
                  +
                  Configuration.getProperty(Configuration.VERSION_NUM)
                  +
                  "\r\n" + 
                  Configuration.getProperty(Configuration.LOGIN) +
                  System.getProperty("user.name") +
                  "\r\n" +
                  Configuration.getProperty(Configuration.ACTION) +
                  Configuration.getProperty(Configuration.ACTION_AUTH) +
                  "\r\n";

        pass = (passwd.length() > 0)?
                    encrypt(
                         passwd.getBytes(), (user + "@" + pcName + ":"+jobid).getBytes())
                                :"";

        command += Configuration.getProperty(Configuration.USER) + user + "\r\n" +
                   Configuration.getProperty(Configuration.PASS) + pass + "\r\n";

        command += 
        Configuration.getProperty(Configuration.LOGEDIN) + (logedin?(-1):0) +"\r\n" +
        Configuration.getProperty(Configuration.JOBID) + jobid + "\r\n";
    
        connection.sendMessage(command);
    }
    
    /**
     * Declines the request for jobid; only a JOBID field follows the header.
     */
    public void AuthReject(int jobid) {
        String command;
        
        command =       Configuration.getProperty(Configuration.VERSION)
                  +
                  Configuration.getProperty(Configuration.VERSION_NUM)
                  +
                  "\r\n" + 
                  Configuration.getProperty(Configuration.LOGIN) +
                  System.getProperty("user.name") +
                  "\r\n" +
                  Configuration.getProperty(Configuration.ACTION) +
                  Configuration.getProperty(Configuration.ACTION_REJECT) +
                  "\r\n" +
                  Configuration.getProperty(Configuration.JOBID) + jobid + "\r\n";
         
        connection.sendMessage(command);
    }
    
    /**
     * run treats an empty string from here as no message.
     */
    public String receiveMessage() {
        return connection.receiveMessage();
    }
    
    /**
     * Maps the type to a balloon icon by exact, case-sensitive match, with unknown types falling
     * back to NONE; if two configured type strings are equal, the later check wins.
     */
    public void hint(Parser p) {
            TrayIcon.MessageType type = TrayIcon.MessageType.NONE;

            if (p.getType().compareTo(
                     Configuration.getProperty(Configuration.TYPE_INFO)) == 0)
                              type =TrayIcon.MessageType.INFO;

            if (p.getType().compareTo(
                     Configuration.getProperty(Configuration.TYPE_ERROR)) == 0)
                              type = TrayIcon.MessageType.ERROR;

            if (p.getType().compareTo(
                     Configuration.getProperty(Configuration.TYPE_WARNING)) == 0)
                              type = TrayIcon.MessageType.WARNING;

            ObbeDor.trayIcon.displayMessage(
                 "SafeQ Client - " + p.getTitle(),
                    p.getText(), type);
    }

    /**
     * The window and parser are created only after Connect returns, so nothing is shown while the
     * first connection is being made.
     */
    public void run() {

        boolean cont = true;
        String input;

        Connect();
        restart = false;
        gui = new Main(this, rememberUser);
        gui.setVisible(false);

        p = new Parser();

        time = System.currentTimeMillis();
        
        while (cont) {
    
            input = receiveMessage();
            if (!input.isEmpty()) {

                time = System.currentTimeMillis();
                
                p.parse(input);
                
                // The handlers are independent ifs rather than else-if, so every matching one
                // runs; END exits before any later handler.
                if (p.getAction().compareTo(
                     Configuration.getProperty(Configuration.ACTION_END)) == 0) {
                    System.exit(0);
                }

                if (p.getAction().compareTo(
                    Configuration.getProperty(Configuration.ACTION_NEWJOB)) == 0) {
                    newJob(p);
                }
                
                if (p.getAction().compareTo(
                    Configuration.getProperty(Configuration.ACTION_JOBLIST)) == 0) {
                    jobList(p);
                }

                if (p.getAction().compareTo(
                    Configuration.getProperty(Configuration.ACTION_MESSAGE)) == 0) {
                    gui.viewDialog(p);
                }
                
                if (p.getAction().compareTo(
                   Configuration.getProperty(Configuration.ACTION_HINT)) == 0) {
                    hint(p);
                }
   
            }

            // The old connection is closed before Connect opens a new one, and no messages are
            // read while Connect blocks.
            if (!connection.isConnected()) {
                
                    connection.closeConnection();
                    Connect();
            }

            try {
                sleep(1000);
            } catch (Exception e) {System.out.println(e.getMessage());}

        }
    }
    
    /**
     * Shows the job list read-only: the payload becomes plain text from RTF, then an HTML table,
     * and is read into the window's document at offset 0.
     */
    private void jobList(Parser p) {
    
                String rtf = p.getJob();

                // The pipe is escaped because replaceAll takes a regular expression, and a bare |
                // would match the empty string at every position.
                rtf = rtf.replaceAll("\\|","\r\n");

                gui.setType("info_only");
                
                String html = convertRtfToText(rtf);

                html = convertToHtml(html);

                gui.setEditorContentType("text/html"); 

                HTMLEditorKit htmlParser = new HTMLEditorKit();
                gui.setEditor(htmlParser);

                gui.setVisible(true);
                gui.setAlwaysOnTop(true);
                
                InputStream is = new ByteArrayInputStream (html.getBytes());

                try {
                    htmlParser.read(is, gui.getDocument(), 0);
                } catch (Exception e) {    
                    System.out.println(e.getMessage());}
    }
            
   /**
    * Stores the job id in the window so its reply can refer to it, and asks for login only when
    * the message is not a reauthorisation.
    */
   private void newJob(Parser p) {
            
                String rtf = p.getJob();
                
                rtf = rtf.replaceAll("\\|","\r\n");
        
                gui.setType("no_info_only");

                gui.setJobId(p.getJobid());
                
                gui.setVisible(true);
                gui.setAlwaysOnTop(true);
                
                gui.setLoginNeeded(!p.isReauth());
                
                gui.setEditorContentType("text/plain");
                
                gui.setText(convertRtfToText(rtf));
    }

    /**
     * Pads to a multiple of 16 with zero bytes and encrypts with AES/ECB, keyed by the MD5 digest
     * of passwd. The result is the original length, then the ciphertext, both as uppercase hex;
     * for example, a 5-byte message gives 05000000 followed by 32 hex digits. Returns null if the
     * cipher cannot be set up.
     */
    public String encrypt(byte[] messagedata, byte[] passwd) {

        SecretKeySpec skeySpec;
        Cipher cipher;
        byte[] mdPasswd;
        byte[] toCode;
        String out = null;
        String finalOut = null;
        
        // Java zero-fills new arrays, so the padding bytes are 0, and the real length travels in
        // the prefix; for example, 20 bytes gets padding 12 and becomes 32.
        if ((messagedata.length % 16) != 0) {
            
            int bytesCount = messagedata.length;
            int padding = 16 - bytesCount % 16;
            toCode = new byte [bytesCount + padding]; 
            
            for (int i=0;i<messagedata.length;i++) toCode[i] = messagedata[i];
        } else toCode = messagedata;
        
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 always yields 16 bytes, so the key is AES-128 whatever the length of passwd.
            mdPasswd = md.digest(passwd);

            skeySpec = new SecretKeySpec(mdPasswd, "AES");

            // NoPadding requires input whose length is a multiple of 16, which the step above
            // guarantees.
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] encrypted = cipher.doFinal(toCode);

            final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6',
                    '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

            char[] hexChars = new char[encrypted.length * 2];
            int v;
            
            for ( int j = 0; j < encrypted.length; j++ ) {
                // The mask turns the signed byte into 0..255; the high nibble gives the first
                // digit and the low nibble the second, so -1 becomes FF.
                v = encrypted[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }

            out = new String(hexChars);

            // Left-padded to exactly 8 digits, since an int never needs more; for example, 300
            // becomes 0000012C here and 2C010000 after the loop below.
            String hex = Integer.toHexString(messagedata.length);

            if (hex.length() < 8) {
                char[] chars = new char[8 - hex.length()];

                for (int i=0;i<chars.length;i++)
                                    chars[i] = '0'; 
                hex = new String(chars).concat(hex);
            }
                
            finalOut = new String();
                       
            // message length as little-endian hex, followed by the ciphertext
            for (int i=0;i<hex.length()/2;i++)
                   finalOut = finalOut.concat(hex.substring(6 - i*2, 8 - i*2));
                   
            finalOut = finalOut.concat(out);
            
        } catch (GeneralSecurityException e) {
            System.out.println(e.getMessage());
        }
        return finalOut;
    }

    /**
     * Returns null if the RTF cannot be parsed, after printing the error.
     */
    private String convertRtfToText(String rtf) {
        ByteArrayInputStream bais = new ByteArrayInputStream(rtf.getBytes());
        String s = null;
        
        try { 
            RTFEditorKit rtfParser = new RTFEditorKit();
            Document document = rtfParser.createDefaultDocument();

            rtfParser.read(bais, document, 0);

                s =  document.getText(0, document.getLength() );

                // Chars are copied into ints so the replacement code points below can be rebuilt
                // into a String.
                int [] intArray = new int [s.length()];

                // remap Czech characters decoded as Latin-1 to their Unicode code points
                for (int i=0;i< s.length();i++) {
                intArray[i] = (s.charAt(i));
                if (intArray[i] ==   '\u00ec' )        intArray[i] = 0x11b;
                if (intArray[i] ==   '\u00e8' )        intArray[i] = 0x10D;
                if (intArray[i] ==   '\u00f8' )        intArray[i] = 0x159;
                if (intArray[i] ==   '\u00f9' )        intArray[i] = 0x16F;
                if (intArray[i] ==   '\u00d9' )        intArray[i] = 0x16E;
                if (intArray[i] ==   '\u00ef' )        intArray[i] = 0x10F;
                if (intArray[i] ==   '\u00cf' )        intArray[i] = 0x10E;
                if (intArray[i] ==   '\u00cc' )        intArray[i] = 0x11a;
                if (intArray[i] ==   '\u00c8' )        intArray[i] = 0x10C;
                if (intArray[i] ==   '\u00d8' )        intArray[i] = 0x158;
                if (intArray[i] ==   '\u00f2' )        intArray[i] = 0x148;
                if (intArray[i] ==   '\u00d2' )        intArray[i] = 0x147;
            }

                // This constructor reads each int as a Unicode code point.
                s = new String(intArray,0,intArray.length); 
     
        } catch (Exception e) {System.out.println(e.getMessage());}
        
        return s;
    }

    /**
     * The first line becomes a header row of TH cells split at tabs, and each later line becomes a
     * TD row whose cells after the first are centered. For example, A tab B newline x tab y gives
     * header cells A and B and a row of x and a centered y.
     */
    private String convertToHtml(String txt) {
        
        String html = "<HTML>\n\r<HEAD>\n\r</HEAD>\n\r<BODY>\n\r";

        html = html.concat("<TABLE>\n\r");

        html = html.concat("<TR><TH nowrap>");

        int i;
        
        for (i = 0;i < txt.length(); i++) {

                    char ch = txt.charAt(i);

                    // i is advanced by hand because break skips the loop's own increment; without
                    // it, the body loop would start on the newline and open an empty first row.
                    if (ch == '\n') {i++; break;}
                    else if (ch == '\t') 
                        html = html.concat("</TH><TH nowrap>");

                    else html = html.concat(String.valueOf(ch));
         }
        
         html = html.concat("</TH></TR>\n\r<TR><TD nowrap>");

         for (;i < txt.length(); i++) {
            
                    char ch = txt.charAt(i);

                    if (ch == '\n')
                        html = html.concat("</TD></TR>\n\r<TR><TD nowrap>");
                    else if (ch == '\t') 
                         html = html.concat("</TD><TD nowrap align=\"center\">");
                    else html = html.concat(String.valueOf(ch));
         }

         // Closes the row that is always left open, which is empty when the text ends with a
         // newline; text with no newline at all leaves one empty body row.
         html = html.concat("</TD></TR>\n\r");
         html = html.concat("</TABLE>\n\r");
                    
         html = html.concat("</BODY></HTML>\n\r");
        
         return html;
    }
}
