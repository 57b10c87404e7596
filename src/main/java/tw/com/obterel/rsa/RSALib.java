package tw.com.obterel.rsa;

import java.io.IOException;
import java.util.ArrayList;

import jcc.webutil.ccauI18n;
import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import tw.com.obterel.ServiceProConn;
import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ssh.SshShellInterface;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;

/**
 * Drives a service processor through an SSH or Telnet shell. Each call sends one command line and
 * parses the text reply. Only one connection is held at a time, in mngInterface.
 */
public class RSALib extends ServiceProConn{

	/**
	 * Not reset by init, so after a failed open it still holds the prompt of any earlier
	 * connection.
	 */
	public String strPrompt = "";
	public boolean isRemoteConn = false;
	private ManagementInterface mngInterface = null;
	
	/**
	 * this method return the ManagementInterface
	 */
	@Override
	public ManagementInterface getMngInterface(){
		return mngInterface;
	}
	/**
	 * setConn
	 * @param conn_type int  connect type  RSA : ssh=1 telnet=2 
	 * @param SP_IP String The IP
	 * @param SP_Port int The Port of SP
	 * @param SPUser String The account of SP 
	 * @param SPPass String   The password of SP
	 * @param Prompt  String   The prompt for connection
	 *  @param PrompFail  String   The prompt for fail
	 *  @param timeout int  the reading timeout
	 *  @param CC2KIP  String the socket IP
	 *  @param CC2Kport int  the socket port
	 *  
	 * */
	@Override
	public void setConn(int conn_type,
						String SP_IP,
						int SP_Port,
						String SPUser,
						String SPPass,
						String Prompt,
						String PrompFail,
						int timeout,
						String CC2KIP,
						int CC2Kport){
		this.init(conn_type, SP_IP, SP_Port, SPUser, SPPass, Prompt, PrompFail, timeout, CC2KIP, CC2Kport);
	}
	
