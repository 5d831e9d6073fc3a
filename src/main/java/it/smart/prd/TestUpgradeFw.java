/*
 * Upgrades firmware on COM3 from a fixed local .dfw file and prints every progress callback;
 * isStopped always returns false, so nothing here cancels the run.
 */
package it.smart.prd;

import it.smart.hhr.upfirmware.Upgrade;
import it.smart.util.ProgressMonitorInterface;

public class TestUpgradeFw {
    public static void main(String args[]) throws Exception {
    	String fileDFW = "C:\\j\\Example\\Aladdin\\src\\resource\\ConfigRepository\\Gryphon-GD44xx_610001021\\610001021.dfw";
    	ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
			public void setCurrent(String status, int current) {
				System.out.println("setCurrent: " + status + ", " + current);
			}
			public void setCurrent(String status) {
				System.out.println("setCurrent: " + status);
			}
			public boolean isStopped() {
				return false;
			}
		};
    	
    	Upgrade.upgradeFirmware("COM3", fileDFW, false, false, true, monitor);
	}
}
