// Stand-in for the host kernel: one document found by a search, with the values shown for it and
// its version details.
package so.kernel.core.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import so.kernel.core.DataSet;
import so.kernel.core.Document;

public class ResultItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Document document;
	private final Map<String, Object> viewableData = new HashMap<String, Object>();
	private DetailInfo info;

	public ResultItem(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public DataSet getKeys() {
		return document.ds("keys");
	}

	public void addViewableData(String name, Object value) {
		viewableData.put(name, value);
	}

	public Object getViewableData(String name) {
		return viewableData.get(name);
	}

	public void setInfo(DetailInfo info) {
		this.info = info;
	}

	public DetailInfo getInfo() {
		return info;
	}
}
