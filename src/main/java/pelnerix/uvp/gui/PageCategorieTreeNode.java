/*
 * Shows one category as a tab folder with Detail, Startgroep and Deelnemer tabs, plus a Groepnaam
 * tab only when the category is a group run. Each tab hosts a child page built into its own padded
 * FillLayout container. showtab passes this node's controller to the page of the selected tab,
 * shows that page and stores the tab index in TApplication, so that update can reopen the same tab
 * when another category is chosen. createWidgets_new must run before update or showtab, since both
 * cast and use the folder it creates.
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
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;

public class PageCategorieTreeNode extends AbstractPage{

	public static final String PAGENAME="PageCategorieTreeNode";
	public Composite _mainContainer1;
	public Composite _beheerContainer;
	private Composite _startgroepContainer;
	private Composite _deelnemerContainer;
	private Composite _groepnaamContainer;
	private TabItem _tabGroepNaam;

	private static Logger logger = Logger.getLogger(PageCategorieTreeNode.class);
	private IPage _pageCategorieDetail;
	private IPage _pageStartGroep;
	private IPage _pageDeelnemer;
	private IPage _pageGroepNaam;

	/**
	 * These indices follow the order in which the tabs are created; GROEPNAAM is 3 because that
	 * tab is added after the three fixed ones.
	 */
	private static final int CATDETAIL=0;
	private static final int STARTGROEP=1;
	private static final int DEELNEMER=2;
	private static final int GROEPNAAM=3;

	public PageCategorieTreeNode(IPage parentPage){
		super(parentPage);
		this.setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new(){

		_mainContainer1 = new TabFolder (this.getRootContainer1(), SWT.NONE);

		// The calls run in this order so each tab's position matches the index constants used by
		// showtab.
		makeTabBeheer();
		makeTabStartGroep();
		makeTabDeelnemer();

		// Any tab selection in the folder reloads the page of the selected tab.
		_mainContainer1.addListener(SWT.Selection, new Listener(){
			@Override
			public void handleEvent(Event event) {
				showtab();
			}
		});

		return _mainContainer1;
	}

	@Override
	public void update(ISubject controler){
		logger.debug("update pagecategorietreenode");

		// Drops the previous Groepnaam tab so switching categories never stacks it; it is rebuilt
		// below only for group runs. The tab index is read first, as disposing the selected tab
		// selects another one.
		int index=TApplication.getInstance().getCurrentIndexCatTreeNode();
		disposeTabGroepNaam();

		// The controller must be a TCategorie; any other subject makes this cast fail.
		TCategorie cat=(TCategorie)controler;

		TabFolder tabfolder=(TabFolder)_mainContainer1;

		if (cat.get_groepsrun()){
			makeTabGroepNaam();
			tabfolder.setSelection(index);
			showtab();
		} else {
			tabfolder.setSelection(index);
			showtab();
		}
	}

	public void makeTabBeheer(){
		TabItem tab=new TabItem((TabFolder)_mainContainer1, SWT.NONE);
		tab.setText("Detail");
		_beheerContainer=new Composite(_mainContainer1, SWT.FILL);
		FillLayout layoutBeheer=new FillLayout();
		layoutBeheer.marginWidth=10;
		layoutBeheer.marginHeight=10;
		_beheerContainer.setLayout(layoutBeheer);
		tab.setControl(_beheerContainer);

		// The child page gets this node as its parent and the tab's container as its root before
		// it builds widgets, so those widgets appear inside the tab.
		_pageCategorieDetail=new PageCategorieDetail(this);
		_pageCategorieDetail.setRootContainer1(_beheerContainer);
		_pageCategorieDetail.createWidgets_new();
		// The detail page starts without a category; showtab assigns one when the tab is shown.
		_pageCategorieDetail.setControler(null);

	}

	public void makeTabStartGroep(){

		TabItem tab=new TabItem((TabFolder)_mainContainer1, SWT.NONE);
		tab.setText("Startgroep");
		_startgroepContainer=new Composite(_mainContainer1, SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=10;
		layout.marginHeight=10;
		_startgroepContainer.setLayout(layout);
		tab.setControl(_startgroepContainer);

		_pageStartGroep =new PageStartGroepBijCategorie(this);
		_pageStartGroep.setRootContainer1(_startgroepContainer);
		_pageStartGroep.createWidgets_new();

	}

	public void makeTabDeelnemer(){

		TabItem tab=new TabItem((TabFolder)_mainContainer1, SWT.NONE);
		tab.setText("Deelnemer");
		_deelnemerContainer=new Composite(_mainContainer1, SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=10;
		layout.marginHeight=10;
		_deelnemerContainer.setLayout(layout);
		tab.setControl(_deelnemerContainer);
		_pageDeelnemer =new PageDeelnemerBijCategorie(this);
		_pageDeelnemer.setRootContainer1(_deelnemerContainer);
		_pageDeelnemer.createWidgets_new();
	}

	public void makeTabGroepNaam(){

		// The tab item and its container are kept in fields so disposeTabGroepNaam can remove them
		// on the next update.
		_tabGroepNaam=new TabItem((TabFolder)_mainContainer1, SWT.NONE);
		_tabGroepNaam.setText("Groepnaam");
		_groepnaamContainer=new Composite(_mainContainer1, SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=10;
		layout.marginHeight=10;
		_groepnaamContainer.setLayout(layout);
		_tabGroepNaam.setControl(_groepnaamContainer);
		_pageGroepNaam =new PageGroepNaamBijCategorie(this);
		_pageGroepNaam.setRootContainer1(_groepnaamContainer);
		_pageGroepNaam.createWidgets_new();


	}

	public void disposeTabGroepNaam(){
		// The null checks cover an update that runs before any Groepnaam tab has been made.
		if (_tabGroepNaam!=null)
			_tabGroepNaam.dispose();
		if (_groepnaamContainer!=null)
			_groepnaamContainer.dispose();
	}

	public void showtab(){
		TabItem[] tabitems=((TabFolder) _mainContainer1).getSelection();
		// With no tab selected, nothing is stored and no page is shown.
		if(tabitems.length>0){
			int _currentindex=((TabFolder) _mainContainer1).getSelectionIndex();
			// This stored index is what update reads back to restore the tab.
			TApplication.getInstance().setCurrentIndexCatTreeNode(_currentindex);
			switch(_currentindex){
			case CATDETAIL:
				// Every child page receives the same controller as this node, so all tabs show the
				// same category.
				_pageCategorieDetail.setControler(getControler());
				_pageCategorieDetail.show();
				break;
			case STARTGROEP:
				_pageStartGroep.setControler(getControler());
				_pageStartGroep.show();
				break;
			case DEELNEMER:
				_pageDeelnemer.setControler(getControler());
				_pageDeelnemer.show();
				break;
			case GROEPNAAM:
				_pageGroepNaam.setControler(getControler());
				_pageGroepNaam.show();
				break;
			default:
			}
		}
	}
}
