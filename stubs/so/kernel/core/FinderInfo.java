// Stand-in for the host kernel: builds the dotted nickname of a finder field, e.g. "SAD.INS".
package so.kernel.core;

public final class FinderInfo {
	private FinderInfo() {
	}

	/** A path of data sets, not yet ended by a field. */
	public static final class Path {
		private final String path;

		private Path(String path) {
			this.path = path;
		}

		public Path ds(String name) {
			return new Path(path + "." + name);
		}

		public String de(String name) {
			return path + "." + name;
		}
	}

	public static Path ds(String name) {
		return new Path(name);
	}
}
