package it.smart.hhr.upfirmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads an audio package (.dfx): its jingles by index, in index order.
 * The package is a text file of lines "<index>=<name on device>,<wav file>,<sap name>" (index 0..255;
 * the wav file relative to the package's folder); '#' starts a comment.
 */
public class DFXReader {

	private Map<Integer, JingleDFX> jingles = new TreeMap<Integer, JingleDFX>();

	public DFXReader read(File file) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		for (String key : p.stringPropertyNames()) {
			String[] f = p.getProperty(key).split(",");
			int index = Integer.parseInt(key.trim());
			if (f.length != 3 || index < 0 || index > 255)
				throw new Exception(file + ": bad jingle line " + key + "=" + p.getProperty(key));
			JingleDFX j = new JingleDFX();
			j.wavName = f[0].trim();
			j.file = new File(file.getAbsoluteFile().getParentFile(), f[1].trim()).getPath();
			j.sapName = f[2].trim();
			jingles.put(index, j);
		}
		return this;
	}

	public Map<Integer, JingleDFX> getJingles() {
		return jingles;
	}
}
