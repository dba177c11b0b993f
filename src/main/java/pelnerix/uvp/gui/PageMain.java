/*
 * Builds the main window as a tab folder with fourteen tabs and a footer below it. Each tab except
 * Finish presentatie gets its own fill-layout composite and a sub-page when the tab is made. The
 * footer is registered with the application singleton. Tab position links building and refreshing:
 * createWidgets_new creates the tabs in a fixed order, and showtab maps the selected index back to
 * a page through the index constants, giving it the model's selected run or null. A mouse release
 * on the folder and a pick in the Open run menu both end in showtab, and createMenuBar rebuilds
 * that menu from the model's run map.
 */
package pelnerix.uvp.gui;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.main.UVP4j;

public class PageMain extends AbstractPage {
	public static final String PAGENAME = "Main";
	/**
	 * Used for both the width and height margins of every tab's FillLayout; 0 lets each sub-page
	 * fill its tab edge to edge.
	 */
	public static final int MARGINWIDTH=0;
	/**
	 * One composite per tab, a child of the TabFolder and set as that tab's control; each is the
	 * root container handed to the matching page.
	 */
	private Composite beheerContainer ;
	private Composite instellingenContainer;
	private Composite runContainer;
	private Composite categorieContainer;
	private Composite verkennerContainer;
	private Composite startgroepContainer;
	private Composite groepnaamContainer;
	private Composite deelnemersContainer;
	private Composite betalingenContainer;
	private Composite finishContainer;
	private Composite passingsContainer;
	private Composite finishEstafetteContainer;
	private Composite finishOverzichtContainer;
	/**
	 * Menu bar currently installed on the shell; it is replaced, and the previous one disposed, on
	 * each createMenuBar call.
	 */
	private Menu menubar;
	/**
	 * Sub-pages, one per tab, built once in the makeTab methods; pageFinishPresentatie differs and
	 * is created anew each time its tab is chosen in showtab.
	 */
	private IPage pageInstellingen;
	private IPage pageBeheer;
	private IPage pageRun;
	private IPage pageVerkenner;
	private IPage pageDeelnemers;
	private IPage pageBetalingen;
	private IPage pageCategorie;
	private IPage pageGroepNaam;
	private IPage pageStartGroep;
	private IPage pageFinish;
	private IPage pageFinishEstafette;
	private IPage pageFinishOverzicht;
	private IPage pageFinishPresentatie;
	private IPage pagePassings;
	/**
	 * Tab indexes read by showtab; each must equal the position at which createWidgets_new creates
	 * the matching tab. For example, makeTabVerkenner is the ninth call, so VERKENNER is 8.
	 * Reordering the calls without changing these values sends the wrong controller to the wrong
	 * page.
	 */
	private static final int BEHEER=0;
	private static final int INSTELLINGEN=1;
	private static final int RUN=2;
	private static final int CATEGORIE=3;
	private static final int GROEPNAAM=4;
	private static final int STARTGROEP=5;
	private static final int DEELNEMERS=6;
	private static final int BETALINGEN=7;
	private static final int VERKENNER=8;
	private static final int FINISH=9;
	private static final int FINISHESTAFETTE=10;
	private static final int FINISHOVERZICHT=11;
	private static final int FINISHPRESENTATIE=12;
	private static final int PASSINGS=13;

	
	/**
	 * Only registers the page name; widgets are built later by createWidgets_new.
	 */
	public PageMain(IPage parentPage) {
		super(parentPage);
		this.setName(PAGENAME);
	}

