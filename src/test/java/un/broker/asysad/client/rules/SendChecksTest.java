/*
 * Drives the checks that run when a declaration is sent by calling doc.send with an operation,
 * mostly Store. Each test reads back whether the send event was consumed, which means a check
 * stopped the send, along with the field errors and dialogs. Server answers are lambdas registered
 * with Host.answer that see the outgoing request document. Reference tables are rows added before
 * the declaration is opened. Tests change one input between sends to show which condition sets or
 * clears each error.
 */
package un.broker.asysad.client.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.Operation;
import so.kernel.core.events.PrepareDocumentToSendEvent;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.Host;

/**
 * The checks run when a declaration is sent (part 1), each as the host runs it: the
 * declaration is opened and sent, the server and the reference tables answer.
 */
public class SendChecksTest {
	private static final Operation STORE = new Operation(100, "Store");

	@Before
	public void reset() {
		Host.reset();
	}

	@Test
	public void existingKeysBlockTheSendAndTheYearIsTheServers() {
		D_asysad doc = Host.sad(1, "E");
		doc.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO1");
		doc.ds("DEC").ds("REF").de("YER").tryToSetContent(1999);
		doc.ds("DEC").ds("REF").de("NBR").tryToSetContent("12");
		doc.ds("DEC").de("COD").tryToSetContent("D1");
		doc.ds("keys").de("instanceId").tryToSetContent(7);
		// These values are held in arrays so the answer lambda reads their current values. The
		// test changes stored[0] between sends to make the server report another instance or the
		// declaration's own.
		final int[] stored = { 99 };
		final List<String> years = new ArrayList<String>();
		Host.answer(2039, r -> {
			years.add(r.ds("DEC").ds("REF").de("YER").getString(""));
			// An instance is reported only for office CUO1. Any other office gets an empty
			// DataSet, and no existing declaration is found.
			return "CUO1".equals(r.ds("IDE").ds("CUO").de("COD").getString("")) ? Host.result("instanceId", stored[0]) : new DataSet();
		});
		Host.open(doc, "New");

		// The stored instance 99 differs from the declaration's own 7, so the send is consumed and
		// NBR gets the already-exists error. The year sent in the request and left in YER is the
		// current year, not the 1999 typed in.
		PrepareDocumentToSendEvent ev = doc.send(STORE);
		assertTrue(ev.isConsumed());
		assertEquals("This declaration already exists", doc.ds("DEC").ds("REF").de("NBR").getError());
		String year = "" + Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(year, years.get(0));
		assertEquals(year, doc.ds("DEC").ds("REF").de("YER").getString(""));

		// Once the stored instance equals the declaration's own 7, the send goes through with no
		// errors.
		stored[0] = 7;
		assertFalse(doc.send(STORE).isConsumed());
		assertTrue(doc.getErrors().isEmpty());

		stored[0] = 99;
		// Typing 12 into NBR runs the same check on input. The input event is not consumed, but
		// the error is set again.
		assertFalse(doc.ds("DEC").ds("REF").de("NBR").input("12").isConsumed());
		assertEquals("This declaration already exists", doc.ds("DEC").ds("REF").de("NBR").getError());
	}

