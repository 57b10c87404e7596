package tw.com.obterel.hyper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

/**
 * Queries Msvm_ComputerSystem instances in root\virtualization over DCOM through the WMI scripting
 * locator. Call setConn first and killme last.
 */
public class HyperV {
	 
	public static final int HYPER_HEALTH_OK = 5;
	public static final int HYPER_HEALTH_MAJOR = 20;
	public static final int HYPER_HEALTH_CRITICAL = 25;
	
	public static final int HYPER_POWER_Unknown = 0;
	public static final int HYPER_POWER_ON = 2; //Enabled
	public static final int HYPER_POWER_OFF = 3; //Disabled
	public static final int HYPER_POWER_Reset = 11;
	public static final int HYPER_POWER_Reboot = 10;
	public static final int HYPER_POWER_Paused = 32768;
	public static final int HYPER_POWER_Suspended = 32769;
	public static final int HYPER_POWER_Starting = 32770;
	public static final int HYPER_POWER_Snapshotting = 32771;
	public static final int HYPER_POWER_Saving = 32773;
	public static final int HYPER_POWER_Stopping = 32774;
	public static final int HYPER_POWER_Pausing = 32776;
	public static final int HYPER_POWER_Resuming = 32777;
		
	private JIComServer comStub;
	private IJIComObject comObject;
	private IJIDispatch dispatch;
	private String address;
	private JISession session;
	private String vminfo;
	
	private ArrayList<HyperVObj> objArray = new ArrayList<HyperVObj>();
	
	public HyperV(){
		comStub = null;
		comObject = null;
		dispatch = null;
		address = null;
		session = null;
		vminfo = "";
	}
	/**
	 * Must succeed before any query method, since they all use dispatch. Returns 1 on success, -2
	 * for error code 5 (access denied), -3 for an unknown host and -1 for any other COM error. The
	 * session is created before the try block, so it exists even when connecting fails.
	 */
	public int setConn(String domainname, String address, String username, String password){
		JISystem.getLogger().setLevel(Level.OFF);   
		JISystem.setAutoRegisteration(true);
		
		this.address = address;
		session = JISession.createSession(domainname, username, password);
		session.useSessionSecurity(true);		
		
		//connect timeout to 5000
		session.setGlobalSocketTimeout(5000);
		
		try {
			comStub = new JIComServer(JIProgId.valueOf("WbemScripting.SWbemLocator"), address, session);
			comObject = comStub.createInstance().queryInterface("76A6415B-CB41-11d1-8B02-00600806D9B6");
			dispatch = (IJIDispatch) JIObjectFactory.narrowObject(comObject.queryInterface("00020400-0000-0000-c000-000000000046"));		
					
		} catch (JIException e) {
			if (e.getErrorCode() == 0x5) return -2; //Access Denied
			return -1;			
		} catch (UnknownHostException e) {
			return -3; //Unknown host
		}
		return 1;
	}
	
