// Stand-in for the platform library: thrown when the tariff interval parser meets bad input.
package un.kernel.util.intervalparser;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
