package un.broker.asysad.client.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

import so.kernel.client.KLookupModel;
import so.kernel.client.VisualBinderManager;
import so.kernel.client.VisualForm;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.Host;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VP_Ctn;
import un.broker.asysad.client.VP_Gsg;
import un.broker.asysad.client.VP_Itm;

/**
 * The rules run when the user enters a field, and the containers page.
 */
public class FieldRulesTest {

	@Before
	public void reset() {
		Host.reset();
	}

	@Test
	public void scannedDocumentsAreLookedUpOnceReferenceAndDateAreEntered() {
		// The answer gives R1 to declarant D1 and R2 to declarant D2, and returns an empty data
		// set for R3.
		Host.answer(11117, r -> {
			String ref = r.ds("SCN").de("REF").getString("");
			return "R3".equals(ref) ? new DataSet()
					: Host.result("instanceId", 55, "DEC", "R1".equals(ref) ? "D1" : "D2", "DOC.COD", "INV", "DOC.NAM", "Invoice");
		});
		D_asysad doc = Host.sad(1, "I");
		doc.ds("DEC").de("COD").tryToSetContent("D1");
		Host.open(doc, "New");
		// The declaration-level and item-level scan holders go through the same steps.
		for (String tmp : new String[] { "SCNTMP", "SCNITMTMP" }) {
			DataSet scan = doc.ds(tmp);
			scan.de("REF").input("R1");
			// The reference alone looks nothing up; the lookup runs only once the date is entered
			// as well.
			assertNull(scan.de("instanceId").getContent());
			scan.de("DAT").input(new Date());
			assertEquals(55, scan.de("instanceId").getContent());
			assertEquals("Invoice", scan.ds("DOC").de("NAM").getContent());
			// The owner D1 matches the declaration's declarant, so the document is accepted.
			assertEquals("D1", scan.de("OWN").getContent());
			scan.de("REF").input("R2");
			// Once the date is set, changing the reference alone looks up again. R2 belongs to
			// another declarant and is refused, and R3 is not found.
			assertEquals("Access denied ", scan.de("REF").getError());
			scan.de("REF").input("R3");
			assertEquals("Scan document code incorrect", scan.de("REF").getError());
		}
	}

	@Test
	public void previousDeclarationItemFillsTheTemplate() {
		D_asysad prev = Host.sad(2, "I");
		// The second item of the previous declaration carries the values the template should copy.
		DS_Itm p2 = Host.item(prev, 2);
		p2.ds("TAR").ds("HSC").de("NB1").tryToSetContent("84713000");
		p2.ds("GDS").ds("ORG").de("CTY").tryToSetContent("CN");
		p2.ds("PCK").de("NBR").tryToSetContent(10);
		p2.ds("VIT").ds("WGT").de("NET").tryToSetContent(50.0);
		p2.ds("TAR").ds("PRC").de("EXT").tryToSetContent("4000");
		Host.item(prev, 1).ds("TAR").ds("PRC").de("EXT").tryToSetContent("4000");
		KNumberedSubDocument sup = Host.line(p2, "TAR.SUP");
		sup.de("QTY").tryToSetContent(20.0);
		sup.de("QTYI").tryToSetContent(5.0);
		// The answer returns a copy of the previous declaration only for consignee C1 and
		// registration number 12, matching the template's RNB below.
		Host.answer(2049, r -> {
			if (!"C1".equals(r.ds("CMP").ds("CON").de("COD").getString("")) || !"12".equals(r.ds("IDE").ds("REG").de("NBR").getString(""))) {
				return null;
			}
			DataSet found = new DataSet();
			found.addData((DataSet) prev.ds("normal").clone());
			return found;
		});
		D_asysad doc = Host.sad(1, "I");
		Host.item(doc, 1).ds("TAR").ds("PRC").de("EXT").tryToSetContent("7100");
		doc.ds("CMP").ds("CON").de("COD").tryToSetContent("C1");
		Host.open(doc, "New");
		// The template fields are entered one by one, and ART 2 selects the second item of the
		// previous declaration.
		String[][] template = { { "SER", "I" }, { "RNB", "12" }, { "COD", "CUO1" }, { "DAT", "2025" }, { "ART", "2" } };
		for (String[] t : template) {
			doc.ds("TEM").de(t[0]).input(t[1]);
		}
		DataSet tem = doc.ds("TEM");
		assertEquals("84713000", tem.de("NB1").getContent());
		assertEquals("CN", tem.de("CTY").getContent());
		assertEquals(10, tem.de("NBRR").getContent());
		assertEquals(50.0, tem.de("NETR").getContent());
		// EXT keeps the first two characters of the previous item's 4000.
		assertEquals("40", tem.de("EXT").getContent());
		assertEquals(20.0, tem.de("QTYR").getContent());
		assertEquals(5.0, tem.de("QTYI").getContent());
		// Item 1 has no supplementary line, so the quantities are cleared instead of kept from
		// item 2.
		tem.de("ART").input("1");
		assertNull(tem.de("QTYR").getContent());
		assertNull(tem.de("QTYI").getContent());

		// An item number past the last item shows a message and clears the copied fields.
		tem.de("ART").input("5");
		assertEquals("Item number does not exist", Host.dialogs.get(0));
		assertNull(tem.de("NB1").getContent());
	}

