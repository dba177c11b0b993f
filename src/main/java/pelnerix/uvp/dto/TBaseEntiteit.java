/*
 * Base entity that keeps named control fields in a map and builds SQL text and SWT table row
 * values from them. Subclasses set the table name and fill _fields. The insert statement lists
 * every field name and SQL value in map iteration order. setValues and setdisplayfieldvalues copy
 * between fields and table columns by each field's display index, where -1 means the field has no
 * column. Update and create return empty strings at this level.
 */
package pelnerix.uvp.dto;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.data.ControlField;
import pelnerix.uvp.gui.interfaces.IControlField;
import pelnerix.uvp.gui.interfaces.ISubject;

public class TBaseEntiteit implements ISubject {

	protected int fMaxFields;
	protected String fTableName = "MO_BASIS";
	protected Map<String, IControlField> _fields = new HashMap<>();
	protected List<ControlField> _fieldlist;

	public TBaseEntiteit() {
		fMaxFields = 1;
	}

	@Override
	public String getTableName() {
		return fTableName;
	}

	@Override
	public void setTableName(String tablename) {
		fTableName = tablename;
	}

	public int getMaxFields() {
		return fMaxFields;
	}

	@Override
	public String getSqlDrop() {
		return (" DROP TABLE " + getTableName());
	}

	/**
	 * 
	 * @param withPrimaryKey wordt niet gebruikt
	 * @return SQL insert statement
	 */
	public String getSqlInsert(boolean withPrimaryKey) {
		Iterator k;
		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		k = getIterator();
		int m = 0;
		// Names and values come from the same pass, so they line up even though HashMap order is
		// not fixed; fields a and b with values 1 and 2 give "INSERT INTO T(a,b) values (1,2)". An
		// empty map gives "()" and "values ()".
		while (k.hasNext()) {
			Map.Entry me = (Map.Entry) k.next();
			IControlField f = (IControlField) me.getValue();
			if (m == 0) {
				sb1.append(f.getname());
				sb2.append(f.getSqlValue());
			} else {
				sb1.append("," + f.getname());
				sb2.append("," + f.getSqlValue());
			}
			m++;
		}
		return " INSERT INTO " + getTableName() + "(" + sb1.toString() + ") values (" + sb2.toString() + ")";
	}

	public String getSqlUpdate() {
		return "";
	}

	public String getSqlDelete() {
		return " DELETE FROM " + getTableName() + " WHERE " + getSqlWhere();
	}

	protected String getSqlWhere() {
		// Needs a field keyed "deelnemer_id"; without it f is null and a NullPointerException
		// follows. The value is appended exactly as getvalue returns it.
		IControlField f = (IControlField) getFields().get("deelnemer_id");
		return f.getname() + " = " + f.getvalue();
	}

	@Override
	public String getSqlCreate() {
		return "";
	}

	protected String getSqlSelect() {
		return " SELECT * FROM " + this.fTableName;
	}

	protected Double stringToDouble(String value) throws Exception {
		// Double.valueOf throws NumberFormatException for non-numeric text and
		// NullPointerException for null.
		Double d = Double.valueOf(value);
		return d;
	}

	public Map<String, IControlField> getFields() {
		return this._fields;
	}

	public void setFields(Map<String, IControlField> fields) {
		_fields = fields;
	}

	public void setValues(TableItem p_item) {
		Iterator k;
		k = getIterator();
		while (k.hasNext()) {
			Map.Entry me = (Map.Entry) k.next();
			IControlField f = (IControlField) me.getValue();
			// A field without a column is cleared to "" instead of keeping its old value.
			if (f.getdisplayindex() == -1) {
				f.setvalue("");
				continue;
			}
			f.setvalue(p_item.getText(f.getdisplayindex()));
		}
	}

	public void setdisplayfieldvalues(TableItem item) {
		Iterator k;
		k = getIterator();
		while (k.hasNext()) {
			Map.Entry me = (Map.Entry) k.next();
			IControlField f = (IControlField) me.getValue();

			// The item's cells for fields without a column are left unchanged.
			if (f.getdisplayindex() == -1)
				continue;

			item.setText(f.getdisplayindex(), f.getvalue());
		}
	}

	public Iterator getIterator() {
		Iterator k;
		// Raw iterator over the live entry set, so callers must cast each entry to Map.Entry and
		// its value to IControlField.
		Set s = getFields().entrySet();
		k = s.iterator();
		return k;
	}

}
