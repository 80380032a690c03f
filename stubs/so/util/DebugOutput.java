// Stand-in for the platform library: debug output, printed on the standard output.
package so.util;

public class DebugOutput {
	private DebugOutput() {
	}

	public static void print(String message) {
		System.out.println(message);
	}
}
