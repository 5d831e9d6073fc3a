package it.smart.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

/** File helpers. */
public class FileUtil {

	/** The extension without the dot, as written ("" when there is none). */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1);
	}

	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/** The file's text; its lines are joined with line breaks only when keepLineBreaks is true. */
	public static String readFileToString(String path, boolean keepLineBreaks) throws IOException {
		List<String> lines = Files.readAllLines(new File(path).toPath(), Charset.defaultCharset());
		return String.join(keepLineBreaks ? System.lineSeparator() : "", lines);
	}

	/** The folder name under the system temporary folder, created when missing. */
	public static String tmpDir(String name) {
		File dir = new File(System.getProperty("java.io.tmpdir"), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Copies src to dst; overwrite replaces an existing dst, append adds to its end. */
	public static void copyFile(String src, String dst, boolean overwrite, boolean append) throws IOException {
		File from = new File(src), to = new File(dst);
		if (append)
			Files.write(to.toPath(), Files.readAllBytes(from.toPath()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		else if (overwrite)
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(from.toPath(), to.toPath());
	}
}
