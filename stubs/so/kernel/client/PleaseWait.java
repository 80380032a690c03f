// Stand-in for the host client: counts the sections during which the host shows it is busy.
package so.kernel.client;

public final class PleaseWait {
	private static int sections;

	private PleaseWait() {
	}

	public static synchronized void enterSection() {
		sections++;
	}

	public static synchronized void leaveSection() {
		sections--;
	}
}