	@Override
	public void setConn(int conn_type,
						String SP_IP,
						int SP_Port,
						String SPUser,
						String SPPass,
						String Prompt,
						String PrompFail,
						int timeout){
		this.init(conn_type, SP_IP, SP_Port, SPUser, SPPass, Prompt, PrompFail, timeout, null, 0);
	}
	/**
	 * init the rsa connect 
	 * @param conn_type int  connect type  RSA : ssh=1 telnet=2 
	 * @param SP_IP String The IP
	 * @param SP_Port int The Port of SP
	 * @param SPUser String The account of SP 
	 * @param SPPass String   The password of SP
	 * @param Prompt  String   The prompt for connection
	 * @param PrompFail  String   The prompt for fail
	 * @param timeout int  the reading timeout
	 * @param CC2K_IP  String the socket IP
	 * @param CC2K_port int  the socket port
	 * */
	private void init(int conn_type,
					  String SP_IP,
					  int SP_Port,
					  String SPUser,
					  String SPPass,
					  String Prompt,
					  String PrompFail,
					  int timeout,
					  String CC2K_IP,
					  int CC2K_port
					  ){
        // Cleared first so that a conn_type other than 1 or 2 leaves no interface, and
        // getMngInterface then returns null.
        mngInterface = null;		

		 if(conn_type==1){
			 // timeout arrives in seconds and is passed on in milliseconds, e.g. 30 becomes 30000.
			 ConnectionInfo sinfo = new ConnectionInfo(SP_IP, SP_Port, SPUser, SPPass);
			 /**
			  *更改timeout时间单位为毫秒
			  */
			 mngInterface =new SshShellInterface(sinfo,timeout*1000);
	            // The proxy is set before open() so it is in place when the connection is made.
	            // Without an address, CC2K_port is ignored.
	            if(CC2K_IP!=null)
	            {
	                mngInterface.setCc2kproxy_IP(CC2K_IP);
	                mngInterface.setCc2kproxy_port(CC2K_port);
	            }	
			 try{	
				mngInterface.open();
				strPrompt = mngInterface.GetPrompt();
				// check if it is a RSA IP.
				// [root@localhost ~]# vpd 
				// Vital Product Data
				// -v          Verbose
				// -i <name>   Target ipmi-daemon IP or hostname
				// -p <port>   Target ipmi-daemon port
				//
				//
				// SPM Information:
				//
				//   Name               : RSA II
				//   Type               : RSA II
				//   Firmware Version   : 1.10
				// Asic Version:
				//   Name               : vpd asm
				//   Type               : dev
				//   Revision           : 1.5
				//   Firmware Version   : 1.0
				//
				//rsa2_card
				if ( ( this.cmd("vpd\r").indexOf("vpd asm") == -1 ) ) {
					 // A vpd reply without the asm line shown above ends the connection; close()
					 // also sets mngInterface to null.
					 System.out.println("Service Processor: current specified SPM is not RSA II!");
					 this.close();	
				}
			 }
			 catch ( Exception e ){
				// A failure in open or in the probe leaves no interface. The exception is only
				// printed, so callers must check getMngInterface for null.
				if (mngInterface != null) mngInterface.close();
				mngInterface = null;
				e.printStackTrace();
			 }			 
		}
		if (conn_type==2){
			// Same steps as the SSH branch, but the Telnet ConnectionInfo also carries the login
			// prompt and the failure prompt.
			ConnectionInfo sinfo = new ConnectionInfo(SP_IP, SP_Port, SPUser, SPPass,Prompt,PrompFail);
			/**
			  *更改timeout时间单位为毫秒
			  */
			mngInterface =new TelnetInterface(sinfo,timeout*1000);
            if(CC2K_IP!=null)
            {
                mngInterface.setCc2kproxy_IP(CC2K_IP);
                mngInterface.setCc2kproxy_port(CC2K_port);
            }						
			try{				
				mngInterface.open();				
				strPrompt = mngInterface.GetPrompt();		
				// check if it is a RSA IP.
				// [root@localhost ~]# vpd 
				// Vital Product Data
				// -v          Verbose
				// -i <name>   Target ipmi-daemon IP or hostname
				// -p <port>   Target ipmi-daemon port
				//
				//
				// SPM Information:
				//
				//   Name               : RSA II
				//   Type               : RSA II
				//   Firmware Version   : 1.10
				// Asic Version:
				//   Name               : vpd asm
				//   Type               : dev
				//   Revision           : 1.5
				//   Firmware Version   : 1.0
				//
				//rsa2_card
				if ( ( this.cmd("vpd\r").indexOf("vpd asm") == -1 ) ) {
					 System.out.println("Service Processor: current specified SPM is not RSA II!");
					 this.close();	
				}
			}
			catch ( Exception e ){
				if (mngInterface != null) mngInterface.close();
				mngInterface = null;			  
				e.printStackTrace(); 
			}		
			
		}
	}
	/**
	 * close the remote connect
	 * */
	@Override
	public void close(){
		// Repeated calls do nothing once the interface has been cleared.
		if (mngInterface != null)
		{
            mngInterface.close("exit");
            mngInterface = null;			
		}

	}
	/**
	 * execute the cmd
	 * @param cmd   command to execute, ending with "\r"
	 * */
	public String cmd(String cmd){
		// mngInterface must be non-null. The command is encoded, and the reply decoded, with the
		// platform default charset. A failed send and an empty reply both return "".
		byte[] m_Return = null;
		try{
			m_Return=mngInterface.sendRequest(cmd.getBytes());
		} catch (IOException e)
		{
			e.printStackTrace();
	    }
		if(m_Return==null){
			return "";
		}
		return new String(m_Return);
	}
	/**
	 * the different operation of power
	 * 0: shutdown
	 * 1: power on
	 * 2: reset;
	 * */
	@Override
	public void powerOP(int operation){
		// Codes outside 0 to 2 send nothing. The reply is discarded.
		if(operation==0){
			cmd("power off\r");
		}
		if(operation==1){
			cmd("power on\r");
		}
		if(operation==2){
			cmd("reset cycle\r");
		}
	}
	/**
	 * get the Power Status
	 * return the access result
	 * */
	@Override
	public String powerStatus(){
		String s=cmd("power state\r");
		/*
		 * THINGS THE OUTPUT LIKE THIS:
		 * power state
		[RSA II]$ power state
		Power On
		 * */
		return s.length() < 5 ? s : s.substring(5);

	}	
	/**
	 * get the UUID
	 * return the access result
	 * */
	@Override
	public String getUUID(){
		// Takes the trimmed text after the first "-b" on any reply line, e.g. "x -b 1234" gives
		// "1234". Returns "" when no line has "-b".
		String result = cmd("ifconfig eth0\r");
		String uuid = "";
		int l_pos = 0;
		String[] lines = result.split("\\r\\n");
		for(int i = 0; i < lines.length; i++){
			l_pos = lines[i].indexOf("-b");
			if(l_pos > -1){
				uuid = lines[i].substring(l_pos + 2);
				break;
			}	
		}
		return uuid.trim();
	}	
	/**
	 * get the summary Info
	 * result the access result
	 * statics the statics info.
	 * procDetail the detail info.	
	 * */
	public String summaryInfo(struct_procDetail procDetail,String statics) {
		String html = "";
		// Only entries whose imp contains "summary" are run. A reply that contains the entry's
		// fail text adds nothing.
		ArrayList<procstru> al_cmd = procDetail.getProcObj();
		for(int j = 0; j < al_cmd.size(); j++){
            procstru m_procstru = al_cmd.get(j);
            if (m_procstru.getM_imp().indexOf("summary") != -1)
            {
                String strResult = cmd(m_procstru.getM_arg() + "\r");
                if (strResult.indexOf(m_procstru.getM_fail()) == -1)
                {
                	html += formatSummary(strResult, m_procstru, procDetail.getProcname(), statics);
                }
			}
		}
		return html;		
	}
	/**
	 * For each attribute in the comma list, scans the reply lines from endpt0 + 1 onward, e.g.
	 * endpt0 "1" starts at line index 2. An attribute ending in "/-1" shows statics, an attribute
	 * containing "/merge|4|3|1" shows tab fields, and any other attribute shows the text after its
	 * name.
	 */
	private String formatSummary(String strResult,procstru procClass,String procname,String statics){
		String html = "";
		String strlabel = "";
		String[] attrs = procClass.getM_Attrs().split(",");
		// endpt0 must be an integer string, or parseInt throws NumberFormatException.
		int idx = Integer.parseInt(procClass.getM_endpt0()) + 1;
		String[] allLines = strResult.split("\\r\\n");
		for (int j = 0; j < attrs.length; j++)
        {
       	 for (int i = idx; i < allLines.length; i++)
            {
           	 if (attrs[j].indexOf("/-1") > -1)
	           	 {
		           	 // Labels use the key "proc.<procname>.<imp>.<attr>". A missing key throws
		           	 // MissingResourceException.
		           	 strlabel = ccauI18n.getResourceBundle().getString("proc." + procname + "." +
		                        procClass.getM_imp() + "." + attrs[j]);
		             html += "<tr><td><div align='left' class='table-label-text'>" + strlabel + "</div></td><td  width='100%'>";
		        	 html += "<div align='left' class='table-label-text'>";
		        	 statics= statics.trim();
		        	 html += statics.substring(0, statics.length() - 1);
		        	 html += "</div></td></tr>";
		        	 // one row, whatever the number of reply lines
		        	 break;
	           	  }
           	 else if (attrs[j].indexOf("/merge|4|3|1") > -1)
           	 {
           		 // The attribute text before "/merge|" forms the label keys of the merged fields.
           		 String strHead = attrs[j].substring(0, attrs[j].indexOf("/merge|"));
           		       
                 // Only a line that holds strHead and at least five tab-separated fields is shown.
                 // Field 4 is shown first, then fields 1 and 3 in parentheses.
                 String[] strsub = allLines[i].split("\t");
                 if (strsub.length < 5 || allLines[i].indexOf(strHead) == -1) continue;
                 strlabel = ccauI18n.getResourceBundle().getString("proc." + procname + "." +
                         procClass.getM_imp() + "." + attrs[j]);
                 html += "<tr><td><div align='left' class='table-label-text'>" + strlabel + "</div></td><td  width='100%'>";
                 html += "<div align='left' class='table-label-text'>";
                 html += escapeHtml(strsub[4]) + " ";
                 html += "( " + ccauI18n.getResourceBundle().getString("proc." + procname + "." +
                         procClass.getM_imp() + "." + strHead + "/merge|1") + " " + escapeHtml(strsub[1]) + " , ";
                 html += ccauI18n.getResourceBundle().getString("proc." + procname + "." +
                         procClass.getM_imp() + "." + strHead + "/merge|3") + " " + escapeHtml(strsub[3]) + " )" + "</div></td></tr>" ;
           	 }
           	
            	 else if (allLines[i].indexOf(attrs[j]) > -1)
                 {
                	 strlabel = ccauI18n.getResourceBundle().getString("proc." + procname + "." +
                             procClass.getM_imp() + "." + attrs[j]);
                     html += "<tr><td><div align='left' class='table-label-text'>" + strlabel + "</div></td><td  width='100%'>";
                     html += "<div align='left' class='table-label-text'>";
                     // Shows the rest of the line after the attribute name, trimmed and escaped.
                     html += escapeHtml(allLines[i].substring(allLines[i].indexOf(attrs[j]) + attrs[j].length()).trim());
                     html += "</div></td></tr>" ;
                 }
            	
            }
        }		
		return html;
	}
	/*
    <test name='sensorInfo'
          desc='Sensor Information'
          arg='power datainit'
          endpt0='1'
          endpt1='--------------------------------------------------------------------------------\r\n'
          fail='Unknown command'
          imp='temperature'
          
          Temperature (Celsius)
	   Number  Name (i.e location)           Warn Limit      Soft Limit      Hard Limit      Upper Critical  Type   
	   -----------------------------------------------------------------------------------------------------------
	   0       Ambient                       N/A             N/A             N/A             N/A             N/A         
	   1       CPU 1 Error LED               34.00           102.00          58.00           N/A             N/A         
	   2       CPU 1 Power Unit              35.00           105.00          70.00           N/A             N/A         
	   3       CPU1                          N/A             N/A             70.00           N/A             N/A         
	   4       CPU 2 Error LED               35.00           102.00          58.00           N/A             N/A         
	   5       CPU 2 Power Unit              35.00           105.00          70.00           N/A             N/A         
	   6       CPU2                          N/A             N/A             70.00           N/A             N/A         
	   7       FP Temperature                N/A             N/A             60.00           N/A             N/A         
	   8       Exp Bay 1 Temperature         N/A             N/A             45.00           N/A             N/A         
	   9       Exp Bay 2 Temperature         N/A             N/A             45.00           N/A             N/A         
	   10      Exp Bay 3 Temperature         N/A             N/A             45.00           N/A             N/A         
	   11      Exp Bay 4 Temperature         N/A             N/A             45.00           N/A             N/A  
	 	imp='power'         
	 	
	 	
	 	Power (Watts)
	    Number  Name (i.e location)   Reading         
	    --------------------------------------------------------------------------------
	    0       Host Power Meter      0.00  
	  	imp='voltage'        
	    --------------------------------------------------------------------------------------------------------------
        --Voltage(Volts)
        --Number  Name (i.e location...)  Reading         Warn Limit      Soft Limit      Hard Limit      Upper Critical  Type   
        --------------------------------------------------------------------------------------------------------------------
	    --0       sysrsv_4v               4.04            N/A             N/A             5.31            N/A         
   
      >
   
    --*/
	/**
	 * get the Sensor  Info
	 * sensorType the sensor type
	 * procClass the detail info
	 * */
	public String sensorInfo(struct_procDetail procClass, String sensorType) {
		// Builds one table from every entry whose imp contains sensorType. Lines too short to be
		// rows follow the table as notes.
		String returnStr = "";
		String strtitle = "";
		String strDesc = "";
		String sta = "<table class=\"list_tab_c_css\" border=\"1\" cellspacing=\"0\""
				+ "  cellpadding=\"0\" width=\"98%\" align=\"center\">";
		String end = "</table>";
		ArrayList<procstru> al_cmd = procClass.getProcObj();
		for (int i = 0; i < al_cmd.size(); i++) {
			procstru m_procstru = al_cmd.get(i);
			if (m_procstru.getM_imp().indexOf(sensorType) != -1) {
				String strResult = cmd(m_procstru.getM_arg() + "\r");
				// Only the first matching entry supplies the header; later matches add rows under
				// it.
				if (strtitle.length()==0 ) {
					strtitle = formatHead(m_procstru, procClass.getProcname());
				}
				returnStr += formatInfo(strResult,m_procstru);
				strDesc += formatNote(strResult,m_procstru);
			}
		}
		returnStr = sta + strtitle + returnStr + end + strDesc;
		return returnStr;
	}
	
