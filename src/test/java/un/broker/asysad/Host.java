package un.broker.asysad;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import so.kernel.client.OSBrowser;
import so.kernel.client.VisualBinderManager;
import so.kernel.client.elf.ElfField;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.RuleInterface;
import so.kernel.core.StandInServer;

import un.broker.asysad.client.VD_asysad;
import un.kernel.core.VerifierDelegator;

/**
 * Plays the host in the tests: configuration, reference rows, server answers, the declaration
 * and its visual document, and a user answering the dialogs.
 */
public final class Host {
	/**
	 * Keys set through prop, so that reset clears exactly those and leaves other system properties
	 * alone.
	 */
	private static final List<String> properties = new ArrayList<String>();
	/**
	 * Option values queued for option panes and taken from the front; when the queue is empty a
	 * pane is closed instead.
	 */
	private static final LinkedList<Integer> answers = new LinkedList<Integer>();
	/**
	 * Each dialog shown, in order: an option pane's message (its title for a panel), else the
	 * dialog's title followed by the first column of its table.
	 */
	public static final List<String> dialogs = new ArrayList<String>();
	/**
	 * Started by the first reset and kept for the whole run; as a daemon thread it does not keep
	 * the JVM alive.
	 */
	private static Thread watcher;
	/** The dialogs showing at the answerer's last look: each is answered at the next, once its modal loop runs. */
	private static final List<Window> seen = new ArrayList<Window>();

	private Host() {
	}

	/** Clears everything a test may have set; the non-commercial declaration types are set. */
	public static synchronized void reset() {
		// Only properties recorded by prop are cleared, so a property set directly with
		// System.setProperty carries over into later tests.
		for (String p : properties) {
			System.clearProperty(p);
		}
		properties.clear();
		StandInServer.clear();
		VerifierDelegator.clear();
		ClientBinderInfo.clear();
		Document.getOpenedOperations().clear();
		VisualBinderManager.clear();
		OSBrowser.getDisplayed().clear();
		answers.clear();
		dialogs.clear();
		// Seeded again after clearing, so every test starts with the same non-commercial types and
		// the default declarant NC001.
		prop(".config.NonCommercial.BAGGAGE", "BAG");
		prop(".config.NonCommercial.typSAD", "NCT");
		prop(".config.NonCommercial.SD", "SD");
		prop(".config.NonCommercial.DEC", "NC001");
		// The server's permission of the user: no owner declarant, no permit.
		answer(5376, r -> result("PERMIT_SSAD", "", "Owner declarant", ""));
		// Checked while holding the class lock, so repeated resets never start a second answerer.
		if (watcher == null) {
			watcher = new Thread(Host::watch, "dialog answerer");
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	public static synchronized void prop(String key, String value) {
		System.setProperty(key, value);
		properties.add(key);
	}

	/** A reference row: "COLUMN=value" pairs. */
	public static void row(String table, String... columns) {
		Map<String, String> row = new HashMap<String, String>();
		for (String c : columns) {
			// Splits at the first '=', so a value may itself contain '='. A pair with no '=' makes
			// substring throw StringIndexOutOfBoundsException.
			row.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
		}
		VerifierDelegator.addRow(table, row);
	}

	public static void answer(int middleEvent, Function<DataSet, DataSet> computation) {
		StandInServer.answer(middleEvent, computation);
	}

	/** The options the user picks in the next dialogs, in order (message dialogs need none). */
	public static synchronized void willAnswer(int... options) {
		for (int o : options) {
			answers.add(o);
		}
	}

	/** A declaration with the given number of items and the flow, not yet shown. */
	public static D_asysad sad(int items, String flow) {
		D_asysad doc = new D_asysad();
		// Starts at 1 because the new declaration already holds one item, so sad(2, ...) adds only
		// one more.
		for (int i = 1; i < items; i++) {
			items(doc).addDocument();
		}
		doc.ds("PTY").de("FLW").tryToSetContent(flow);
		return doc;
	}

	/** The visual document of the declaration, then the operation started on it. */
	public static VD_asysad open(D_asysad doc, String operation) {
		VD_asysad vd = new VD_asysad(doc);
		doc.startOperation(new Operation(1, operation));
		return vd;
	}

	public static KNumberedSubDataSet items(DataSet doc) {
		return (KNumberedSubDataSet) doc.ds("ITM");
	}

	public static DS_Itm item(DataSet doc, int i) {
		return (DS_Itm) items(doc).at(i);
	}

	/** A data set holding the given values: dotted path, value, path, value... */
	public static DataSet result(Object... pathValues) {
		return fill(new DataSet(), pathValues);
	}

	/** The document, its data holding the given values: dotted path, value... */
	public static <T extends Document> T stored(T doc, Object... pathValues) {
		fill(doc.ds("normal"), pathValues);
		return doc;
	}

	private static DataSet fill(DataSet set, Object... pathValues) {
		// Reads the arguments in pairs; a list of odd length throws ArrayIndexOutOfBoundsException
		// at its last path.
		for (int i = 0; i < pathValues.length; i += 2) {
			D_asysad.fields(set, (String) pathValues[i]).tryToSetContent(pathValues[i + 1]);
		}
		return set;
	}

	/** A new line at the end of a numbered list, given by its dotted path. */
	public static KNumberedSubDocument line(DataSet set, String list) {
		// For "TAX.LIN" this walks into TAX and adds a line to LIN.
		String[] names = list.split("\\.");
		for (int i = 0; i < names.length - 1; i++) {
			set = set.ds(names[i]);
		}
		return ((KNumberedSubDataSet) set.ds(names[names.length - 1])).addDocument();
	}

	/** The events of that id fired on the node from now on. */
	public static List<KernelEvent> record(Data node, int eventId) {
		final List<KernelEvent> fired = new ArrayList<KernelEvent>();
		// The returned list fills as events fire, so a test reads its size after acting.
		node.addRule(eventId, new RuleInterface() {
			public void execute(KernelEvent e) {
				fired.add(e);
			}
		});
		return fired;
	}

	/** The user clicks the first button with that text inside the component. */
	public static boolean click(Container c, String text) {
		// Searches depth-first, so a matching button in an earlier child wins over one in a later
		// child, however deeply it is nested.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof Container && click((Container) child, text)) {
				return true;
			}
		}
		return false;
	}