	// escapes a value for use inside a quoted WQL string literal
	private static String escapeWql(String value){
		if (value == null) return null;
		// Backslashes are doubled before quotes are escaped. In the reverse order the backslash
		// added before a quote would itself be doubled, and the quote would then end the literal.
		// Example: a\b'c becomes a\\b\'c. A null value reaches the query as the text null.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Returns the GetObjectText_ text of the first Msvm_ComputerSystem whose Name equals
	 * computerName, or "" when none matches. ConnectServer is called again on every call.
	 */
	public String RetrieveOp(String computerName) throws JIException, InterruptedException{	
		
		
	    /* Create a locator namespace variable*/
	    /* connect to the server*/
	    /* call for the connectServer method*/
		IJIDispatch wbemServices = (IJIDispatch) JIObjectFactory.narrowObject(
					dispatch.callMethodA("ConnectServer", new Object[]{ 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strServer, 
														new JIString("root\\virtualization"), //  [in]  String strNamespace, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strUser, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strPassword, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strLocale, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strAuthority, 
														Integer.valueOf(0), //  [in]  int iSecurityFlags, 
														JIVariant.OPTIONAL_PARAM() //  [in]  ISWbemNamedValueSet objWbemNamedValueSet, 
														})[0].getObjectAsComObject());

		
		IJIDispatch objSWbemObjectSet = (IJIDispatch) JIObjectFactory.narrowObject(
			wbemServices.callMethodA("ExecQuery", new Object[]{ 
											new JIString("Select * From Msvm_ComputerSystem" 
											+ " where Name='" + escapeWql(computerName) + "'"), //  [in]  String strQuery, 
											JIVariant.OPTIONAL_PARAM(), //  [in]  String strQueryLanguage, 
											JIVariant.OPTIONAL_PARAM(), //  [in]  int iFlags,
											JIVariant.OPTIONAL_PARAM(), //  [in]  ISWbemNamedValueSet objWbemNamedValueSet, 
											})[0].getObjectAsComObject()
					);
		/* Enumerate through the collection*/
		IJIEnumVariant oEnum = (IJIEnumVariant) JIObjectFactory.narrowObject(
		objSWbemObjectSet.get("_NewEnum").getObjectAsComObject().queryInterface("00020404-0000-0000-C000-000000000046"));

		/** The IEnumVariant Interface enumerates your object one by one*/

		int count = objSWbemObjectSet.get("Count").getObjectAsInt();

		// Count is read once, and next(1) fetches one element per pass. The inner loop returns on
		// the first object.
		for (int i = 0; i < count; i++) {
		 JIArray oSWbemInstance = (JIArray)oEnum.next(1)[0]; /** next set of object(s) from the collection,        
														                                          
														   each object of type Variant which holds IDispatch, hence Variant becomes JIVariant*/
		 Object[] oSWbemObjects = (Object[]) oSWbemInstance.getArrayInstance(); 

		 for (int j = 0; j < oSWbemObjects.length; j++) {     

		   /** Here the cast is very important. This does a IUnknown.QueryInterface(IDispatch) */

		   JIVariant oSWbemInstance1 = (JIVariant)oSWbemObjects[j];
		   IJIDispatch oSWbemCOMWrapper = 
		   (IJIDispatch)JIObjectFactory.narrowObject(oSWbemInstance1.getObjectAsComObject());

		   //invoke the property/Call the method*/		  
		   JIVariant varResult = oSWbemCOMWrapper.callMethodA("GetObjectText_", new Object[]{ 
		                          Integer.valueOf(1), //  [in]  int iFlags, 
		                       })[0];	 
		   
		    return varResult.getObjectAsString().getString();
		 }

		}
		return "";
	}
	
	/**
	 * Returns 1 when RequestStateChange returns 0 and 2 when it returns 0x1000. Returns 0 for any
	 * other value or when no instance has the given Name. Only the first match is acted on.
	 */
	public int requestOp(String computerName, int reqstat) throws JIException, InterruptedException{	
	    /* Create a locator namespace variable*/
	    /* connect to the server*/
	    /* call for the connectServer method*/
		IJIDispatch wbemServices = (IJIDispatch) JIObjectFactory.narrowObject(
					dispatch.callMethodA("ConnectServer", new Object[]{ 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strServer, 
														new JIString("root\\virtualization"), //  [in]  String strNamespace, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strUser, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strPassword, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strLocale, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strAuthority, 
														Integer.valueOf(0), //  [in]  int iSecurityFlags, 
														JIVariant.OPTIONAL_PARAM() //  [in]  ISWbemNamedValueSet objWbemNamedValueSet, 
														})[0].getObjectAsComObject());

		
		IJIDispatch objSWbemObjectSet = (IJIDispatch) JIObjectFactory.narrowObject(
			wbemServices.callMethodA("ExecQuery", new Object[]{ 
											new JIString("Select * From Msvm_ComputerSystem" 
											+ " where Name='" + escapeWql(computerName) + "'"), //  [in]  String strQuery, 
											JIVariant.OPTIONAL_PARAM(), //  [in]  String strQueryLanguage, 
											JIVariant.OPTIONAL_PARAM(), //  [in]  int iFlags,
											JIVariant.OPTIONAL_PARAM(), //  [in]  ISWbemNamedValueSet objWbemNamedValueSet, 
											})[0].getObjectAsComObject()
					);
		/* Enumerate through the collection*/
		IJIEnumVariant oEnum = (IJIEnumVariant) JIObjectFactory.narrowObject(
		objSWbemObjectSet.get("_NewEnum").getObjectAsComObject().queryInterface("00020404-0000-0000-C000-000000000046"));

		/** The IEnumVariant Interface enumerates your object one by one*/

		int count = objSWbemObjectSet.get("Count").getObjectAsInt();

		for (int i = 0; i < count; i++) {
		 JIArray oSWbemInstance = (JIArray)oEnum.next(1)[0]; /** next set of object(s) from the collection,        
														                                          
														   each object of type Variant which holds IDispatch, hence Variant becomes JIVariant*/
		 Object[] oSWbemObjects = (Object[]) oSWbemInstance.getArrayInstance(); 

		 for (int j = 0; j < oSWbemObjects.length; j++) {     

		   /** Here the cast is very important. This does a IUnknown.QueryInterface(IDispatch) */

		   JIVariant oSWbemInstance1 = (JIVariant)oSWbemObjects[j];
		   IJIDispatch oSWbemCOMWrapper = 
		   (IJIDispatch)JIObjectFactory.narrowObject(oSWbemInstance1.getObjectAsComObject());

		   //invoke the property/Call the method*/		  
		   JIVariant results[] = oSWbemCOMWrapper.callMethodA("RequestStateChange", new Object[]{ 
		                          				Integer.valueOf(reqstat), //  [in]  UInt16 RequestedState, 
				                          		JIVariant.EMPTY_BYREF(), //  by-reference out parameter
				                          		null,
				                       		});
		   // results[0] is the method's return value. The by-reference slot only receives the
		   // output parameter.
		   int result = results[0].getObjectAsInt();
		   if (result == 0) 
			   return 1;
		   else
			   if (result == 0x1000)
				   return 2;
			   else
				   return 0;

		 }

		}
		return 0;
	}
	
	/**
	 * Rebuilds vminfo from every Msvm_ComputerSystem instance. getVMInfo and getVMObjArray read
	 * only this cache, so this must run first. An exception partway through leaves the instances
	 * gathered so far.
	 */
	public void performOp() throws JIException, InterruptedException{	
		
		// Cleared first so a repeated call does not append to the previous result.
		vminfo = "";
		
	    /* Create a locator namespace variable*/
	    /* connect to the server*/
	    /* call for the connectServer method*/
		IJIDispatch wbemServices = (IJIDispatch) JIObjectFactory.narrowObject(
					dispatch.callMethodA("ConnectServer", new Object[]{ 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strServer, 
														new JIString("root\\virtualization"), //  [in]  String strNamespace, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strUser, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strPassword, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strLocale, 
														JIVariant.OPTIONAL_PARAM(), //  [in]  String strAuthority, 
														Integer.valueOf(0), //  [in]  int iSecurityFlags, 
														JIVariant.OPTIONAL_PARAM() //  [in]  ISWbemNamedValueSet objWbemNamedValueSet, 
														})[0].getObjectAsComObject());

		
		IJIDispatch objSWbemObjectSet = (IJIDispatch) JIObjectFactory.narrowObject(
			wbemServices.callMethodA("ExecQuery", new Object[]{ 
											new JIString("Select * From Msvm_ComputerSystem"), //  [in]  String strQuery, 
											JIVariant.OPTIONAL_PARAM(), //  [in]  String strQueryLanguage, 
											JIVariant.OPTIONAL_PARAM(), //  [in]  int iFlags,
											JIVariant.OPTIONAL_PARAM(), //  [in]  ISWbemNamedValueSet objWbemNamedValueSet, 
											})[0].getObjectAsComObject()
					);
		/* Enumerate through the collection*/
		IJIEnumVariant oEnum = (IJIEnumVariant) JIObjectFactory.narrowObject(
		objSWbemObjectSet.get("_NewEnum").getObjectAsComObject().queryInterface("00020404-0000-0000-C000-000000000046"));

		/** The IEnumVariant Interface enumerates your object one by one*/

		int count = objSWbemObjectSet.get("Count").getObjectAsInt();

		for (int i = 0; i < count; i++) {
		 JIArray oSWbemInstance = (JIArray)oEnum.next(1)[0]; /** next set of object(s) from the collection,        
														                                          
														   each object of type Variant which holds IDispatch, hence Variant becomes JIVariant*/
		 Object[] oSWbemObjects = (Object[]) oSWbemInstance.getArrayInstance(); 

		 for (int j = 0; j < oSWbemObjects.length; j++) {     

		   /** Here the cast is very important. This does a IUnknown.QueryInterface(IDispatch) */

		   JIVariant oSWbemInstance1 = (JIVariant)oSWbemObjects[j];
		   IJIDispatch oSWbemCOMWrapper = 
		   (IJIDispatch)JIObjectFactory.narrowObject(oSWbemInstance1.getObjectAsComObject());

		   // invoke the property/Call the method
		   JIVariant varResult = oSWbemCOMWrapper.callMethodA("GetObjectText_", new Object[]{ 
		                          Integer.valueOf(1), //  [in]  int iFlags, 
		                       })[0];	
		   vminfo += varResult.getObjectAsString().getString() + String.valueOf((char)127);
		 }
		   
		}
		
	}
	
	public String getVMInfo(){
		return vminfo; 
	}
	/**
	 * Returns null when the lookup throws or finds no match. The exception is only printed.
	 */
	public HyperVObj getHyperVObj(String name){
		String txt = null;
		
		try {
			txt = RetrieveOp(name);
		} catch (JIException e1) {
			e1.printStackTrace();
			return null;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return null;
		}
		// An empty text means RetrieveOp found no instance with this Name.
		if (txt.length() == 0) return null;
		return new HyperVObj(txt);
	}
	
	/**
	 * Parses only the text cached by the last performOp and does not query the server. The same
	 * list is cleared and refilled on every call, so a list returned earlier changes too. Returns
	 * null rather than an empty list.
	 */
	public ArrayList<HyperVObj> getVMObjArray(){
		objArray.clear();
		String txt = getVMInfo();
		HyperVObj obj;
		
	    // split takes a regular expression, and char 127 has no special meaning there, so it
	    // matches literally. Trailing empty pieces are dropped and any inner empty ones are
	    // skipped below.
	    String[] sp = txt.split(String.valueOf((char)127));
	    for (int i=0; i<sp.length; i++){
	    	if (sp[i].length() == 0) continue;
	    	obj = new HyperVObj(sp[i]);
	    	objArray.add(obj);
	    }
	    
	    if (objArray.size()==0) return null;
	    
		return objArray;
	}
	
	/**
	 * Call this last, because every query goes through this session.
	 */
	public void killme() throws JIException{
		JISession.destroySession(session);
	}
	

	public static void main(String args[]) throws InterruptedException, JIException, UnknownHostException{ 
		HyperV hyperv = new HyperV();
		if (hyperv.setConn("10.3.166.79", "10.3.166.79", "administrator", "password") != 1) {
			hyperv.killme();
			return;
		}
		// performOp must run before getVMObjArray, which only parses the cached text.
		hyperv.performOp();
		HyperVObj obj = hyperv.getHyperVObj("vmx64");
		if (obj != null) System.out.println(obj.getM_Name());
		
		ArrayList<HyperVObj> array = hyperv.getVMObjArray();
		
		for (int i=0; array != null && i<array.size(); i++){ 
			obj = array.get(i);
			System.out.println(obj.getM_Name());
		}
		hyperv.killme();
	}	
	
}
