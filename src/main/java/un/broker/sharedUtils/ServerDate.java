/*
 * A Date whose time is replaced with the server's clock when initServerDate runs; until then it
 * holds the local time of its creation.
 */
package un.broker.sharedUtils;

import java.util.Date;

import so.kernel.client.ClientTransactionManager;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

/**
 * A date set from the server's clock.
 */
public class ServerDate extends Date {
	private static final long serialVersionUID = 1L;

	public void initServerDate(Document doc, KernelEvent e) {
		setTime(ClientTransactionManager.getServerTime().getTime());
	}
}