	/** The user clicks the button with that text beside the field showing the data. */
	public static boolean clickBeside(Container c, DataField data, String text) {
		for (Component child : c.getComponents()) {
			// Once the field is found, the button is looked for anywhere under the field's own
			// container. If it is not there, false is returned without searching later siblings.
			if (child instanceof ElfField && ((ElfField) child).getDataField() == data) {
				return click(c, text);
			}
			if (child instanceof Container && clickBeside((Container) child, data, text)) {
				return true;
			}
		}
		return false;
	}

	/** The user clicks the tab with that title in the first tabbed pane inside the component. */
	public static void clickTab(Container c, String title) {
		// Throws NullPointerException when the component holds no tabbed pane.
		JTabbedPane tabs = find(c, JTabbedPane.class);
		tabs.setSelectedIndex(tabs.indexOfTab(title));
	}

	/**
	 * Polls forever. An exception in one pass is printed and the loop goes on, so one failing
	 * dialog does not stop later answers.
	 */
	private static void watch() {
		while (true) {
			try {
				Thread.sleep(50);
				// invokeAndWait runs the scan on the event thread, where Swing components are
				// touched, and holds the poller until the scan ends.
				SwingUtilities.invokeAndWait(Host::answerShowingDialogs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A dialog is answered only on the poll after the one that first saw it, which gives its modal
	 * loop time to start. seen is rebuilt on every pass, so a dialog that closes in between is
	 * forgotten.
	 */
	private static void answerShowingDialogs() {
		List<Window> showing = new ArrayList<Window>();
		for (Window w : Window.getWindows()) {
			if (!(w instanceof Dialog) || !w.isShowing()) {
				continue;
			}
			showing.add(w);
			if (!seen.contains(w)) {
				continue;
			}
			Dialog d = (Dialog) w;
			JOptionPane pane = find(d, JOptionPane.class);
			// Holding the class lock keeps willAnswer and reset on the test thread from changing
			// answers or dialogs in the middle of an update.
			synchronized (Host.class) {
				// A dialog with no option pane is treated as a list: its title and the first cell
				// of each row are recorded, then it is closed without a choice.
				if (pane == null) {
					JTable table = find(d, JTable.class);
					StringBuilder rows = new StringBuilder(d.getTitle());
					for (int r = 0; table != null && r < table.getRowCount(); r++) {
						rows.append(" ").append(table.getValueAt(r, 0));
					}
					dialogs.add(rows.toString());
					d.dispose();
				} else {
					dialogs.add(pane.getMessage() instanceof String ? (String) pane.getMessage() : d.getTitle());
					// Setting the pane's value closes its dialog with that option. An empty queue
					// gives CLOSED_OPTION, as if the user had shut the window.
					pane.setValue(answers.isEmpty() ? Integer.valueOf(JOptionPane.CLOSED_OPTION) : answers.removeFirst());
				}
			}
		}
		seen.clear();
		seen.addAll(showing);
	}

	/**
	 * Searches depth-first and returns the first component of the type, or null; the container
	 * itself is not tested.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T p = find((Container) child, type);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}
