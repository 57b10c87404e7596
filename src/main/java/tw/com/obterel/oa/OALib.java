/*
 * Drives a remote management shell over SSH or Telnet and renders its text replies as HTML for web
 * pages, through one mngInterface opened by setConn and released by close. cmd sends a single
 * request; cmdmore goes through sendMoreRequest with an end marker taken from the entry's m_ref.
 * summaryInfo and sensorInfo select procstru entries of a struct_procDetail by m_imp, run each
 * entry's command, and choose a formatter from m_ref. The layouts are per-blade tables,
 * colon-separated key/value rows, power, fan or whitespace columns. EventInfo and LogInfo return
 * raw log pieces for the caller to lay out.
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

public class OALib extends ServiceProConn{
	public String strPrompt="";
	public boolean isRemoteConn=false;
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
	 * Type 1 builds an SSH shell interface, and type 2 a Telnet one that also takes the login
	 * prompts; other types leave mngInterface null. Timeout is in seconds and multiplied by 1000.
	 * A failed open prints the trace and nulls the interface rather than throwing.
	 */
	private void init(int type, String ipaddr, int port, String user,String pass, String userPrompt, String PassPrompt, int Timeout, String CC2K_IP, int CC2K_port) {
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
	 * A printed IOException and a null reply both give "".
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
	/**
	 * Returns whatever sendMoreRequest gives, or "" after a printed IOException.
	 */
	public String cmdmore(String str, String endpt) {
		String data1="";
		try {
			data1 = mngInterface.sendMoreRequest(str.getBytes(),endpt);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data1;
	}
	
	@Override
	public String powerStatus() {
		// Strips the first five characters when the reply is at least that long.
		String s=cmd("power state\r");
		return s.length()<5 ? s : s.substring(5);
	}

	@Override
	public void powerOP(int op) {
		if(op==0)	cmd("poweroff server all\r");//off all
		if(op==1)	cmd("poweron server all\r");//on all
		
	}
	@Override
	public String getUUID() {
		return "";
	}

	public int getBlades(){
		String output=cmd("show server names\r");
		// the listing carries 7 non-blade lines
		return output.split("\r\n").length-7;
	}
	/**
	 * Entries whose m_ref contains "Server Blade" become a nested table with a heading from
	 * m_fail, a header row, and one numbered row per blade section of the reply. Other matching
	 * entries go to formatSummary.
	 */
	public String summaryInfo(String param,struct_procDetail proc,String pp,int n) {
		String result="";
		ArrayList<procstru> ps=proc.getProcObj();
		for (int i=0;i<ps.size();i++) {
			procstru p=ps.get(i);
			if(p.getM_imp().indexOf(param)!=-1){
				if(p.getM_ref().indexOf("Server Blade")>-1){
					result+="<tr><td><div align='left' class='table-header-text'>"+p.getM_fail()+": </div></td><td></td></tr>";
					
					result+="<tr><td colspan='2'>"+
						"<table class='list_tab_c_css' border='1' cellspacing='0'  cellpadding='0' width='98%' align='center'>";
					
					result+=formatHead(p,proc.getProcname());
					// m_ref acts as a regular expression here. Element 0, the text before its
					// first occurrence, is skipped.
					String output[]=cmd(p.getM_arg()+"\r").split(p.getM_ref());
					for(int j=1;j<output.length;j++){
					String content=formatBlade(output[j],p,proc.getProcname(),pp);
					// A section matching no attribute adds no row but still uses up its number j,
					// so the numbering can have gaps.
					if(content.length()>0){
						result+="<tr><td align='center'>"+j+"</td>";
						result+=content+"</tr>";
						}
					}
				}
				else{
				String output=cmd(p.getM_arg()+"\r");//get info
				result+=formatSummary(output,p,proc.getProcname(),pp);
				}
			}
		}

		return result;
	}

	/**
	 * Reads lines as key:value, split at the first colon, and emits one centered cell per match;
	 * lines without a colon are ignored. A plain attribute matches when its spaced name starts
	 * within the first three characters, e.g. Status in "  Status: OK" at index 2. It is not
	 * limited to one line, so it can add several cells.
	 */
	private String formatBlade(String output,  procstru p,String pagename,String pp) {
		String attr[] = p.getM_Attrs().split(",");
		String result = "";
		int endpt0 = Integer.parseInt(p.getM_endpt0());
		
		String lines[] = output.split("\\r\\n");
		for (int i = 0; i < attr.length; i++) {
			for (int j = endpt0; j < lines.length; j++) {
				String attr0 = attr[i].replaceAll("_", " ");
				if(lines[j].indexOf(":")>-1&&lines[j].indexOf(":")<=lines[j].length()-1){
					String s[]={"",""};
					// A colon at the very end gives an empty value.
					if(lines[j].indexOf(":")==lines[j].length()-1) s[1]="";
					else s[1]=lines[j].substring(lines[j].indexOf(":")+1);
					s[0]=lines[j].substring(0,lines[j].indexOf(":"));
					// A |DIFF| attribute compares only its text before the marker with the trimmed
					// key, ignoring case, and takes the first unmarked line that matches.
					if(attr[i].indexOf("|DIFF|")>-1){
						String key=attr0.substring(0, attr0.indexOf("|DIFF|"));
						s[0]=s[0].trim();
						if(s[0].equalsIgnoreCase(key)){
							result +="<td align='center'>"+escapeHtml(s[1].trim())+"</td>";
							// mark the line as used so the next |DIFF| attribute matches the following one
							lines[j]=s[0]+"DIFF"+":"+s[1];
							break;
							}
						// A |DIFF| attribute never reaches the prefix match below, even when its
						// key differs.
						continue;
					}
						
					if(lines[j].indexOf(attr0)>-1&&lines[j].indexOf(attr0)<=2)
						result +="<td align='center'>"+escapeHtml(s[1].trim())+"</td>";
					}
				
			}
		}
		return result;
	}
	/**
	 * Uses the same key:value scan as formatBlade, but each match becomes a caption/value row
	 * captioned from the resource bundle under proc.<page>.<m_imp>.<attribute>. A plain match with
	 * an empty value gets the header style and nowrap, so it reads as a section heading.
	 */
	private String formatSummary(String output, procstru p,String pagename,String pp) {

		String attr[] = p.getM_Attrs().split(",");
		String result = "";
		int endpt0 = Integer.parseInt(p.getM_endpt0());
		
		String lines[] = output.split("\\r\\n");
		for (int i = 0; i < attr.length; i++) {
			for (int j = endpt0; j < lines.length; j++) {
				String attr0 = attr[i].replaceAll("_", " ");
				if(lines[j].indexOf(":")>-1&&lines[j].indexOf(":")<=lines[j].length()-1){
					String s[]={"",""};
					if(lines[j].indexOf(":")==lines[j].length()-1) s[1]="";
					else s[1]=lines[j].substring(lines[j].indexOf(":")+1);
					s[0]=lines[j].substring(0,lines[j].indexOf(":"));
					if(attr[i].indexOf("|DIFF|")>-1){
						String key=attr0.substring(0, attr0.indexOf("|DIFF|"));
						s[0]=s[0].trim();
						if(s[0].equalsIgnoreCase(key)){
							String caption=ccauI18n.getResourceBundle().getString("proc."+pagename+"."+p.getM_imp()+"."+attr[i]);
							result +="<tr><td><div align='left' class='table-label-text'>"+caption+"</div></td><td  width='100%'>";
							result +="<div align='left' class='table-label-text'>"+escapeHtml(s[1])+"</div></td></tr>";
							// mark the line as used so the next |DIFF| attribute matches the following one
							lines[j]=s[0]+"DIFF"+":"+s[1];
							break;
							}
						continue;
					}
						
					if(lines[j].indexOf(attr0)>-1){
						String caption=ccauI18n.getResourceBundle().getString("proc."+pagename+"."+p.getM_imp()+"."+attr[i]);
						if(lines[j].indexOf(attr0)<=2){
							if(s[1].length()==0)
								result +="<tr><td nowrap><div align='left' class='table-header-text'>"+caption+"</div></td><td  width='100%'>";
							else
								result +="<tr><td><div align='left' class='table-label-text'>"+caption+"</div></td><td  width='100%'>";
							result +="<div align='left' class='table-label-text'>"+escapeHtml(s[1].trim())+"</div></td></tr>";
						}
						
					
					}
				}
			}
		}
		return result;

	}
	//for all, sensor info
	public String sensorInfo(String imps, struct_procDetail page,String pp,int n) {
		String pre="";
		String content="";
		ArrayList<procstru> ps=page.getProcObj();
		for (int i=0;i<ps.size();i++) {
			procstru p=ps.get(i);
			if(p.getM_imp().indexOf(imps)!=-1){
				String output=cmd(p.getM_arg()+"\r");//get info
				if(pre.length()==0) pre=formatHead(p,page.getProcname());
				if (p.getM_ref().equalsIgnoreCase("power"))	content+=formatData0(output,p);
				else if (p.getM_ref().equalsIgnoreCase("fan"))	content+=formatData1(output,p);
				else	content+=formatData(output,p);
				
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

	/**
	 * Each row gets one cell per token, with no padding, so rows can differ in width.
	 */
	private String formatData(String output,   procstru p){

		String result="";
			
		String lines[]=output.split("\\r\\n");
		
		int endpt0 = Integer.parseInt(p.getM_endpt0());

			for (int j = endpt0; j < lines.length; j++) {
				result+="<tr align=\"center\">";
				lines[j]=lines[j].replaceAll("\\s{2,15}", "\t");
				String token0[] = lines[j].split("\t");
				for(int k=0;k<token0.length;k++){
						result+="<td>"+escapeHtml(token0[k])+"</td>";
				}
				result+="</tr>";
		     
			}
		return result;

	
	}
	/**
	 * Builds a single row with one cell per line from endpt0 on, holding the text between the
	 * first and second colons. Every such line must contain a colon, or token0[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String formatData0(String output,  procstru p){

		String result="";
			
	     String lines[]=output.split("\\r\\n");
	     
	    	 result+="<tr align=\"center\">";
	     
		int endpt0 = Integer.parseInt(p.getM_endpt0());

	
				
				for (int j = endpt0; j < lines.length; j++){
					String token0[] = lines[j].split(":");
				
					result+="<td>"+escapeHtml(token0[1])+"</td>";
				}
			
				result+="</tr>";
			
	    
		return result;

	
	}
	/**
	 * Splits the reply into sections on the m_fail pattern. Each section from endpt0 on becomes a
	 * row whose first cell is m_ref followed by j, e.g. "fan" and 3 give "fan3". Attribute 0 names
	 * that column, so lookups start at k=1. A value is the text after "Name:" up to the next colon
	 * or carriage return, and a field with no following "\r" throws
	 * StringIndexOutOfBoundsException.
	 */
	private String formatData1(String output, procstru p){

		String result="";
			
		String lines[]=output.split(p.getM_fail());
		int endpt0 = Integer.parseInt(p.getM_endpt0());
		
		
		for (int j = endpt0; j < lines.length; j++) {
			String rv="";
			rv+="<tr align=\"center\">";
			rv+="<td>"+p.getM_ref()+j+"</td>";
			String t[]=p.getM_Attrs().split(",");
			for(int k=1;k<t.length;k++){
				String attr0 = t[k].replaceAll("_", " ");
				int pos=lines[j].indexOf(attr0+":");
				if(pos>-1){
				String a=lines[j].substring(pos);
				String second[]=a.substring(0,a.indexOf("\r")).split(":");
				
				 rv+="<td>"+escapeHtml(second[1])+"</td>";
				}
				else
					 rv+="<td></td>";
				
			}
			
			rv+="</tr>";
			 result+=rv;
		}
		return result;

	
	}
	/**
	 * Appends pos directly to the command and reads until m_ref. It cuts from the opening
	 * EVENT_LOG tag, suffixed with m_endpt0, up to its closing tag. Splitting on "<EVENT" gives an
	 * empty element 0, then the rest of the opening tag, then one element per event without its
	 * prefix.
	 */
	public String[] EventInfo(int pos, struct_procDetail proc) {
		procstru svrlog=proc.getImplObj("svrlog");
		String output=this.cmdmore(svrlog.getM_arg()+pos+"\r",svrlog.getM_ref());
		int start=output.indexOf("<EVENT_LOG"+svrlog.getM_endpt0());
		int end=output.indexOf("</EVENT_LOG"+svrlog.getM_endpt0());
		// A reply without both markers, as after a failed send, has no entries.
		if(start<0 || end<0) return new String[0];
		String first=output.substring(start, end);
		return first.split("<EVENT");
	}
	public String[] LogInfo(struct_procDetail proc) {
		// Reads the whole reply up to m_ref and splits it into CRLF lines; an empty reply gives
		// one empty element.
		procstru svrlog=proc.getImplObj("svrlog1");
		String output=this.cmdmore(svrlog.getM_arg()+"\r",svrlog.getM_ref());
		return output.split("\r\n");
	}
	
	/**
	 * Replaces the five HTML-special characters with entities before reply text is placed in
	 * markup.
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
