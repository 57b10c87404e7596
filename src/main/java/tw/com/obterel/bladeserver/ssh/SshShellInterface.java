/*
 * Drives an interactive SSH shell through JSch to send text commands to a management device and
 * collect the replies. open (or openformenu) creates the session and a shell channel wired to two
 * pipe pairs: bytes written to commandinput reach the remote shell, and remote output is read back
 * from commandresp. open also learns the shell prompt by sending carriage returns until the same
 * trailing line repeats, storing it in COMMAND_SIGN; sendRequest then reads each reply until that
 * prompt shows again. close tears down the pipes, channel and session and clears the opened flag,
 * and getProductType chains these calls to probe the device with several commands in turn.
 */
package tw.com.obterel.bladeserver.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;

import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;

/**
 * Holds at most one session, channel and pipe set at a time in its fields; open replaces them and
 * close releases them.
 */
public class SshShellInterface  implements ManagementInterface {

    /**
     * Milliseconds, used by the one-argument constructor as both the JSch socket timeout and the
     * idle limit of the read loops.
     */
    public static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Learned prompt bytes; null until open or renewPrompt detects a prompt, and while null
     * sendRequest writes the request but throws "No response from host" instead of reading.
     */
    protected byte[] COMMAND_SIGN = null;
    /**
     * These exact message texts are compared with equals to map JSch and socket failures onto
     * ConnectException, AuthenticationException or IOException with short messages; any other text
     * is passed on unchanged inside an IOException.
     */
    protected static final String CONNECTION_NO_ROUTE_TO_HOST_MESSAGE = "java.net.NoRouteToHostException: No route to host: connect";
    protected static final String CONNECTION_TIME_OUT_MESSAGE = "timeout: socket is not established";
    protected static final String CONNECTION_REFUSED_MESSAGE = "java.net.ConnectException: Connection refused: connect";
    protected static final String AUTHENTICATION_CANCEL_MESSAGE = "Auth cancel";
    protected static final String AUTHENTICATION_FAIL_MESSAGE = "Auth fail";
    protected static final String CONNECTION_ABORT_MESSAGE = "java.net.SocketException: Software caused connection abort: connect";
    protected static final String CONNECTION_READ_TIME_OUT_MESSAGE = "Session.connect: java.net.SocketTimeoutException: Read timed out";
    protected static final String CHANNEL_NOT_OPENED_MESSAGE = "channel is not opened.";
    /**
     * Size of the read buffer in sendRequest; a full buffer is flushed into the response text and
     * reused from offset zero.
     */
    protected static final int MAXIMUM_TRANSFER_BUFFER_LENGTH = 4096;

    protected ConnectionInfo connInfo;
    protected int timeout;
    /**
     * When non-null, open and openformenu route the session through a cc2kproxy built from this
     * address and cc2kproxy_port.
     */
    protected String cc2kproxy_IP;
    protected int cc2kproxy_port;

    protected JSch jsch;
    protected Session session;

    /**
     * Bytes written to commandinput come out of sshin, which the channel sends to the host; host
     * output the channel writes into sshout is read back from commandresp.
     */
    protected ChannelShell channel = null;
    protected PipedOutputStream commandinput = null;
    protected PipedInputStream sshin = null;
    protected PipedOutputStream sshout = null;
    protected PipedInputStream commandresp = null;

    /**
     * Pause between polls in milliseconds; the retry pauses multiply it by the send count, so with
     * 50 the first extra carriage return in open is followed by a 150 ms wait.
     */
    protected long WAITTIME = 50;
    /**
     * Pause after the first carriage return in renewPrompt; open uses a fixed 50 ms instead.
     */
    protected long LOGIN_WAITTIME = 50;
    
    /**
     * Set only after a channel connects (and, in open, only after a prompt is found); the finally
     * blocks use it to tell a failed attempt, which they must disconnect, from a successful one.
     */
    protected boolean opened;
    
    /**
     * Everything read while detecting the prompt, banner text included, kept for getLoginMsg.
     */
    protected String strLoginMsg = "";

    @Override
    public long getWaitTime(){
    	
    	return WAITTIME;
    }
    @Override
    public void setWaitTime(long wtime){
    	
    	WAITTIME = wtime;
    }
    
    @Override
    public long getLoginWaitTime(){
    	
    	return LOGIN_WAITTIME;
    }
    @Override
    public void setLoginWaitTime(long loginwtime){
    	
    	LOGIN_WAITTIME = loginwtime;
    }
    
