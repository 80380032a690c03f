// Stand-in for the host kernel: a shortcut to a binder the user may open, with its operations
// and temporary values handed to the opened binder.
package so.kernel.core;

import java.util.HashMap;
import java.util.Map;

public class BinderShortcut {
	private final int id;
	private final String binderName;
	private final Map<String, Object> tmp = new HashMap<String, Object>();

	/** The binder's operations. */
	public static class Operations {
		public Operation getOperation(int id) {
			return new FindOperation(id, "Find");
		}
	}

	public BinderShortcut(int id, String binderName) {
		this.id = id;
		this.binderName = binderName;
	}

	public int getId() {
		return id;
	}

	public String getBinderName() {
		return binderName;
	}

	public Operations getOperations() {
		return new Operations();
	}

	public void tmp(String key, Object value) {
		tmp.put(key, value);
	}

	public Object tmp(String key) {
		return tmp.get(key);
	}
}
