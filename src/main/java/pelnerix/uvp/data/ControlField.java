/*
 * Holds one named, typed field value as a string and renders it as a SQL literal for statement
 * text.
 */
package pelnerix.uvp.data;

import java.util.Date;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.gui.interfaces.IControlField;

public class ControlField implements IControlField {
	
	protected int    fLength;
	protected String fName;
	protected String fDisplayname;
	protected Integer fDataType;
	protected String fValue;
	protected int fDisplayIndex;
	
	
	/**
	 * length and datatype are unboxed or switched on later, so passing null for either throws
	 * NullPointerException.
	 */
	public ControlField(int index,String name,String displayname,Integer datatype,Integer length) {
		fName=name;
		fDisplayname=displayname;
		fLength=length;
		fDataType=datatype;
		fDisplayIndex=index;
		fValue="";
	}
	
	
	public Integer getdatatype() {
		return fDataType;
	}
	public String getdisplayname() {
		return fDisplayname;
	}

	public int getdisplayindex() {
		return fDisplayIndex;
	}

	public void setdisplayindex(int index) {
		fDisplayIndex=index;
	}

	public int getlength() {
		return fLength;
	}

	public String getname() {
		return fName;
	}

	public String getvalue() {
		return fValue;
	}

	public void setvalue(String val) {
		fValue=val;
	}

	/**
	 * An empty value becomes the unquoted literal NULL. NUMERIC is returned as-is, DATE is parsed
	 * with stringToDateUSA and reformatted, and VARCHAR and every other type go through QuotedStr.
	 * The value must not be null, because equals is called on it.
	 */
	public String getSqlValue() {
		if (getvalue().equals("")) {
			return "NULL";
		}
		
		switch (getdatatype()) {
			case java.sql.Types.NUMERIC:
				return getvalue();
			case java.sql.Types.VARCHAR:
				return StringFunctions.QuotedStr(getvalue());
			case java.sql.Types.DATE:
				Date d = DateFunctions.stringToDateUSA(getvalue());
				return DateFunctions.formatDate3(d, "yyyy-mm-dd");
			default:
				return StringFunctions.QuotedStr(getvalue());
		}
	}
	

}
