// Stand-in for the host kernel: names the linked field an attached finder is opened for.
package so.kernel.core;

public class LinkedFieldKeyInfo {
	private final DataField field;

	public LinkedFieldKeyInfo(DataField field) {
		this.field = field;
	}

	public DataField getField() {
		return field;
	}
}
