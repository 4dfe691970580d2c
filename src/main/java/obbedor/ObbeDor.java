/*
 * Starts the client: it reads command-line flags, builds a system-tray icon and its menu on the
 * Swing event thread, then creates and starts the Server thread and keeps the main thread in a
 * keep-alive loop. Configuration is initialised first because every later step, here and in
 * Server, reads properties from it. The tray icon is exposed through a static field so Server can
 * show balloon messages on it. The server reference is written on the main thread and read by menu
 * handlers on the event thread, so those handlers test it for null.
 */
package obbedor;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ObbeDor {

    public static TrayIcon trayIcon = null;
    /**
     * Volatile because it is assigned on the main thread but read by the menu handlers on the
     * Swing event thread.
     */
    private static volatile Server s; 
    
    public static void main(String[] args) {
        
        boolean rememberUser = true;
        
        Configuration.init("safeq");
       
        if (args.length > 0)  {
            // Either spelling, compared case-insensitively, clears rememberUser; for example
            // -FORGETUSER works like forgetUser, and other arguments are ignored.
            for (int i = 0;i<args.length;i++) {
                if (args[i].compareToIgnoreCase("forgetUser") == 0) rememberUser = false;
                if (args[i].compareToIgnoreCase("-forgetUser") == 0) rememberUser = false;
            }
        }
        
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        // Tray setup runs on the event thread, as Swing requires, and main carries on without
        // waiting for it.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });

        try {
            java.lang.Thread.sleep(500);} catch (Exception e) {}
                
        // Integer.valueOf throws NumberFormatException for a non-numeric port, which ends main
        // before the server thread starts.
        s = new Server(Configuration.getProperty(Configuration.URL),
                         Integer.valueOf(Configuration.getProperty(Configuration.PORT)),
                         rememberUser
                );
            
        s.start();

        int timeout = Integer.valueOf(Configuration.getProperty(Configuration.TIMEOUT));

        // Nop goes out every half TIMEOUT, so with TIMEOUT 60000 it is sent every 30000 ms; Nop
        // also reconnects after longer silence. Exceptions are printed and the loop keeps going,
        // so only System.exit ends the process.
        while (true) {
          try {
           java.lang.Thread.sleep
            (timeout/2 );
           
              s.Nop();
          } catch (Exception e) {System.out.println(e.getMessage());}
        }
    }
    
    /**
     * Returns early, leaving trayIcon null, if the tray is unsupported; if adding fails, trayIcon
     * is set but not shown.
     */
    private static void createAndShowGUI() {
        //Check the SystemTray support

          if (!SystemTray.isSupported()) {
              System.out.println("SystemTray is not supported");
              return;
          }
          final PopupMenu popup = new PopupMenu();
          trayIcon =
                  new TrayIcon(createImage(
                  Configuration.getProperty(Configuration.ICON_INIT), "tray icon"));
          final SystemTray tray = SystemTray.getSystemTray();

          // Create a pop-up menu components
          MenuItem aboutItem = new MenuItem("About");
          MenuItem reJob = new MenuItem("Noauth. jobs");
          MenuItem jobListItem = new MenuItem("Job List");
          MenuItem historyItem = new MenuItem("History");
          MenuItem webItem = new MenuItem("SafeQ web");
          MenuItem exitItem = new MenuItem("Exit");

          //Add components to pop-up menu
          popup.add(aboutItem);
          popup.add(reJob);
          popup.add(jobListItem);
          popup.add(historyItem);
          popup.add(webItem);
          popup.addSeparator();
          popup.add(exitItem);

          trayIcon.setPopupMenu(popup);
          trayIcon.setImageAutoSize(true);
          try {
              tray.add(trayIcon);
          } catch (AWTException e) {
              System.out.println("TrayIcon could not be added.");
              return;
          }

          // The icon's own action event shows the version and the configured EXIT text in an
          // OK/Cancel dialog, and only OK exits.
          trayIcon.addActionListener(new ActionListener() {

              public void actionPerformed(ActionEvent e) {
                   
                  int o =
                  JOptionPane.showConfirmDialog(
                      null,
                      "SafeQ Client v. "
                      + 
                  Configuration.getProperty(Configuration.VERSION_NUM)
                  + "\r\n" +
                  Configuration.getProperty(Configuration.EXIT),
                          "Warning",
                          JOptionPane.OK_CANCEL_OPTION,
                          JOptionPane.ERROR_MESSAGE
                          );

                  if (o == JOptionPane.OK_OPTION) {
                      System.exit(0);
                  }

              }
          });

          aboutItem.addActionListener(new ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  JOptionPane.showMessageDialog(null,
                          Configuration.getProperty(Configuration.ABOUT) +
                          " " +
                          Configuration.getProperty(Configuration.VERSION_NUM) +
                          "\r\nP\u0159ipom\u00ednky zas\u00edlejte na email: helpdesk@mail.example");
              }
          });

          // JobList only sends the request; the reply arrives in Server.run. The null check covers
          // clicks made before main has created the server.
          jobListItem.addActionListener(new ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  if (s != null) s.JobList();
              }
          });

          // URI.create rejects a malformed configured page, and that error, like a missing
          // browser, is only printed.
          historyItem.addActionListener(new ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  
                  String historyPage = 
                          Configuration.getProperty(Configuration.PAGE_HISTORY);
                  
                  try {
                  Desktop.getDesktop()  .browse(URI.create(historyPage));
                  }  catch (Exception ex) {
                   System.out.println(ex.getMessage());
                  }
              }
          }); 

          reJob.addActionListener(new ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  if (s != null) s.ReJob();
              }
          }); 
          
          webItem.addActionListener(new ActionListener() {

              public void actionPerformed(ActionEvent e) {

                  String webPage = 
                          Configuration.getProperty(Configuration.PAGE_WEB);
                  
                   try {
                  Desktop.getDesktop()  .browse(URI.create(webPage));
                  }  catch (Exception ex) {
                   System.out.println(ex.getMessage());
                  }
              }
          }); 

          // The icon is removed before exit so it is not left in the tray.
          exitItem.addActionListener(new ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  tray.remove(trayIcon);
                  System.exit(0);
              }
          });
    }
    
    
    /**
     * Resolves path against this class's package, or the classpath root when it starts with a
     * slash; prints an error and returns null when the resource is absent.
     */
    public static Image createImage(String path, String description) {
          URL imageURL = ObbeDor.class.getResource(path);

          if (imageURL == null) {
              System.err.println("Resource not found: " + path);
              return null;
          } else {
              return (new ImageIcon(imageURL, description)).getImage();
          }
    }
    
}