	@Test
	public void theUsersPermitDecidesTheDeclarationType() {
		D_asysad doc = Host.sad(1, "E");
		final String[] permit = { "0" };
		// The permit is returned only when the request content equals the current OS user name;
		// otherwise it is empty. Type SD with permit 0 is refused.
		Host.answer(5376, r -> Host.result("PERMIT_SSAD", System.getProperty("user.name").equals(r.getContent()) ? permit[0] : "", "Owner declarant", "OWN1"));
		Host.open(doc, "New");
		doc.ds("IDE").ds("TYP").de("SAD").tryToSetContent("SD");
		doc.send(STORE);
		assertEquals("System error: You are not authorized to use this type of declaration.", doc.ds("DEC").de("COD").getError());

		permit[0] = "1";
		doc.ds("IDE").ds("TYP").de("SAD").tryToSetContent("NCT");
		doc.send(STORE);
		assertEquals("System error: You are not authorized to use this type of declaration.", doc.ds("DEC").de("COD").getError());

		// Permit 0 with type NCT and the declarant D1 typed in clears the type error. The send
		// then reaches a later check, and TRS.COF reports the missing examiner's name.
		permit[0] = "0";
		doc.ds("DEC").de("COD").input("D1");
		doc.send(STORE);
		assertNull(doc.ds("DEC").de("COD").getError());
		assertEquals("Examiner's name is required.", doc.ds("TRS").de("COF").getError());

		// A null answer is treated as not authorized for IM4.
		Host.answer(5376, r -> null);
		doc.ds("IDE").ds("TYP").de("SAD").tryToSetContent("IM4");
		doc.send(STORE);
		assertEquals("System error: You are not authorized to use this type of declaration.", doc.ds("DEC").de("COD").getError());
	}

	@Test
	public void exemptedItemsNeedTheirDocumentsAndNoOrdinaryCodes() {
		Host.prop("Client.asysad.UseOfExemptionDocument", "Y");
		D_asysad doc = Host.sad(2, "I");
		Host.item(doc, 1).ds("TAR").ds("PRC").de("NAT").tryToSetContent("123");
		Host.item(doc, 1).ds("TAR").ds("HSC").de("NB1").tryToSetContent("01012100");
		// With the exemption property set to Y, item 1 has additional code 123 on HS 01012100 and
		// no exemption document. The send is therefore consumed, and the dialog lists that item
		// and its codes.
		Host.open(doc, "New");
		assertTrue(doc.send(STORE).isConsumed());
		assertEquals("Please add exemption document reference for item(s) below:\n   Item:1  Hscode:01012100  Additional Code:123\n", Host.dialogs.get(0));

		// An EXEMPTION authority document on item 1 satisfies that check. Item 2's code 000 is
		// then rejected for an exemption declaration, and clearing that code lets the send
		// through.
		Host.line(Host.item(doc, 1), "ATD.DOC").de("AUT").tryToSetContent("EXEMPTION");
		Host.item(doc, 2).ds("TAR").ds("PRC").de("NAT").tryToSetContent("000");
		assertTrue(doc.send(STORE).isConsumed());
		assertTrue(Host.dialogs.get(1).startsWith("Use of additional codes below is not permitted on an exemption declaration\n   Item:2"));

		Host.item(doc, 2).ds("TAR").ds("PRC").de("NAT").tryToSetContent("");
		assertFalse(doc.send(STORE).isConsumed());
	}

	@Test
	public void licencesMustBeValidAndSufficient() {
		// The reference 2013 1 carries licence number 1, and the answer returns a licence only for
		// number 1 and consignee C1. That licence expires at epoch time zero and has 400 begun and
		// 0 out, against a supplementary quantity of 500.
		Host.prop("Client.AW.DecStd.LICENCE", "Y");
		D_asysad doc = Host.sad(1, "I");
		doc.ds("CMP").ds("CON").de("COD").tryToSetContent("C1");
		DS_Itm itm = Host.item(doc, 1);
		itm.ds("TAR").ds("HSC").de("NB1").tryToSetContent("12345678");
		itm.ds("TAR").ds("HSC").de("NB2").tryToSetContent("00");
		itm.ds("GDS").ds("ORG").de("CTY").tryToSetContent("XX");
		KNumberedSubDocument att = Host.line(itm, "ATD.DOC");
		att.de("AUT").tryToSetContent("A");
		att.de("REF").tryToSetContent("2013 1");
		Host.line(itm, "TAR.SUP").de("QTY").tryToSetContent(500.0);
		Host.answer(101124, r -> "1".equals(r.ds("LIC").de("NBR").getString("")) && "C1".equals(r.ds("LIC").de("CMP_COD").getString(""))
				? Host.result("EXT_DAT", new Date(0), "normal.LIC.QTY_BEG", 400.0, "normal.LIC.QTY_OUT", 0.0) : null);
		Host.open(doc, "New");

		// Both errors are reported under NB1: the expiry date has passed, and the 400 available is
		// less than the 500 requested.
		doc.send(STORE);
		assertTrue(doc.getErrors().contains("NB1: You have entered an expired licence!"));
		assertTrue(doc.getErrors().contains("NB1: Amount available for A licence/permit on item 1 is insufficient!!"));

		// 2013-1 has no separating space, so NB1 gets the format error showing the expected
		// example.
		att.de("REF").tryToSetContent("2013-1");
		doc.send(STORE);
		assertEquals("Licence/Permit reference number format is incorrect(eg. 2013 1)", itm.ds("TAR").ds("HSC").de("NB1").getError());
	}

