// Stand-in for the host kernel: one numbered sub-document, with its data under "normal" and its
// rank RNK under "keys".
package so.kernel.core;

public class KNumberedSubDocument extends DataSet {
	private static final long serialVersionUID = 1L;

	public KNumberedSubDocument() {
		seg("normal");
		seg("keys").add("RNK");
	}

	@Override
	public DataSet ds(String name) {
		return dsThroughNormal(name);
	}

	@Override
	public DataField de(String name) {
		return deThroughNormal(name);
	}
}