    /**
     * True only between a successful open or openformenu and the next close; unlike isChannelOpen
     * it does not notice a channel the host has ended.
     */
    @Override
    public boolean getConstatus(){
    	
    	return this.opened;
    }
    
    
    /**
     * Converts with the platform default charset, the same one GetPrompt uses to turn the bytes
     * back into text.
     */
    public void setPrompt(String promptstr){
    	
    	COMMAND_SIGN = promptstr.getBytes();
    }
    
    /**
     * Empty string while no prompt has been learned.
     */
    @Override
    public String GetPrompt(){
    	
    	return COMMAND_SIGN == null ? "" : new String(COMMAND_SIGN);
    }
    
    public SshShellInterface(ConnectionInfo connInfo) {
    	
    	this(connInfo,DEFAULT_TIMEOUT);
    	
    }
    
    /**
     * Queues raw text into the command pipe with no line ending added, so callers append "\r"
     * themselves; needs a prior open, since commandinput is null until then.
     */
    public void write(String str) throws IOException{
    	
    	commandinput.write(str.getBytes());
    }
    
    /**
     * Non-blocking read: returns 0 when nothing is buffered instead of waiting, which lets callers
     * poll inside their timed loops; a plain PipedInputStream.read would block.
     */
    public int read(byte [] resultbytes) throws IOException{
    	
		if(commandresp.available() > 0){
			
			return commandresp.read(resultbytes);
		}
    	
    	return 0;
    
    }
    

    /**
     * Rejects a null connInfo and a negative timeout; a timeout of 0 is accepted.
     */
    public  SshShellInterface(ConnectionInfo connInfo, int timeout) {
        if (connInfo == null) {
            throw new NullPointerException("connInfo is null");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("not a valid timeout value");
        }
        this.connInfo = connInfo;
        this.timeout = timeout;
        cc2kproxy_IP = null;
        cc2kproxy_port = 0;

        // Disable strict host key checking
        JSch.setConfig("StrictHostKeyChecking", "no");
        // The host key setting above is static JSch configuration, so it applies to every JSch
        // session in the process; no session exists until open.
        jsch = new JSch();
        session = null;
        opened = false;
    }
    
    /**
     * Probes the device with up to three commands, stopping at the first reply that holds a known
     * marker string, and returns the numeric code tied to that marker. -1 means no marker matched
     * or an error occurred, -5 an authentication failure from open.
     */
    @Override
    public int getProductType(){
    	
    	int return_value = -1;
    	
        try {

            // connect to remote server
            if (!opened) {
            	
                // Opening here also learns the prompt, which sendRequest needs before it can read
                // any reply.
                this.open();
            }
            // send request
            String strReturn = new String(this.sendRequest("info\r".getBytes()));
            if (strReturn.indexOf("BladeCenter-S") != -1) {
                return_value = 11;
            }
            else if (strReturn.indexOf("BladeCenter-E") != -1) {
            	return_value = 10;
            }
            else {
            	
            	// Only reached when the first reply has neither marker; with an empty end marker
            	// sendRequest stops as soon as the prompt reappears, so even an error reply
            	// returns text and the next probe can run.
            	strReturn = new String(this.sendRequest("racadm getsysinfo\r".getBytes()));
            	
            	if (strReturn.indexOf("PowerEdge M1000e") != -1) {
            		
            		return_value = 20;
            	}
            	else if (strReturn.indexOf("Dell Modular Server Enclosure") != -1) {
            		
            		return_value = 21;
            	}
            	else {
            		
            		strReturn = new String(this.sendRequest("SHOW OA INFO ALL\r".getBytes()));
            		
            		if (strReturn.indexOf("Onboard Administrator") != -1) {
            			
            			// Within the third reply the model marker picks code 31 or 30; if neither
            			// appears the result stays -1.
            			if (strReturn.indexOf("c7000") > -1) {
            				
            				return_value = 31;
            			}
            			else if (strReturn.indexOf("c3000") > -1) {
            				
            				return_value = 30;
            			}
            		}
            	}
            }
        }
        catch (AuthenticationException e1) {
        	// Only the explicit open call surfaces AuthenticationException here; an authentication
        	// failure during the implicit open in sendRequest arrives as IOException and yields
        	// -1.
        	return_value = -5;
        }
        catch (Exception e) {
        	System.out.println(e.getClass().toString());
        	System.out.println(e.toString());
            return_value = -1;
		} finally{
        	
        	// Runs on every path, so each call makes its own connection and leaves none open.
        	this.close();
        }
        
        return return_value;
    }

