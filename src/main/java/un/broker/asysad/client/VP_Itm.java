/*
 * Builds one row per item slot and, for each, binds a fresh R_NatAgreeNew to that item's
 * TAR.PRC.NAT, TAR.HSC.NB1 and LNK.PRV.WHS fields. The page's attached set is the first item, but
 * the B/L button first reattaches the page to its own slot's item. Warehouse fields are kept in
 * slot order so a slot's field can be reached by index. All buttons fire events on the document.
 */
package un.broker.asysad.client;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import so.kernel.client.KVisualPage;
import so.kernel.client.VisualBinderManager;
import so.kernel.client.elf.ElfField;
import so.kernel.core.DataField;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.events.PrepareAttachedFinderEvent;
import so.swing.KButton;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.rules.R_NatAgreeNew;

/**
 * An item page of the S.A.D. form: one slot per item shown, each with the additional warehouse
 * code and its finder, the Taxes and the B/L buttons, and the previous document and its finder.
 * The page checks each shown item's agreement when its additional code, commodity code or
 * warehouse code changes.
 */
public class VP_Itm extends KVisualPage {
	private static final long serialVersionUID = 1L;

	protected final transient D_asysad doc;
	private final List<ElfField> whsFields = new ArrayList<ElfField>();

	public VP_Itm(D_asysad doc, VD_asysad vd, DS_Itm... items) {
		this.doc = doc;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// An empty array, which VF_asysad passes for an item page without items, leaves the page
		// with no attached set and no slots.
		setAttachedDataSet(items.length > 0 ? items[0] : null);
		for (int slot = 0; slot < items.length; slot++) {
			addSlot(vd, items[slot], slot);
		}
	}

	private void addSlot(final VD_asysad vd, final DS_Itm itm, final int slot) {
		// One instance per slot, bound to the item it checks; the same instance also runs the
		// warehouse finder button.
		final R_NatAgreeNew natAgree = new R_NatAgreeNew(doc, vd, itm);
		final DataField whs = itm.ds("LNK").ds("PRV").de("WHS");
		itm.ds("TAR").ds("PRC").de("NAT").addRule(KernelEventConstants.DATA_CHANGED, natAgree);
		itm.ds("TAR").ds("HSC").de("NB1").addRule(KernelEventConstants.DATA_CHANGED, natAgree);
		whs.addRule(KernelEventConstants.DATA_CHANGED, natAgree);

		ElfField field = new ElfField(whs);
		field.setColumns(12);
		field.setCaption("Additional warehouse code");
		whsFields.add(field);

		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.add(new JLabel("Item " + itm.de("RNK").getString("")));
		row.add(field.getCaptionLabel());
		row.add(field);
		row.add(new KButton("...") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed() {
				natAgree.executeFinder(whs);
			}
		});
		row.add(new KButton("Taxes") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed() {
				// The source is the slot number counted from 1, not the item's rank. On the page
				// starting at rank 5 with three per page, the third slot sends 3.
				doc.fire(new KernelEvent(Integer.valueOf(slot + 1), C_asysad.EVT_TAXES_LIST));
			}
		});
		row.add(new KButton("B/L") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed() {
				// The attached set is left on this item afterwards, so later reads of the page's
				// attached set see the last item whose B/L was asked for.
				setAttachedDataSet(itm);
				doc.fire(new KernelEvent(doc, C_asysad.EVT_VIEW_BOL));
			}
		});
		add(row);

		// The host's linked field: its rules may open something else before its attached finder.
		final DataField prvDoc = itm.ds("LNK").ds("PRV").de("DOC");
		ElfField prvDocField = new ElfField(prvDoc);
		prvDocField.setColumns(12);
		prvDocField.setCaption("Previous document");
		JPanel prvRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		prvRow.add(prvDocField.getCaptionLabel());
		prvRow.add(prvDocField);
		prvRow.add(new KButton("...") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed() {
				// Fired on the field first, so its rules, such as the R_OpenInputs that DS_Itm
				// binds, can consume it. The standard attached finder starts only when none of
				// them does.
				PrepareAttachedFinderEvent e = new PrepareAttachedFinderEvent(prvDoc, null, doc, null);
				prvDoc.fire(e);
				if (!e.isConsumed()) {
					VisualBinderManager.startAttachedFinder(vd, new LinkedFieldKeyInfo(prvDoc));
				}
			}
		});
		add(prvRow);
	}

	/** A button firing one of the binder's events on the document, with the document as source. */
	protected KButton eventButton(String text, final int eventId) {
		return new KButton(text) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed() {
				doc.fire(new KernelEvent(doc, eventId));
			}
		};
	}

	/** The additional warehouse code field of a slot. */
	public ElfField getfieldori_(int slot) {
		return whsFields.get(slot);
	}

	/** The additional warehouse code field of a slot, captioned anew. */
	public ElfField getfieldori(String caption, int slot) {
		// Changes the caption of the slot's own field, so the new caption stays for every later
		// use. A slot past the last one throws IndexOutOfBoundsException from the list.
		ElfField field = getfieldori_(slot);
		field.setCaption(caption);
		return field;
	}
}
