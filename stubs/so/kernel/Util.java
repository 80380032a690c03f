// Stand-in for the platform library: kernel utilities, here the assertion check.
package so.kernel;

public class Util {
	private Util() {
	}

	/** Throws IllegalStateException(msg) when cond is false. */
	public static void _assert(boolean cond, String msg) {
		if (!cond) {
			throw new IllegalStateException(msg);
		}
	}
}
