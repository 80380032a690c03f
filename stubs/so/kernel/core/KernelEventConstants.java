// Stand-in for the host kernel: the ids of the host's events and the error check types.
package so.kernel.core;

public interface KernelEventConstants {
	int DATA_CHANGED = 1;
	int OPERATION_STARTED = 2;
	int PREPARE_DOCUMENT_TO_SEND = 3;
	int FORM_GAIN_FOCUS = 4;
	int PAGE_GAIN_FOCUS = 5;
	int PREPARE_ATTACHED_FINDER = 6;
	int START_OPERATION = 7;
	int DO_CLOSE_DOCUMENT = 8;
	int DATA_VERIFY = 100;
	int DOCUMENT_ALWAYS_VERIFY = 101;
}
