// Stand-in for the host kernel: a binder's search operation.
package so.kernel.core;

public class FindOperation extends Operation {
	private static final long serialVersionUID = 1L;

	public FindOperation(int id, String name) {
		super(id, name);
	}
}
