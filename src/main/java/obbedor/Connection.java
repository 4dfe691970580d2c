/*
 * Manages one TCP client connection to a server at a fixed address and port, and mirrors its state
 * on the tray icon. openConnection connects with a 10 second limit and sendMessage writes text.
 * receiveMessage drains whatever bytes are already waiting, without blocking for more. A timestamp
 * refreshed by resetTimer and by each received chunk lets isConnected drop the connection after
 * the configured timeout. Every failure path closes the socket and clears isConnected, so a later
 * openConnection call starts over.
 */
package obbedor;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connection {
     
    Socket requestSocket;
    PrintStream out;
    ObjectInputStream in;
    /**
     * Time of the last connect, resetTimer call or received data, in milliseconds; isConnected
     * compares it against the configured timeout.
     */
    String message;
    String address;
    
    int port;
    long time=System.currentTimeMillis();
    boolean isConnected;
           
    Connection(String addr, int p)
    {
        super(); 
        address=addr;
        port=p;
        isConnected=false;
    }
    
    /**
     * Uses the configured timeout in milliseconds. For example, with a timeout of 30000 and no
     * data for 31000 ms the flag is cleared, the error icon is set and false is returned. The
     * timeout value must be an integer or Integer.valueOf throws.
     */
    public boolean isConnected() {
        if(isConnected==false) return false;        
        int val=Integer.valueOf(Configuration.getProperty(Configuration.TIMEOUT));
        if((System.currentTimeMillis()-time)>val) {
            isConnected=false;
            setIcon(Configuration.ICON_ERR);
        }
        return isConnected;
    }
    
    public void setConnected(boolean b) {
        isConnected=b;
    }
    
    public void setIcon(String icon) {
        ObbeDor.trayIcon.setImage(ObbeDor.createImage(Configuration.getProperty(icon), "tray icon"));
    }
       
    /**
     * Returns at once when the flag is already set. The flag is set before connecting, so a call
     * made while a connect is in progress does not open a second socket.
     */
    void openConnection() {    	
    	if(isConnected) {
    		return;
    	}    	
    	isConnected=true;
        try {        			
            requestSocket = new Socket();
            // Gives up after 10000 ms instead of waiting for the system connect timeout.
            requestSocket.connect(new InetSocketAddress(address, port), 10000);            
            out=new PrintStream(requestSocket.getOutputStream());
            requestSocket.setKeepAlive(true);
            // The tray icon is created elsewhere and may not exist yet; this polls every 10 ms
            // until it does, since setIcon dereferences it.
            while(ObbeDor.trayIcon==null) {
                try{
                    Thread.sleep(10);
                }catch(Exception e){
                }    
            }    
            setIcon(Configuration.ICON_OK);                      
            isConnected=true;
            // Starts the inactivity window from the moment of connecting.
            resetTimer();                           
        }
        catch(java.net.UnknownHostException unknownHost){
            // An unknown host is the only failure that prints the configured error text and
            // switches to the error icon; the other two failure paths only close and clear the
            // flag.
            System.err.println(Configuration.getProperty(Configuration.CONNECTION_ERROR));
            while(ObbeDor.trayIcon==null) {
                try{
                    Thread.sleep(10);
                }catch(Exception e){
                }
            }
            closeConnection();
            setIcon(Configuration.ICON_ERR);
            isConnected=false;
        }     
        catch(java.net.SocketException io) {            
            while(ObbeDor.trayIcon==null) {
                try{
                    Thread.sleep(10);
                }catch(Exception e){
                }    
            }    
            closeConnection();
            isConnected=false;
        }
        catch(Exception io){
            while(ObbeDor.trayIcon==null) {
                try{
                    Thread.sleep(10);
                }catch(Exception e){
                }    
            }    
            closeConnection();
            isConnected=false;
        }
    }
    
    public void resetTimer() {
        time=System.currentTimeMillis();
    }
    
    /**
     * Closes the streams and then the socket, skipping whichever was never opened. Any exception
     * is reduced to printing the configured error text.
     */
    public void closeConnection() {
        try{
            // streams may not have been opened
            if(in!=null) in.close();
            if(out!=null) out.close();
            if(requestSocket!=null) requestSocket.close();
        }
        catch(Exception ioException){
            System.out.println(Configuration.getProperty(Configuration.CONNECTION_ERROR));
        }
    }
       
    /**
     * PrintStream does not throw on write errors, so checkError is the only sign of a broken
     * socket here. Calling this before a successful openConnection reaches the catch block,
     * because out is still null.
     */
    void sendMessage(String msg)
    {
        try{
            out.print(msg);
            out.flush();
            if (out.checkError()) {
            	if(isConnected) closeConnection();            	
            	isConnected=false;
            }
        }
        catch(Exception ioException){
            ioException.printStackTrace();
            setIcon(Configuration.ICON_ERR);
            closeConnection();
            isConnected=false;
            System.out.println(ioException.getMessage());
        }
    }
    
    /**
     * Returns an empty string when no bytes are waiting; the caller must poll again. Each chunk is
     * decoded as cp1250, a single-byte charset, so splitting the input at chunk boundaries cannot
     * break a character. Any read error closes the connection and sets the error icon.
     */
    String receiveMessage() {        
        String out=new String();
        try {
            InputStream ins=requestSocket.getInputStream();
            int count=ins.available();            
            if(count>0) {            
            do {
                byte[] array=new byte[count];
                // Receiving data counts as activity and postpones the timeout checked in
                // isConnected.
                time=System.currentTimeMillis();
                for(int i=0;i<count;i++) {
                    array[i]=(byte)(ins.read());
                }
                out=out.concat(new String(array,"cp1250"));
                count=ins.available();
            } while(count>0);                        
            }            
        } catch(Exception e) {
            System.out.println("Chyba cteni: "+e.getMessage());   
            setIcon(Configuration.ICON_ERR);
            closeConnection();
            isConnected=false;
        }
        return out;
    }
}
