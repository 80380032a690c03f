/*
 * Reads the Client.WriteOff.Previous property for a document to say whether write-off of previous
 * documents is on; the match ignores case, and a missing property reads as off.
 */
package un.broker.sharedUtils;

import so.kernel.core.Document;

import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Write-off settings shared by the broker's binders.
 */
public class BrokerSharedUtil {

	/** True when the property Client.WriteOff.Previous is Y. */
	public static boolean isWriteOffPreviousEnabled(Document doc) {
		return "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(doc, "Client.WriteOff.Previous"));
	}
}