	private String formatHead(procstru procClass, String procname) {
		String html = "<tr class=\"list_header_tr_css\">";
		String[] attrs = procClass.getM_Attrs().split(",");
		for (int j = 0; j < attrs.length; j++) {
			String strlabel = ccauI18n.getResourceBundle().getString(
					"proc." + procname + "." + procClass.getM_imp() + "."+ attrs[j]);
			html += "<th>" + strlabel + "</th>";
		}
		html += "</tr>";
		return html;
	}
	
	private String formatInfo(String strResult,procstru procClass) {
		String[] attrs = procClass.getM_Attrs().split(",");
        int idx = Integer.parseInt(procClass.getM_endpt0()) + 1;
        String html = "";
        String[] allLines = strResult.split("\\r\\n");
        for (int i = idx; i < allLines.length; i++)
        {
        	// Runs of 2 to 8 whitespace characters become column breaks, so single spaces inside
        	// names such as "CPU 1 Error LED" stay in one cell. A 10-space gap gives two tabs and
        	// an empty field, which is dropped below.
        	allLines[i]=allLines[i].replaceAll("\\s{2,8}", "\t");
        	// Each "*" starts a new field, so a marker joined to a value gets its own cell.
        	allLines[i]=allLines[i].replaceAll("\\*", "\t*");
            String[] chks = allLines[i].split("\t");
            // Lines with at least as many fields as attributes become rows; formatNote takes the
            // rest.
            if(chks.length >= attrs.length  )
            {
	            html += "<tr align=\"center\">";           
	             for ( int j= 0;j<chks.length;j++ ){ 		
	            	 // Blank fields are skipped, so a row can have fewer cells than the header.
	            	 if(chks[j].trim().length()!=0)
	            	 html+="<td>"+escapeHtml(chks[j].trim())+"</td>";	  
	              }
	            html+="</tr>";
            }
        }        
		return html;
	}
	
