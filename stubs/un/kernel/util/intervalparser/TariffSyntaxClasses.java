// Stand-in for the platform library: the interval and the error the tariff interval parser gives.
package un.kernel.util.intervalparser;

public interface TariffSyntaxClasses {
	/** An interval of commodity codes, lo..hi (lo = hi for a single code). */
	static class Interval {
		public String lo, hi;

		public Interval(String lo, String hi) {
			this.lo = lo;
			this.hi = hi;
		}

		@Override
		public String toString() {
			return lo + ".." + hi;
		}
	}

	/** Why the last input failed to parse. */
	static class ParserError {
		private final String message;

		public ParserError(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return "Tariff interval parse error: " + message;
		}
	}
}
