// Stand-in for the host client: the desktop frame, the user and locale, and the start that opens a
// document and its visual document and starts an operation on it.
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import so.kernel.core.Document;
import so.kernel.core.KTLHandler;
import so.kernel.core.Operation;

public class DesktopMain extends JFrame {
	private static final long serialVersionUID = 1L;

	private static DesktopMain instance;

	private DesktopMain() {
		super("Desktop");
	}

	/** The desktop frame, created (not shown) on first use. */
	public static synchronized DesktopMain sharedInstance() {
		if (instance == null) {
			instance = new DesktopMain();
		}
		return instance;
	}

	public static String getUserId() {
		return System.getProperty("user.name");
	}

	public static Locale currentLocale() {
		return Locale.getDefault();
	}

	/** Runs a search handler against the server for a handle the transaction manager gave. */
	public static void registerWildCard(Object handle, KTLHandler handler) {
		ClientTransactionManager.serve(handle, handler);
	}

	/** Args: document class, visual document class, operation name. */
	public static void main(String[] args) {
		final String documentClass = args.length > 0 ? args[0] : "un.broker.asysad.D_asysad";
		final String visualClass = args.length > 1 ? args[1] : "un.broker.asysad.client.VD_asysad";
		final String operationName = args.length > 2 ? args[2] : "New";
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					start(documentClass, visualClass, operationName);
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException(cause);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	private static void start(String documentClass, String visualClass, String operationName) {
		try {
			Document document = (Document) Class.forName(documentClass).getConstructor().newInstance();
			Component visual = null;
			for (Constructor<?> c : Class.forName(visualClass).getConstructors()) {
				Class<?>[] params = c.getParameterTypes();
				if (params.length == 1 && params[0].isAssignableFrom(document.getClass())) {
					visual = (Component) c.newInstance(document);
					break;
				}
			}
			if (visual == null) {
				throw new IllegalArgumentException(visualClass + " has no public constructor taking a " + documentClass);
			}
			DesktopMain frame = sharedInstance();
			frame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			frame.getContentPane().removeAll();
			frame.getContentPane().add(visual, BorderLayout.CENTER);
			frame.setSize(1000, 700);
			frame.setVisible(true);
			document.startOperation(new Operation(1, operationName));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot open " + documentClass + " / " + visualClass, e);
		}
	}
}
