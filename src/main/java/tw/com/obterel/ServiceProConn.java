package tw.com.obterel;

import jcc.webutil.struct_procDetail;

import tw.com.obterel.bladeserver.ManagementInterface;

/**
 * A service processor reached over SSH (conn_type 1) or Telnet (conn_type 2), optionally through
 * the CC2K proxy.
 */
public abstract class ServiceProConn {

	public abstract ManagementInterface getMngInterface();

	public abstract void setConn(int conn_type, String SP_IP, int SP_Port, String SPUser, String SPPass,
			String Prompt, String PrompFail, int timeout, String CC2KIP, int CC2Kport);

	public abstract void setConn(int conn_type, String SP_IP, int SP_Port, String SPUser, String SPPass,
			String Prompt, String PrompFail, int timeout);

	public abstract void close();

	public abstract String powerStatus();

	/**
	 * 0: power off, 1: power on, 2: reset
	 */
	public abstract void powerOP(int operation);

	public abstract String getUUID();

	/**
	 * The event log, one entry an element. A processor without one returns no entries.
	 */
	public String[] EventInfo(int nType, struct_procDetail procClass) {
		return new String[0];
	}
}
