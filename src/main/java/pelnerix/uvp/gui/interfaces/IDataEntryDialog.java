package pelnerix.uvp.gui.interfaces;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog bound to an ISubject controler and an owning IPage.
 */
public interface IDataEntryDialog  {

    public void setControler(ISubject controler);

    public ISubject getControler();

    /**
     * Geeft de state van de dialog.
     * State kan zijn: IPageControl.INSERT, Control.UPDATE of nog andere zaken die niet relevant zijn
     * voor selecteren of tonen
     *
     * @return state nrs: Control.INSERT,Control.UPDATE,Control.SELECTED,Control.DISPLAY of Control.NONE.
     */
    public int getDialogState();

    public void setDialogState(int dialogstate);

    /**
     * maakt widgets aan als de dialog wordt geopend.
     *
     * @param s   Shell.
     * @param c   de container.
     */
     public void createTextWidgets(Shell s,Composite c);

	public void setPage(IPage page);

	public IPage getPage();

    public String getTitle();

    /**
     * The state is passed as an int from the same set of numbers that getDialogState returns.
     */
    public boolean open(int state);

    /**
     * Returns a boolean result from checking the entered values.
     */
    public boolean checkChanges();
}