	private String formatNote(String strResult,procstru procClass) {
		String html = "";
		String[] attrs = procClass.getM_Attrs().split(",");
        int idx = Integer.parseInt(procClass.getM_endpt0()) + 1;
        String[] allLines = strResult.split("\\r\\n");
        for (int i = idx; i < allLines.length; i++)
        {
        	// Must split exactly as formatInfo does, so that each line lands in exactly one of the
        	// two outputs.
        	allLines[i]=allLines[i].replaceAll("\\s{2,8}", "\t");
        	allLines[i]=allLines[i].replaceAll("\\*", "\t*");
            String[] chks = allLines[i].split("\t");
            if(chks.length < attrs.length  ){
            	html+="<span style=\"width:10px;display:inline-block;\"></span>"+escapeHtml(allLines[i])+"<br>";
            }
        }  
		return html;
	}

	/**
	 * Escapes the five HTML-special characters. null becomes "".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

    /**
	 * get the LOG
	 * return the access result
	 * nType log quantity 0:20 1:50 2:100 3: all
	 * procClass the detail info
	 * */
    @Override
    public String[] EventInfo(int nType,struct_procDetail procClass) {
    	
    	// nType 0 to 3 map to 20, 50, 100 or all (-1). Any other nType is used as the line count
    	// itself, e.g. 7 reads until 7 lines.
    	int logNum = nType;
		procstru prelog = procClass.getImplObj("prelog");
		procstru nextlog = procClass.getImplObj("nextlog");

	   // The first page comes from the "prelog" entry; later pages come from "nextlog".
	   String returnString =  cmd(prelog.getM_arg()+"\r");
	   
       // Drops the first reply line. A reply of one line, or none after a failed send, leaves "".
       String logStr = returnString.indexOf("\r\n") < 0 ? "" : returnString.substring(returnString.indexOf("\r\n") + 2);
        switch (nType) {
        case 0:
        	logNum = 20;
        	break;
        case 1:
        	logNum = 50;
        	break;
        case 2:
        	logNum = 100;
        	break;
        case 3:
        	logNum=-1;
        	break;       	
        }
		   
	   String[] log_item = logStr.split("\\r\\n");
	   
	   // keep fetching further pages until enough lines are read or a short page ends the log
	   while((log_item.length <logNum) || (logNum ==-1))
	   {
	       returnString =  cmd(nextlog.getM_arg()+"\r");
	   
	       String nextStr = returnString.indexOf("\r\n") < 0 ? "" : returnString.substring(returnString.indexOf("\r\n") + 2);
	       
	       String[] temp_chk=nextStr.split("\\r\\n");
	       
	      
	       // A page of fewer than 5 lines ends the log and is not appended. With logNum -1 this is
	       // the only exit.
	       if(temp_chk.length<5)
	    	   break;
	       logStr=logStr+nextStr;	      	      
	       log_item = logStr.split("\\r\\n");		     
	   }
        
		
	// Whole pages are appended, so more lines than requested can come back, e.g. 20 requested from
	// 15-line pages gives 30.
	return log_item; 
    }
}
