// Stand-in for the host client kernel: prepares a search for the stand-in server, runs it over a
// loopback socket pair with the rule's handler, and gives the server's clock.
package so.kernel.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import so.kernel.core.Document;
import so.kernel.core.FindItemStructure;
import so.kernel.core.KTLHandler;
import so.kernel.core.StandInServer;
import so.kernel.core.search.ResultItem;
import so.kernel.core.search.SearchCriteria;
import so.kernel.core.search.SearchCriterion;
import so.kernel.core.search.SearchResultInputStream;
import so.kernel.core.search.SearchResultOutputStream;

public final class ClientTransactionManager {
	private static final int START = 0x111;
	private static final int ACK = 4369;
	private static final int NEXT = 1;
	private static final int RESULT = 17;
	private static final int NO_MORE = 18;

	private ClientTransactionManager() {
	}

	/** A prepared search: the binder and its criteria, nickname to value. */
	public static final class Handle {
		private final String binderName;
		private final Map<String, String> criteria;

		private Handle(String binderName, Map<String, String> criteria) {
			this.binderName = binderName;
			this.criteria = criteria;
		}
	}

	public static Object find(Object binderName, int shortcutId, SearchCriteria criteria, Object unused) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (criteria != null) {
			for (SearchCriterion c : criteria.getCriteria()) {
				FindItemStructure fis = c.getFindItemStructure();
				Object value = fis == null ? null : fis.getFirstValue();
				map.put(c.getNickName(), value == null ? "" : String.valueOf(value));
			}
		}
		return new Handle(binderName == null ? null : binderName.toString(), map);
	}

	public static Date getServerTime() {
		return new Date();
	}

	/**
	 * Host: runs the search over a loopback socket pair, the handler on one thread and the
	 * stand-in server on another; returns at once.
	 */
	public static void serve(Object handle, final KTLHandler handler) {
		final Handle h = (Handle) handle;
		final Socket clientSocket;
		final Socket serverSocket;
		try {
			ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			try {
				listener.setSoTimeout(10000);
				clientSocket = new Socket(listener.getInetAddress(), listener.getLocalPort());
				try {
					serverSocket = listener.accept();
				} catch (IOException e) {
					close(clientSocket);
					throw e;
				}
			} finally {
				listener.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Thread server = new Thread(new Runnable() {
			public void run() {
				try {
					answer(h, serverSocket);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					close(serverSocket);
				}
			}
		}, "StandInServer search");
		Thread client = new Thread(new Runnable() {
			public void run() {
				try {
					handler.run(clientSocket);
				} finally {
					close(clientSocket);
				}
			}
		}, "KTLHandler");
		server.setDaemon(true);
		client.setDaemon(true);
		server.start();
		client.start();
	}

	/** The server's side of the protocol. */
	private static void answer(Handle h, Socket socket) throws IOException {
		SearchResultOutputStream out = new SearchResultOutputStream(socket.getOutputStream());
		SearchResultInputStream in = new SearchResultInputStream(socket.getInputStream());
		if (in.readInt() != START) {
			return;
		}
		List<Document> found = StandInServer.search(h.binderName, h.criteria);
		Iterator<Document> it = found.iterator();
		out.writeInt(ACK);
		out.flush();
		while (true) {
			int cmd = in.readInt();
			if (cmd != NEXT) {
				// ACK ends the exchange; anything else too
				return;
			}
			if (it.hasNext()) {
				out.writeInt(RESULT);
				out.writeResult(new ResultItem(it.next()));
			} else {
				out.writeInt(NO_MORE);
			}
			out.flush();
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