	/**
	 * Puts a bordered composite on the root container with a one-column grid, places the TabFolder
	 * in it as the main container stretched both ways, then adds the tabs and the footer. Returns
	 * the TabFolder, not the outer composite.
	 */
	@Override
	public Composite createWidgets_new() {
		Composite container = new Composite( getRootContainer1(), SWT.BORDER);
	    container.setLayout(new GridLayout(1, false));
	    this.setMainContainer(new TabFolder(container, SWT.NONE));
	    GridData gridData = new GridData();
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.grabExcessVerticalSpace = true;
	    gridData.horizontalAlignment = GridData.FILL;
	    gridData.verticalAlignment = GridData.FILL;
	    this.getMainContainer().setLayoutData(gridData);
	    // Tab changes are handled on mouse release over the folder, not through a selection
	    // listener, so showtab reads whichever tab is selected after the click.
	    getMainContainer().addListener(SWT.MouseUp, new Listener() {
	        public void handleEvent(Event event) {
	           showtab();
	        }
	      });

		// This call order fixes each tab's index and has to follow the constants BEHEER through
		// PASSINGS used in showtab.
		makeTabBeheer();
		makeTabInstellingen();
		makeTabRun();
		makeTabCategorie();
		makeTabGroepNaam();
		makeTabStartGroep();
		makeTabDeelnemers();
		makeTabBetalingen();
		makeTabVerkenner();
		makeTabFinish();
		makeTabFinishEstafette();
		makeTabFinishOverzicht();
		makeTabFinishPresentatie();
		makeTabPassings();
		// Created after the TabFolder, so the footer takes the grid's second row; registering it
		// lets myClosePageEvent reach it through TApplication.
		Footer footer = new Footer(container);
	    TApplication.getInstance().setFooter(footer); 
    	return getMainContainer();
	}

	public Menu getMenuBar() { 
		return menubar;
	}
	/**
	 * After the base close handling, stops the footer clock; it uses the footer registered in
	 * createWidgets_new.
	 */
	public void myClosePageEvent(){
		super.myClosePageEvent();
		TApplication.getInstance().getFooter().activeerKlok(false);
	}
	
	/**
	 * Pattern shared by the makeTab methods: append a tab to the folder, whose index is the tab
	 * count so far, and give it a zero-margin fill-layout composite as its control. Then create
	 * the page with this as parent, hand it that composite as root container, and only then call
	 * its createWidgets_new.
	 */
	public void makeTabBeheer(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Beheer");
		beheerContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layoutBeheer=new FillLayout();
		layoutBeheer.marginWidth=PageMain.MARGINWIDTH;
		layoutBeheer.marginHeight=PageMain.MARGINWIDTH;
		beheerContainer.setLayout(layoutBeheer);
		tab.setControl( beheerContainer);
		pageBeheer = new PageBeheer(this);
		pageBeheer.setRootContainer1(beheerContainer);
		pageBeheer.createWidgets_new();
	}
	public void makeTabInstellingen(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Instellingen");
		instellingenContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layoutInstellingen=new FillLayout();
		layoutInstellingen.marginWidth=PageMain.MARGINWIDTH;
		layoutInstellingen.marginHeight=PageMain.MARGINWIDTH;
		instellingenContainer.setLayout(layoutInstellingen);
		
		tab.setControl( instellingenContainer);
		pageInstellingen = new PageInstellingen(this);
		pageInstellingen.setRootContainer1(instellingenContainer);
		pageInstellingen.createWidgets_new();
		}
	public void makeTabRun(){
		TabItem tab =new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Run");
		runContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layoutRun=new FillLayout();
		layoutRun.marginWidth=PageMain.MARGINWIDTH;
		layoutRun.marginHeight=PageMain.MARGINWIDTH;
		runContainer.setLayout(layoutRun);
		tab.setControl( runContainer);
		pageRun = new PageRun(this);
		pageRun.setRootContainer1(runContainer);
		pageRun.createWidgets_new();
	}

	public void makeTabCategorie(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Categorie");
		categorieContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		categorieContainer.setLayout(layout);
		tab.setControl( categorieContainer);
		pageCategorie = new PageCategorieBijRun(this);
		pageCategorie.setRootContainer1(categorieContainer);
		pageCategorie.createWidgets_new();
	}

	public void makeTabGroepNaam(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Groepnaam");
		groepnaamContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		groepnaamContainer.setLayout(layout);
		
		tab.setControl( groepnaamContainer);
		pageGroepNaam = new PageGroepNaamBijRun(this);
		pageGroepNaam.setRootContainer1(groepnaamContainer);
		pageGroepNaam.createWidgets_new();
		}

	public void makeTabStartGroep(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Startgroep");
		startgroepContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		startgroepContainer.setLayout(layout);
		
		tab.setControl( startgroepContainer);
		pageStartGroep = new PageStartGroepBijRun(this);
		pageStartGroep.setRootContainer1(startgroepContainer);
		pageStartGroep.createWidgets_new();
		}

