// Stand-in for the host kernel: the versions of a search result a view may open.
package so.kernel.core.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DetailInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Integer> versions = new ArrayList<Integer>();

	public DetailInfo() {
	}

	public void addVersion(int version, Date date, Object a, Object b, String c, String d, Object e, Object f, String binderName) {
		versions.add(Integer.valueOf(version));
	}

	public List<Integer> getVersions() {
		return Collections.unmodifiableList(versions);
	}
}