	@Test
	public void containerTemplateCopiesItsItem() {
		D_asysad doc = Host.sad(2, "I");
		DS_Itm itm = Host.item(doc, 2);
		itm.ds("PCK").de("NBR").tryToSetContent(5);
		itm.ds("VIT").ds("WGT").de("GRS").tryToSetContent(100.0);
		itm.ds("PCK").ds("TYP").de("COD").tryToSetContent("BX");
		itm.ds("GDS").de("DS3").tryToSetContent("Shoes");
		Host.open(doc, "New");
		// Entering item number 2 copies that item's packages, weight, package type and description
		// into the container template.
		doc.ds("TEM").ds("CTN").de("ITN").input(2);
		DataSet ctn = doc.ds("TEM").ds("CTN");
		// The whole package number 5 comes back as 5.0, a decimal.
		assertEquals(5.0, ctn.ds("PKG").de("NBR").getContent());
		assertEquals(100.0, ctn.ds("PKG").de("WGT").getContent());
		assertEquals("BX", ctn.ds("PKG").de("TYP").getContent());
		assertEquals("Shoes", ctn.de("GDS").getContent());
	}

	/**
	 * Adds one container line for each id and links them in order to item numbers 1, 2 and so on.
	 */
	private static KNumberedSubDataSet containers(D_asysad doc, String... ids) {
		KNumberedSubDataSet ctn = (KNumberedSubDataSet) doc.ds("CTN");
		for (int i = 0; i < ids.length; i++) {
			KNumberedSubDocument line = ctn.addDocument();
			line.ds("ITM").de("NBR").tryToSetContent(i + 1);
			line.de("IDT").tryToSetContent(ids[i]);
		}
		return ctn;
	}

	@Test
	public void containersFlagShowsOrErasesTheContainers() {
		D_asysad doc = Host.sad(1, "I");
		VD_asysad vd = Host.open(doc, "New");
		DataField ctf = doc.ds("TPT").de("CTF");
		ctf.input(true);
		VisualForm form = vd.getForm("Containers");
		assertNotNull(form.getParent());
		// Setting the flag adds the Containers form to the view and enables the template's item
		// number.
		assertTrue(doc.ds("TEM").ds("CTN").de("ITN").isEnabled());

		KNumberedSubDataSet ctn = containers(doc, "C1");
		// The first answer cancels, so the flag stays set and the container is kept; the second
		// answer confirms the next attempt.
		Host.willAnswer(JOptionPane.CANCEL_OPTION, JOptionPane.OK_OPTION);
		ctf.input(false);
		assertEquals(Boolean.TRUE, ctf.getContent());
		assertEquals(1, ctn.countDocuments());

		doc.ds("TEM").ds("CTN").de("IDT").tryToSetContent("C1");
		// The confirmed attempt erases every container, clears the template's id and removes the
		// Containers form.
		ctf.input(false);
		assertEquals(0, ctn.countDocuments());
		assertNull(doc.ds("TEM").ds("CTN").de("IDT").getContent());
		assertNull(form.getParent());
		assertEquals("All the containers filled previously will be erased with this operation. Do you really want to continue?", Host.dialogs.get(1));
	}

