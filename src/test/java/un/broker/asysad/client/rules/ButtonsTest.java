package un.broker.asysad.client.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import so.kernel.client.OSBrowser;
import so.kernel.client.VisualBinderManager;
import so.kernel.client.VisualForm;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.StandInServer;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.rules.DocumentRead_Item;
import so.kernel.core.search.ResultItem;

import un.broker.asysad.C_asysad;
import un.broker.asysad.D_asysad;
import un.broker.asysad.Host;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VP_HisWriteOff;
import un.broker.detailexitnote.D_DetailExitNote;
import un.broker.writeoff.historic.D_HisWriteOff;

/**
 * The rules run by the pages' buttons, the views they open and the printout.
 */
public class ButtonsTest {

	/**
	 * Clears everything the previous test left in the shared fixture.
	 */
	@Before
	public void reset() {
		Host.reset();
	}

	/** A server answer holding one read document. */
	private static DataSet read(DataSet keys) {
		// Wraps the keys in a DocumentRead_Item, so the answer carries one found document with
		// those keys.
		DataSet result = new DataSet();
		result.tryToSetContent(new DocumentRead_Item(keys));
		return result;
	}

	/**
	 * Index i counts every operation opened since reset, across all the clicks of the test.
	 */
	private static StartOperationEvent opened(int i) {
		return Document.getOpenedOperations().get(i);
	}

	/** The declaration, shown with its S.A.D. form selected. */
	private static VisualForm shown(D_asysad doc, String operation) {
		VD_asysad vd = Host.open(doc, operation);
		vd.selectForm("S.A.D.");
		return vd.getForm("S.A.D.");
	}

	@Test
	public void taxesOfTheItemOnThePageAreListed() {
		D_asysad doc = Host.sad(2, "I");
		// Item 1 gets only a CUS tax, and item 2 gets a VAT line plus a line with no code. The
		// dialog lists only VAT, so it shows just the item on the selected page and leaves the
		// empty line out.
		Host.line(Host.item(doc, 1), "TAX.LIN").de("COD").tryToSetContent("CUS");
		KNumberedSubDocument tax = Host.line(Host.item(doc, 2), "TAX.LIN");
		tax.de("COD").tryToSetContent("VAT");
		tax.de("AMT").tryToSetContent(18.0);
		Host.line(Host.item(doc, 2), "TAX.LIN");
		VisualForm sad = shown(doc, "Retrieve");
		sad.selectPage(1);
		Host.click(sad.getPage(1), "Taxes");
		assertEquals("Taxes detail for item 2 VAT", Host.dialogs.get(0));

		sad.selectPage(2);
		// With page 2 selected the taxes event is still consumed, but it shows no dialog, so the
		// count stays at one.
		KernelEvent e = new KernelEvent(1, C_asysad.EVT_TAXES_LIST);
		doc.fire(e);
		assertTrue(e.isConsumed());
		assertEquals(1, Host.dialogs.size());
	}

	@Test
	public void billOfLadingOfTheItemOpens() {
		D_asysad doc = Host.sad(1, "I");
		doc.ds("IDE").de("MAN").tryToSetContent("2026 77");
		doc.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO1");
		DataField tpt = Host.item(doc, 1).ds("LNK").de("TPT");
		tpt.tryToSetContent("BL9");
		// The answer finds a bill only when the reference starts with the item's transport
		// document and the office is CUO1. Any other request gets an empty data set.
		Host.answer(3045, r -> r.ds("IDE").de("REF").getString("").startsWith("BL9") && "CUO1".equals(r.ds("IDE").ds("CUO").de("COD").getContent())
				? read(Host.result("REF", r.ds("IDE").de("REF").getContent(), "NBR", r.ds("IDE").de("NBR").getContent())) : new DataSet());
		VisualForm sad = shown(doc, "Retrieve");
		Host.click(sad, "B/L");
		assertEquals("un.asyman B_Bol", opened(0).getBinderName());
		assertEquals("View", opened(0).getOperation());
		// The number after the space in the manifest reference becomes the NBR key.
		assertEquals("77", opened(0).getKeys().de("NBR").getContent());

		// Three failures in turn: a bill that is not found, a manifest reference with no
		// space-separated number, and a blank transport document. Each adds one dialog and opens
		// nothing, as the index used below shows.
		tpt.tryToSetContent("BL0");
		Host.click(sad, "B/L");
		doc.ds("IDE").de("MAN").tryToSetContent("77");
		Host.click(sad, "B/L");
		tpt.tryToSetContent(" ");
		Host.click(sad, "B/L");
		assertEquals("[Cannot find the B/L, Invalid manifest reference, Manifest and/or bill of lading references not captured]", Host.dialogs.toString());

		// With three items per page, page 1 holds items 3 and 4. Each B/L button is found beside
		// that item's warehouse field and opens with that item's reference, at index 1 and then
		// index 2.
		Host.prop(".AW.DecStd.3ItemsPerPage", "Y");
		D_asysad four = Host.sad(4, "I");
		four.ds("IDE").de("MAN").tryToSetContent("2026 77");
		four.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO1");
		sad = shown(four, "Retrieve");
		sad.selectPage(1);
		for (int i = 3; i <= 4; i++) {
			Host.item(four, i).ds("LNK").de("TPT").tryToSetContent("BL9" + i);
			Host.clickBeside(sad, Host.item(four, i).ds("LNK").ds("PRV").de("WHS"), "B/L");
			assertEquals("BL9" + i, opened(i - 2).getKeys().de("REF").getContent());
		}
	}

