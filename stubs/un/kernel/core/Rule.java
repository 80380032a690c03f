// Stand-in for the platform library: the platform's rule base, the host kernel's rule.
package un.kernel.core;

public abstract class Rule extends so.kernel.core.Rule {
	private static final long serialVersionUID = 1L;
}