	@Test
	public void deleteRemovesTheSelectedContainerLine() {
		D_asysad doc = Host.sad(2, "I");
		VD_asysad vd = Host.open(doc, "New");
		doc.ds("TPT").de("CTF").input(true);
		KNumberedSubDataSet ctn = containers(doc, "C1", "C2");
		VP_Ctn page = (VP_Ctn) vd.getForm("Containers").getPage(0);
		// Table row 1 is the second line, C2, so only C1 remains, at position 1.
		page.getTable().setRowSelectionInterval(1, 1);
		Host.click(page, "Delete");
		assertEquals(1, ctn.countDocuments());
		assertEquals("C1", ctn.at(1).de("IDT").getContent());
	}

	@Test
	public void changingTheProcedureRemovesThePreviousDocumentsOnceConfirmed() {
		D_asysad doc = Host.sad(1, "I");
		KNumberedSubDataSet prv = (KNumberedSubDataSet) doc.ds("INT");
		prv.addDocument().de("REF").tryToSetContent("P1");
		Host.open(doc, "New");
		// Counts the 2053 events fired on the declaration from this point on.
		List<KernelEvent> fired = Host.record(doc, 2053);
		DataField ext = Host.item(doc, 1).ds("TAR").ds("PRC").de("EXT");
		// Cancel refuses 1000 with a consumed event and keeps the previous document. OK accepts
		// 1001, removes the document and fires 2053 once.
		Host.willAnswer(JOptionPane.CANCEL_OPTION, JOptionPane.OK_OPTION);
		assertTrue(ext.input("1000").isConsumed());
		assertEquals(1, prv.countDocuments());
		assertFalse(ext.input("1001").isConsumed());
		assertEquals(0, prv.countDocuments());
		assertEquals(1, fired.size());

		// For the excluded declarant D9 the change goes through without asking: 2053 fires again,
		// the new previous document stays, and no dialog is added.
		Host.prop("Client.WriteOff.ExcludedDeclarants", "D8,D9");
		doc.ds("DEC").de("COD").tryToSetContent("D9");
		prv.addDocument();
		ext.input("1002");
		assertEquals(2, fired.size());
		assertEquals(1, prv.countDocuments());
		assertEquals(2, Host.dialogs.size());
	}

	@Test
	public void nonCommercialTypesTakeTheirDeclarantAndNationalCurrency() {
		// The trailing space in the currency property is trimmed away.
		Host.prop("Client.AW.CurrencyCode", "XOF ");
		D_asysad doc = Host.sad(1, "I");
		VD_asysad vd = Host.open(doc, "New");
		DataField typ = doc.ds("IDE").ds("TYP").de("SAD");
		// BAG, one of the non-commercial types seeded by reset, sets declarant NC001 and the
		// national currency.
		typ.input("BAG");
		assertEquals("NC001", doc.ds("DEC").de("COD").getContent());
		assertEquals("XOF", doc.ds("VGS").ds("INV").ds("CUR").de("COD").getContent());
		// Operation 5378 is enabled only while the S.A.D. form is selected.
		assertFalse(doc.isEnabledOperationEvent(5378));
		vd.selectForm("S.A.D.");
		assertTrue(doc.isEnabledOperationEvent(5378));
		vd.selectForm("Assessment notice");
		assertFalse(doc.isEnabledOperationEvent(5378));

		// With declarant D7, type NCT is refused with an authorisation error on the type field.
		doc.ds("DEC").de("COD").tryToSetContent("D7");
		typ.input("NCT");
		assertEquals("System error: You are not authorised to create this type of declaration. R_NonCommercialConfig", typ.getError());
	}

