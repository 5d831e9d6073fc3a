package it.smart.util;

import java.io.File;
import java.util.Arrays;

/**
 * Adds the program's lib folder (setting libFolder, under the working folder) to java.library.path, where the
 * native drivers, such as the USB bulk one, are looked for.
 */
public class ClassPathHacker {

	public static void addClasspath() {
		String lib = new File(System.getProperty("user.dir"), ARes.getString("libFolder", "lib")).getAbsolutePath();
		String path = System.getProperty("java.library.path", "");
		if (!Arrays.asList(path.split(File.pathSeparator)).contains(lib))
			System.setProperty("java.library.path", path + File.pathSeparator + lib);
	}
}