	public void makeTabDeelnemers(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Deelnemers");
		deelnemersContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		deelnemersContainer.setLayout(layout);
		
		tab.setControl( deelnemersContainer);
		pageDeelnemers = new PageDeelnemerBijRun(this);
		pageDeelnemers.setRootContainer1(deelnemersContainer);
		pageDeelnemers.createWidgets_new();
		}

	public void makeTabFinish(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Finish");
		finishContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		finishContainer.setLayout(layout);
		tab.setControl( finishContainer);
		pageFinish =new PageFinish(this);
		Display display = Display.getCurrent();
		
		// Colours the whole application shell magenta while building the Finish tab;
		// Display.getCurrent is non-null only on the UI thread, so this method must run there.
		UVP4j.getShell().setBackground(display.getSystemColor(SWT.COLOR_MAGENTA));
		
		pageFinish.setRootContainer1(finishContainer);
		pageFinish.createWidgets_new();
		}
	
	public void makeTabFinishEstafette(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("FinishEstafette");
		finishEstafetteContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		finishEstafetteContainer.setLayout(layout);
		tab.setControl( finishEstafetteContainer);
		pageFinishEstafette =new PageFinishEstafette (this);
		pageFinishEstafette.setRootContainer1(finishEstafetteContainer);
		pageFinishEstafette.createWidgets_new();
		}
	
	public void makeTabFinishOverzicht(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Finish overzicht");
		finishOverzichtContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		finishOverzichtContainer.setLayout(layout);
		tab.setControl( finishOverzichtContainer);
		pageFinishOverzicht   =new PageFinishOverzicht (this);
		pageFinishOverzicht.setRootContainer1(finishOverzichtContainer);
		pageFinishOverzicht.createWidgets_new();
		}
	
	public void makeTabVerkenner(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Verkenner");
		verkennerContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		verkennerContainer.setLayout(layout);
		tab.setControl( verkennerContainer);
		pageVerkenner =new PageVerkenner(this);
		pageVerkenner.setRootContainer1(verkennerContainer);
		pageVerkenner.createWidgets_new();
		}
	
	public void makeTabBetalingen(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Betalingen");
		betalingenContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layout=new FillLayout();
		layout.marginWidth=PageMain.MARGINWIDTH;
		layout.marginHeight=PageMain.MARGINWIDTH;
		betalingenContainer.setLayout(layout);
		tab.setControl( betalingenContainer);
		pageBetalingen = new PageBetalingen(this);
		pageBetalingen.setRootContainer1(betalingenContainer);
		pageBetalingen.createWidgets_new();
		}

	/**
	 * Creates only the tab header, with no control and no page; the presentation opens in its own
	 * shell from showtab when this tab is chosen.
	 */
	public void makeTabFinishPresentatie(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Finish presentatie");
	}
	public void makeTabPassings(){
		TabItem tab=	new TabItem( (TabFolder) this.getMainContainer(), SWT.NONE);
		tab.setText("Passings");
		passingsContainer = new Composite( this.getMainContainer(), SWT.FILL);
		FillLayout layoutPassings=new FillLayout();
		layoutPassings.marginWidth=PageMain.MARGINWIDTH;
		layoutPassings.marginHeight=PageMain.MARGINWIDTH;
		passingsContainer.setLayout(layoutPassings);
		tab.setControl( passingsContainer);
		pagePassings = new PagePassings(this);
		pagePassings.setRootContainer1(passingsContainer);
		pagePassings.createWidgets_new();
	}
	/**
	 * Refreshes the page behind the selected tab. Nothing happens while the model's run map is
	 * empty or no tab is selected. Pages tied to a run get the model's selected run as controller;
	 * Run, Verkenner, Finish and FinishEstafette get null, and Beheer is left untouched.
	 */
	public void showtab()
	{
		//Tabitem geselecteerd
		if (TModel.getinstance().getRunmap().size()>0) {
			TRun selRun=TModel.getinstance().getSelRun();				
			TabItem[] tabitems = ((TabFolder) this.getMainContainer()).getSelection();
			if (tabitems.length>0){
				// An index outside 0 to 13, such as a fifteenth tab added without a constant,
				// reaches the default branch and throws.
				int currentIndex=(((TabFolder) this.getMainContainer()).getSelectionIndex());
				switch(currentIndex){
				case BEHEER:
					break;
				case INSTELLINGEN:
					pageInstellingen.setControler(selRun);
					pageInstellingen.show();
					break;
				case RUN:
					pageRun.setControler(null);
					pageRun.show();
					break;
				case CATEGORIE:
					pageCategorie.setControler(selRun);
					pageCategorie.show();
					break;
				case GROEPNAAM:
					pageGroepNaam.setControler(selRun);
					pageGroepNaam.show();
					break;
				case STARTGROEP:
					pageStartGroep.setControler(selRun);
					pageStartGroep.show();
					break;
				case DEELNEMERS:
					pageDeelnemers.setControler(selRun);
					pageDeelnemers.show();
					break;
				case BETALINGEN:
					pageBetalingen.setControler(selRun);
					pageBetalingen.show();
					break;
				case VERKENNER:
					pageVerkenner.setControler(null);
					pageVerkenner.show();
					break;
				case FINISH:
					pageFinish.setControler(null);
					pageFinish.show();
					break;
				case FINISHESTAFETTE:
					pageFinishEstafette.setControler(null);
					pageFinishEstafette.show();
					break;
				case FINISHOVERZICHT:
					pageFinishOverzicht.setControler(selRun);
					pageFinishOverzicht.show();
					break;
				case FINISHPRESENTATIE:
					// Each selection of this tab builds a fresh presentation page with no parent
					// and opens it in a new popup shell; the field keeps only the latest one.
					pageFinishPresentatie= new PageFinishPresentatie(null);
					pageFinishPresentatie.setControler(selRun);
					pageFinishPresentatie.createNewShellPopup(null);
					pageFinishPresentatie.openShell(SWT.NONE);
					break;
				case PASSINGS:
					pagePassings.setControler(selRun);
					pagePassings.show();
					break;
				default:
					throw new IllegalStateException("Ongeldig pagename");
				}
			}
		}
	}
	
