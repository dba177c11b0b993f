package pelnerix.uvp.gui.interfaces;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Holds the pages in a map keyed by String and shows them in a TabFolder. It also carries a state
 * number, whose values are listed at getState.
 */
public interface IPageControl {

    public Map<String, IPage> getPages();

	public void setPages(Map<String, IPage> pages);

	public void addPage(IPage page);

	public void removePage(IPage page);

	public Composite getParent();

    public void setParent(Composite composite);

    public TabFolder getMainContainer();

	public void createWidgets();

	/**
	 * Counterpart of createWidgets.
	 */
	public void destroyWidgets();

	public void setState(int state);

    /**
     * Geeft de state.
     * State kan zijn: IPageControl.INSERT, IPageControl.UPDATE of nog andere zaken die niet relevant zijn
     * voor selecteren of tonen
     * @return state nrs: IPageControl.INSERT,IPageControl.UPDATE,IPageControl.SELECTED,IPageControl.DISPLAY of IPageControl.NONE.
     */
    public int getState();
}
