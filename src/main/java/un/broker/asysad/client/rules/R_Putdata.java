/*
 * Reacts to a change of an item-index field by copying that item's package data and goods
 * description into the TEM.CTN container fields. If old and new values are both set and equal,
 * nothing happens. Otherwise GDS and the three PKG fields are cleared first, so a null or
 * out-of-range index leaves them empty.
 */
package un.broker.asysad.client.rules;

import so.kernel.core.DataField;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;

public class R_Putdata extends Rule 
{
	public void apply(KernelEvent e) 
	{
		DataField field = e.getDataField();
		D_asysad sad = (D_asysad)field.getDocument();
		Integer index = field.getContentInteger();
		// Null contents map to -1, so the early return needs both values present; a change to or
		// from null always clears the fields.
		Number oldValue = (field.getOriginalContent() !=null)?(Number)field.getOriginalContent():new Integer(-1);
		Number newValue = (field.getContent()!=null)?(Number)field.getContent():new Integer(-1);
		if (oldValue.intValue()!=-1 && newValue.intValue()!=-1)
		{
			if (oldValue.intValue() == newValue.intValue())
				return ;
		}
		sad.ds("TEM").ds("CTN").de("GDS").tryToSetContentNull();
		sad.ds("TEM").ds("CTN").ds("PKG").de("TYP").tryToSetContentNull();
		sad.ds("TEM").ds("CTN").ds("PKG").de("NBR").tryToSetContentNull();
		sad.ds("TEM").ds("CTN").ds("PKG").de("WGT").tryToSetContentNull();
		if (index == null) 
		{
			return;
		}
	
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) sad.ds("ITM");
		if (index.intValue() > itm_sds.countDocuments())
			return;

		DS_Itm itm = (DS_Itm) itm_sds.at(index);
		// A NullPointerException anywhere in these copies is swallowed, leaving the fields set
		// before it and the rest cleared.
		try 
		{
			sad.ds("TEM").ds("CTN").ds("PKG").de("NBR").tryToSetContent(itm.ds("PCK").de("NBR").getContent());
			sad.ds("TEM").ds("CTN").ds("PKG").de("WGT").tryToSetContent(itm.ds("VIT").ds("WGT").de("GRS").getContent());
			sad.ds("TEM").ds("CTN").ds("PKG").de("TYP").tryToSetContent(itm.ds("PCK").ds("TYP").de("COD").getContentString());
			sad.ds("TEM").ds("CTN").ds("PKG").de("NBR").tryToSetContent(itm.ds("PCK").de("NBR").getContentDouble());
			sad.ds("TEM").ds("CTN").de("GDS").tryToSetContent(itm.ds("GDS").de("DS3").getContentString());
		} 
		catch(NullPointerException npe) 
		{
		}

	}
	
}
