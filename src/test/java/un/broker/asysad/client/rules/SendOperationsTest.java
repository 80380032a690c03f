/*
 * Covers the remaining send-time checks and the operations a send starts: scanned-page codes,
 * attached-document lookups, examiner assignment, release orders, the criteria viewer and the PIN.
 * Each test opens a declaration, sends an operation, and checks whether the event was consumed. It
 * also checks which dialogs were recorded and what the result carries under normal.
 * Host.willAnswer supplies, in order, the JOptionPane answers to the dialogs the rules raise.
 */
package un.broker.asysad.client.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.kernel.core.events.StartOperationEvent;

import un.broker.asysad.D_asysad;
import un.broker.asysad.Host;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VP_ScanDoc;

/**
 * The checks and operations run when a declaration is sent (part 2).
 */
public class SendOperationsTest {
	private static final Operation STORE = new Operation(100, "Store");

	@Before
	public void reset() {
		Host.reset();
	}

	/**
	 * As the tests use them, page i of the Scan. Doc. form belongs to item i+1: page 0 to item 1,
	 * page 1 to item 2.
	 */
	private static VP_ScanDoc scanPage(VD_asysad vd, int i) {
		return (VP_ScanDoc) vd.getForm("Scan. Doc.").getPage(i);
	}

	@Test
	public void aScanPageWithAnEmptyCodeNeedsItsCode() {
		D_asysad doc = Host.sad(2, "I");
		VD_asysad vd = Host.open(doc, "New");
		// An empty code row on item 2's page gives the input-required error on that item's FLP1.
		scanPage(vd, 1).getScanDocMedia().getModel().addRow(new Object[] { "" });
		doc.send(STORE);
		assertEquals("Attached document code, input required", Host.item(doc, 2).de("FLP1").getError());

		// With the detached-scan-page property set to Y, the same empty row no longer blocks the
		// send.
		Host.prop("Client.un.asybrk.usesOfDetachedScanPage", "Y");
		doc.send(STORE);
		assertTrue(doc.getErrors().isEmpty());
	}

	@Test
	public void attachedDocumentsMustExistAndScansNotBeSubmittedTwice() {
		D_asysad doc = Host.sad(1, "I");
		KNumberedSubDocument atd = Host.line(Host.item(doc, 1), "ATD.DOC");
		atd.de("AUT").tryToSetContent("AU");
		atd.de("COD").tryToSetContent("C1");
		atd.de("REF").tryToSetContent("R1");
		final boolean[] valid = { false };
		// C1 is invalid until valid[0] is set, and any C1 counts as already submitted. The second
		// send passes because no scan row holds C1 yet, and the third is consumed once one does.
		Host.answer(5386, r -> Host.result("IS_VALID", valid[0] || !"C1".equals(r.de("COD").getString(""))));
		Host.answer(5385, r -> Host.result("IS_SUBMITTED", "C1".equals(r.de("COD").getString(""))));
		VD_asysad vd = Host.open(doc, "New");
		assertTrue(doc.send(STORE).isConsumed());
		assertEquals("The attached document(s) below are not found:\nItem:1, Authority: AU, Code: C1, Ref: R1\n", Host.dialogs.get(0));

		valid[0] = true;
		assertFalse(doc.send(STORE).isConsumed());
		scanPage(vd, 0).getScanDocMedia().getModel().addRow(new Object[] { "C1" });
		assertTrue(doc.send(STORE).isConsumed());
		assertEquals("The scan document(s) below have been submitted:\nItem:1, Code: C1, Authority: AU, Name: , Ref: R1\n", Host.dialogs.get(1));
	}

	@Test
	public void examinerAssignmentIsAskedAndARefusalSent() {
		Host.prop("Client.ISec", "true");
		Host.prop("Client.ESec", "false");
		D_asysad doc = Host.sad(1, "I");
		doc.ds("PTY").ds("COL").de("IND").tryToSetContent("1");
		Host.open(doc, "Assess");
		// Cancel, then OK. Operation 286 asks about automatic assignment, and the cancel leaves
		// NO_ANSWER in the result. 287 with OK returns without it, and the question is the second
		// recorded dialog.
		Host.willAnswer(JOptionPane.CANCEL_OPTION, JOptionPane.OK_OPTION);
		assertNotNull(doc.send(new Operation(286, "Assess")).getResult().de("NO_ANSWER"));
		assertNull(doc.send(new Operation(287, "Assess")).getResult().de("NO_ANSWER"));
		assertEquals("Do you want an automatic assignment of an examiner?", Host.dialogs.get(1));

		// Flow E skips the question: no new dialog is recorded and no NO_ANSWER is set.
		doc.ds("PTY").de("FLW").tryToSetContent("E");
		assertNull(doc.send(new Operation(286, "Assess")).getResult().de("NO_ANSWER"));
		assertEquals(2, Host.dialogs.size());
	}

