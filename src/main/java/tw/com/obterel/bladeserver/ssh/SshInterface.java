/*
 * Runs one-shot shell commands on a remote management host over SSH through JSch and returns their
 * text output, as a ManagementInterface. The constructor stores the connection settings and
 * timeout; open() builds and connects a JSch Session, optionally through a cc2kproxy proxy;
 * sendRequest() runs each command on its own exec channel over that session; close() disconnects.
 * open() must succeed before sendRequest, which otherwise throws. The query helpers open the
 * session on demand, send fixed commands and pick values out of the reply text. getProductType
 * closes the session when it finishes, while getPDUName and getStatus leave it open.
 */
package tw.com.obterel.bladeserver.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;

import javax.naming.AuthenticationException;

import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;

/**
 * Holds at most one JSch session at a time; the opened flag is set only after a successful connect
 * and cleared by close().
 */
public class SshInterface implements ManagementInterface {

    /**
     * Milliseconds; used as the session socket timeout, as the channel connect timeout, and as the
     * silence limit in sendRequest.
     */
    public static final int DEFAULT_TIMEOUT = 3000;

    // Message got from JSch API
    private static final String CONNECTION_NO_ROUTE_TO_HOST_MESSAGE = "java.net.NoRouteToHostException: No route to host: connect";
    /**
     * Each message is matched with equals against JSchException.getMessage(), so a reply worded
     * even slightly differently falls through to the generic IOException branch.
     */
    private static final String CONNECTION_TIME_OUT_MESSAGE = "timeout: socket is not established";
    private static final String CONNECTION_REFUSED_MESSAGE = "java.net.ConnectException: Connection refused: connect";
    private static final String AUTHENTICATION_CANCEL_MESSAGE = "Auth cancel";
    private static final String AUTHENTICATION_FAIL_MESSAGE = "Auth fail";
    private static final String CONNECTION_ABORT_MESSAGE = "java.net.SocketException: Software caused connection abort: connect";
    private static final String CONNECTION_READ_TIME_OUT_MESSAGE = "Session.connect: java.net.SocketTimeoutException: Read timed out";
    private static final String CHANNEL_NOT_OPENED_MESSAGE = "channel is not opened."; 
    
    protected ConnectionInfo connInfo;
    protected int timeout;
    /**
     * When null, open() connects directly; otherwise it routes the session through a cc2kproxy
     * built from this address and cc2kproxy_port.
     */
    private String cc2kproxy_IP;
    protected int cc2kproxy_port;
    protected JSch jsch;
    protected Session session;
    protected boolean opened;
    
    /**
     * Size of the read chunk in sendRequest; whenever the buffer fills it is flushed to a
     * StringBuffer, so this does not limit the length of a reply.
     */
    private static final int MAXIMUM_TRANSFER_BUFFER_LENGTH = 4 * 1024;
    
	@Override
	public String getLoginMsg() {
		return "";
	}
	
    public SshInterface(ConnectionInfo connInfo) {
        this(connInfo, DEFAULT_TIMEOUT);
    }
    
    /**
     * Reports the opened flag only and does not check whether the session is still alive.
     */
    @Override
    public boolean getConstatus(){
    	return opened;
    } 
    
    /**
     * A timeout of zero is accepted and means sendRequest waits without limit. JSch.setConfig is
     * static, so turning off host key checking here applies to every JSch instance in the JVM.
     */
    public SshInterface(ConnectionInfo connInfo, int timeout) {
        if (connInfo == null) {
            throw new NullPointerException("connInfo is null");
        }
        else if (timeout < 0) {
            throw new IllegalArgumentException("not a valid timeout value");
        }
        this.connInfo = connInfo;
        this.timeout = timeout;
        this.cc2kproxy_IP = null;
        this.cc2kproxy_port = 0;
        
        JSch.setConfig("StrictHostKeyChecking", "no");
        jsch = new JSch(); 
        session = null;
        opened = false;
    }
    
    @Override
    public ConnectionInfo getConnInfo() {
        return connInfo;
    }

