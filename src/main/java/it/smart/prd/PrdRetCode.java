/*
 * Holds the integer return codes: 0 for success, -1 to -15 for general errors, -100 and below for
 * bad parameters and -1001 and below for run-time failures. It also has small helpers to list the
 * codes, parse numbers with a default and print messages. returnCode finds the codes by
 * reflection, and getErrorsCodes formats that map as text.
 */
package it.smart.prd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

public class PrdRetCode {
	/** codici di errore di file di comando **/

	static public final int PRD_ERR_NONE			 		=  0;
	static public final int PRD_ERR_CONNECTION		  		= -1;
	static public final int PRD_ERR_FWUP_MISSING_REPLY		= -2;
	static public final int PRD_ERR_FWUP					= -3;
	/**
	 * Shares -3 with PRD_ERR_FWUP, as PRD_ERR_PARM shares -100 with PRD_ERR_PAR_ACTION, so such
	 * pairs cannot be told apart by value.
	 */
	static public final int PRD_ERR_SERVICE_MODE			= -3;
	static public final int PRD_ERR_MISSING_PARAMETER		= -14;
	static public final int PRD_ERR_BAD_PARAMETERS			= -15;

	static public final int PRD_ERR_PARM					= -100;

	static public final int PRD_ERR_PAR_ACTION 				= -100;
	static public final int PRD_ERR_PAR_PORT   				= -101;
	static public final int PRD_ERR_PAR_FILE   				= -102;
	static public final int PRD_ERR_PAR_BAUDRATE			= -103;
	static public final int PRD_ERR_PAR_PARITY				= -104;
	static public final int PRD_ERR_PAR_DATABITS			= -105;
	static public final int PRD_ERR_PAR_STOPBITS		 	= -106;
	static public final int PRD_ERR_PAR_SECTION				= -107;
	static public final int PRD_ERR_PAR_CHECKPID			= -108;
	static public final int PRD_ERR_PAR_WAIT 				= -109;
	static public final int PRD_ERR_PAR_OPTO 				= -110;
	static public final int PRD_ERR_PAR_RETO 				= -111;
	static public final int PRD_ERR_PAR_BCTO 				= -112;
	static public final int PRD_ERR_PAR_LOG	 				= -113;
	static public final int PRD_ERR_PAR_MESSAGE				= -114;
	static public final int PRD_ERR_PAR_ERASE				= -115;
	static public final int PRD_ERR_PAR_SETIF				= -116;
	static public final int PRD_ERR_PAR_AUDIO_NOT_DFX		= -117;
	static public final int PRD_ERR_PAR_PORT_AUDIO   		= -118;
	
	/** errori di esecuzione ***/
	static public final int PRD_ERR_OPTO   					= -1001;
	static public final int PRD_ERR_DEVICE_NOT_FOUND 		= -1002;
	static public final int PRD_ERR_HID_ERROR  				= -1003;
	static public final int PRD_ERR_RESET_DEVICE 			= -1004;
	static public final int PRD_ERR_EXECUTION      			= -1005;
	static public final int PRD_ERR_DEVICE_COMMUNICATION   	= -1006;
	static public final int PRD_ERR_AUDIO_DOWNLOAD			= -1007;
	
	/**
	 * Collects every non-private final field named PRD_ into a map sorted by value. A shared value
	 * keeps one name, the field met last in getDeclaredFields order, which the platform does not
	 * fix.
	 */
	static public Map<Integer,String> returnCode() throws IllegalArgumentException, SecurityException{
		Map<Integer,String> retCode = new TreeMap<Integer, String>();

		Class c = PrdRetCode.class;
		Field fields[] = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			String name = field.getName();
			if(name.startsWith("PRD_")){
				int modifier = field.getModifiers();
				if(Modifier.isFinal(modifier) && !Modifier.isPrivate(modifier)){
					try {
						// getLong widens the static int field; the receiver is null because the
						// fields are static.
						int v = (int) field.getLong(null);
						retCode.put(v, field.getName());
					} catch (IllegalAccessException e) {
					}
				}
			}
		}

		return retCode;
	}

	static public String getErrorsCodes(){
		Map<Integer, String> map = returnCode();
		StringBuilder sb = new StringBuilder();

    	sb.append("\nreturn codes:\n");
		for (Integer v : map.keySet()) {
			// One line per code in ascending order, so -1007 comes first, for example
			// PRD_ERR_DEVICE_NOT_FOUND, a tab, then -1002.
			sb.append(map.get(v)).append(":\t").append(v).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Any parse failure, null included, returns def: getInt("12", 0) gives 12, getInt("1.5", 0)
	 * gives 0.
	 */
	static public int getInt(String value,int def){
		int ret = def;
		try {
			ret = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return ret;
	}

	static public long getLong(String value,long def){
		long ret = def;
		try {
			ret = Long.parseLong(value);
		} catch (Exception e) {
		}
		return ret;
	}
	
	static public void printMsg(String msg){
		System.out.println(msg);
	}
}