	@Test
	public void releaseOrderNeedsALaneAndPaymentThenNumbersTheOrder() {
		Host.prop("Client.Rel", "true");
		Operation release = new Operation(354, "Print Release Order");
		D_asysad doc = Host.sad(1, "I");
		doc.ds("PTY").ds("COL").de("IND").tryToSetContent("2");
		doc.ds("FIN").ds("AMT").de("TBP").tryToSetContent("100");
		doc.ds("RLO").de("NBR").tryToSetContent(4);
		// FLGSELAFTASS is true whenever the request carries a PTY set, and the test expects it
		// copied onto the declaration.
		Host.answer(330, r -> Host.result("FLGSELAFTASS", r.ds("PTY") != null, "FLGGSEL", "false"));
		// fired collects events numbered 1123 on the declaration. Its size counts the release
		// sends that went through.
		List<KernelEvent> fired = Host.record(doc, 1123);
		Host.open(doc, "Print Release Order");
		// Lane 2 is refused. Lane 1 passes, but with 100 to be paid and no account, the payment
		// check refuses it.
		assertTrue(doc.send(release).isConsumed());
		assertEquals(Boolean.TRUE, doc.de("FLGSELAFTASS").getContent());
		assertEquals("You are not allowed to perform this operation!\nThe declaration needs to be in Green or Blue lane.", Host.dialogs.get(0));

		doc.ds("PTY").ds("COL").de("IND").tryToSetContent("1");
		assertTrue(doc.send(release).isConsumed());
		assertEquals("You are not allowed to perform this operation!\nThe declaration has to be paid.", Host.dialogs.get(1));

		// With an account, OK on the general-information dialog lets the send through, and the
		// order number sent is 5 from the stored 4. The next send gets Cancel and is consumed
		// without firing.
		doc.ds("FIN").de("ACC").tryToSetContent("ACC1");
		Host.willAnswer(JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION);
		PrepareDocumentToSendEvent ev = doc.send(release);
		assertFalse(ev.isConsumed());
		assertEquals("Release Order general information", Host.dialogs.get(2));
		assertEquals(5, ev.getResult().ds("normal").ds("RLO").de("NBR").getContent());
		assertEquals(1, fired.size());
		assertTrue(doc.send(release).isConsumed());
		assertEquals(1, fired.size());

		// With no account and nothing to be paid, the payment check passes too, and the second
		// release fires.
		doc.ds("FIN").de("ACC").tryToSetContent("");
		doc.ds("FIN").ds("AMT").de("TBP").tryToSetContent("");
		Host.willAnswer(JOptionPane.OK_OPTION);
		assertFalse(doc.send(release).isConsumed());
		assertEquals(2, fired.size());
	}

	@Test
	public void criteriaOfTheDeclarationSelectedInTheFinderOpen() {
		D_asysad doc = Host.sad(1, "I");
		// The login name is padded with spaces; the opened criteria keys carry it trimmed to jdoe.
		Host.answer(3049, r -> Host.result("LOGIN_NAME", " jdoe "));
		Host.open(doc, "Find");
		D_asysad selected = Host.sad(1, "I");
		selected.ds("PTY").ds("COL").de("DSC").tryToSetContent("Red");
		selected.ds("DEC").de("COD").tryToSetContent("D1");
		// The selected declaration, with colour Red and declarant D1, opens the non-GCF criteria
		// binder as View criteria (red) with DEC D1.
		doc.send(new Operation(299, "View criteria"), selected);
		StartOperationEvent opened = Document.getOpenedOperations().get(0);
		assertEquals("un.asybrk B_Criteria_nonGCF", opened.getBinderName());
		assertEquals("View criteria (red)", opened.getOperation());
		assertEquals("jdoe", opened.getKeys().de("LOGIN_NAME").getContent());
		assertEquals("D1", opened.getKeys().de("DEC").getContent());

		// An empty declaration counts as nothing selected.
		assertTrue(doc.send(new Operation(299, "View criteria"), new D_asysad()).isConsumed());
		assertEquals("Declaration has not been selected.", Host.dialogs.get(0));
	}

	@Test
	public void aChangedPinIsSentHashed() {
		D_asysad doc = Host.sad(1, "I");
		Host.open(doc, "New");
		// A typed PIN of 1234 is sent in PIN as the expected hashed string.
		doc.ds("FIN").ds("PIN").de("TMP").tryToSetContent("1234");
		DataSet sentPin = doc.send(STORE).getResult().ds("normal").ds("FIN").ds("PIN");
		assertEquals("81dc9bdb52d04dc20036dbd8313ed055", sentPin.de("PIN").getContent());

		// TOTP is sent as typed.
		doc.ds("FIN").ds("PIN").de("TMP").tryToSetContent("TOTP");
		assertEquals("TOTP", doc.send(STORE).getResult().ds("normal").ds("FIN").ds("PIN").de("PIN").getContent());

		// Once PIN holds an original value through changeOriginalContent, the stored value is sent
		// unchanged.
		doc.ds("FIN").ds("PIN").de("TMP").tryToSetContent("1234");
		doc.ds("FIN").ds("PIN").de("PIN").tryToSetContent("stored");
		doc.ds("FIN").ds("PIN").changeOriginalContent();
		assertEquals("stored", doc.send(STORE).getResult().ds("normal").ds("FIN").ds("PIN").de("PIN").getContent());
	}
}
