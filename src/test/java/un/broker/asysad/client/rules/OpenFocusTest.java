/*
 * Exercises the rules that run when a declaration is opened in a given mode and when its forms and
 * tab pages gain focus. Each test builds a declaration through Host, opens it, and then reads back
 * the fields, recorded dialogs and loaded search results the rules leave behind. Reference rows,
 * registered answers and stored server documents are set up before the open. The reset before each
 * test keeps one test's setup out of the next.
 */
package un.broker.asysad.client.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import so.kernel.client.VisualForm;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.StandInServer;
import so.kernel.core.search.ResultItem;

import un.broker.admitmsel.D_AdmItmSel;
import un.broker.asysad.D_asysad;
import un.broker.asysad.Host;
import un.broker.asysad.client.VD_asysad;
import un.broker.writeoff.historic.D_HisWriteOff;

/**
 * The rules run when a declaration is opened and when its forms and pages gain the focus.
 */
public class OpenFocusTest {

	@Before
	public void reset() {
		Host.reset();
	}

	@Test
	public void usersRightsFillTheDeclarantAndGuardTheOffice() {
		// The answer gives the declarant as "D1, ,D1", and the assertions expect just D1 in
		// DEC.COD with that field locked and the user name John in DEC.REP. The authorized offices
		// CUO1 and CUO2 are what the second declaration is checked against.
		Host.answer(3054, r -> Host.result("Declarant broker", "D1, ,D1", "Owner declarant", "O1", "Username", "John",
				"User authorized customs offices", "CUO1,CUO2"));
		D_asysad doc = Host.sad(1, "I");
		Host.open(doc, "New");
		assertEquals("D1", doc.ds("DEC").de("COD").getContent());
		assertFalse(doc.ds("DEC").de("COD").isEnabled());
		assertEquals("John", doc.ds("DEC").de("REP").getContent());

		// Office CUO9 is not in the authorized list CUO1,CUO2, so opening in Retrieve mode records
		// the warning naming that office as the first dialog.
		D_asysad other = Host.sad(1, "I");
		other.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO9");
		Host.open(other, "Retrieve");
		assertEquals("Warning - You are not authorized to process declarations in this office CUO9", Host.dialogs.get(0));
	}

	@Test
	public void labelsFollowTheOfficeAndTheFlow() {
		// The reference row maps office CUO1 to its name, and opening a declaration whose office
		// is CUO1 copies that name into IDE.CUO.NAM.
		Host.row("UN_CUO_TAB", "CUO_COD=CUO1", "CUO_NAM=Main office");
		D_asysad doc = Host.sad(1, "E");
		doc.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO1");
		Host.open(doc, "New");
		assertEquals("Main office", doc.ds("IDE").ds("CUO").de("NAM").getContent());

		D_asysad export = Host.sad(2, "E");
		Host.open(export, "Retrieve");
		assertEquals("29 Office of exit", export.ds("LBL").ds("CUO").de("BRD").getContent());
		assertEquals("", Host.item(export, 2).ds("LBL").de("VTM").getContent());
		D_asysad imp = Host.sad(2, "I");
		Host.open(imp, "Retrieve");
		assertEquals("29 Office of entry", imp.ds("LBL").ds("CUO").de("BRD").getContent());
		assertEquals("43 V.M.", Host.item(imp, 2).ds("LBL").de("VTM").getContent());
	}

	@Test
	public void writeOffHistoryOfAnAssessedDeclarationIsLoaded() {
		// Two history documents are stored with SAD.INS 7 and 8. The declaration's instanceId is
		// 7, so only the ExitNote entry is expected back.
		ClientBinderInfo.register(5, "un.asybrk B_HisWriteOff", D_HisWriteOff.class.getName());
		StandInServer.store("un.asybrk B_HisWriteOff", Host.stored(new D_HisWriteOff(), "SAD.INS", 7, "TYP", "ExitNote"));
		StandInServer.store("un.asybrk B_HisWriteOff", Host.stored(new D_HisWriteOff(), "SAD.INS", 8, "TYP", "T1"));
		D_asysad doc = Host.sad(1, "I");
		doc.ds("keys").de("instanceId").tryToSetContent(7);
		// The office, assessment number, series and date give the declaration an assessment, which
		// the history loading in this test relies on.
		doc.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO1");
		doc.ds("IDE").ds("AST").de("NBR").tryToSetContent("12");
		doc.ds("IDE").ds("AST").de("SER").tryToSetContent("L");
		doc.ds("IDE").ds("AST").de("DAT").tryToSetContent(new Date());
		VD_asysad vd = Host.open(doc, "Retrieve");
		ResultItem[] his = (ResultItem[]) doc.de("HIS").getContent();
		assertEquals(1, his.length);
		assertEquals("ExitNote", his[0].getDocument().de("TYP").getContent());

		// HIS is cleared and the Write off tab is clicked, showing that the focus rule loads the
		// history again, still with one entry.
		doc.de("HIS").tryToSetContent(null);
		Host.clickTab(vd, "Write off");
		assertEquals(1, ((ResultItem[]) doc.de("HIS").getContent()).length);
	}

