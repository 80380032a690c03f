package un.broker.asysad;

/**
 * Constants of the S.A.D. binder: the warehouse-check messages and the ids of the binder's own
 * events, fired on the document by its pages.
 */
public interface C_asysad {

	/** Warehouse-check messages, indexed by the error code the server (2056) answers. */
	String[] WHS_ERROR = {
		"Warehouse code unknown",
		"Warehouse not authorised for this declarant",
		"Product not found in warehouse",
		"Insufficient quantity in warehouse for product",
		"Insufficient net weight in warehouse for product",
		"Goods of the previous owner not found in warehouse"
	};

	/** Delete a container line; source Object[]{Integer item, String container}. */
	int EVT_DEL_CTN = 9001;
	/** Taxes of an item; source the Integer button number (slot + 1). */
	int EVT_TAXES_LIST = 9002;
	/** B/L of the page's item; source the document. */
	int EVT_VIEW_BOL = 9003;
	/** Exit notes of the declaration; source the document. */
	int EVT_VIEW_EXIT_NOTE = 9004;
	/** Selectivity criteria of the declaration; source the document. */
	int EVT_VIEW_CRITERIA = 9005;
	/** Examiner's details printout; source the document. */
	int EVT_PRINT_EXAMINER_DETAILS = 9006;
	/** A write-off history document; source Object[]{Integer row, Integer version}. */
	int EVT_VIEW_PRV_DOC = 9007;
}
