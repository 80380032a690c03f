/*
 * Describes the single search field of the write-off history finder, an integer S.A.D. instance
 * id, to a caller asking for it by its nickname.
 */
package un.broker.writeoff.historic;

import so.kernel.core.FindItemStructure;
import so.kernel.core.search.SearchCriterion;

/**
 * The finder of the write-off history: its search field is the S.A.D. instance id.
 */
public class F_HisWriteOff {

	private static final String SAD_INSTANCE = "SAD.INS";

	/** The criterion of the named search field, or null for a name it does not have. */
	public SearchCriterion getSearchFldInfo(String nickName) {
		// The match is exact and case-sensitive, and any other name, null included, gives null.
		if (!SAD_INSTANCE.equals(nickName)) {
			return null;
		}
		return new SearchCriterion(SAD_INSTANCE, new FindItemStructure(SAD_INSTANCE, "S.A.D. instance", "so.kernel.core.types.Integer", 5));
	}
}