	@Test
	public void eachTariffSpecificationKeyIsAskedOnceAndAnsweredToItsItems() {
		Host.prop("Client.useAsyvalDataBase", "yes");
		D_asysad doc = Host.sad(3, "I");
		// Items 1 and 3 share the key 01012100/FR, while item 2 has 02011000/DE. The lambda
		// records every key it is asked for, and two asked keys show the duplicate is sent once.
		String[][] keys = { { "01012100", "FR" }, { "02011000", "DE" }, { "01012100", "FR" } };
		for (int i = 0; i < 3; i++) {
			Host.item(doc, i + 1).ds("TAR").ds("HSC").de("NB1").tryToSetContent(keys[i][0]);
			Host.item(doc, i + 1).ds("TAR").ds("HSC").de("NB2").tryToSetContent("00");
			Host.item(doc, i + 1).ds("GDS").ds("ORG").de("CTY").tryToSetContent(keys[i][1]);
		}
		final List<Object> asked = new ArrayList<Object>();
		Host.answer(8681, r -> {
			HashMap<String, Object> answers = new HashMap<String, Object>();
			for (Object key : (List<?>) r.de("TSC").getContent()) {
				asked.add(key);
				boolean horse = ((String) key).startsWith("0101");
				// The answer array is read by position. Codes starting 0101 get false, false, S1,
				// M1 and Horses; other codes get true, false, no codes and an empty description.
				answers.put((String) key, new Object[] { !horse, false, horse ? "S1" : null, horse ? "M1" : null, horse ? "Horses" : "" });
			}
			return Host.result("TSC", answers);
		});
		Host.open(doc, "New");
		doc.send(STORE);

		assertEquals(2, asked.size());
		for (int i : new int[] { 1, 3 }) {
			assertEquals("S1", Host.item(doc, i).ds("TAR").ds("HSC").ds("TSC").de("SEL").getContent());
			assertEquals("Horses", Host.item(doc, i).ds("GDS").de("DS3").getContent());
			assertFalse(Host.item(doc, i).ds("GDS").de("DS3").isEnabled());
		}
		// Item 2's answer, with its first flag true and no selection, gives the input-required
		// error on NB1 and leaves DS3 editable. Items 1 and 3 get S1 and a locked DS3.
		assertEquals("Tariff specification code, input required", Host.item(doc, 2).ds("TAR").ds("HSC").de("NB1").getError());
		assertTrue(Host.item(doc, 2).ds("GDS").de("DS3").isEnabled());
	}

	@Test
	public void itemsWithPreviousDocumentsMustAgreeOnProcessing() {
		// 1040 and 1051 end in the listed 40 and 51, and 1000 ends in neither. The send is
		// consumed, and the error on item 3's procedure names items 1 and 3.
		Host.prop("Client.WriteOff.ListPrvDocOut", "40");
		Host.prop("Client.WriteOff.ListATTOut", "51");
		D_asysad doc = Host.sad(3, "I");
		Host.item(doc, 1).ds("TAR").ds("PRC").de("EXT").tryToSetContent("1040");
		Host.item(doc, 2).ds("TAR").ds("PRC").de("EXT").tryToSetContent("1000");
		Host.item(doc, 3).ds("TAR").ds("PRC").de("EXT").tryToSetContent("1051");
		Host.open(doc, "New");
		assertTrue(doc.send(STORE).isConsumed());
		assertEquals("The extended procedures of items 1 and 3 are not compatible", Host.item(doc, 3).ds("TAR").ds("PRC").de("EXT").getError());
	}

