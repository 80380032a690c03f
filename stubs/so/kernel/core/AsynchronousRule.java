// Stand-in for the host kernel: a rule whose work may run on its own thread, which a document
// waits for on a given event.
package so.kernel.core;

import java.util.ArrayList;
import java.util.List;

public abstract class AsynchronousRule extends Rule {
	private static final long serialVersionUID = 1L;

	private boolean multiThread;
	private final transient List<Thread> threads = new ArrayList<Thread>();

	public abstract void perform(KernelEvent e);

	@Override
	protected void apply(final KernelEvent e) {
		if (!multiThread) {
			perform(e);
			return;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				perform(e);
			}
		}, getClass().getSimpleName());
		synchronized (threads) {
			threads.add(t);
		}
		t.start();
	}

	public void supportMultiThread(boolean b) {
		multiThread = b;
	}

	public void addWaitEvent(Document doc, int eventId) {
		doc.addWaitedRule(eventId, this);
	}

	/** Host: waits for the threads this rule started. */
	void waitForThreads() {
		List<Thread> running;
		synchronized (threads) {
			running = new ArrayList<Thread>(threads);
			threads.clear();
		}
		for (Thread t : running) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
