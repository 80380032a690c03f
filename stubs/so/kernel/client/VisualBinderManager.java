// Stand-in for the host client: prints and records the finders and views the host would open.
package so.kernel.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import so.kernel.core.BinderShortcut;
import so.kernel.core.DataField;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.search.ResultItem;

public final class VisualBinderManager {
	private static final List<String> opened = Collections.synchronizedList(new ArrayList<String>());

	private VisualBinderManager() {
	}

	public static void startAttachedFinder(VisualDocument vd, LinkedFieldKeyInfo info) {
		DataField field = info.getField();
		Object finder = field == null ? null : field.getAttachedFinder();
		String what = finder instanceof Object[] ? Arrays.toString((Object[]) finder) : String.valueOf(finder);
		record("Attached finder " + what + " for " + (field == null ? null : field.getName()));
	}

	public static void createView(BinderShortcut shortcut, ResultItem item, int version) {
		record("View " + shortcut.getBinderName() + " version " + version + " of "
				+ (item.getDocument() == null ? null : item.getDocument().ds("keys")));
	}

	private static void record(String s) {
		System.out.println(s);
		opened.add(s);
	}

	/** What the host opened, in order. */
	public static List<String> getOpened() {
		return opened;
	}

	public static void clear() {
		opened.clear();
	}
}