    public void setConnInfo(ConnectionInfo connInfo) {
        this.connInfo = connInfo;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

	public String getCc2kproxy_IP() {
		return cc2kproxy_IP;
	}

	@Override
	public void setCc2kproxy_IP(String cc2kproxy_IP) {
		this.cc2kproxy_IP = cc2kproxy_IP;
	}

	public int getCc2kproxy_port() {
		return cc2kproxy_port;
	}

	@Override
	public void setCc2kproxy_port(int cc2kproxy_port) {
		this.cc2kproxy_port = cc2kproxy_port;
	}

	/**
	 * Sends "?\r" and returns the text after the first line containing "Unit ID:"; for example
	 * "Unit ID: PDU-01" gives "PDU-01". Returns "" when no line matches or when opening or sending
	 * fails, after printing the stack trace.
	 */
	public String getPDUName() throws IOException {
		String name = "";
		String request = "?\r";		
		StringReader strReader = null;
		BufferedReader bufReader = null;
		
		try {
            if (!opened) { open(); }
            String str = new String(sendRequest(request.getBytes()));
        	strReader = new StringReader(str.trim());
    		bufReader = new BufferedReader(strReader);
    		while(bufReader.ready()){
    			String line = bufReader.readLine();
    			// StringReader.ready() stays true at end of input, so this null check is what
    			// actually ends the loop.
    			if(line == null) break;
    			if(line.indexOf("Unit ID:") != -1){
    				// Cuts at index 8, the length of "Unit ID:", so the label is assumed to begin
    				// the line.
    				return line.substring(8).trim();
        		}
    		}
        	return name;
        }
        catch (Exception e) {
        	e.printStackTrace();
        	return name;
		}
        finally {
			if(bufReader != null) { bufReader.close(); bufReader=null; }
			if(strReader != null) { strReader.close(); strReader=null; }		
		}
	}
	
	/**
	 * Sends "ver" and returns "" unless the reply mentions "Switched Rack PDU"; otherwise it
	 * returns what follows "Model:" (6 characters) on the first matching line, e.g. "Model:
	 * AP7921" gives "AP7921".
	 */
	public String getStatus() throws IOException{
		String id = "";
		String request = "ver";
		StringReader strReader = null;
		BufferedReader bufReader = null;
		try {
			if (!opened) { open(); }
            String str = new String(sendRequest(request.getBytes()));
        	if(str.indexOf("Switched Rack PDU") == -1){
        		return id;
        	}
        	strReader = new StringReader(str.trim());
    		bufReader = new BufferedReader(strReader);
    		while(bufReader.ready()){
    			String line = bufReader.readLine();
    			if(line == null) break;
    			if(line.indexOf("Model:") != -1){ /* get model name */
    				return line.substring(6).trim();    				
        		}
    		}
        	return id;
        }
        catch (Exception e) {
        	e.printStackTrace();
        	return id;
		}
		finally {
			if(bufReader != null) { bufReader.close(); bufReader=null; }
			if(strReader != null) { strReader.close(); strReader=null; }		
		}
	}
	
/**
 * Tries three commands in turn and returns at the first recognised reply: 11 or 10 for the "info"
 * reply, 20 or 21 for "racadm getsysinfo", and 31 or 30 for "SHOW OA INFO ALL". It returns -1 when
 * nothing matches or when any step throws. A timeout on an early command therefore ends the
 * probing, because the later commands are skipped.
 */
@Override
public int getProductType() {
        
        try {
        	if (!opened) { open(); }          
        	String rstr = "";
        	byte[] rmsg = null;
        	
        	// check the Product by running info
            String request = "info";
            rmsg = sendRequest( request.getBytes());
            rstr = new String( rmsg);
            if (rstr.indexOf("BladeCenter-S") != -1) {
            	return 11; 
        	} else if (rstr.indexOf("BladeCenter-E") != -1) {
            	return 10; 
        	}  
            
        	// check the Product by running getsysinfo
            request = "racadm getsysinfo";
            rmsg = sendRequest( request.getBytes());
            rstr = new String( rmsg);
            if (rstr.indexOf("PowerEdge M1000e") != -1) {
            	return 20; 
        	} else if (rstr.indexOf("Dell Modular Server Enclosure") != -1) {
            	return 21; 
        	}  
            
        	// check the Product 
            request = "SHOW OA INFO ALL";
            rmsg = sendRequest( request.getBytes());
            rstr = new String( rmsg);
            if (rstr.indexOf("Onboard Administrator") != -1) {
            	// c7000 is tested first, so a reply naming both models gives 31; an Onboard
            	// Administrator reply naming neither gives -1.
            	if (rstr.indexOf("c7000") > -1) {
            		return 31; 
            	} else if (rstr.indexOf("c3000") > -1) {
            		return 30; 
            	}
            	return -1;
        	} else {
        		return -1; 
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        	return -1;
		}
        finally {
        	close();
        }
    }

    /**
     * Opening twice without a close() in between throws. Known JSch failure messages are turned
     * into ConnectException for network errors and javax.naming.AuthenticationException for both
     * auth fail and auth cancel; any other message is rethrown as IOException.
     */
    @Override
    public void open() throws IOException,
            AuthenticationException
    {
        if (opened) {
            throw new IOException("the interface is opened already");
        }
        String host = connInfo.getHost();
        int port = connInfo.getPort();
        String username = connInfo.getUserName();
        String password = connInfo.getPassword();
        
        try {
            session = jsch.getSession(username, host, port);
            if(cc2kproxy_IP != null){
            	cc2kproxy ccProxy = new cc2kproxy(cc2kproxy_IP, cc2kproxy_port);
                session.setProxy(ccProxy);
            }
            
            session.setPassword(password);
            session.setTimeout(timeout);
            session.connect();
            // Reached only after connect returns, so a failed connect leaves opened false even
            // though session already holds the new Session.
            opened = true;
        }
        catch (JSchException e) {
            String message = e.getMessage();
            if (message.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
                throw new ConnectException("No route to host");
            }
            else if (message.equals(CONNECTION_TIME_OUT_MESSAGE)) {
                throw new ConnectException("Connection time-out");
            }
            else if (message.equals(CONNECTION_REFUSED_MESSAGE)) {
                throw new ConnectException("Connection refused");
            }
            else if (message.equals(AUTHENTICATION_FAIL_MESSAGE)) {
                throw new AuthenticationException("Access denied");
            }
            else if (message.equals(AUTHENTICATION_CANCEL_MESSAGE)) {
                throw new AuthenticationException("Access denied");
            }
            else {
                throw new IOException(message);    
            }
        }
    }
    
    
    /**
     * Sends the request with a trailing carriage return as a final command, ignores any failure,
     * and always disconnects through close().
     */
    @Override
    public void close(String request){    
        try{
        	sendRequest((String.format("%s\r",request) ).getBytes() );       	
        }
        catch(Exception e){
        	return;
        }
        finally{
        	close();
        }
    }
    /**
     * Can be called repeatedly or before open(); it disconnects whatever session exists and clears
     * opened, but keeps the session reference.
     */
    @Override
    public void close() {
        if (session!=null){ 
            session.disconnect();
        }
    	opened = false;
    }
    
    @Override
    public String GetPrompt(){    
            return "";
    }
    @Override
    public String sendMoreRequest(byte[] request, String endMarker) throws IOException{
    	return "";
    }
    
    /**
     * Opens a fresh exec channel for each call with no stdin, then polls every 100 ms, draining
     * available bytes into the chunk buffer until the channel reports closed. Only the channel is
     * disconnected afterwards, so the session stays usable.
     */
    @Override
    public byte[] sendRequest(byte[] request) throws IOException
    {
        if (!opened) {
            throw new IOException("the interface is not opened yet or closed already");
        }
        
        ChannelExec channel = null;
        InputStream is = null;
        
        StringBuffer sb = new StringBuffer();
        byte b[] = new byte[MAXIMUM_TRANSFER_BUFFER_LENGTH];
        int offset = 0;
        int b_free = MAXIMUM_TRANSFER_BUFFER_LENGTH;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            long timestart = System.currentTimeMillis();
        	channel.setCommand( request );
            channel.setInputStream(null);
            channel.setOutputStream(null);
            channel.setErrStream(null);
            channel.connect(timeout);
            
            int len;
			is = channel.getInputStream();
            while (true) {
            	try{ Thread.sleep(100); }
            	catch(InterruptedException ie){}
            	while (is.available() > 0) {
            		len = is.read(b, offset, b_free);
            		if(len < 0 ) break;
            		offset+=len;
            		b_free-=len;
            		// The clock restarts on every read, so the timeout limits silence rather than
            		// total run time: with 3000 ms, a command printing once a second never times
            		// out, but 3.1 s without output throws.
            		timestart = System.currentTimeMillis();
            		if(b_free == 0){ //buffer is full
            			// Each full chunk is decoded with the platform default charset before
            			// being appended.
            			sb.append(new String(b));
            			offset = 0;
            			b_free = MAXIMUM_TRANSFER_BUFFER_LENGTH;
            		}            	
                }
            	if (channel.isClosed()) {
                	break;
            	}
            	// as in session.setTimeout, 0 waits for ever
            	if (timeout > 0 && System.currentTimeMillis() - timestart > timeout) {
            		throw new IOException("Connection time-out");
            	}
            }
            // Appends the partly filled last chunk, if any.
            if(offset != 0)
            	sb.append(new String(b, 0, offset));             
        }
        catch (JSchException e) {
            String message = e.getMessage();
            if (message.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
                throw new ConnectException("No route to host");
            }
            else if (message.equals(CONNECTION_TIME_OUT_MESSAGE)) {
                throw new ConnectException("Connection time-out");
            }
            else if (message.equals(CONNECTION_REFUSED_MESSAGE)) {
                throw new ConnectException("Connection refused");
            }
            else if (message.equals(CONNECTION_READ_TIME_OUT_MESSAGE)) {
            	throw new IOException("Connection time-out");
            }
            else if (message.equals(CONNECTION_ABORT_MESSAGE)){
            	throw new IOException("No route to host");
            }
            else if (message.equals(CHANNEL_NOT_OPENED_MESSAGE)){
            	throw new IOException("No route to host");
            }
            else {
                throw new IOException(message);    
            }    
        }
        finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
        // The collected text is encoded again with the platform default charset.
        return sb.toString().getBytes();
    }
    
    @Override
    public String changeCommandSet(String set)
    {
    	return "";
    }   
	/**
	 * Fixed at 10; setWaitTime and setLoginWaitTime ignore their argument.
	 */
	@Override
	public long getWaitTime() {
	        return 10L;
	}
	    
	@Override
	public void setWaitTime(long waitTime) {
	}
	
	@Override
	public long getLoginWaitTime() {
        return 10L;
	}
	@Override
	public void setLoginWaitTime(long loginWaitTime) {
	}
}
