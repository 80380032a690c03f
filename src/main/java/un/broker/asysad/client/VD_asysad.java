/*
 * Builds the visual S.A.D. from a D_asysad: first its three forms, then the client rules bound to
 * the document. Some rule instances are bound to more than one event, so one object answers
 * several triggers and keeps any state it holds across them. The binder event ids fired by the
 * pages are answered here: taxes, B/L, exit note, criteria, print and write-off history. Container
 * deletion is answered in D_asysad.
 */
package un.broker.asysad.client;

import so.kernel.client.VisualDocument;
import so.kernel.core.KernelEventConstants;

import un.broker.asysad.C_asysad;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.rules.R_ChkScanDoc;
import un.broker.asysad.client.rules.R_ChkScansSubmitted;
import un.broker.asysad.client.rules.R_CtnrClient;
import un.broker.asysad.client.rules.R_EncryptPINCode;
import un.broker.asysad.client.rules.R_ExaminerAssignment;
import un.broker.asysad.client.rules.R_Load_HisWriteOff;
import un.broker.asysad.client.rules.R_Load_SadItmAdm;
import un.broker.asysad.client.rules.R_ManageAsnEvent;
import un.broker.asysad.client.rules.R_NatAgreeNew;
import un.broker.asysad.client.rules.R_NonCommercialConfig;
import un.broker.asysad.client.rules.R_P_ExaminerSadDetails;
import un.broker.asysad.client.rules.R_PreviousConsigneField;
import un.broker.asysad.client.rules.R_PrintReleaseOrder;
import un.broker.asysad.client.rules.R_TaxesList;
import un.broker.asysad.client.rules.R_ViewBol;
import un.broker.asysad.client.rules.R_ViewCriteria;
import un.broker.asysad.client.rules.R_ViewExitNote;
import un.broker.asysad.client.rules.R_ViewPrvDoc;

/**
 * The visual S.A.D.: its forms, and the rules that need the visual document, registered on the
 * document's events after the document's own.
 */
public class VD_asysad extends VisualDocument implements C_asysad {
	private static final long serialVersionUID = 1L;

	public VD_asysad(D_asysad doc) {
		super(doc);
		// The forms are built before the rules below, and building VF_asysad already binds each
		// item slot's agreement rule to that item's fields.
		addForm(new VF_asysad(doc, this));
		addForm(new VF_ScanDoc(doc));
		addForm(new VF_Asn(doc));
		registerRules(doc);
	}

	private void registerRules(D_asysad doc) {
		// One instance runs both when the operation starts and whenever a page gains focus.
		R_Load_HisWriteOff loadHisWriteOff = new R_Load_HisWriteOff(this);
		doc.addRule(KernelEventConstants.OPERATION_STARTED, loadHisWriteOff);

		// Made without an item, unlike the per-item instances VP_Itm makes. This one runs on send
		// and when the CMP.EXP.COD or CMP.CON.COD code changes.
		R_NatAgreeNew natAgree = new R_NatAgreeNew(doc, this);
		// Runs on send, and again when the Criteria button of VP_Gsg fires EVT_VIEW_CRITERIA.
		R_ViewCriteria viewCriteria = new R_ViewCriteria();
		doc.addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_PreviousConsigneField(this));
		doc.addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, natAgree);
		doc.addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_ChkScanDoc(doc, this));
		doc.addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_ChkScansSubmitted(this));
		doc.addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_ExaminerAssignment(doc));
		doc.addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_PrintReleaseOrder());
		doc.addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, viewCriteria);
		doc.addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_EncryptPINCode(doc));

		// One instance runs when a form gains focus and when IDE.TYP.SAD changes.
		R_NonCommercialConfig nonCommercial = new R_NonCommercialConfig(doc, this);
		doc.addRule(KernelEventConstants.FORM_GAIN_FOCUS, new R_ManageAsnEvent(doc, this));
		doc.addRule(KernelEventConstants.FORM_GAIN_FOCUS, nonCommercial);
		doc.addRule(KernelEventConstants.PAGE_GAIN_FOCUS, loadHisWriteOff);
		doc.addRule(KernelEventConstants.PAGE_GAIN_FOCUS, new R_Load_SadItmAdm());

		doc.onChange(new R_CtnrClient(this), "TPT.CTF");
		doc.onChange(nonCommercial, "IDE.TYP.SAD");
		doc.onChange(natAgree, "CMP.EXP.COD", "CMP.CON.COD");

		// Fired by the Taxes button of VP_Itm, with the slot number as the source.
		doc.addRule(EVT_TAXES_LIST, new R_TaxesList(doc, this));
		doc.addRule(EVT_VIEW_BOL, new R_ViewBol(doc, this));
		doc.addRule(EVT_VIEW_EXIT_NOTE, new R_ViewExitNote(doc, this));
		doc.addRule(EVT_VIEW_CRITERIA, viewCriteria);
		doc.addRule(EVT_PRINT_EXAMINER_DETAILS, new R_P_ExaminerSadDetails(this, doc));
		doc.addRule(EVT_VIEW_PRV_DOC, new R_ViewPrvDoc(this, doc));
	}
}
