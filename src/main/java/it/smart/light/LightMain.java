package it.smart.light;

import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.Upgrade;
import it.smart.util.ProgressMonitorInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Command-line entry of the light tool (compare / firmware upgrade), returning a result code:
 * -compare -version R -model M -dfw F: 0 the file holds release R, 3 it holds another release;
 * -firmwareupgrade -waittime MS -port P -dfw F: waits MS ms, upgrades the application, -1 when done;
 * -2 wrong arguments, -3 unreadable firmware file, -4 file for another model, -5 upgrade failed.
 */
public class LightMain {

	static Category log = Category.getInstance(LightMain.class.getName());

	public static int exec(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<String, String>();
		for (int i = 1; i + 1 < args.length; i += 2)
			opt.put(args[i], args[i + 1]);
		String dfw = opt.get("-dfw");
		if (args.length == 0 || dfw == null)
			return -2;
		FirmwareData fwData;
		try {
			fwData = new FirmwareData(new File(dfw));
			if (fwData.model == null)
				throw new Exception("no firmware header (model) in the file");
		} catch (Exception ex) {
			log.error("firmware file not read: " + dfw, ex);
			return -3;
		}
		if (args[0].equals("-compare") && opt.containsKey("-version") && opt.containsKey("-model")) {
			if (!opt.get("-model").equalsIgnoreCase(fwData.model))
				return -4;
			return opt.get("-version").equalsIgnoreCase(fwData.release) ? 0 : 3;
		}
		if (args[0].equals("-firmwareupgrade") && opt.containsKey("-port")) {
			Thread.sleep(Long.parseLong(opt.containsKey("-waittime") ? opt.get("-waittime") : "0"));
			int ret = Upgrade.upgradeFirmware(opt.get("-port"), dfw, true, false, fwData.checkPid,
					new ProgressMonitorInterface() {
						public void setCurrent(String status, int current) {
							System.out.println(status);
						}

						public void setCurrent(String status) {
							System.out.println(status);
						}

						public boolean isStopped() {
							return false;
						}
					});
			return ret == 0 ? -1 : -5;
		}
		return -2;
	}
}
