/*
 * Builds a five-tab folder for a run tree node and routes the current controler to the page on the
 * selected tab. createWidgets_new creates the TabFolder on the root container, then each makeTab
 * method adds one tab whose FillLayout composite, with 10-pixel margins, hosts a child page built
 * through its own createWidgets_new. A tab click, or update after it restores the index kept in
 * TApplication, ends in showtab. showtab stores the selected index back in TApplication, gives
 * this page's controler to the page on that tab and shows it. update and showtab need
 * createWidgets_new to have run first, since both cast and use _mainContainer1.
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

public class PageRunTreeNode extends AbstractPage {

	public static final String PAGENAME = "PageRunTreeNode";
	
	/**
	 * Holds the TabFolder made in createWidgets_new; it is typed as Composite, so every tab method
	 * casts it back to TabFolder.
	 */
	public Composite _mainContainer1;
	public Composite   _beheerContainer;
	private Composite   _categorieContainer;
	private Composite 	_startgroepContainer;
	private Composite 	_deelnemerContainer;
	private Composite 	_groepnaamContainer;
	
	private static Logger logger = Logger.getLogger(PageRunTreeNode.class);
	
	private IPage _pageRunDetail;
	private IPage _pageCategorie;
	private IPage _pageStartGroep;
	private IPage _pageDeelnemer;
	private IPage _pageGroepNaam;

	/**
	 * Tab indices match the order in which createWidgets_new calls the makeTab methods: Detail is
	 * added first and gets 0, Groepnaam last and gets 4. Reordering those calls without
	 * renumbering here would send the controler to the wrong page.
	 */
	private static final int RUNDETAIL    = 0;
	private static final int CATEGORIE  = 1;
	private static final int STARTGROEP = 2;
	private static final int DEELNEMER  = 3;
	private static final int GROEPNAAM  = 4;	
	
	/**
	 * The constructor.
	 */
	public PageRunTreeNode(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
	}

	public Composite createWidgets_new() {
		// The folder must exist before any makeTab call, because each tab item and tab container
		// is created with it as parent.
		_mainContainer1 = new TabFolder(getRootContainer1(), SWT.NONE);
		logger.debug("creer widgets van page run tree node");
		makeTabBeheer();
		makeTabCategorie();
		makeTabStartGroep();
		makeTabDeelnemer();
		makeTabGroepNaam();

		// A tab selection on the folder re-runs showtab. This stores the selected index in
		// TApplication and gives the controler to the page on that tab.
		_mainContainer1.addListener( SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showtab();
			}
		});  

		return _mainContainer1;
	}
	
	
	public void update(ISubject controler) {
		logger.debug("update pageruntreenode");
		((TabFolder)_mainContainer1).setSelection(TApplication.getInstance().getCurrentIndexRunTreeNode());
		showtab();
	}
	
	public void makeTabBeheer(){
		TabItem tab = new TabItem((TabFolder) _mainContainer1, SWT.NONE);
		tab.setText("Detail");
		_beheerContainer = new Composite( _mainContainer1, SWT.FILL);

	    FillLayout layoutBeheer = new FillLayout();
	    layoutBeheer.marginWidth=10;
	    layoutBeheer.marginHeight=10;
	    _beheerContainer.setLayout(layoutBeheer);
		tab.setControl(_beheerContainer);
		_pageRunDetail = new PageRunDetail(this);
		_pageRunDetail.setRootContainer1(_beheerContainer);
		_pageRunDetail.createWidgets_new();
		// Unlike the other tabs, the detail page starts with a null controler until showtab hands
		// it this page's controler.
		_pageRunDetail.setControler(null);
	}

	public void makeTabCategorie(){
		TabItem tab = new TabItem((TabFolder) _mainContainer1, SWT.NONE);
		tab.setText("Categorie");
		_categorieContainer = new Composite(_mainContainer1, SWT.FILL);
	    FillLayout layout = new FillLayout();
	    layout.marginWidth=10;
	    layout.marginHeight=10;
	    _categorieContainer.setLayout(layout);
		tab.setControl(_categorieContainer);
		_pageCategorie = new PageCategorieBijRun(this);
		_pageCategorie.setRootContainer1(_categorieContainer);
		_pageCategorie.createWidgets_new();
	}

	public void makeTabStartGroep(){
		TabItem tab = new TabItem((TabFolder) _mainContainer1, SWT.NONE);
		tab.setText("Startgroep");
		_startgroepContainer = new Composite( _mainContainer1, SWT.FILL);
	    FillLayout layout = new FillLayout();
	    layout.marginWidth=10;
	    layout.marginHeight=10;
	    _startgroepContainer.setLayout(layout);
		tab.setControl(_startgroepContainer);
		_pageStartGroep = new PageStartGroepBijRun(this);
		_pageStartGroep.setRootContainer1(_startgroepContainer);
		_pageStartGroep.createWidgets_new();
	}

	public void makeTabDeelnemer(){
		TabItem tab = new TabItem((TabFolder) _mainContainer1, SWT.NONE);
		tab.setText("Deelnemer");
		_deelnemerContainer = new Composite( _mainContainer1, SWT.FILL);
	    FillLayout layout = new FillLayout();
	    layout.marginWidth=10;
	    layout.marginHeight=10;
	    _deelnemerContainer.setLayout(layout);
		tab.setControl(_deelnemerContainer);
		_pageDeelnemer = new PageDeelnemerBijRun(this);
		_pageDeelnemer.setRootContainer1(_deelnemerContainer);
		_pageDeelnemer.createWidgets_new();
	}
	public void makeTabGroepNaam(){
	
		TabItem tab = new TabItem((TabFolder) _mainContainer1, SWT.NONE);
		tab.setText("Groepnaam");
		_groepnaamContainer = new Composite( _mainContainer1, SWT.FILL);
	    FillLayout layout = new FillLayout();
	    layout.marginWidth=10;
	    layout.marginHeight=10;
	    _groepnaamContainer.setLayout(layout);
		tab.setControl(_groepnaamContainer);
		_pageGroepNaam = new PageGroepNaamBijRun(this);
		_pageGroepNaam.setRootContainer1(_groepnaamContainer);
		_pageGroepNaam.createWidgets_new();
	}

	public void showtab(){
		TabItem[] tabitems = ((TabFolder)_mainContainer1).getSelection();
		// With no selected tab, nothing is stored in TApplication and no page receives the
		// controler.
		if( tabitems.length > 0 ){
			int _currentindex = ((TabFolder)_mainContainer1).getSelectionIndex();
			TApplication.getInstance().setCurrentIndexRunTreeNode(_currentindex);
			// Example: clicking the third tab, Startgroep, gives index 2, which matches
			// STARTGROEP, so _pageStartGroep gets the controler and is shown; an index outside 0
			// to 4 falls to default and does nothing.
			switch (_currentindex) {
			case RUNDETAIL:
				_pageRunDetail.setControler(this.getControler());
				_pageRunDetail.show();
				break;
			case CATEGORIE:
				_pageCategorie.setControler(this.getControler());
				_pageCategorie.show();
				break;
			case STARTGROEP:
				_pageStartGroep.setControler(this.getControler());
				_pageStartGroep.show();
				break;
			case DEELNEMER:
				_pageDeelnemer.setControler(this.getControler());
				_pageDeelnemer.show();
				break;
			case GROEPNAAM:
				_pageGroepNaam.setControler(this.getControler());
				_pageGroepNaam.show();
				break;
			default:
				break;
			}
		}
	}

}
