package pelnerix.uvp.gui.interfaces;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

/**
 * Controlerinterface voor de format classes.<br/>
 * Zodat er een methode is om een table toe te kennen en de fields op te vragen.
 */

public interface IControler extends ISubject {

    /**
     * Fields are keyed by String.
     */
    Map<String, IControlField> getFields();

    void setFields(Map<String, IControlField> fields);

    void setdisplayfieldvalues(TableItem item);

    String getTableName();

    void setTableName(String fs);

    /**
     * Returns a raw Iterator, so callers must cast each element.
     */
    Iterator getIterator();

    int getMaxFields();

   void showmessage(Composite composite);
}
