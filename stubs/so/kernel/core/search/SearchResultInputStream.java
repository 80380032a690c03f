// Stand-in for the host kernel: the reading side of a search's socket, an object stream.
package so.kernel.core.search;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SearchResultInputStream {
	private final ObjectInputStream in;

	public SearchResultInputStream(InputStream is) throws IOException {
		in = new ObjectInputStream(is);
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	/** The next result item; null when a null was written. */
	public ResultItem readResult() throws IOException {
		Object o;
		try {
			o = in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		if (o != null && !(o instanceof ResultItem)) {
			throw new IOException("Not a result item: " + o.getClass().getName());
		}
		return (ResultItem) o;
	}
}
