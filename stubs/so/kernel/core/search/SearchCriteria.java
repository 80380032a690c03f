// Stand-in for the host kernel: the criteria of a search, in the order they were added.
package so.kernel.core.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import so.kernel.core.FindOperation;

public class SearchCriteria {
	private final FindOperation operation;
	private final List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();

	public SearchCriteria() {
		this(null);
	}

	public SearchCriteria(FindOperation operation) {
		this.operation = operation;
	}

	public void addCriterion(SearchCriterion criterion) {
		criteria.add(criterion);
	}

	public List<SearchCriterion> getCriteria() {
		return Collections.unmodifiableList(criteria);
	}
}
