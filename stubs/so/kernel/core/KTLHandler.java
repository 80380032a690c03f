// Stand-in for the host kernel: the client side of a search, run by the host on a socket; it
// tells when its run is over.
package so.kernel.core;

import java.net.Socket;

public abstract class KTLHandler {
	private volatile boolean finished;

	public KTLHandler() {
	}

	protected abstract void implRun(Socket socket);

	protected abstract void implReject();

	/** True once implRun returned, normally or by an exception. */
	public boolean isFinished() {
		return finished;
	}

	/** Host: runs the handler on its socket, then marks it finished. */
	public void run(Socket socket) {
		try {
			implRun(socket);
		} finally {
			finished = true;
		}
	}
}
