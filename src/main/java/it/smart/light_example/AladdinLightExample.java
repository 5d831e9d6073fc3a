/*
 * Runs two command-line style calls to LightMain.exec in order. The first compares a firmware file
 * against a version and a reader model. Only when that compare returns 3 does the second call run,
 * which upgrades the firmware over a serial port using the same file.
 */
package it.smart.light_example;

import it.smart.light.LightMain;

public class AladdinLightExample {

	public static void main(String[] args) throws Exception {
		//=============================================================
		// verify if the firmware in the reader is the last version
		//=============================================================
		String dfwFile = "c:\\documents and settings\\user\\documenti\\aladdin\\dfw\\R96-9257.dfw";
		// Flags and their values alternate in the array, as they would on a command line.
		String[]  argCommandCompare = new String[]   {"-compare"  
				 	                    ,"-version", "R96-9256"
				                        ,"-model", "Gryphon-D41xx" 
				                        ,"-dfw", dfwFile};
		
		// Any result other than 3 ends the program without output.
		int retComapre  = LightMain.exec(argCommandCompare);
		
		//=============================================================
		// install the new firmware in the reader 
		//=============================================================
		if(retComapre == 3){
			System.out.println("================================");
			System.out.println("==== FIRMWARE TO UPGRADE =======");
			System.out.println("================================");
			
			String[]  argCommandUpgrade = new String[]   {"-firmwareupgrade"  
					 						,"-waittime", "5000"
					 						,"-port", "COM9" 
			                                ,"-dfw", dfwFile };
			
			int retUpgrade  = LightMain.exec(argCommandUpgrade);
			// Only -1 from the upgrade prints the success banner; any other result prints nothing.
			if(retUpgrade == -1){
				System.out.println("======================");
				System.out.println("====UPGRADE OK =======");
				System.out.println("=======================");
			}
			
		}		
		
	}

}
