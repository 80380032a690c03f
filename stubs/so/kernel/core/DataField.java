// Stand-in for the host kernel: a data leaf holding one value, the error set on it and its
// attached finder; input() is how the host enters a value and fires DATA_CHANGED.
package so.kernel.core;

public class DataField extends Data implements MessageDestination {
	private static final long serialVersionUID = 1L;

	private String error;
	private Object attachedFinder;

	public DataField(String name) {
		super(name);
	}

	public String getString(String def) {
		return content == null ? def : content.toString();
	}

	public String getContentString() {
		return content == null ? null : content.toString();
	}

	public Integer getContentInteger() {
		Double d = toDouble(content);
		return d == null ? null : Integer.valueOf(d.intValue());
	}

	public Double getContentDouble() {
		return toDouble(content);
	}

	public int getInt(int def) {
		Double d = toDouble(content);
		return d == null ? def : d.intValue();
	}

	public double getDouble(double def) {
		Double d = toDouble(content);
		return d == null ? def : d.doubleValue();
	}

	public boolean getBoolean() {
		return getBoolean(false);
	}

	public boolean getBoolean(boolean def) {
		if (content instanceof Boolean) {
			return ((Boolean) content).booleanValue();
		}
		if (content instanceof String) {
			String s = ((String) content).trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
				return Boolean.parseBoolean(s);
			}
		}
		Double d = toDouble(content);
		return d == null ? def : d.doubleValue() != 0;
	}

	private static Double toDouble(Object o) {
		if (o instanceof Number) {
			return Double.valueOf(((Number) o).doubleValue());
		}
		if (o instanceof Boolean) {
			return Double.valueOf(((Boolean) o).booleanValue() ? 1 : 0);
		}
		if (o instanceof String) {
			try {
				return Double.valueOf(((String) o).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public Object getOriginalContent() {
		return originalContent;
	}

	public void setString(String s) {
		content = s;
	}

	public void tryToSetContentNull() {
		content = null;
	}

	public void tryToSetOriginalContentNull() {
		content = null;
		originalContent = null;
	}

	public void copyFrom(DataField other) {
		content = other.content;
	}

	public boolean isLinkedField() {
		return attachedFinder != null;
	}

	public Object getAttachedFinder() {
		return attachedFinder;
	}

	public void setAttachedFinder(String binder, String key, String label) {
		attachedFinder = new String[] { binder, key, label };
	}

	/** Host: the user enters a value; the field's error is cleared and DATA_CHANGED fired. */
	public KernelEvent input(Object value) {
		content = value;
		error = null;
		Document doc = getDocument();
		if (doc != null) {
			doc.setFocusedField(this);
		}
		KernelEvent e = new KernelEvent(this, KernelEventConstants.DATA_CHANGED, this);
		fire(e);
		return e;
	}

	public String getError() {
		return error;
	}

	public void reportError(String message) {
		error = message;
		Document doc = getDocument();
		if (doc != null) {
			doc.getErrors().add(getName() + ": " + message);
		}
	}
}
