// Stand-in for the customs server: how it answers each middle event and which documents it holds
// for the searches of each binder. A run that plays the host gives both.
package so.kernel.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class StandInServer {
	private static final Map<Integer, Function<DataSet, DataSet>> answers = new HashMap<Integer, Function<DataSet, DataSet>>();
	private static final Map<String, List<Document>> stored = new HashMap<String, List<Document>>();

	private StandInServer() {
	}

	public static synchronized void answer(int middleEventId, Function<DataSet, DataSet> computation) {
		answers.put(middleEventId, computation);
	}

	public static synchronized void store(String binderName, Document doc) {
		List<Document> list = stored.get(binderName);
		if (list == null) {
			list = new ArrayList<Document>();
			stored.put(binderName, list);
		}
		list.add(doc);
	}

	public static synchronized void clear() {
		answers.clear();
		stored.clear();
	}

	static TransactionEvent apply(int middleEventId, DataSet request) {
		Function<DataSet, DataSet> f;
		synchronized (StandInServer.class) {
			f = answers.get(middleEventId);
		}
		if (f == null) {
			return new TransactionEvent(null, new IllegalStateException("No answer for middle event " + middleEventId));
		}
		try {
			return new TransactionEvent(f.apply(request), null);
		} catch (Exception e) {
			return new TransactionEvent(null, e);
		}
	}

	/** The stored documents of a binder whose fields (dotted paths inside normal) equal every criterion. */
	public static synchronized List<Document> search(String binderName, Map<String, String> criteria) {
		List<Document> found = new ArrayList<Document>();
		List<Document> list = stored.get(binderName);
		if (list == null) {
			return found;
		}
		for (Document d : list) {
			boolean match = true;
			for (Map.Entry<String, String> c : criteria.entrySet()) {
				DataSet set = d.ds("normal");
				String[] path = c.getKey().split("\\.");
				for (int i = 0; set != null && i < path.length - 1; i++) {
					set = set.ds(path[i]);
				}
				DataField f = set == null ? null : set.de(path[path.length - 1]);
				if (f == null || !f.getString("").equals(c.getValue())) {
					match = false;
					break;
				}
			}
			if (match) {
				found.add(d);
			}
		}
		return found;
	}
}
