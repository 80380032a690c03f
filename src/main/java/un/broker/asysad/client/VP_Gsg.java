/*
 * Reuses VP_Itm with the first item as its only slot. It stacks a row of three buttons below that
 * slot, each firing a binder event with the document as source.
 */
package un.broker.asysad.client;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import so.kernel.client.elf.ElfField;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;

/**
 * The general page of the S.A.D. form: the first item, and the exit note, criteria and print
 * buttons of the declaration.
 */
public class VP_Gsg extends VP_Itm {
	private static final long serialVersionUID = 1L;

	public VP_Gsg(D_asysad doc, VD_asysad vd, DS_Itm first) {
		super(doc, vd, first);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(eventButton("Exit note", C_asysad.EVT_VIEW_EXIT_NOTE));
		buttons.add(eventButton("Criteria", C_asysad.EVT_VIEW_CRITERIA));
		buttons.add(eventButton("Print", C_asysad.EVT_PRINT_EXAMINER_DETAILS));
		add(buttons);
	}

	/**
	 * The general page has exactly one slot, so these shortcuts always use slot 0.
	 */
	public ElfField getfieldori_() {
		return getfieldori_(0);
	}

	public ElfField getfieldori(String caption) {
		return getfieldori(caption, 0);
	}
}
