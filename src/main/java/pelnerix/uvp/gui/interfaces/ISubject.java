/*
 * Something backed by a database table, giving its table name and its drop and create SQL.
 */
package pelnerix.uvp.gui.interfaces;

public interface ISubject {

    public abstract String getTableName();

    public abstract String getSqlDrop();

    public abstract String getSqlCreate();

	public abstract void setTableName(String tableName);
}