	@Test
	public void admittedItemsOfTheDeclarationLoadOnTheirPage() {
		ClientBinderInfo.register(6, "un.asybrk B_AdmItmSel", D_AdmItmSel.class.getName());
		// The two admitted-item documents differ only in declarant, D1 and D2. The declaration has
		// D1, CUO1, 2026 and 12, so exactly one result should match.
		StandInServer.store("un.asybrk B_AdmItmSel", Host.stored(new D_AdmItmSel(), "SAD.DEC", "D1", "SAD.CUO", "CUO1", "SAD.YEA", 2026, "SAD.NBR", "12"));
		StandInServer.store("un.asybrk B_AdmItmSel", Host.stored(new D_AdmItmSel(), "SAD.DEC", "D2", "SAD.CUO", "CUO1", "SAD.YEA", 2026, "SAD.NBR", "12"));
		D_asysad doc = Host.sad(1, "I");
		doc.ds("DEC").de("COD").tryToSetContent("D1");
		doc.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO1");
		doc.ds("DEC").ds("REF").de("YER").tryToSetContent(2026);
		doc.ds("DEC").ds("REF").de("NBR").tryToSetContent("12");
		VD_asysad vd = Host.open(doc, "Retrieve");
		VisualForm sad = vd.getForm("S.A.D.");
		// With no lane colour in PTY.COL.DSC, the page gaining focus leaves ADM null.
		Host.clickTab(sad, "Admitted items");
		assertNull(doc.de("ADM").getContent());

		// Setting the colour alone loads nothing, and going to General loads nothing either. Only
		// the Admitted items page gaining focus again fills ADM.
		doc.ds("PTY").ds("COL").de("DSC").tryToSetContent("Green");
		Host.clickTab(sad, "General");
		assertNull(doc.de("ADM").getContent());
		Host.clickTab(sad, "Admitted items");
		ResultItem[] adm = (ResultItem[]) doc.de("ADM").getContent();
		assertEquals(1, adm.length);
		// SADDSC joins year, declarant and number with spaces: 2026 D1 12.
		assertEquals("2026 D1 12", adm[0].getViewableData("SADDSC"));
	}

	@Test
	public void assessmentNoticeShowsTheCompanyPaymentAndTaxDescriptions() {
		// The row has the short description VAT and the long one Value added tax. Both the header
		// tax line and the global tax line with code VAT are expected to get the long one.
		Host.row("UN_TAX_TAB", "TAX_COD=VAT", "TAX_DSC=VAT", "TAX_DSC2=Value added tax");
		D_asysad doc = Host.sad(1, "E");
		doc.ds("CMP").ds("EXP").de("COD").tryToSetContent("E1");
		doc.ds("CMP").ds("EXP").de("NAM").tryToSetContent("Exporter Co");
		doc.ds("FIN").ds("AMT").de("TBP").tryToSetContent("150");
		doc.ds("PTY").de("CLN").tryToSetContent(1);
		KNumberedSubDocument header = Host.line(doc, "AST.ITX");
		header.de("COD").tryToSetContent("VAT");
		KNumberedSubDocument global = Host.line(doc, "GTX.GLT");
		global.de("COD").tryToSetContent("VAT");
		VD_asysad vd = Host.open(doc, "New");
		// After the notice page gains focus, it is expected to show the exporter name as the
		// company and the text "to be paid: ". It also shows the not-yet-assessed banner for this
		// declaration opened as New.
		Host.clickTab(vd, "Assessment notice");
		assertEquals("Exporter Co", doc.ds("AST").de("NAM").getContent());
		assertEquals("to be paid: ", doc.ds("AST").de("SIT").getContent());
		assertEquals("**** DECLARATION NOT YET ASSESSED ****", doc.ds("LBL").de("AST").getContent());
		assertEquals("Value added tax", header.de("DSC").getContent());
		assertEquals("Value added tax", global.de("DSC").getContent());
	}
}