	@Test
	public void additionalCodeOfAnItemSetsItsWarehouseField() {
		// Reference rows for the rules to look up: additional codes 200 with agreement 0 and 300
		// with agreement 2, and codes 07 and 71 in UN_CPP_TAB and UN_CPR_TAB.
		Host.row("UN_CP3_TAB", "CP3_COD=200", "CP3_AGR=0");
		Host.row("UN_CP3_TAB", "CP3_COD=300", "CP3_AGR=2");
		Host.row("UN_CPP_TAB", "CPP_COD=07", "ACT_COD=07");
		Host.row("UN_CPR_TAB", "CPR_COD=71", "ACT_COD=07");
		D_asysad doc = Host.sad(2, "E");
		VD_asysad vd = Host.open(doc, "New");
		VP_Gsg general = (VP_Gsg) vd.getForm("S.A.D.").getPage(0);
		DS_Itm first = Host.item(doc, 1);
		DataField whs = first.ds("LNK").ds("PRV").de("WHS");
		whs.tryToSetContent("W1");
		first.ds("TAR").ds("PRC").de("EXT").tryToSetContent("4000");
		// On an export item with procedure 4000, code 200 disables and clears the warehouse field,
		// and the general page's lookup uses UN_WHS_TAB.
		first.ds("TAR").ds("PRC").de("NAT").input("200");
		assertFalse(whs.isEnabled());
		assertNull(whs.getContent());
		assertEquals("UN_WHS_TAB", ((KLookupModel) general.getfieldori_().getFacetObj().getParam()[0]).getTable());
		whs.setEnabled(true);
		whs.tryToSetContent("W1");
		// A six-digit commodity code leaves the warehouse alone, while the eight-digit code clears
		// it again.
		first.ds("TAR").ds("HSC").de("NB1").input("010121");
		assertEquals("W1", whs.getContent());
		first.ds("TAR").ds("HSC").de("NB1").input("01012100");
		assertNull(whs.getContent());

		DS_Itm second = Host.item(doc, 2);
		second.ds("LNK").ds("PRV").de("WHS").tryToSetContent("W2");
		second.ds("TAR").ds("PRC").de("EXT").tryToSetContent("7107");
		// Procedure 7107 keeps the warehouse enabled and filled under code 200, and the item page
		// captions the field as an additional warehouse code.
		second.ds("TAR").ds("PRC").de("NAT").input("200");
		assertTrue(second.ds("LNK").ds("PRV").de("WHS").isEnabled());
		assertEquals("W2", second.ds("LNK").ds("PRV").de("WHS").getContent());
		assertEquals("Additional warehouse code", ((VP_Itm) vd.getForm("S.A.D.").getPage(1)).getfieldori_(0).getCaption());
		Host.row("UN_CP3_TAB", "CP3_COD=400", "CP3_AGR=3");
		// Code 400 with agreement 3 makes company code CMPX fail the agreement check; entering 200
		// again leaves the code without an error.
		second.ds("TAR").ds("PRC").de("NAT").tryToSetContent("400");
		second.ds("LNK").ds("PRV").de("WHS").input("CMPX");
		assertEquals("Agreement does not match with company", second.ds("LNK").ds("PRV").de("WHS").getError());
		second.ds("TAR").ds("PRC").de("NAT").input("200");
		assertNull(second.ds("TAR").ds("PRC").de("NAT").getError());

		// Code 300 turns the field into a required, linked company code, and its ... button opens
		// one binder.
		first.ds("TAR").ds("PRC").de("NAT").input("300");
		assertTrue(whs.isEnabled());
		assertTrue(whs.isLinkedField());
		assertEquals("Company - Code, input required", whs.getError());
		assertEquals("Company code", general.getfieldori_().getCaption());
		vd.selectForm("S.A.D.");
		Host.click(general, "...");
		assertEquals(1, VisualBinderManager.getOpened().size());
	}
}