	/**
	 * Builds a one-item import with the caller's extended procedure, HS 12345678 00 and net weight
	 * 10, opened as New. The table rows give procedures 07 and 71 the same activity 07.
	 */
	private static D_asysad warehouseSad(String ext) {
		Host.row("UN_CPP_TAB", "CPP_COD=07", "ACT_COD=07");
		Host.row("UN_CPR_TAB", "CPR_COD=71", "ACT_COD=07");
		D_asysad doc = Host.sad(1, "I");
		DS_Itm itm = Host.item(doc, 1);
		itm.ds("TAR").ds("PRC").de("EXT").tryToSetContent(ext);
		itm.ds("TAR").ds("HSC").de("NB1").tryToSetContent("12345678");
		itm.ds("TAR").ds("HSC").de("NB2").tryToSetContent("00");
		itm.ds("VIT").ds("WGT").de("NET").tryToSetContent(10.0);
		Host.open(doc, "New");
		return doc;
	}

	@Test
	public void warehouseErrorOfAProductIsSetOnItsItem() {
		D_asysad doc = warehouseSad("4007");
		// Procedure 4007 is used with the previous document reference A&1234&B.
		Host.item(doc, 1).ds("LNK").ds("PRV").de("DOC").tryToSetContent("A&1234&B");
		final List<Object> out = new ArrayList<Object>();
		Host.answer(2056, r -> {
			// The second element of WHS_LIST maps product keys to weights. The lambda answers
			// error index 3 for the first key.
			HashMap<?, ?> items = (HashMap<?, ?>) ((Object[]) r.de("WHS_LIST").getContent())[1];
			out.add(items);
			return Host.result("ERR", new Object[] { 3, items.keySet().iterator().next() });
		});
		assertTrue(doc.send(new Operation(280, "Assess")).isConsumed());
		// The key joins NB1 and NB2 as 1234567800, and its weight is the item's net 10.0. The
		// error text is WHS_ERROR[3] followed by that key, set on the item's NET.
		assertEquals("{1234567800=10.0}", out.get(0).toString());
		assertEquals(C_asysad.WHS_ERROR[3] + " 1234567800", Host.item(doc, 1).ds("VIT").ds("WGT").de("NET").getError());
	}

	@Test
	public void warehouseTransferNeedsThePreviousWarehouse() {
		// A transfer 7107 with no previous warehouse makes Assess consumed with a field error on
		// WHS. Direct assessment is consumed with a dialog instead.
		D_asysad doc = warehouseSad("7107");
		assertTrue(doc.send(new Operation(280, "Assess")).isConsumed());
		assertEquals("Previous warehouse is mandatory during warehouse transfer", Host.item(doc, 1).ds("LNK").ds("PRV").de("WHS").getError());

		assertTrue(doc.send(new Operation(281, "Direct assessment")).isConsumed());
		assertEquals("Impossible to assess this declaration!\nPlease retrieve this declaration and check it.", Host.dialogs.get(0));
	}

	@Test
	public void previousConsigneeIsEmptiedWithoutWriteOffOfPrevious() {
		// With previous warehouse W1 and the answer error -1, Store empties the previous owner.
		// Once Client.WriteOff.Previous is Y, the value OLD is kept.
		D_asysad doc = warehouseSad("7107");
		Host.item(doc, 1).ds("LNK").ds("PRV").de("WHS").tryToSetContent("W1");
		doc.ds("LNK").ds("PRV").de("OWN").tryToSetContent("OLD");
		Host.answer(2056, r -> Host.result("ERR", new Object[] { -1, "" }));
		doc.send(STORE);
		assertNull(doc.ds("LNK").ds("PRV").de("OWN").getContent());

		Host.prop("Client.WriteOff.Previous", "Y");
		doc.ds("LNK").ds("PRV").de("OWN").tryToSetContent("OLD");
		doc.send(STORE);
		assertEquals("OLD", doc.ds("LNK").ds("PRV").de("OWN").getContent());
	}

