// Stand-in for the host kernel: one field of a search, with its nickname, type, operation and
// first value.
package so.kernel.core;

public class FindItemStructure {
	private final String nickName;
	private final String label;
	private final String type;
	private int operation;
	private Object firstValue;

	public FindItemStructure(String nickName, String label, String type, int operation) {
		this.nickName = nickName;
		this.label = label;
		this.type = type;
		this.operation = operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public void setFirstValue(Object value) {
		firstValue = value;
	}

	public Object getFirstValue() {
		return firstValue;
	}

	public String getNickName() {
		return nickName;
	}
}
