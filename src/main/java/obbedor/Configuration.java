/*
 * Holds the program's settings, loaded from a ResourceBundle into a static Properties table by
 * init. The public constants are key names, not values: callers pass them to getProperty to read
 * the configured text, file name or number. init must run before any lookup, because properties
 * stays null until then.
 */
package obbedor;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

public class Configuration {
    // konfiguracni retezce
    public static String CONNECT="connect";
    public static String URL="url";
    public static String PORT="port";
    public static String ACTION="action";
    public static String ACTION_END="action.end";
    public static String ACTION_HINT="action.hint";
    public static String ACTION_MESSAGE="action.message";
    public static String ACTION_NEWJOB="action.newjob";
    public static String ACTION_CONNECT="action.connect";
    public static String ACTION_NOP="action.nop";
    public static String ACTION_AUTH="action.auth";
    public static String ACTION_REJECT="action.authreject";
    public static String ACTION_JOBLIST="action.joblist";
    public static String ACTION_REJOB="action.rejob";
    public static String MESSAGE="message";
    public static String JOB="job";
    public static String JOBID="jobid";
    public static String TIME="time";
    public static String TEXT="text";
    public static String TYPE="type";
    public static String TYPE_INFO="type.info";
    public static String TYPE_ERROR="type.error";
    public static String TYPE_WARNING="type.warning";
    public static String TITLE="title";
    public static String REAUTH="reauth";
    public static String SHOW="show";
    public static String PRG_TITLE="prg.title";
    public static String ABOUT="about";
    public static String ICON_INIT="icon.init";
    public static String ICON_OK="icon.ok";
    public static String ICON_ERR="icon.err";
    public static String VERSION="version";
    public static String VERSION_NUM="version_num";
    public static String LOGIN="login";
    public static String USER="user";
    public static String PASS="pass";
    public static String LOGEDIN="logedin";
    public static String EXIT="exit";
    public static String TIMEOUT="timeout";
    public static String CONNECTION_ERROR="connection.error";
    public static String PAGE_HISTORY="page.history";
    public static String PAGE_WEB="page.web";
    
    /**
     * Shared by the whole program; replaced, not merged, on each init call.
     */
    private static Properties properties;
    
    /**
     * Copies every key of the named bundle into a fresh Properties object, so a second call drops
     * all earlier values. A bundle that cannot be found makes ResourceBundle.getBundle throw
     * MissingResourceException.
     */
    public static void init(String name) {         
        properties=new Properties();
        ResourceBundle bundle = ResourceBundle.getBundle(name);

            Enumeration e = bundle.getKeys();
            while(e.hasMoreElements()) {
               String key = (String)e.nextElement();
               String value = bundle.getString(key);
               properties.setProperty(key, value);               
            }                                          
    }   
    
    /**
     * Returns null for a key the bundle does not define. It throws NullPointerException if init
     * has not run yet.
     */
    public static String getProperty(String key) {            
        return properties.getProperty(key);
    }
}