	@Test
	public void exitNotesOpenFromTheFirstLookupThatFindsThem() {
		// found[0] picks which lookup succeeds. At 3097 the list answer has two rows. At 3047 the
		// list answer is null and the single read succeeds. At 3046 the list is empty, the 3047
		// read has null keys, and the item-level read answers.
		final int[] found = { 3097 };
		Host.answer(3097, r -> {
			ArrayList<DataSet> list = new ArrayList<DataSet>();
			for (int i = 0; found[0] == 3097 && i < 2; i++) {
				list.add(Host.result("CUO", r.ds("IDE").ds("CUO").de("COD").getContent(), "NBR", i));
			}
			return found[0] == 3047 ? null : Host.result("LST", list);
		});
		Host.answer(3047, r -> read(found[0] == 3047 ? Host.result("NBR", "E1") : null));
		Host.answer(3046, r -> read(Host.result("NBR", "I1")));
		D_asysad doc = Host.sad(1, "I");
		doc.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO1");
		VisualForm sad = shown(doc, "Retrieve");
		Host.click(sad, "Exit note");
		// The first click opens two operations, and the second of them is the detail binder keyed
		// by the declaration's office.
		assertEquals(2, Document.getOpenedOperations().size());
		assertEquals("un.asybrk B_Exit_Note_Detail", opened(1).getBinderName());
		assertEquals("CUO1", opened(1).getKeys().de("CUO").getContent());

		found[0] = 3047;
		Host.click(sad, "Exit note");
		assertEquals("un.asybrk B_Exit_Note", opened(2).getBinderName());
		found[0] = 3046;
		Host.click(sad, "Exit note");
		assertEquals("un.asybrk B_Item_Exit_Note", opened(3).getBinderName());
	}

	@Test
	public void criteriaButtonOpensTheCriteriaOfTheLane() {
		// The login name in the keys comes from the server answer, not from the declaration.
		Host.answer(3049, r -> Host.result("LOGIN_NAME", "jdoe"));
		D_asysad doc = Host.sad(1, "I");
		doc.ds("PTY").ds("COL").de("DSC").tryToSetContent("Green");
		VisualForm sad = shown(doc, "Retrieve");
		Host.click(sad, "Criteria");
		assertEquals("un.asybrk B_Criteria_nonGCF", opened(0).getBinderName());
		// The lane colour "Green" appears lowercased in the operation name.
		assertEquals("View criteria (green)", opened(0).getOperation());
		assertEquals("jdoe", opened(0).getKeys().de("LOGIN_NAME").getContent());

		// A blank colour counts as no selected declaration and only shows a message.
		doc.ds("PTY").ds("COL").de("DSC").tryToSetContent(" ");
		Host.click(sad, "Criteria");
		assertEquals("Declaration has not been selected.", Host.dialogs.get(0));
	}

