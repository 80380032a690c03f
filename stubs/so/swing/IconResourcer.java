// Stand-in for the host's Swing library: loads icons from the classpath.
package so.swing;

import java.net.URL;

import javax.swing.ImageIcon;

public final class IconResourcer {
	private IconResourcer() {
	}

	/** The icon at that classpath path, or null when there is none. */
	public static ImageIcon getIcon(String path) {
		String name = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader loader = IconResourcer.class.getClassLoader();
		URL url = loader != null ? loader.getResource(name) : ClassLoader.getSystemResource(name);
		return url == null ? null : new ImageIcon(url);
	}
}
