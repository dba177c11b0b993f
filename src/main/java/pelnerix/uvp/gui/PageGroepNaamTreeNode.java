/*
 * A two-tab container for one group: "Detail" holds a PageGroepNaamDetail and "Deelnemer" holds a
 * PageDeelnemerBijGroep, each built into its own tab composite. When the tab changes, and when
 * update runs, showtab passes this node's controller to the page of the selected tab and shows
 * that page. The last selected tab index is stored in TApplication, so update restores it before
 * showing.
 */
package pelnerix.uvp.gui;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;

public class PageGroepNaamTreeNode extends AbstractPage {
	public final static String PAGENAME = "PageGroepNaamTreeNode";

	// container
	public Composite _mainContainer1;
	public Composite _beheerContainer;

	private Composite _deelnemerContainer;

	private static Logger logger = Logger
			.getLogger(PageGroepNaamTreeNode.class);
	private IPage _pageGroepNaamDetail;
	private IPage _pageDeelnemer;

	/**
	 * These indexes match the order in which the tabs are created in createWidgets_new: first
	 * Detail, then Deelnemer.
	 */
	private final static int GROEPNAAMDETAIL = 0;

	private final static int DEELNEMER = 1;

	public PageGroepNaamTreeNode(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new() {

		// mainlayout
		_mainContainer1 = new TabFolder(getRootContainer1(), SWT.NONE);

		// The tabs must be created in this order so that their indexes match GROEPNAAMDETAIL and
		// DEELNEMER.
		makeTabBeheer();
		makeTabDeelnemer();

		// listener voor het wisselen van tab
		_mainContainer1.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				showtab();
			}
		});
		
		return _mainContainer1;
	}

	@Override
	public void update(ISubject controler) {
		logger.debug("update pagegroepnaamtreenode");
		// herstel de laatst gekozen tab
		((TabFolder) _mainContainer1).setSelection(TApplication.getInstance().getCurrentIndexGroepTreeNode());
    	showtab();
	}

	public void makeTabBeheer() {

		final TabItem tab;
		tab = new TabItem(((TabFolder) _mainContainer1), SWT.NONE);
		tab.setText("Detail");

		_beheerContainer = new Composite(_mainContainer1, SWT.FILL);
		FillLayout layoutBeheer = new FillLayout();
		layoutBeheer.marginWidth = 10;
		layoutBeheer.marginHeight = 10;
		_beheerContainer.setLayout(layoutBeheer);
		tab.setControl(_beheerContainer);

		_pageGroepNaamDetail = new PageGroepNaamDetail(this);
		_pageGroepNaamDetail.setRootContainer1(_beheerContainer);
		_pageGroepNaamDetail.createWidgets_new();
		// The detail page starts without a group. It receives one from showtab when its tab is
		// selected.
		_pageGroepNaamDetail.setControler(null);
	}

	public void makeTabDeelnemer() {

		final TabItem tab;
		tab = new TabItem(((TabFolder) _mainContainer1), SWT.NONE);
		tab.setText("Deelnemer");

		_deelnemerContainer = new Composite(_mainContainer1, SWT.FILL);
		FillLayout layout = new FillLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		_deelnemerContainer.setLayout(layout);
		tab.setControl(_deelnemerContainer);

		_pageDeelnemer = new PageDeelnemerBijGroep(this);
		_pageDeelnemer.setRootContainer1(_deelnemerContainer);
		_pageDeelnemer.createWidgets_new();
	
	}

	public void showtab() {
		TabItem[] tabitems = ((TabFolder) _mainContainer1).getSelection();

		if (tabitems.length > 0) {
			int _currentindex = ((TabFolder) _mainContainer1).getSelectionIndex();
			// The index is saved before the page is shown, so the next update reopens this tab.
			TApplication.getInstance().setCurrentIndexGroepTreeNode(_currentindex);
			switch (_currentindex) {
			case GROEPNAAMDETAIL:
				// Only the page of the selected tab gets the controller and is shown; the other
				// page keeps its previous controller until its tab is chosen.
				_pageGroepNaamDetail.setControler(getControler());
				_pageGroepNaamDetail.show();
				break;
			case DEELNEMER:
				_pageDeelnemer.setControler(getControler());
				_pageDeelnemer.show();
				break;
			}
		}
	}
}