    @Override
    public ConnectionInfo getConnInfo() {
        return connInfo;
    }

    /**
     * Takes effect on the next open; a live session keeps its old host and credentials.
     */
    public void setConnInfo(ConnectionInfo connInfo) {
        this.connInfo = connInfo;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * No range check here, unlike the constructor; the socket timeout changes on the next open,
     * but the read loops read this field on each pass, so they see a new value at once.
     */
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
    
	@Override
	public String getLoginMsg(){
		
		return this.strLoginMsg;
	}

    /**
     * Same connection setup as open but without prompt detection: it marks the shell opened as
     * soon as the channel connects, reads nothing and leaves COMMAND_SIGN as it was. Call
     * renewPrompt or changeCommandSet before sendRequest if a prompt is needed.
     */
    public void openformenu() throws IOException, AuthenticationException {
        if (opened) {
            this.close();
        }
        // get connection parameters
        String host = connInfo.getHost();
        int port = connInfo.getPort();
        String userName = connInfo.getUserName();
        String password = connInfo.getPassword();

        try {

            // open connection
            session = jsch.getSession(userName, host, port);
            if (cc2kproxy_IP != null) {
                // connect via proxy
                session.setProxy(new cc2kproxy(cc2kproxy_IP, cc2kproxy_port));
            }
            session.setPassword(password);
            session.setTimeout(timeout);
            // The timeout is set before connect so it also bounds the handshake.
            session.connect();
            // open channel
            channel = (ChannelShell) session.openChannel("shell");
            commandinput = new PipedOutputStream();
            sshin = new PipedInputStream();
            // The pipes are paired before they are handed to the channel; from channel.connect on,
            // JSch reads sshin and writes sshout.
            commandinput.connect(sshin);
            sshout = new PipedOutputStream();
            commandresp = new PipedInputStream();
            sshout.connect(commandresp);
            channel.setInputStream(sshin);
            channel.setOutputStream(sshout);
            channel.connect();
            opened = true;
        } catch (Exception ex) {
            // getMessage may be null; an empty string replaces it so the equals checks below
            // cannot throw.
            String strMessage = ex.getMessage() == null ? "" : ex.getMessage();
            if (strMessage.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
                throw new ConnectException("No route to host");
            } else if (strMessage.equals(CONNECTION_TIME_OUT_MESSAGE)) {
                throw new ConnectException("Connection time-out");
            } else if (strMessage.equals(CONNECTION_REFUSED_MESSAGE)) {
                throw new ConnectException("Connection refused");
            } else if (strMessage.equals(AUTHENTICATION_FAIL_MESSAGE) || strMessage.equals(AUTHENTICATION_CANCEL_MESSAGE)) {
                throw new AuthenticationException("Access denied");
            } else {
                throw new IOException(strMessage);
            }
        } finally {
            // disconnect session/channel if any error
            if (!opened && session != null) {
                if (channel != null) {
                    channel.disconnect();
                }
                session.disconnect();
            }
        }
    }
	
	/**
	 * Learns the current prompt on an already open channel: sends a carriage return, polls the
	 * replies, and sends up to two more carriage returns when output stops, until CheckPrompt
	 * finds the trailing line repeated. On success it stores the prompt and the text read; on
	 * timeout or any exception it returns an empty string and leaves COMMAND_SIGN unchanged.
	 */
	protected String renewPrompt(){

		try{
			
	        // detect prompt
	        byte[] readBuffer = new byte[8192];
	        StringBuffer prompt = new StringBuffer();
			int readbytes = 0;
			long lastActionTime = System.currentTimeMillis();
			int sendTimes = 2;
			commandinput.write("\r".getBytes());
			try {
				Thread.sleep(this.LOGIN_WAITTIME);
			}
			catch (InterruptedException e) {
			}
			
			// lastActionTime moves forward whenever bytes arrive, so timeout is an idle limit
			// rather than a total limit, and a host that keeps printing keeps the loop running.
			while (System.currentTimeMillis() - lastActionTime < timeout) {
				
	            while ((readbytes = read(readBuffer)) > 0) {
	                lastActionTime = System.currentTimeMillis();
	                prompt.append(new String(readBuffer, 0, readbytes));
	                // Checking waits until a second carriage return has gone out; with sendTimes
	                // 3, CheckPrompt accepts a candidate that occurs at least three times.
	                if(sendTimes > 2){
	                	
		                String strPrompt = CheckPrompt(prompt.toString(), sendTimes);
		                if (strPrompt.length() > 0) {
		                
		                	strLoginMsg = prompt.toString();
		                    this.setPrompt(strPrompt);
		                    return strPrompt;
		                }
	                }
	                try {
	                    Thread.sleep(WAITTIME);
	                }
	                catch (InterruptedException e) {
	                }
	            }
	            // Once sendTimes reaches 4 no more carriage returns are sent, but polling goes on
	            // until the idle timeout.
	            if (sendTimes < 4) {
	            	
	                write("\r");
	                sendTimes++;
	                try {
	                    // The wait grows with each send: 150 ms, then 200 ms, with WAITTIME 50.
	                    Thread.sleep(sendTimes * WAITTIME);
	                }
	                catch (InterruptedException e) {
	                }
	            }
	        }
	
	        return "";
		}
		catch(Exception ex){
			
			return "";
		}
	}
	
	/**
	 * Sends a command that switches to another command set, then relearns the prompt. The old
	 * prompt is cleared first, so if detection fails COMMAND_SIGN stays null and later sendRequest
	 * calls throw until a prompt is found again; renewPrompt's carriage return follows the command
	 * directly.
	 */
	@Override
	public String changeCommandSet(String strCommand){
		
		try{
			
			this.COMMAND_SIGN = null;
			commandinput.write(strCommand.getBytes());
	        // detect prompt
	        return this.renewPrompt();
		}
		catch(Exception ex){
			
			return "";
		}
	}

    /**
     * Connects, opens a shell channel and learns the prompt before reporting success; opened is
     * set only once a prompt is found, otherwise the finally block disconnects and a
     * ConnectException reports a time-out. Only JSchException is remapped; pipe IOExceptions pass
     * through unchanged.
     */
    @Override
    public void open() throws IOException, AuthenticationException {
        if (opened) {
            this.close();
        }
        // get connection parameters
        String host = connInfo.getHost();
        int port = connInfo.getPort();
        String userName = connInfo.getUserName();
        String password = connInfo.getPassword();
        long startTime;

        // run until (1) connection is established or (2) authentication
        // exception occurs or (3) timeout
        try {
            startTime = System.currentTimeMillis();
            // open connection
            session = jsch.getSession(userName, host, port);
            if (cc2kproxy_IP != null) {
                // connect via proxy
                session.setProxy(new cc2kproxy(cc2kproxy_IP, cc2kproxy_port));
            }
            session.setPassword(password);
            session.setTimeout(timeout);
            session.connect();
            // open channel
            channel = (ChannelShell) session.openChannel("shell");
            commandinput = new PipedOutputStream();
            sshin = new PipedInputStream();
            commandinput.connect(sshin);
            sshout = new PipedOutputStream();
            commandresp = new PipedInputStream();
            sshout.connect(commandresp);
            channel.setInputStream(sshin);
            channel.setOutputStream(sshout);
            channel.connect();
            // detect prompt
            boolean success = false;
            StringBuffer prompt = new StringBuffer();
            // read buffer
            byte[] readBuffer = new byte[8192];
            int readbytes = 0;
            // The clock restarts here so the session handshake does not use up the prompt
            // detection time.
            startTime = System.currentTimeMillis();
            int sendTimes = 2;
            // wait for command prompt
            try {
                // A fixed 50 ms wait, not LOGIN_WAITTIME, lets the login output start arriving
                // before the first poll.
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
            }
            // Idle limit again: each chunk read resets startTime inside the inner loop.
            while (System.currentTimeMillis()-startTime < timeout){
            	
	            if (commandresp.available() > 0) {
	            	
	            	readbytes = commandresp.read(readBuffer);
	            }
	
	            // Drains everything currently buffered; the 20 ms pause lets more output arrive
	            // before the next available check.
	            while (readbytes > 0) {
	                startTime = System.currentTimeMillis();
	                prompt.append(new String(readBuffer, 0, readbytes));
	                // Checking starts after two extra carriage returns (sendTimes 4), and
	                // CheckPrompt gets sendTimes - 1, so the candidate line must occur at least
	                // three times: the login prompt plus one per carriage return.
	                if (sendTimes > 3) {
	                    String strPrompt = CheckPrompt(prompt.toString(), (sendTimes - 1));
	                    if (strPrompt.length() > 0) {
	                        COMMAND_SIGN = strPrompt.getBytes();
	                        success = true;
	                        break;
	                    }
	                }
	                try {
	                    Thread.sleep(20);
	                }
	                catch (InterruptedException e) {
	                }
	                readbytes = commandresp.available() > 0 ? commandresp.read(readBuffer) : 0;
	            }
	            
	            if (success) {
	                break;
	            }
	            // keep sending carriage returns while the host shows some output
	            String check_prompt = prompt.toString().replace("\r", "").replace("\n", "").trim();
	            // Carriage returns go out only after more than three visible characters have
	            // arrived, so nothing is typed while the host is silent; at most three are sent,
	            // as sendTimes goes from 2 to 5.
	            if (sendTimes <= 4 && check_prompt.length() > 3) {
	                commandinput.write("\r".getBytes());
	                sendTimes++;
	                try {
	                    Thread.sleep(sendTimes * WAITTIME);
	                }
	                catch (InterruptedException e) {
	                }
	            }
            }
            
            // Saved even on failure, so getLoginMsg shows what the host printed before the
            // time-out.
            strLoginMsg = prompt.toString();
            if (success) {
                opened = true;
                return;
            } else {
            	// This ConnectException is not a JSchException, so it passes the catch below
            	// unchanged and the finally block disconnects.
            	throw new ConnectException("Connection time-out");
            }
            
        } catch (JSchException ex) {
            String strMessage = ex.getMessage() == null ? "" : ex.getMessage();
            if (strMessage.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
                throw new ConnectException("No route to host");
            } else if (strMessage.equals(CONNECTION_TIME_OUT_MESSAGE)) {
                throw new ConnectException("Connection time-out");
            } else if (strMessage.equals(CONNECTION_REFUSED_MESSAGE)) {
                throw new ConnectException("Connection refused");
            } else if (strMessage.equals(AUTHENTICATION_FAIL_MESSAGE) || strMessage.equals(AUTHENTICATION_CANCEL_MESSAGE)) {
                throw new AuthenticationException("Access denied");
            } else {
                throw new IOException(strMessage);
            }
        } finally {
            // disconnect session/channel if any error
            if (!opened && session != null) {
                if (channel != null) {
                    channel.disconnect();
                }
                session.disconnect();
            }
        }
    }
    
    /**
     * Sends a last command, appending "\r" unless it already ends with one, and then closes in
     * every case; write errors, including a null cmd, are ignored.
     */
    @Override
    public void close(String cmd){
    	
    	try {

        	if(cmd.endsWith("\r"))
        		commandinput.write(cmd.getBytes());
        	else
        		commandinput.write((cmd+"\r").getBytes());
        	
        } catch (Exception ex) {
            
        } finally{
        	
        	this.close();
        }
    }

    /**
     * Can be called when nothing is open, in which case it only clears opened. Pipes are closed
     * before the channel disconnects; if closing one throws, the rest of that block is skipped,
     * but the session is still disconnected.
     */
    @Override
    public void close() {
        if (session != null) {
            if (channel != null) {
                try {
                    if (commandinput != null)
                        commandinput.close();
                    if (sshin != null)
                        sshin.close();
                    if (sshout != null)
                        sshout.close();
                    if (commandresp != null)
                        commandresp.close();
                    channel.disconnect();
                }
                catch(Exception ex)
                {
                	System.out.println(ex.getClass().toString());
                    System.out.println(ex.toString());
                }                                        
            }
            session.disconnect();
        }
        opened = false;
    }
    
    /**
     * Whether the shell is open and can take a request.
     */
    protected boolean isChannelOpen() {
        // channel.isClosed also catches a shell the host has ended while opened is still true.
        return opened && channel != null && !channel.isClosed();
    }

    /**
     * Uses an empty end marker, which indexOf finds at position 0, so the reply ends at the first
     * prompt seen; the text is turned back into bytes with the default charset.
     */
    @Override
    public byte[] sendRequest(byte[] requestBytes) throws IOException {
        return sendRequest(requestBytes, "").getBytes();
    }

    /**
     * Writes the request and reads the reply until it holds endMarker and the prompt after it.
     * Returns the text before that prompt.
     */
    protected String sendRequest(byte[] requestBytes, String endMarker) throws IOException {
        // open channel if not yet opened
        if (!isChannelOpen()) {
            // Reopens when the channel is down, which also relearns the prompt; an
            // AuthenticationException from open leaves here as IOException "Access denied".
            try {
                this.open();
            } catch (Exception ex) {
                String strMessage = ex.getMessage() == null ? "" : ex.getMessage();
                if (strMessage.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
                    throw new ConnectException("No route to host");
                } else if (strMessage.equals(CONNECTION_TIME_OUT_MESSAGE)) {
                    throw new ConnectException("Connection time-out");
                } else if (strMessage.equals(CONNECTION_REFUSED_MESSAGE)) {
                    throw new ConnectException("Connection refused");
                } else {
                    throw new IOException(strMessage);
                }
            }
        }

        // read response bytes
        StringBuffer response = new StringBuffer();
        
		// readBuffer fills from readOffset and readLen is the room left, so their sum stays equal
		// to the buffer size.
		int readOffset = 0;
		int readLen = MAXIMUM_TRANSFER_BUFFER_LENGTH;
        byte[] readBuffer = new byte[MAXIMUM_TRANSFER_BUFFER_LENGTH];
        
        try {
        	
            // write request bytes
        	commandinput.write(requestBytes);
        	
        	boolean success = false;
        	long lastActionTime = System.currentTimeMillis();
        	
        	// Without a learned prompt there is no way to tell where a reply ends, so nothing is
        	// read and the IOException below follows.
        	if (COMMAND_SIGN != null) {
        		
        		// read until the command prompt appears again
        		while (System.currentTimeMillis() - lastActionTime < timeout) {
        			
        			// Polling available() instead of a blocking read keeps the idle timeout in
        			// force; waiting here does not reset lastActionTime.
        			if (commandresp.available() <= 0) {
        				try {
        					Thread.sleep(50);
        				}
        				catch (InterruptedException e) {
        				}
        				continue;
        			}
        			
        			int readbytes = commandresp.read(readBuffer, readOffset, readLen);
        			if (readbytes < 0) {
        				try {
        					Thread.sleep(50);
        				}
        				catch (InterruptedException e) {
        				}
        			}
        			lastActionTime = System.currentTimeMillis();
        			readOffset += readbytes;
        			readLen -= readbytes;
        			// A full buffer is moved into response whole: chunks of 1000, 1000 and 2096
        			// bytes fill 4096 exactly, and the next chunk starts at offset 0.
        			if (readLen == 0) {
        				response.append(new String(readBuffer));
        				readOffset = 0;
        				readLen = MAXIMUM_TRANSFER_BUFFER_LENGTH;
        			}
        			// The whole text is rebuilt on each chunk so a marker or prompt split across a
        			// buffer boundary is still found. Completion needs the end marker and then the
        			// prompt after it: with endMarker "END" and prompt "sys> ", "a\r\nEND\r\nsys>
        			// " matches, but a prompt only before "END" does not.
        			String readText = response.toString() + new String(readBuffer, 0, readOffset);
        			int endIndex = readText.indexOf(endMarker);
        			if (endIndex > -1 && readText.indexOf(new String(COMMAND_SIGN), endIndex + endMarker.length()) > -1) {
        				success = true;
        				break;
        			}
        		}
        		
        		// Moves the partly filled tail into response so the result covers every byte read.
        		if (readOffset != 0) {
        			response.append(new String(readBuffer, 0, readOffset));
        		}
        		
        		if (!success) {
        			throw new IOException("No response from host");
        		}
        		
        		String resultString = response.toString();
        		// Cuts at the last prompt, dropping it and anything after it; text before it is
        		// returned as read.
        		return resultString.substring(0,resultString.lastIndexOf(new String(COMMAND_SIGN)));
        	}
        	
        	throw new IOException("No response from host");
        }
        catch (Exception ex) {
            // Exceptions thrown in the try, including its own "No response from host", land here
            // and are rethrown by message; unmatched messages keep their text.
            String strMessage = ex.getMessage() == null ? "" : ex.getMessage();
            System.out.println(ex.getClass().toString());
            System.out.println(ex.toString());
            if (strMessage.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
                throw new ConnectException("No route to host");
            } else if (strMessage.equals(CONNECTION_TIME_OUT_MESSAGE)) {
                throw new ConnectException("Connection time-out");
            } else if (strMessage.equals(CONNECTION_REFUSED_MESSAGE)) {
                throw new ConnectException("Connection refused");
            } else if (strMessage.equals(CONNECTION_READ_TIME_OUT_MESSAGE)) {
                throw new IOException("Connection time-out");
            } else if (strMessage.equals(CONNECTION_ABORT_MESSAGE)) {
                throw new IOException("No route to host");
            } else if (strMessage.equals(CHANNEL_NOT_OPENED_MESSAGE)) {
                throw new IOException("No route to host");
            } else {
                throw new IOException(strMessage);
            }
        }
    }
    
    /**
     * Entry point for replies that must run until endMarker; it adds nothing to sendRequest.
     */
    @Override
	public String sendMoreRequest(byte[] requestBytes, String endMarker) throws IOException {
		
    	return sendRequest(requestBytes, endMarker);
	}
    
    private String filteritem(String str_value){
    	
    	
    	StringBuffer newstr_value = new StringBuffer();
    	
    	str_value = str_value.replace('\r', ' ');
    	str_value = str_value.replace('\n', ' ');
    	str_value = str_value.trim();
    	
    	byte [] byte_value = str_value.getBytes();
    	
    	for(int i=0; i<byte_value.length; i++){
    		
    		if(byte_value[i] < 32 || byte_value[i] > 128)
    		{	
    			byte_value[i] = 32;
    		}
    	}
    	
    	newstr_value.append(new String(byte_value));
    	
        str_value = newstr_value.toString();
        
        str_value = str_value.trim();
    	
    	return str_value;
    	
    }
	
    private String getsameitem(String [] str_array){
    		
    	int blk_size = 1;
    	
    	for(int j=0; (j+1)*8<=(str_array.length-1); j++){
    			
    		for(int i=0; i<str_array.length-(j+1)*4+blk_size; i++){

    			if(	(str_array[i].indexOf("\r\n") == -1) 
    				&& (str_array[i].indexOf("\n\r") == -1) 
    				&& (str_array[i].length() > 0)
    				&& (str_array[i].equals(str_array[i+(j+1)*blk_size]))
    				&& (str_array[i].equals(str_array[i+(j+1)*2*blk_size]))
    				&& (str_array[i].equals(str_array[i+(j+1)*3*blk_size]))
    				&& (str_array[i].equals(str_array[i+(j+1)*4*blk_size]))
    				&& (str_array[i].equals(str_array[i+(j+1)*5*blk_size]))
    				&& (str_array[i].equals(str_array[i+(j+1)*6*blk_size]))
    				&& (str_array[i].equals(str_array[i+(j+1)*7*blk_size]))
    				&& (str_array[i].equals(str_array[i+(j+1)*8*blk_size]))
    				){
    			
    					
		    		String returnstr = str_array[i];
		    		
		    		returnstr = filteritem(returnstr);
		    		
		    		return returnstr;
    			}
    			
    		}
    	}
    		
    	return "";
    
    }
    
    private String getPrompt(String strBuffer)
    {
    	String returnstrPrompt = "";
        
    	String prompt_matching_str = "";
    	
    	strBuffer = strBuffer.replace("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n", "\r\n");
    	strBuffer = strBuffer.replace("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n", "\r\n");
    	
    	String str_array[] = strBuffer.split("\r\n");
    	
    	if((str_array == null) || (str_array.length < 4))
    	{
    		   prompt_matching_str = strBuffer;
    	}else{
    		
    		  prompt_matching_str = getsameitem(str_array);
    		  
      		if((prompt_matching_str != null) && (prompt_matching_str.length() > 0))
      		{
        		    return prompt_matching_str;
      		} 
    	}
    	
    	str_array = strBuffer.split("\n\r");
    	
    	if((str_array == null) || (str_array.length < 4))
    	{
    		   prompt_matching_str = strBuffer;
    	}else{
    		
    		  prompt_matching_str = getsameitem(str_array);
    		  
      		if((prompt_matching_str != null) && (prompt_matching_str.length() > 0))
      		{
        		    return prompt_matching_str;
      		} 
    	}
    	
    	
    	str_array = strBuffer.split("\n");
    	
    	if((str_array == null) || (str_array.length < 4))
    	{
    		   prompt_matching_str = strBuffer;
    	}else{
    		
    		  prompt_matching_str = getsameitem(str_array);
    		  
     		if((prompt_matching_str != null) && (prompt_matching_str.length() > 0))
      		{
       		    return prompt_matching_str;
    		}
    	}

    	str_array = strBuffer.split("\r");
    	
    	if((str_array == null) || (str_array.length < 4))
    	{
    		   prompt_matching_str = strBuffer;
    	}else{
    		
    		  prompt_matching_str = getsameitem(str_array);
    		  
     		if((prompt_matching_str != null) && (prompt_matching_str.length() > 0))
      		{
       		    return prompt_matching_str;
    		}   
    	}
    	

    	return returnstrPrompt;
    }
    

    /**
     * Takes the text after the last line feed as the prompt candidate and accepts it only if it
     * has no control characters and occurs at least send_time times. Example: "x\r\nsw> \r\nsw>
     * \r\nsw> " with send_time 3 gives candidate "sw> "; split yields 3 parts, not more than 3, so
     * the backward count finds 3 occurrences and accepts.
     */
    protected String CheckPrompt(String str, int send_time)
    {
        String returnstrPrompt = "";
        
        // take the text after the last line feed as the prompt candidate
        int index = str.lastIndexOf("\n");
        // No line feed, or one at the very end, means no partial last line is waiting, so there is
        // no candidate.
        if(index < 0 || index == str.length() - 1)
            return returnstrPrompt;

        String tempstr = str.substring(index + 1);
        
        byte[] sampstr = tempstr.getBytes();
        
        for(int i = 0; i<sampstr.length; i++)
        {
        	// Bytes are signed, so bytes 0x80 and above are negative and also reject the
        	// candidate.
        	if(sampstr[i] < 0x20)
        	{
        		return returnstrPrompt;
        	}
        }

        // Pattern.quote keeps prompt characters such as "$" or "#" from acting as regex syntax;
        // more than send_time parts accepts at once, otherwise the exact backward count below
        // decides.
        if(str.split(Pattern.quote(tempstr)).length > send_time)
    	{
    		returnstrPrompt = tempstr;
    	}else{
    		
            int loc = 0;
            int count = 0;
            int newloc = str.length();
            try {
                // Each match moves the search start one before it, so overlapping occurrences
                // count too; once newloc drops below 0, lastIndexOf returns -1 and the loop ends.
                while ((loc = str.lastIndexOf(tempstr, newloc)) > -1) {
                    newloc = loc - 1;
                    count++;
                    if (count >= send_time) {
						returnstrPrompt = tempstr;
                        break;
                    }
                }
            }
            catch (Exception x) {
            }
    	}
        return returnstrPrompt;
    }
    
    /**
     * Tells whether PromptStr appears at least five times in BufferStr, first by a split count of
     * more than 4 parts, then by counting the trimmed prompt backwards from the end, so "sw> "
     * also matches occurrences that lack the trailing space.
     */
    public boolean isPrompt(String BufferStr, String PromptStr) {
    	
    	boolean prompt_state = false;
    	
        if(BufferStr.split(Pattern.quote(PromptStr)).length > 4)
        {
        	return true;
        }
        
        int loc = 0;
        int count = 0;
        int breakcount = 5;
        int newloc = BufferStr.length();
        try {
            while ((loc = BufferStr.lastIndexOf(PromptStr.trim(), newloc)) > -1) {
                newloc = loc - 1;
                count++;
                if (count >= breakcount) {
                	
                	prompt_state = true;
                    break;
                }
            }
        }
        catch (Exception x) {
        }
        return prompt_state;
    }


    /**
     * Returns the same candidate CheckPrompt examines: the text after the last line feed, or an
     * empty string when there is none or the text ends with one.
     */
    public String getSample(String str)
    {
        int index = str.lastIndexOf("\n");
        if(index < 0 || index == str.length() - 1)
            return "";

        return str.substring(index + 1);
    }


    /**
     * Runs getProductType once against the host and port given by the host and port system
     * properties and prints the resulting code; getProductType opens and closes the connection
     * itself.
     */
    public static void main(String[] args) {

    	try {

    		// -Dhost and -Dport point it at another device
    		ConnectionInfo connInfo = new ConnectionInfo(System.getProperty("host", "10.3.166.33"),
    				Integer.getInteger("port", 22), "Administrator", "password", "", "");
    		
            // A 30000 ms timeout gives slow devices longer both for the socket and for prompt
            // detection.
            ManagementInterface mif = new SshShellInterface(connInfo,30000);
            
            int prod_type = mif.getProductType();
            
            System.out.println(prod_type);
   
    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}                            	
    }
}
