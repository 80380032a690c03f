// Stand-in for the host kernel: an operation of a binder, by id and name.
package so.kernel.core;

import java.io.Serializable;

public class Operation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;

	public Operation(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
