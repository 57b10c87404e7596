/*
 * Turns a block of "Property = value;" text lines into six fields, each pulled out in the
 * constructor by getProperty and read back through getters.
 */
package tw.com.obterel.hyper;

public class HyperVObj {
	private String m_Type = "";
	private String m_Desc = "";
	private String m_Name = "";
	private String m_HealthState = "";
	private long m_EnableState = 0L;
	private String m_uuid = "";
	
	public HyperVObj(String txt){
		
		m_Type = getProperty("Caption", txt);
		m_Desc = getProperty("Description", txt);
		m_Name = getProperty("ElementName", txt);
		m_uuid = getProperty("Name", txt);
		// A missing EnabledState line gives an empty string, which makes parseLong throw
		// NumberFormatException.
		m_EnableState = Long.parseLong( getProperty("EnabledState", txt));
		m_HealthState = getProperty("HealthState", txt);			

	}

	public String getM_Type() {
		return m_Type;
	}
	public String getM_Desc() {
		return m_Desc;
	}
	public String getM_Name() {
		return m_Name;
	}
	public String getM_HealthState() {
		return m_HealthState;
	}
	public long getM_EnableState(){
		return m_EnableState;
	}

	public String getM_uuid(){
		return m_uuid;
	}
	
	private String getProperty(String propty, String txt){
		
		String value = "";
		
		String sp[] = txt.split("\n\t");
		for (int i=0; i<sp.length; i++){
			sp[i] = sp[i].replaceAll("\"", "");
			sp[i] = sp[i].replaceAll(";", "");
			// Requiring the match at position 0 keeps "Name" from matching the ElementName line.
			if (sp[i].indexOf(propty+" =")==0){
				// Skips the name plus " =", so Caption = "VM"; becomes Caption = VM after
				// stripping, giving "VM".
				value = sp[i].substring(propty.length()+2).trim();
				break;
			}	
		}	
		
		return value;
	}
	
}
