// Stand-in for the host kernel: the base of a rule, which applies itself to an event and reports
// its errors on message destinations.
package so.kernel.core;

import java.io.Serializable;

public abstract class Rule implements RuleInterface, Serializable {
	private static final long serialVersionUID = 1L;

	public void execute(KernelEvent e) {
		apply(e);
	}

	protected abstract void apply(KernelEvent e);

	/** One destination that reports on each non-null element. */
	public static MessageDestination getList(final MessageDestination[] list) {
		return new MessageDestination() {
			public void reportError(String message) {
				for (MessageDestination md : list) {
					if (md != null) {
						md.reportError(message);
					}
				}
			}
		};
	}

	public void setError(MessageDestination md, String msg, int type) {
		md.reportError(msg);
	}

	public void setError(MessageDestination md, String msg, MessageDestination md2, int type) {
		md.reportError(msg);
	}

	public void setError(MessageDestination md, String msg, MessageDestination md2) {
		md.reportError(msg);
	}

	public void setError(MessageDestination md, String msg, KernelEvent e) {
		md.reportError(msg);
	}
}
