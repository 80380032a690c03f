// Stand-in for the host client: how a field edits its value, given by its parameters.
package so.kernel.client.elf;

public class ElfFacet {
	private final Object[] params;

	public ElfFacet(Object... params) {
		this.params = params;
	}

	public Object[] getParam() {
		return params;
	}
}
