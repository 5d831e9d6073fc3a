package it.smart.swing.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URI;
import java.net.URL;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Swing helpers: images from the class path folder /it/smart/swing/images/, centring, file chooser. */
public class JUtil {

	private static final String IMAGES = "/it/smart/swing/images/";

	/** URL of an image; "../x" is resolved against the image folder's parent (also inside the jar). */
	public static URL getImageURL(String name) {
		return JUtil.class.getResource(URI.create(IMAGES + name).normalize().getPath());
	}

	/** The image, or null when it is not on the class path. */
	public static Image getImage(String name) {
		ImageIcon icon = getIcon(name);
		return icon == null ? null : icon.getImage();
	}

	/** The icon, or null when the image is not on the class path. */
	public static ImageIcon getIcon(String name) {
		URL url = getImageURL(name);
		return url == null ? null : new ImageIcon(url);
	}

	public static void locateOnScreenCenter(Component c) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		c.setLocation(Math.max(0, (screen.width - c.getWidth()) / 2), Math.max(0, (screen.height - c.getHeight()) / 2));
	}

	/** Lets the user choose a file with one of the extensions (any case); null on cancel. */
	public static File getFileOpen(String[] exts, String description, String lastPath) {
		JFileChooser fc = new JFileChooser(lastPath);
		fc.setFileFilter(new FileNameExtensionFilter(description, exts));
		if (fc.showOpenDialog(ActiveWindowTracker.findActiveWindow()) != JFileChooser.APPROVE_OPTION)
			return null;
		return fc.getSelectedFile();
	}

	/** Runs r on the event thread and waits for it; at once when already there. */
	public static void onEventThread(Runnable r) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeAndWait(r);
	}
}
