// Stand-in for the host kernel: what a rule's error message is reported on.
package so.kernel.core;

public interface MessageDestination {
	void reportError(String message);
}
