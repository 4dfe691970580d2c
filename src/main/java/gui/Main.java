/*
 * Shows a window with a read-only information pane and a small login form, and reports the user's
 * choice for the current job back to a Server. Other code fills the pane through setText or
 * getDocument and switches the form with setType and setLoginNeeded. It sets jobid through
 * setJobId before showing the window. OK (or Enter in the password field) sends the login, the
 * password, the "remember" checkbox state and jobid to Server.Auth. The cancel button sends only
 * jobid to Server.AuthReject. Either button hides the window again, and closing the window also
 * only hides it.
 */
package gui;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import obbedor.Configuration;
import obbedor.Parser;
import obbedor.ObbeDor;
import obbedor.Server;

public class Main extends javax.swing.JFrame {
	/**
	 * Receives the Auth or AuthReject call when the user answers; set once in the constructor.
	 */
	Server server;
	/**
	 * Job the current prompt belongs to; sent unchanged with both Auth and AuthReject, so it must
	 * be set before the user can press a button.
	 */
	int jobid;
	/**
	 * Gates logedinActionPerformed: the checkbox only changes the login fields while this is true.
	 */
	boolean loginNeeded;
	private Dimension dim;
	private javax.swing.JEditorPane jEditorPane1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JCheckBox logedin;
    private javax.swing.JTextField login;
    private javax.swing.JButton okButton;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JButton stornoButton;
    
    public void setEditorContentType(String type) {
    	jEditorPane1.setContentType(type);
    }
    
    /**
     * When val is true the password is cleared and both credential fields are disabled, so OK
     * sends the login text left in the field with an empty password. When false both fields are
     * enabled without clearing them.
     */
    public void setLoginNeeded(boolean val) {
    	loginNeeded=val;
    	if(val) {
    		passwordField.setText("");    		    	
    		login.setEnabled(false);
    		passwordField.setEnabled(false);    		    		    	   	    	    	    
    	} else {
    		login.setEnabled(true);
    		passwordField.setEnabled(true);    		
    	}
    }
    
    /**
     * The type is compared ignoring case, so "INFO_ONLY" also hides the form. Only the login
     * labels, fields, checkbox and buttons are toggled; the "Info:" label and the text pane stay
     * visible in both modes.
     */
    public void setType(String type) {
    		if(type.equalsIgnoreCase("info_only")){
    			jLabel2.setVisible(false);
    			jLabel3.setVisible(false);
    			logedin.setVisible(false);
    			login.setVisible(false);
    			okButton.setVisible(false);
    			passwordField.setVisible(false);
    			stornoButton.setVisible(false);    			
    		} else {
    			jLabel2.setVisible(true);
    			jLabel3.setVisible(true);
    			logedin.setVisible(true);
    			login.setVisible(true);
    			okButton.setVisible(true);
    			passwordField.setVisible(true);
    			stornoButton.setVisible(true);    			
    		}
    		
    }
  
    public void setText(String s) {
    	jEditorPane1.setText(s);    	
    }
    
    public void setEditor(EditorKit ek) {
    	jEditorPane1.setEditorKit(ek);
    }
    
    /**
     * Returns the model the pane displays, so text inserted into it by the caller appears in the
     * window directly.
     */
    public Document getDocument() {
    	return jEditorPane1.getDocument();
    }
    
    /**
     * Must precede showing the prompt, because okPressed and the cancel handler read jobid only
     * when pressed.
     */
    public void setJobId(int id) {
    	jobid=id;
    }
    
    /** Creates new form Main */
    public Main(Server s, boolean rememberUser) {        
        // Must run first: every component field is null until initComponents creates it.
        initComponents();   
        // With rememberUser false the checkbox is both unchecked and disabled, so the user cannot
        // ask to keep the login for later jobs.
        logedin.setSelected(rememberUser);
        logedin.setEnabled(rememberUser);
        server=s;
        // Replaces the fixed title set in initComponents with the configured program title; throws
        // if Configuration.init has not run.
        setTitle(Configuration.getProperty(Configuration.PRG_TITLE));
        dim=jEditorPane1.getSize();
        // Together with DO_NOTHING_ON_CLOSE this turns the close button into a hide. The frame is
        // not disposed and Server is not notified, so the job gets neither Auth nor AuthReject.
        addWindowListener(new WindowAdapter() {
        	public void windowClosing(WindowEvent ev) {
        		setVisible(false);
      	      }
        });
        
    }
    
    /**
     * Picks the dialog icon from the parser's type and uses the same type string as the dialog
     * title. The text's '|' separators become line breaks, so a text of "a|b" shows as two lines.
     */
    public void viewDialog(Parser p) {
        // Warning is the fallback for any type that matches none of the configured names.
        int type=JOptionPane.WARNING_MESSAGE;
        // The checks run in order and a later match overrides an earlier one. So if two configured
        // type names were equal, the later one (info, then error) decides. An empty type always
        // ends as a plain message.
        if(p.getType().compareTo(Configuration.getProperty(Configuration.TYPE_WARNING))==0) type=JOptionPane.WARNING_MESSAGE;
        if(p.getType().compareTo(Configuration.getProperty(Configuration.TYPE_INFO))==0) type=JOptionPane.INFORMATION_MESSAGE;
        if(p.getType().compareTo(Configuration.getProperty(Configuration.TYPE_ERROR))==0) type=JOptionPane.ERROR_MESSAGE;
        if(p.getType().compareTo("")==0) type=JOptionPane.PLAIN_MESSAGE;
        // The frame is shown first only when the message asks for it, so the modal dialog is
        // centred on a visible window. Otherwise the frame stays hidden behind the dialog.
        if(p.isShow()) setVisible(true);
        // The backslashes are needed because '|' alone is regex alternation and would match the
        // empty string everywhere.
        JOptionPane.showMessageDialog(this,p.getText().replaceAll("\\|","\r\n"),p.getType(),type);
    }

