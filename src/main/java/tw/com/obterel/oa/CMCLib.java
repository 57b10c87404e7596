/*
 * Drives a remote management shell over SSH or Telnet and turns its text replies into HTML table
 * rows for web pages. One of the setConn overloads must run first to open the shared mngInterface.
 * Every query then goes through cmd, which sends one line and returns the decoded reply, or ""
 * when nothing came back. summaryInfo and sensorInfo pick procstru entries of a struct_procDetail
 * by m_imp, run each entry's command, and format the reply with the attribute list, start line and
 * column count stored in that entry. close sends "exit" and drops the interface.
 */
package tw.com.obterel.oa;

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

public class CMCLib extends ServiceProConn{
	public String strPrompt="";
	public boolean isRemoteConn=false;
	/**
	 * Null until init opens a connection, and again after close or a failed open; cmd uses it
	 * without a check, so a connection must be opened first.
	 */
	private ManagementInterface mngInterface=null;
	@Override
	public ManagementInterface getMngInterface() {
	 	return mngInterface;
	}
	
	@Override
	public void setConn(int type, String ipaddr, int port, String user,
			String pass, String userPrompt, String PassPrompt, int Timeout, String CC2K_IP, int CC2K_port) {
		init( type,  ipaddr,  port,  user,  pass,  userPrompt,  PassPrompt,  Timeout, CC2K_IP,  CC2K_port);
	}
	
	@Override
	public void setConn(int type, String ipaddr, int port, String user,String pass, String userPrompt, String PassPrompt, int Timeout) {
	 	init( type,  ipaddr,  port,  user,  pass,  userPrompt,  PassPrompt,  Timeout, null,  0);
	}
	