	/**
	 * Sizes the shell so that its client area covers the display bounds. computeTrim adds the
	 * window decorations around that rectangle, so the outer frame reaches past the screen edges
	 * by the trim size.
	 */
	public void makeFullScreen(Shell myshell){ 
		Rectangle displayArea=Display.getCurrent().getBounds();
		myshell.setBounds ( myshell.computeTrim(displayArea.x, displayArea.y, displayArea.width, displayArea.height));
	}
	
	public void createMenuBar() {
		// The new bar is installed on the shell before the old one is disposed, so the shell is
		// never left holding a disposed menu bar.
		Menu oldMenubar = menubar;
		menubar = new Menu(UVP4j.getShell(),
			SWT.BAR);
		UVP4j.getShell().setMenuBar(menubar);  
		if (oldMenubar != null && !oldMenubar.isDisposed()) oldMenubar.dispose();
		MenuItem root = new MenuItem(menubar, SWT.CASCADE);
		root.setText("Bestand");
		Menu dropDownMenu = new Menu(UVP4j.getShell(), SWT.DROP_DOWN);
		root.setMenu(dropDownMenu);
		MenuItem rootB = new MenuItem(dropDownMenu, SWT.CASCADE);
		rootB.setText("Open run");
		Menu subMenu = new Menu(UVP4j.getShell(), SWT.DROP_DOWN);
		rootB.setMenu(subMenu);
		// selRun is dereferenced for every run in the loop, so it must be non-null whenever the
		// run map has entries.
		TRun selRun=TModel.getinstance().getSelRun();
		Collection<TRun> runitems = TModel.getinstance().getRunmap().values();
		for (TRun  myRun:runitems) {
			// Radio items in the submenu are mutually exclusive; each carries its TRun as widget
			// data, so the listener needs no lookup.
			MenuItem item2 = new MenuItem(subMenu, SWT.RADIO);
			item2.setText(myRun.get_run_naam());
			item2.setData(myRun);
			item2.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Choosing a radio item also fires widgetSelected on the item being
					// deselected. Skipping that one means the model and showtab are updated once,
					// for the newly chosen run.
					if (!((MenuItem) e.widget).getSelection()) return;
					TRun run =(TRun)e.widget.getData();
					TModel.getinstance().setSelRun(run);
					showtab();
				}
			});
			// Marks the currently selected run by comparing ids with equals; setSelection here
			// sets the state without firing the listener.
			if (myRun.get_run_id().equals(selRun.get_run_id())) {
				item2.setSelection(true);
			}
		}
	}

}
