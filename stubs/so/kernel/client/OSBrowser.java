// Stand-in for the host client: prints and records the URLs the host would open in a browser.
package so.kernel.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OSBrowser {
	private static final List<String> displayed = Collections.synchronizedList(new ArrayList<String>());

	private OSBrowser() {
	}

	public static void displayURL(String url) {
		System.out.println("Browse " + url);
		displayed.add(url);
	}

	/** The URLs displayed, in order. */
	public static List<String> getDisplayed() {
		return displayed;
	}
}