	/**
	 * type 1 opens SSH and type 2 opens Telnet; any other value leaves no interface. Timeout is in
	 * seconds, e.g. 30 becomes 30000 ms. A failed open prints the error and leaves the interface
	 * null instead of throwing. The proxy is set only when CC2K_IP is non-null.
	 */
	private void init(int type, String ipaddr, int port, String user,String pass, String userPrompt, String PassPrompt, int Timeout, String CC2K_IP, int CC2K_port) {
	 	// Clearing it first means a failed reconnect or an unknown type leaves no earlier
	 	// interface in place.
	 	mngInterface=null;
	 	
		if (type == 1) {
			ConnectionInfo ci = new ConnectionInfo(ipaddr, port, user, pass);
			mngInterface = new SshShellInterface(ci, Timeout * 1000);
			if(CC2K_IP!=null){
				mngInterface.setCc2kproxy_IP(CC2K_IP);
				mngInterface.setCc2kproxy_port(CC2K_port);
			}
			try {
				mngInterface.open();
				strPrompt=mngInterface.GetPrompt();
			} catch (Exception e) {
				mngInterface=null;
				e.printStackTrace();
			}

		}
		if (type == 2) {
			ConnectionInfo ci = new ConnectionInfo(ipaddr, port, user, pass, userPrompt, PassPrompt);
			mngInterface = new TelnetInterface(ci, Timeout * 1000);
			if(CC2K_IP!=null){
				mngInterface.setCc2kproxy_IP(CC2K_IP);
				mngInterface.setCc2kproxy_port(CC2K_port);
			}
			try {
				mngInterface.open();
				strPrompt=mngInterface.GetPrompt();
			} catch (Exception e) {
				mngInterface=null;
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close() {

		if (mngInterface != null) {
			mngInterface.close("exit");
			mngInterface = null;
		}
	}

	/**
	 * Encodes the request and decodes the reply with the platform default charset. An IOException
	 * is printed and gives "", the same as a null reply, so callers see a failed send and an empty
	 * reply alike.
	 */
	public String cmd(String str) {
		byte data1[]=null;
		try {
			data1 = mngInterface.sendRequest(str.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (data1==null)
			return "";
		return new String(data1);
	}
	
	@Override
	public String powerStatus() {
		// Drops the first five characters of the reply; a failed send or a shorter reply is
		// returned as it is.
		String s=cmd("power state\r");
		return s.length()<5 ? s : s.substring(5);
	}

	@Override
	public void powerOP(int op) {
		// Any op other than 0 or 1 sends nothing.
		if(op==0)	cmd("poweroff server all\r");//off all
		if(op==1)	cmd("poweron server all\r");//on all
		
	}
	
	@Override
	public String getUUID() {
		return "";
	}	
	
	/**
	 * Runs the command of each entry whose m_imp contains param, in list order, and concatenates
	 * the formatted rows; no match gives "".
	 */
	public String summaryInfo(String param, struct_procDetail proc) {
		String result="";
		ArrayList<procstru> ps=proc.getProcObj();
		for (int i=0;i<ps.size();i++) {
			procstru p=ps.get(i);
			if(p.getM_imp().indexOf(param)!=-1){
				
				String output=cmd(p.getM_arg()+"\r");//get info
				result+=formatSummary(output,p,proc.getProcname());
			}
		}
		

		return result;
	}

	private String formatSummary(String output,  procstru p,String pagename) {

		// For each comma-separated attribute, with underscores read as spaces, emits one
		// caption/value row for every line from index endpt0 on that starts with it. E.g.
		// Power_State matches "Power State = 1"; the text after "=" trims to "1" and is shown as
		// "Yes". A line without "=" gives indexOf -1, so the whole line becomes the value.
		String attr[] = p.getM_Attrs().split(",");
		String result = "";
		int endpt0 = Integer.parseInt(p.getM_endpt0());
		
		String lines[] = output.split("\\r\\n");
		for (int i = 0; i < attr.length; i++) {
			for (int j = endpt0; j < lines.length; j++) {
				String attr0 = attr[i].replaceAll("_", " ");
				if (lines[j].indexOf(attr0) == 0) {
					String caption=ccauI18n.getResourceBundle().getString("proc."+pagename+"."+p.getM_imp()+"."+attr[i]);
					String v=lines[j].substring(lines[j].indexOf("=")+1).trim();
					if (v.equals("1")) v="Yes";
					if (v.equals("0")) v="No";
					result +="<tr><td><div align='left' class='table-label-text'>"+caption+"</div></td><td  width='100%'>";
					result +="<div align='left' class='table-label-text'>"+escapeHtml(v)+"</div></td></tr>";
				}
			}
		}
		return result;

	}
	//for all, sensor info
	public String sensorInfo(struct_procDetail page,String imps) {
		String pre="";
		String content="";
		ArrayList<procstru> ps=page.getProcObj();
		for (int i=0;i<ps.size();i++) {
			procstru p=ps.get(i);
			if(p.getM_imp().indexOf(imps)!=-1){
				String output=cmd(p.getM_arg()+"\r");//get info
				if(pre.length()==0) pre=formatHead(p,page.getProcname());
				content+=formatData(output,p);
				
			}
		}
		return pre+content;
	}
	
	private String formatHead(procstru p, String pagename){
		String head="<tr class=\"list_header_tr_css\">";
		String attr[]=p.getM_Attrs().split(",");
		for(int i=0;i<attr.length;i++){
			String attr0=ccauI18n.getResourceBundle().getString("proc."+pagename+"."+p.getM_imp()+"."+attr[i]);
			head+="<th>"+attr0+"</th>";
		}
		
		head+="</tr>";
		return head;
	}

	private String formatData(String output,  procstru p){

		String result="";
			
		String lines[]=output.split("\\r\\n");
		
		int endpt0 = Integer.parseInt(p.getM_endpt0());
		// col_cnt, read from m_ref, fixes the number of cells in every row.
		int col_cnt=Integer.parseInt(p.getM_ref());

			for (int j = endpt0; j < lines.length; j++) {
				result+="<tr align=\"center\">";
				// Runs of 2 to 15 whitespace characters become column breaks, so single spaces
				// stay inside a value: "Fan 1    OK" gives "Fan 1" and "OK".
				lines[j]=lines[j].replaceAll("\\s{2,15}", "\t");
				String token0[] = lines[j].split("\t");
				// Short rows are padded with empty cells, and tokens past col_cnt are dropped.
				for(int k=0;k<col_cnt;k++){
					if(k>=token0.length){
						result += "<td></td>";	
					}
					else{
						result+="<td>"+escapeHtml(token0[k])+"</td>";
					}
				}
				result+="</tr>";
		     
			}
		return result;

	
	}
	
	/**
	 * Asks for the entry count with -i, reading it after the first colon, then fetches from
	 * lastcount with -s. It joins the reply lines, each followed by a backspace character (code
	 * 8). Option 0, 1 or 2 keeps the last 20, 50 or 100 entries, and option 3 starts at 1 and
	 * keeps all of them. Any other option starts at the count itself with a window of 20.
	 */
	public String LogInfo(String param,int option,struct_procDetail proc) {
		String result="";
		procstru svrlog=proc.getImplObj(param);
		String output=cmd(svrlog.getM_arg()+" -i"+"\r");//get info
		String t[]=output.split(":");
		// a failed send or a reply without a colon has no count
		if(t.length<2) return result;
		int logCount=Integer.parseInt(t[1].trim());
		int lastcount=logCount;
		int windsize=20;
		switch(option){
    		case 0: windsize=20;	lastcount=logCount-windsize+1;	break;
    		case 1: windsize=50;	lastcount=logCount-windsize+1;	break;
    		case 2: windsize=100;	lastcount=logCount-windsize+1;	break;
    		case 3: lastcount=0;	break;
		}
		
		// Fewer entries than the window give a start below 1: 12 entries with option 1 give
		// 12-50+1=-37, which is sent as 1.
		if(lastcount<=0) lastcount=1;
		output=cmd(svrlog.getM_arg()+" -s "+lastcount+"\r");//get info
		String line[]=output.split("\r\n");
		int j=0;
		while(line.length>0 && (++j<=windsize || option==3)){
			if(j>=line.length) break;
			result+=line[j]+String.valueOf((char)8);
		}
		
		return result;
	}
	
	/**
	 * Cuts the string at fixed columns 15 and 30 into three fields, each followed by a DEL
	 * character (127); a string shorter than 30 characters throws StringIndexOutOfBoundsException.
	 */
	private String formatLog(String str){
		String result="";
		result += str.substring(0, 15)+String.valueOf((char)127);
		result += str.substring(15, 30)+String.valueOf((char)127);
		result += str.substring(30)+String.valueOf((char)127);
		return result;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so reply text cannot alter the
	 * generated markup.
	 */
	private static String escapeHtml(String s){
		StringBuilder sb=new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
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
	
}
