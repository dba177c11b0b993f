/*
 * Contract for a screen page: its name and title, its shell and root container, widget creation,
 * showing and hiding, and a controller (ISubject) whose content it loads. It also covers dialog
 * use, such as opening a shell with an int and reporting a boolean result, the change flag and the
 * dialog state. Finally, it covers table actions: inserting, editing and deleting entries,
 * printing, assigning start numbers, unregistering and filtering participants.
 */
package pelnerix.uvp.gui.interfaces;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public interface IPage {

    public String getName();

	public void setName(String name);

	public Shell getShell();

    public String getTitle();

	public Composite getRootContainer1();

    public void setRootContainer1(Composite rootContainer1);

    public Composite createWidgets_new();

	public void createChildWidgets(Shell s,Composite c);

    public Composite getParent();

    public IPage getParentPage();

    public void show();

    public void hide();

    public ISubject getControler();

    public void setControler(ISubject controler);

    public void applyChanges();

    public void cancelChanges();

    public void close();

    public void createNewShell(Shell shell);

    public void createNewShellPopup(Shell shell);

    public boolean openShell(final int ind);

    public boolean getRes();

    public void setRes(boolean res);

    public void setChanged(boolean b);

    public int getDialogState();

    public void setDialogState(int dialogstate);

    public void deleteEntries(TableItem[] items);

    public void insertEntry();

    public void editEntry(TableItem itm);

    public void printAll();

    public void printStartLijst();

    public Table getTableOverzicht();

	public void getContent(ISubject controler);

    public void startnummerToekenningActie(TableItem[] selection);

    public void uitschrijfActie(TableItem[] selection);

    public void filterDeelnemers(String filter);
}