	@Test
	public void additionalCodesFollowTheirAgreements() {
		// Code 100 needs an agreement. AG1 has the HSC range 0101..010210, and AG2 has none; both
		// list only exporter EXP2. Item 2's 01012100 falls inside AG1's range, and item 3's
		// 03011000 falls outside it.
		Host.row("UN_CP3_TAB", "CP3_COD=100", "CP3_AGR=1");
		Host.row("UN_AGR_TAB", "CP3_COD=100", "AGR_COD=AG1", "SEL_HSC=0101..010210");
		Host.row("UN_AGR_TAB", "CP3_COD=100", "AGR_COD=AG2");
		Host.row("UN_AGR_CMP", "AGR_COD=AG1", "CMP_COD=EXP2");
		Host.row("UN_AGR_CMP", "AGR_COD=AG2", "CMP_COD=EXP2");
		D_asysad doc = Host.sad(3, "E");
		doc.ds("CMP").ds("EXP").de("COD").tryToSetContent("EXP1");
		DS_Itm inside = Host.item(doc, 2);
		inside.ds("TAR").ds("PRC").de("NAT").tryToSetContent("100");
		inside.ds("TAR").ds("HSC").de("NB1").tryToSetContent("01012100");
		DS_Itm itm = Host.item(doc, 3);
		itm.ds("TAR").ds("PRC").de("NAT").tryToSetContent("100");
		itm.ds("TAR").ds("HSC").de("NB1").tryToSetContent("03011000");
		Host.open(doc, "New");
		doc.send(STORE);
		// EXP1 is in neither agreement, so the error is set on the exporter code.
		assertEquals("Agreement does not match with exporter", doc.ds("CMP").ds("EXP").de("COD").getError());

		doc.ds("CMP").ds("EXP").de("COD").tryToSetContent("EXP2");
		// Sending twice shows that item 3's incompatibility is reported on every send, while item
		// 2 inside the range stays free of it.
		for (int send = 0; send < 2; send++) {
			doc.send(STORE);
			assertTrue(doc.getErrors().contains("NB1: Additional Code and Commodity code are incompatible"));
		}
		assertNull(inside.ds("TAR").ds("HSC").de("NB1").getError());

		// Clearing item 3's code removes every error. Moving item 2 to 03011000 then puts the
		// error on item 2.
		itm.ds("TAR").ds("PRC").de("NAT").tryToSetContent("");
		doc.send(STORE);
		assertTrue(doc.getErrors().isEmpty());
		inside.ds("TAR").ds("HSC").de("NB1").tryToSetContent("03011000");
		doc.send(STORE);
		assertEquals("Additional Code and Commodity code are incompatible", inside.ds("TAR").ds("HSC").de("NB1").getError());

		inside.ds("TAR").ds("HSC").de("NB1").tryToSetContent("01012100");
		// Input on the exporter runs the agreement check at once: EXP1 sets the error, and EXP2
		// clears it.
		DataField exporter = doc.ds("CMP").ds("EXP").de("COD");
		exporter.input("EXP1");
		assertEquals("Agreement does not match with exporter", exporter.getError());
		exporter.input("EXP2");
		assertNull(exporter.getError());

		// A CP3_AGR of X instead of 1 makes the rule fail. The failure is reported as a system
		// error on DEC.COD naming R_NatAgreeNew.
		Host.row("UN_CP3_TAB", "CP3_COD=900", "CP3_AGR=X");
		itm.ds("TAR").ds("PRC").de("NAT").tryToSetContent("900");
		doc.send(STORE);
		assertEquals("System error: Exception in rule un.broker.asysad.client.rules.R_NatAgreeNew", doc.ds("DEC").de("COD").getError());
	}
}
