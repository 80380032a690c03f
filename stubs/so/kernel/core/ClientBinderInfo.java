// Stand-in for the host kernel: the binders the user may open, by shortcut id.
package so.kernel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ClientBinderInfo {
	private static final Map<Integer, String[]> binders = new TreeMap<Integer, String[]>();

	private ClientBinderInfo() {
	}

	/** Host: a binder the user may open, and the class of its documents. */
	public static synchronized void register(int shortcutId, String binderName, String documentClassName) {
		binders.put(shortcutId, new String[] { binderName, documentClassName });
	}

	public static synchronized void clear() {
		binders.clear();
	}

	public static synchronized Enumeration<Integer> getAllShortcutIdsForClass(String className) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, String[]> b : binders.entrySet()) {
			if (b.getValue()[1].equals(className)) {
				ids.add(b.getKey());
			}
		}
		return Collections.enumeration(ids);
	}

	public static synchronized BinderShortcut createBinderShortcut(int id) {
		String[] b = binders.get(id);
		return b == null ? null : new BinderShortcut(id, b[0]);
	}
}
