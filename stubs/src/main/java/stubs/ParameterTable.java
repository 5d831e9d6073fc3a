// Stand-in for the device's parameter table of its model (see DeviceStandIn): fills the table with the
// model's defaults from a parameter file. "$c"/"$C" are answered by DeviceStandIn, "$As" by ServicePort.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads "code;name;label;default" lines (the repository's parameter file format) from the file named
 * by the system property standin.parameters, or examples/ConfigRepository/&lt;model&gt;_&lt;release&gt;/parameters.txt.
 */
class ParameterTable implements DeviceStandIn.Part {

	ParameterTable(DeviceStandIn device) {
		File f = new File(System.getProperty("standin.parameters",
				"examples/ConfigRepository/" + device.model + "_" + device.release + "/parameters.txt"));
		try {
			for (String line : Files.readAllLines(f.toPath())) {
				String[] s = line.trim().split(";", -1);
				if (s.length == 4 && s[0].length() > 0 && !s[0].startsWith("#"))
					device.params.put(s[0], s[3]);
			}
		} catch (IOException e) {
			// no table for this model: only what is written with $C
		}
	}

	public boolean text(DeviceStandIn.Session s, String cmd) {
		return false;
	}

	public boolean binary(DeviceStandIn.Session s, int first) {
		return false;
	}
}