	@Test
	public void writeOffDocumentsOpenAtTheirLatestOrTheirOwnVersion() {
		String binder = "un.asybrk B_Exit_Note_Detail";
		// Registering the binder under id 9 lets the view find the detail exit note's class. Only
		// notes 15 and 16 are stored, so the history row for 17 has no stored document.
		ClientBinderInfo.register(9, binder, D_DetailExitNote.class.getName());
		StandInServer.store(binder, Host.stored(new D_DetailExitNote(), "IDE.SER", "EX", "IDE.NBR", "15", "IDE.YEA", 2026, "IDE.CUO.COD", "CUO1"));
		StandInServer.store(binder, Host.stored(new D_DetailExitNote(), "IDE.SER", "EX", "IDE.NBR", "16", "IDE.YEA", 2026, "IDE.CUO.COD", "CUO1"));
		D_asysad doc = Host.sad(1, "I");
		VD_asysad vd = Host.open(doc, "Retrieve");
		// The first history row points to stored note 15 at version 3, and the second points to
		// number 17, which is not stored.
		D_HisWriteOff history = Host.stored(new D_HisWriteOff(), "TYP", "ExitNote", "IDE.REF", "2026 EX 15", "CUO.COD", "CUO1", "VER", 3);
		D_HisWriteOff missing = Host.stored(new D_HisWriteOff(), "TYP", "ExitNote", "IDE.REF", "2026 EX 17", "CUO.COD", "CUO1", "VER", 1);
		doc.de("HIS").tryToSetContent(new ResultItem[] { new ResultItem(history), new ResultItem(missing) });
		vd.selectForm("Write off");
		VP_HisWriteOff page = (VP_HisWriteOff) vd.getForm("Write off").getPage(0);
		page.getTable().setRowSelectionInterval(0, 0);
		Host.click(page, "View this version");
		// View this version opens through VisualBinderManager at the row's own version, 3.
		assertEquals("View " + binder + " version 3 of keys[instanceId=null]", VisualBinderManager.getOpened().get(0));

		// A double click on the table instead starts a plain View operation on the detail exit
		// note class.
		page.getTable().dispatchEvent(new MouseEvent(page.getTable(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
		assertEquals(D_DetailExitNote.class.getName(), opened(0).getDocumentClassName());
		assertEquals("View", opened(0).getOperation());

		page.getTable().setRowSelectionInterval(1, 1);
		Host.click(page, "View this version");
		// For the missing note a message is shown, and no further binder is opened.
		assertEquals("This document does not exist", Host.dialogs.get(0));
		assertEquals(1, VisualBinderManager.getOpened().size());

		// With no binder registered, the same row is refused as unauthorised instead of as
		// missing, so authorisation is checked before existence.
		ClientBinderInfo.clear();
		Host.click(page, "View this version");
		assertEquals("You are not authorised to view this document", Host.dialogs.get(1));
	}

	@Test
	public void processingProgrammeInputsOpenInsteadOfThePreviousDocumentFinder() {
		// ListAttAuto is on and procedure 51 is in both lists, so the ... button beside the
		// previous document opens the processing programme inputs instead of a finder.
		Host.prop("Client.WriteOff.ListAttAuto", "Y");
		Host.prop("Client.WriteOff.ListATTOut", "51");
		Host.prop("Client.WriteOff.ListProcWofUnt", "51");
		// Only programme code P1 gets instance id 42; any other code gets 0.
		Host.answer(7097, r -> Host.result("ERR", 0, "INSTANCE_ID", "P1".equals(r.de("COD").getContent()) ? 42 : 0));
		D_asysad doc = Host.sad(1, "I");
		Host.item(doc, 1).ds("TAR").ds("PRC").de("EXT").tryToSetContent("5100");
		Host.item(doc, 1).ds("TXT").de("RSV").tryToSetContent("P1");
		VD_asysad vd = Host.open(doc, "New");
		DataField prvDoc = Host.item(doc, 1).ds("LNK").ds("PRV").de("DOC");
		Host.clickBeside(vd, prvDoc, "...");
		assertEquals("un.asyint B_ProcessingProgramInputs", opened(0).getBinderName());
		assertEquals("Select", opened(0).getOperation());
		assertEquals(42, opened(0).getKeys().de("INSTANCE_ID").getContent());
		// The selection shortcut carries the item itself as the first entry of its hiddenSad list.
		assertEquals(Host.item(doc, 1), ((List<?>) opened(0).getShortcut().tmp("hiddenSad")).get(0));

		// Without a programme code only a message appears, and nothing is opened.
		Host.item(doc, 1).ds("TXT").de("RSV").tryToSetContent("");
		Host.clickBeside(vd, prvDoc, "...");
		assertEquals("You have to select a processing program", Host.dialogs.get(0));
		assertTrue(VisualBinderManager.getOpened().isEmpty());

		// With ListAttAuto off, the button falls back to the attached finder of the DOC field.
		Host.prop("Client.WriteOff.ListAttAuto", "N");
		Host.clickBeside(vd, prvDoc, "...");
		assertEquals("Attached finder null for DOC", VisualBinderManager.getOpened().get(0));
	}

	@Test
	public void examinersDetailsArePrintedFromTheServersPdf() throws Exception {
		final String[] err = { "" };
		// The answer returns the PDF bytes and the current err[0] code whenever keys are sent, and
		// null when they are not.
		Host.answer(11037, r -> r.ds("keys") == null ? null : Host.result("PDF", "%PDF-1.4 details".getBytes(StandardCharsets.UTF_8), "ERR", err[0]));
		D_asysad doc = Host.sad(1, "I");
		VisualForm sad = shown(doc, "Retrieve");
		Host.click(sad, "Print");
		doc.close();
		// The first displayed entry is a file URI whose bytes must equal those the server sent.
		File pdf = new File(new URI(OSBrowser.getDisplayed().get(0)));
		assertEquals("%PDF-1.4 details", new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8));

		// With NOT_REGISTERED the error becomes a message, and nothing new is displayed.
		err[0] = "NOT_REGISTERED";
		Host.click(sad, "Print");
		doc.close();
		assertTrue(Host.dialogs.contains("Declaration not registered"));
		assertEquals(1, OSBrowser.getDisplayed().size());
	}
}
