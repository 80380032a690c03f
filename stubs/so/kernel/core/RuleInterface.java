// Stand-in for the host kernel: a rule run by a data node for one event id.
package so.kernel.core;

public interface RuleInterface {
	void execute(KernelEvent e);
}
