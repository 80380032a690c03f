// Stand-in for the host kernel: the writing side of a search's socket, an object stream whose
// header is sent at once.
package so.kernel.core.search;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SearchResultOutputStream {
	private final ObjectOutputStream out;

	public SearchResultOutputStream(OutputStream os) throws IOException {
		out = new ObjectOutputStream(os);
		out.flush();
	}

	public void writeInt(int i) throws IOException {
		out.writeInt(i);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void writeResult(ResultItem item) throws IOException {
		out.writeObject(item);
	}
}
