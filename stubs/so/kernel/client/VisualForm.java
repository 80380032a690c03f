// Stand-in for the host client: a titled form of a visual document, a tabbed pane of pages, and
// a page selected (clicked or by the host) firing PAGE_GAIN_FOCUS.
package so.kernel.client;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import so.kernel.core.Document;
import so.kernel.core.events.client.GUIPageGainFocusEvent;

public class VisualForm extends JPanel {
	private static final long serialVersionUID = 1L;

	private final String title;
	private final JTabbedPane tabs = new JTabbedPane();
	private VisualDocument visualDocument;

	public VisualForm(String title) {
		super(new BorderLayout());
		this.title = title;
		add(tabs, BorderLayout.CENTER);
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				pageGainsFocus();
			}
		});
	}

	public String getTitle() {
		return title;
	}

	void setVisualDocument(VisualDocument vd) {
		visualDocument = vd;
	}

	public VisualDocument getVisualDocument() {
		return visualDocument;
	}

	/** The document of the visual document this form was added to; null before. */
	public Document getDocument() {
		return visualDocument == null ? null : visualDocument.getDocument();
	}

	public void addPage(VisualPage page, String tab) {
		page.setForm(this);
		tabs.addTab(tab, page);
	}

	/** The page at tab i; null when out of range. */
	public VisualPage getPage(int i) {
		return i < 0 || i >= tabs.getTabCount() ? null : (VisualPage) tabs.getComponentAt(i);
	}

	public VisualPage getPageAtTabbedPane(int i) {
		return getPage(i);
	}

	public VisualPage getVisualPageAt(int i) {
		return getPage(i);
	}

	public int countPagesAtTabbedPane() {
		return tabs.getTabCount();
	}

	public VisualPage getSelectedPage() {
		return (VisualPage) tabs.getSelectedComponent();
	}

	public int getSelectedIndexAtTabbedPane() {
		return tabs.getSelectedIndex();
	}

	/** Host: the user selects page i, as a click on its tab does. */
	public void selectPage(int i) {
		VisualPage page = getPage(i);
		if (page == null) {
			return;
		}
		if (i == tabs.getSelectedIndex()) {
			pageGainsFocus();
		} else {
			tabs.setSelectedIndex(i);
		}
	}

	/** PAGE_GAIN_FOCUS of the selected page on the document. */
	void pageGainsFocus() {
		VisualPage page = getSelectedPage();
		if (page != null && getDocument() != null) {
			getDocument().fire(new GUIPageGainFocusEvent(page));
		}
	}
}