    /**
     * Builds the window's components, wires their listeners to the handlers below and lays them
     * out; called once from the constructor.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        stornoButton = new javax.swing.JButton();
        login = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        logedin = new javax.swing.JCheckBox();
        passwordField = new javax.swing.JPasswordField();
        jScrollPane2 = new javax.swing.JScrollPane();
        jEditorPane1 = new javax.swing.JEditorPane();

        // Closing is handled by the window listener added in the constructor instead of the
        // default hide or dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("SafeQ Client");
        // Keeps the prompt above other windows so it is not lost while the user waits on a job.
        setAlwaysOnTop(true);
        // Takes the frame icon from the configured init icon image, so Configuration must already
        // be initialised.
        setIconImage(ObbeDor.createImage(Configuration.getProperty(Configuration.ICON_INIT), "tray icon"));

        jLabel1.setText("Info:");

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        stornoButton.setText("Stornovat \u00falohu");
        stornoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stornoButtonActionPerformed(evt);
            }
        });

        // The column count only sets a preferred width; the layout below fixes the field at 71
        // pixels anyway.
        login.setColumns(7);

        jLabel2.setText("Osobn\u00ed \u010d\u00edslo:");

        jLabel3.setText("Heslo:");

        // This default is overwritten by the constructor from rememberUser right after
        // initComponents returns.
        logedin.setSelected(true);
        logedin.setText("Pou\u017e\u00edt p\u0159ihl\u00e1\u0161en\u00ed i pro n\u00e1sleduj\u00edc\u00ed \u00falohy");
        logedin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                logedinActionPerformed(evt);
            }
        });

        // Lets Enter in the password field submit the form without clicking OK.
        passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                passwordFieldKeyPressed(evt);
            }
        });

        // The pane is read-only and not focusable, so Tab and key presses skip it and reach the
        // input fields.
        jEditorPane1.setEditable(false);
        jEditorPane1.setFont(new java.awt.Font("Times New Roman", java.awt.Font.PLAIN, 12)); // NOI18N
        jEditorPane1.setCursor(new java.awt.Cursor(java.awt.Cursor.TEXT_CURSOR));
        jEditorPane1.setFocusCycleRoot(false);
        jEditorPane1.setFocusable(false);
        jScrollPane2.setViewportView(jEditorPane1);
        jEditorPane1.getAccessibleContext().setAccessibleName("");

        // GroupLayout needs each component placed both horizontally and vertically; a component
        // missing from either group makes layout fail at runtime.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally: the login column and the password/buttons column sit 29 pixels from the
        // left with 49 pixels between them. The password field is 152 pixels wide and a
        // stretchable gap pushes OK and cancel to the right. The checkbox, label and scroll pane
        // each take their own row.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(29, 29, 29)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(login, javax.swing.GroupLayout.PREFERRED_SIZE, 71, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(49, 49, 49)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, 152, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(okButton)
                                .addGap(18, 18, 18)
                                .addComponent(stornoButton)
                                .addGap(18, 18, 18))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel3)
                                .addContainerGap())))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(logedin)
                        .addGap(0, 0, Short.MAX_VALUE))))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2)
                .addContainerGap())
        );
        // Vertically: label, text pane, the two field labels on one baseline, then fields and
        // buttons on one baseline, then the checkbox. The pane starts at 157 pixels and is the
        // only part that grows with the window.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(stornoButton)
                    .addComponent(okButton)
                    .addComponent(login, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(logedin)
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes computed by the layout.
        pack();
    }

    /**
     * Clears the password field right after handing its value to the server, so the next prompt
     * for another job starts empty. The field state is read before the window is hidden.
     */
    private void okPressed() {
    	server.Auth(login.getText(), new String(passwordField.getPassword()), logedin.isSelected(), jobid);
    	passwordField.setText("");
		setVisible(false);
    }
    
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        okPressed();
    }

    /**
     * Only the job id is sent; the typed login and password are left in the fields.
     */
    private void stornoButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	server.AuthReject(jobid);
        setVisible(false);
    }

    /**
     * With no login needed this does nothing. Checking the box clears the password and locks both
     * fields; unchecking it clears both fields and unlocks them for fresh credentials.
     */
    private void logedinActionPerformed(java.awt.event.ActionEvent evt) {
    	if(loginNeeded) {
	        if(logedin.isSelected()) {
	        	passwordField.setText("");
	    		login.setEnabled(false);
	    		passwordField.setEnabled(false);
	    	} else {
	    		login.setText("");
	    		passwordField.setText("");
	    		login.setEnabled(true);
	    		passwordField.setEnabled(true);
	    	}
    	}
    }

    private void passwordFieldKeyPressed(java.awt.event.KeyEvent evt) {
        // Besides VK_ENTER, key code 13 is also accepted, so either code submits.
        if(evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER || evt.getKeyCode() == 13) okPressed();
    }

    /**
     * Selects the Nimbus look and feel if it is installed; otherwise the default stays. Each of
     * the four failure types is only logged at SEVERE, so startup continues.
     */
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // The queued task has an empty body, so main creates and shows no window.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
            }
        });
    }
}
