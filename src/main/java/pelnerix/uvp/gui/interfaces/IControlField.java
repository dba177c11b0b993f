/*
 * Describes one field by its name, display name, display position, data type and length, plus a
 * string value that also has an SQL form.
 */
package pelnerix.uvp.gui.interfaces;

public interface IControlField {

   public String getname();

   public String getdisplayname();

   public int getdisplayindex();

   public void setdisplayindex(int displayindex);

   public Integer getdatatype();

   public int getlength();

   public String getvalue();

   public void setvalue(String value);

   public String getSqlValue();

}
