// Stand-in for the host kernel: one criterion of a search, a nickname and its field structure.
package so.kernel.core.search;

import so.kernel.core.FindItemStructure;

public class SearchCriterion {
	private final String nickName;
	private final FindItemStructure fis;

	public SearchCriterion(String nickName, FindItemStructure fis) {
		this.nickName = nickName;
		this.fis = fis;
	}

	public FindItemStructure getFindItemStructure() {
		return fis;
	}

	public String getNickName() {
		return nickName;
	}
}
