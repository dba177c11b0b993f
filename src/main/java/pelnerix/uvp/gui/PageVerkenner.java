/*
 * Builds an explorer view for the selected run: on the left a tree of its categories, start
 * groups, group names and participants, and on the right a stack of detail pages, one of them on
 * top. A click walks up from the item to the run item to get its depth, loads the matching record
 * through the category, start group or group service, hands it to the chosen page and raises that
 * page's container. The depth and the item's position in the TModel lists are stored in
 * TApplication, so update can rebuild the tree and then find and reselect the same item by
 * position. The tree must exist (populateTree) before a click or update reads its first item, and
 * the sub-pages are built once in createExampleWidgets.
 */
package pelnerix.uvp.gui;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.StartgroepService;

public class PageVerkenner extends AbstractPage {

	public static final String PAGENAME = "Verkenner";
	private SashForm _sashForm;
	private Tree _tree1;

	private Composite _baseContainerA;
	private Composite _baseContainerB;
	/**
	 * Item last clicked, or the one doSelecteerTreeItem finds again after a rebuild; update passes
	 * it to setSelection. Whatever it held before populateTree is disposed with the old root, so
	 * it has to be reassigned first.
	 */
	private TreeItem _itemSelected;
	/**
	 * Page currently on top of the stack. doSelecteerTreeItem tests its class, not the field it
	 * came from, to find the matching tree item again.
	 */
	private IPage _selectedPage;

	/**
	 * One container per detail page, all children of _baseContainerB, so the stack layout shows
	 * exactly one of them; each gets a FillLayout so its page fills the right pane.
	 */
	private Composite _containerRunTreeNode;
	private Composite _containerRun;
	private Composite _containerCategorieTreeNode;
	private Composite _containerCategorie;
	private Composite _containerStartGroepTreeNode;
	private Composite _containerStartGroep;
	private Composite _containerStartGroepBijRun;
	private Composite _containerGroepNaamTreeNode;
	private Composite _containerGroepNaamBijCategorie;
	private Composite _containerGroepNaamBijRun;
	private Composite _containerDeelnemerBijRun;
	private Composite _containerDeelnemerBijCategorie;
	private Composite _containerDeelnemerBijGroep;

	/**
	 * Each page draws into the container with the same suffix and is built only once; a click only
	 * changes its controller and which container is on top.
	 */
	private IPage _pageRunTreeNode;
	private IPage _pageRun;
	private IPage _pageCategorieTreeNode;
	private IPage _pageCategorie;
	private IPage _pageStartGroepTreeNode;
	private IPage _pageStartGroep;
	private IPage _pageStartGroepBijRun;
	private IPage _pageGroepNaamTreeNode;
	private IPage _pageGroepNaamBijRun;
	private IPage _pageGroepNaamBijCategorie;
	private IPage _pageDeelnemerBijRun;
	private IPage _pageDeelnemerBijCategorie;
	private IPage _pageDeelnemerBijGroep;

	private Header _header;

	/**
	 * Layout of the right pane: a page is switched by setting topControl and then calling layout
	 * on _baseContainerB, and only the top control is visible.
	 */
	private final StackLayout _stacklayout = new StackLayout();

	private static Logger LOG = Logger.getLogger(PageVerkenner.class);

	public PageVerkenner(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new() {
		// The parent comes from getRootContainer1, so the root container has to be set before this
		// runs, the same order used below for the sub-pages.
		Composite container = new Composite(getRootContainer1(), SWT.NULL);
		{
			FillLayout composite2Layout = new FillLayout();
			container.setLayout(composite2Layout);

			_sashForm = new SashForm(container, SWT.HORIZONTAL);
			createExampleWidgets(_sashForm);
			// setWeights needs one entry per sash child, so it can only run after
			// createExampleWidgets has added both panes; 1 to 3 gives the tree a quarter of the
			// width.
			_sashForm.setWeights(new int[] { 1, 3 });
		}
		return container;
	}

	/**
	 * Fills the sash with the tree pane and the page stack. Each sub-page gets this page as its
	 * parent page, then its root container, then builds its widgets, in that order because
	 * createWidgets_new draws into the container set just before.
	 */
	public void createExampleWidgets(Composite parent) {
		{
			_baseContainerA = new Composite(parent, SWT.NULL);
			_baseContainerA.setLayout(new FillLayout());
			createTreeView(_baseContainerA);
		}
		{
			_baseContainerB = new Composite(parent, SWT.NULL);
			_baseContainerB.setLayout(_stacklayout);

			_containerRunTreeNode = new Composite(_baseContainerB, SWT.NULL);
			_containerRun = new Composite(_baseContainerB, SWT.NULL);
			_containerCategorieTreeNode = new Composite(_baseContainerB, SWT.NULL);
			_containerCategorie = new Composite(_baseContainerB, SWT.NULL);
			_containerStartGroepTreeNode = new Composite(_baseContainerB, SWT.NULL);
			_containerStartGroep = new Composite(_baseContainerB, SWT.NULL);
			_containerStartGroepBijRun = new Composite(_baseContainerB, SWT.NULL);
			_containerGroepNaamTreeNode = new Composite(_baseContainerB, SWT.NULL);
			_containerGroepNaamBijCategorie = new Composite(_baseContainerB, SWT.NULL);
			_containerGroepNaamBijRun = new Composite(_baseContainerB, SWT.NULL);
			_containerDeelnemerBijRun = new Composite(_baseContainerB, SWT.NULL);
			_containerDeelnemerBijCategorie = new Composite(_baseContainerB, SWT.NULL);
			_containerDeelnemerBijGroep = new Composite(_baseContainerB, SWT.NULL);

			_containerRunTreeNode.setLayout(new FillLayout());
			_containerRun.setLayout(new FillLayout());
			_containerCategorieTreeNode.setLayout(new FillLayout());
			_containerCategorie.setLayout(new FillLayout());
			_containerStartGroepTreeNode.setLayout(new FillLayout());
			_containerStartGroep.setLayout(new FillLayout());
			_containerStartGroepBijRun.setLayout(new FillLayout());
			_containerGroepNaamTreeNode.setLayout(new FillLayout());
			_containerGroepNaamBijCategorie.setLayout(new FillLayout());
			_containerGroepNaamBijRun.setLayout(new FillLayout());
			_containerDeelnemerBijRun.setLayout(new FillLayout());
			_containerDeelnemerBijCategorie.setLayout(new FillLayout());
			_containerDeelnemerBijGroep.setLayout(new FillLayout());

			_pageRun = new PageRun(this);
			_pageRun.setRootContainer1(_containerRun);
			_pageRun.createWidgets_new();

			_pageCategorie = new PageCategorieBijRun(this);
			_pageCategorie.setRootContainer1(_containerCategorie);
			_pageCategorie.createWidgets_new();

			_pageCategorieTreeNode = new PageCategorieTreeNode(this);
			_pageCategorieTreeNode.setRootContainer1(_containerCategorieTreeNode);
			_pageCategorieTreeNode.createWidgets_new();

			_pageRunTreeNode = new PageRunTreeNode(this);
			_pageRunTreeNode.setRootContainer1(_containerRunTreeNode);
			_pageRunTreeNode.createWidgets_new();

			_pageStartGroepTreeNode = new PageStartGroepTreeNode(this);
			_pageStartGroepTreeNode.setRootContainer1(_containerStartGroepTreeNode);
			_pageStartGroepTreeNode.createWidgets_new();

			_pageGroepNaamTreeNode = new PageGroepNaamTreeNode(this);
			_pageGroepNaamTreeNode.setRootContainer1(_containerGroepNaamTreeNode);
			_pageGroepNaamTreeNode.createWidgets_new();

			// This field holds the per-category start group page and _pageCategorie the per-run
			// category page; doSelecteerTreeItem tests these class names, not the field names.
			_pageStartGroep = new PageStartGroepBijCategorie(this);
			_pageStartGroep.setRootContainer1(_containerStartGroep);
			_pageStartGroep.createWidgets_new();

			_pageStartGroepBijRun = new PageStartGroepBijRun(this);
			_pageStartGroepBijRun.setRootContainer1(_containerStartGroepBijRun);
			_pageStartGroepBijRun.createWidgets_new();

			_pageGroepNaamBijCategorie = new PageGroepNaamBijCategorie(this);
			_pageGroepNaamBijCategorie.setRootContainer1(_containerGroepNaamBijCategorie);
			_pageGroepNaamBijCategorie.createWidgets_new();

			_pageGroepNaamBijRun = new PageGroepNaamBijRun(this);
			_pageGroepNaamBijRun.setRootContainer1(_containerGroepNaamBijRun);
			_pageGroepNaamBijRun.createWidgets_new();

			_pageDeelnemerBijRun = new PageDeelnemerBijRun(this);
			_pageDeelnemerBijRun.setRootContainer1(_containerDeelnemerBijRun);
			_pageDeelnemerBijRun.createWidgets_new();

			_pageDeelnemerBijCategorie = new PageDeelnemerBijCategorie(this);
			_pageDeelnemerBijCategorie.setRootContainer1(_containerDeelnemerBijCategorie);
			_pageDeelnemerBijCategorie.createWidgets_new();

			_pageDeelnemerBijGroep = new PageDeelnemerBijGroep(this);
			_pageDeelnemerBijGroep.setRootContainer1(_containerDeelnemerBijGroep);
			_pageDeelnemerBijGroep.createWidgets_new();

			// Until the first click the run page is on top, whereas a click on the run item itself
			// shows _pageRunTreeNode.
			_selectedPage = _pageRun;
			_stacklayout.topControl = _containerRun;
			_baseContainerB.layout();
		}
	}

	/**
	 * Any exception thrown while resolving the clicked item is only logged at debug level; the
	 * previous page then stays on top, though the stored level may already have been changed.
	 */
	public void OnClickTreeView(TreeItem t) {
		LOG.debug("Pageverkenner: OnClickTreeView ");
		try {
			doOnClickTreeView(t);
		} catch (final Exception e) {
			LOG.debug(e.getMessage());
		}
	}

	public void doOnClickTreeView(TreeItem t) {
		LOG.debug("onclick treeview");
		TreeItem parent = null, grand1parent = null, grand2parent = null, grand3parent = null, grand4parent = null;
		int level = 1;
		// A null item is treated as a click on the run item, the single top-level item.
		if (t == null) {
			t = _tree1.getItem(0);
		}

		// Depth is found by comparing item texts with the selected run's name while walking up;
		// the run item is level 1 and each step up adds one. For a click on "startgroepen (2)"
		// under category A the walk passes A, then "categorieen (4)", then the run item, giving
		// level 4.
		String runnaam = TModel.getinstance().getSelRun().get_run_naam();

		if (t.getText().equals(runnaam)) {
			level = 1;
		} else {
			parent = t.getParentItem();
			if (parent.getText().equals(runnaam)) {
				level = 2;
			} else {
				grand1parent = parent.getParentItem();
				if (grand1parent.getText().equals(runnaam)) {
					level = 3;
				} else {
					grand2parent = grand1parent.getParentItem();
					if (grand2parent.getText().equals(runnaam)) {
						level = 4;
					} else {
						grand3parent = grand2parent.getParentItem();
						if (grand3parent.getText().equals(runnaam)) {
							level = 5;
						} else {
							grand4parent = grand3parent.getParentItem();
							if (grand4parent.getText().equals(runnaam)) {
								// Only five steps up are checked; if none of them matches the run
								// name, the level stays 1.
								level = 6;
							}
						}
					}
				}
			}
		}
		LOG.debug("Level = : " + level);
		// Stored before the switch, so that doSelecteerTreeItem can work out the same depth after
		// update rebuilds the tree.
		TApplication.getInstance().setCurrentLevel(level);

		// populateTree builds items down to level 5 only, so the switch has no case 6.
		switch (level) {
		case 1:
			// Run
			final TRun run = TModel.getinstance().getSelRun();
			_selectedPage = _pageRunTreeNode;
			_selectedPage.setControler(run);
			break;
		case 2:
			// Run - Deelnemer, Categorie, Groep, StartGroep
			TRun run1;
			run1 = TModel.getinstance().getSelRun();
			// Section labels carry a count, for example "categorieen (4)", so they are matched
			// with contains; none of the four words contains another, so the order of the tests
			// does not matter.
			if (t.getText().contains("categorieen")) {
				_selectedPage = _pageCategorie;
				_selectedPage.setControler(run1);
			} else if (t.getText().contains("startgroepen")) {
				_selectedPage = _pageStartGroepBijRun;
				_selectedPage.setControler(run1);
			} else if (t.getText().contains("groepnamen")) {
				_selectedPage = _pageGroepNaamBijRun;
				_selectedPage.setControler(run1);
			} else if (t.getText().contains("deelnemers")) {
				_selectedPage = _pageDeelnemerBijRun;
				_selectedPage.setControler(run1);
			}
			break;
		case 3:
			// Run - Categorie - Deelnemer, Groep, StartGroep
			run1 = TModel.getinstance().getSelRun();
			if (parent.getText().contains("categorieen")) {
				TCategorie cat;
				// A category item's text is its code, as set in populateCat, so the text is passed
				// with the run id to loadCategorieByCode.
				cat = CategorieService.getinstance().loadCategorieByCode(run1.get_run_id(), t.getText());

				// level 3 = categorie
				_selectedPage = _pageCategorieTreeNode;
				_selectedPage.setControler(cat);

				// positie in de lijst met categorieen bepalen en bewaren
				List<TCategorie> catlist = TModel.getinstance().getCatlist();
				// indexOf gives the category's position in the model list, which is also its
				// position under the categorieen item because populateRun adds categories in list
				// order; doSelecteerTreeItem reads it back with getItem. A result of -1 means the
				// loaded object is not in the list.
				int volgnr = catlist.indexOf(cat);
				TApplication.getInstance().setCurrentIndexCat(volgnr);
			} else if (parent.getText().contains("startgroepen")) {
				TStartGroep sg;
				// Start group items are labelled with their description, so the lookup is by that
				// text.
				sg = StartgroepService.getinstance().loadStartGroepByOmschrijving(run1, t.getText());

				// level 3 = startgroep
				_selectedPage = _pageStartGroepTreeNode;
				_selectedPage.setControler(sg);

				// positie in de lijst met startgroepen bepalen en bewaren
				List<TStartGroep> sglist = TModel.getinstance().getStartgroeplist();
				int volgnr = sglist.indexOf(sg);
				TApplication.getInstance().setCurrentIndexStartGroep(volgnr);
			} else if (parent.getText().contains("groepnamen")) {
				TGroep gr;
				// Group items are labelled with get_groep_oms, and that text is what is passed
				// here as the name to look up.
				gr = GroepService.getinstance().loadGroepByNaam(run1, t.getText());

				// level 3 = groep
				_selectedPage = _pageGroepNaamTreeNode;
				_selectedPage.setControler(gr);

				// positie in de lijst met groepen bepalen en bewaren
				List<TGroep> grplist = TModel.getinstance().getGroeplist();
				int volgnr = grplist.indexOf(gr);
				TApplication.getInstance().setCurrentIndexGroep(volgnr);
			}

			break;
		case 4:
			// Run - Categorie - Deelnemer, Groep, StartGroep
			run1 = TModel.getinstance().getSelRun();
			// Level 4 exists only under a category item, so the parent is the category and its
			// text is the code to load. Its index is saved as well, so that a rebuild can reach
			// the category item.
			TCategorie cat;
			cat = CategorieService.getinstance().loadCategorieByCode(run1.get_run_id(), parent.getText());

			// positie in de lijst met categorieen bepalen en bewaren
			List<TCategorie> catlist = TModel.getinstance().getCatlist();
			int volgnr = catlist.indexOf(cat);
			TApplication.getInstance().setCurrentIndexCat(volgnr);

			// level 4: categorie -> deelnemers, groepen, startgroepen
			if (t.getText().contains("startgroepen")) {
				_selectedPage = _pageStartGroep;
				_selectedPage.setControler(cat);
			} else if (t.getText().contains("groepnamen")) {
				_selectedPage = _pageGroepNaamBijCategorie;
				_selectedPage.setControler(cat);
			} else if (t.getText().contains("deelnemers")) {
				_selectedPage = _pageDeelnemerBijCategorie;
				_selectedPage.setControler(cat);
			}
			break;
		// At level 5 the parent is a section under a category, and the category is one step
		// further up. Its index is stored before branching, so that a rebuild can reach the
		// category item before going into the section.
		case 5:
			// Run - Categorie - Deelnemer, Groep, StartGroep
			run1 = TModel.getinstance().getSelRun();

			// positie in de lijst met categorieen bepalen en bewaren
			cat = CategorieService.getinstance().loadCategorieByCode(run1.get_run_id(), parent.getParentItem().getText());
			catlist = TModel.getinstance().getCatlist();
			int catvolgnr = catlist.indexOf(cat);
			TApplication.getInstance().setCurrentIndexCat(catvolgnr);

			if (parent.getText().contains("startgroepen")) {
				TStartGroep sg;
				sg = StartgroepService.getinstance().loadStartGroepByOmschrijving(run1, t.getText());

				// level 5 = startgroep
				_selectedPage = _pageStartGroepTreeNode;
				_selectedPage.setControler(sg);

				// positie in de lijst met startgroepen bepalen en bewaren
				List<TStartGroep> sglist = TModel.getinstance().getStartgroeplist();
				// The saved index is taken from the run-wide start group list, as at level 3.
				volgnr = sglist.indexOf(sg);
				TApplication.getInstance().setCurrentIndexStartGroep(volgnr);
			} else if (parent.getText().contains("groepnamen")) {
				TGroep gr;
				gr = GroepService.getinstance().loadGroepByNaam(run1, t.getText());

				// level 5 = groep
				_selectedPage = _pageGroepNaamTreeNode;
				_selectedPage.setControler(gr);

				// positie in de lijst met groepen bepalen en bewaren
				List<TGroep> grplist = TModel.getinstance().getGroeplist();
				volgnr = grplist.indexOf(gr);
				TApplication.getInstance().setCurrentIndexGroep(volgnr);
			} else if (parent.getText().contains("deelnemers")) {
				_selectedPage = _pageDeelnemerBijCategorie;
				_selectedPage.setControler(cat);
			}
			break;

		default:
			break;
		}

		if (_selectedPage == null) {
			LOG.debug("selected page is null");
		} else {
			// The page's show is called first, then its root container becomes topControl; the
			// stack layout only applies the change once layout is called on _baseContainerB.
			_selectedPage.show();
			_stacklayout.topControl = _selectedPage.getRootContainer1();
			_baseContainerB.layout();

			// The current page is stored in TApplication next to the level and the indices set
			// above.
			TApplication.getInstance().setCurrentPage(_selectedPage);
		}
	}

	@Override
	public void update(ISubject controler) {
		LOG.debug("Pageverkenner: update ");
		populateTree(_tree1);
		selecteerTreeItem();
		_tree1.setFocus();
		// setSelection on a Tree sends no Selection event, so restoring the highlight does not run
		// OnClickTreeView again.
		_tree1.setSelection(_itemSelected);
	}

	/**
	 * An exception from an index that does not fit the rebuilt tree, such as -1 from indexOf, is
	 * only logged. _itemSelected then keeps the run item assigned at the start of
	 * doSelecteerTreeItem.
	 */
	public void selecteerTreeItem() {
		LOG.debug("Pageverkenner: selecteer tree item ");
		try {
			doSelecteerTreeItem();
		} catch (final Exception e) {
			LOG.debug(e.getMessage());
		}
	}

	public void doSelecteerTreeItem() {
		// Default target, which stays selected when no case or branch below matches or a later
		// getItem fails.
		_itemSelected = _tree1.getItem(0);
		TreeItem selrun;
		int level = TApplication.getInstance().getCurrentLevel();
		LOG.debug("Level = " + level);
		// The stored click level counts the run item as 1; the cases below count one deeper.
		switch (level + 1) {
		case 1:
			// dit is level 1, je hebt de eerste selecteren
			_itemSelected = _tree1.getItem(0);
			break;
		case 2:
			// dit is level 2, je hebt het item van de selected run nodig
			// The tree is read back by position, using indices saved on click. Under the run item
			// the children are categorieen 0, startgroepen 1, groepnamen 2, deelnemers 3, in the
			// order populateRun adds them.
			_itemSelected = _tree1.getItem(0);
			break;
		case 3:
			// dit is level 3, je hebt een item onder de selected run nodig
			selrun = _tree1.getItem(0);
			// Click level 2 chose one of these four pages, so the page class tells which run
			// section was clicked.
			if (_selectedPage instanceof PageCategorieBijRun) {
				_itemSelected = selrun.getItem(0);
			} else if (_selectedPage instanceof PageStartGroepBijRun) {
				_itemSelected = selrun.getItem(1);
			} else if (_selectedPage instanceof PageGroepNaamBijRun) {
				_itemSelected = selrun.getItem(2);
			} else if (_selectedPage instanceof PageDeelnemerBijRun) {
				_itemSelected = selrun.getItem(3);
			}
			break;
		case 4:
			// dit is level 4, je hebt het item onder een categorie nodig
			selrun = _tree1.getItem(0);
			// Click level 3 chose a tree-node page, and the saved list index picks the child of
			// the matching section; category index 2, for example, gives the third category under
			// categorieen.
			if (_selectedPage instanceof PageCategorieTreeNode) {
				int catvolgnr = TApplication.getInstance().getCurrentIndexCat();
				_itemSelected = selrun.getItem(0).getItem(catvolgnr);
			} else if (_selectedPage instanceof PageStartGroepTreeNode) {
				int sgvolgnr = TApplication.getInstance().getCurrentIndexStartGroep();
				_itemSelected = selrun.getItem(1).getItem(sgvolgnr);
			} else if (_selectedPage instanceof PageGroepNaamTreeNode) {
				int volgnr = TApplication.getInstance().getCurrentIndexGroep();
				_itemSelected = selrun.getItem(2).getItem(volgnr);
			}
			break;
		case 5:
			// dit is level 5, je hebt een item onder de categorie nodig
			selrun = _tree1.getItem(0);
			int catvolgnr = TApplication.getInstance().getCurrentIndexCat();
			// The category item is reached first by its saved index. Its sections are startgroepen
			// at 0, groepnamen at 1 only for group runs, and deelnemers last, so taking the last
			// child covers both layouts: with 2 children deelnemers is at 1, with 3 at 2.
			TreeItem selcat = selrun.getItem(0).getItem(catvolgnr);
			if (_selectedPage instanceof PageStartGroepBijCategorie) {
				_itemSelected = selcat.getItem(0);
			} else if (_selectedPage instanceof PageGroepNaamBijCategorie) {
				_itemSelected = selcat.getItem(1);
			} else if (_selectedPage instanceof PageDeelnemerBijCategorie) {
				_itemSelected = selcat.getItem(selcat.getItemCount() - 1);
			}
			break;
		case 6:
			// dit is level 6, je hebt een item onder de categorie nodig
			selrun = _tree1.getItem(0);
			catvolgnr = TApplication.getInstance().getCurrentIndexCat();
			selcat = selrun.getItem(0).getItem(catvolgnr);
			// Click level 5 stored the category index and a start group or group index; these are
			// followed down through the category's first or second section.
			if (_selectedPage instanceof PageStartGroepTreeNode) {
				int volgnr = TApplication.getInstance().getCurrentIndexStartGroep();
				_itemSelected = selcat.getItem(0).getItem(volgnr);
			} else if (_selectedPage instanceof PageGroepNaamTreeNode) {
				int volgnr = TApplication.getInstance().getCurrentIndexGroep();
				_itemSelected = selcat.getItem(1).getItem(volgnr);
			} else if (_selectedPage instanceof PageDeelnemerBijCategorie) {
				_itemSelected = selcat.getItem(2);
			}
			break;

		default:
			break;
		}
	}

	void createTreeView(Composite parent) {
		// Without SWT.MULTI at most one item is selected, so the listener takes the first entry of
		// the selection as the clicked item.
		_tree1 = new Tree(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		_tree1.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				_itemSelected = _tree1.getSelection()[0];
				OnClickTreeView(_itemSelected);
			}

		});
	}

	void setItemText(TreeItem item, String node) {
		item.setText(node);
	}

	/**
	 * Only the first top-level item is disposed, which in SWT removes its whole subtree; the tree
	 * only ever holds that one top-level item, so this clears it before the rebuild.
	 */
	public void populateTree(Tree tree) {
		LOG.debug("Pageverkenner: populateTree ");
		// Redraw is switched off during the rebuild so the tree is not repainted for every item
		// added, and it is switched back on at the end.
		tree.setRedraw(false);

		TreeItem root = null;

		if (tree.getItemCount() > 0) {
			root = tree.getItem(0);
			if (root != null) {
				root.dispose(); // delete old info first
			}
		}

		final Image imageRun = TApplication.getInstance().getImage(6);

		root = new TreeItem(tree, 0);
		root.setImage(imageRun);
		// The run item's text is the run name, the value doOnClickTreeView compares ancestors with
		// to find the depth.
		setItemText(root, TModel.getinstance().getSelRun().get_run_naam());
		populateRun(root, TModel.getinstance().getSelRun());

		// meteen open gooien
		tree.getItems()[0].setExpanded(true);
		tree.getItems()[0].getItems()[0].setExpanded(true);
		if (tree.getItems()[0].getItems()[0].getItems().length > 0) {
			tree.getItems()[0].getItems()[0].getItems()[0].setExpanded(true);
		}

		tree.setRedraw(true);
	}

	/**
	 * Each section label shows the size of its TModel list in parentheses. Categories, start
	 * groups and groups get one child item per list entry, added in list order, while the
	 * deelnemers section gets no children.
	 */
	public void populateRun(TreeItem root, TRun run) {
		TApplication.getInstance().getImage(6);
		final Image imageCats = TApplication.getInstance().getImage(3);
		final Image imageDeelnemers = TApplication.getInstance().getImage(10);
		final Image imageStartgroepen = TApplication.getInstance().getImage(12);
		final Image imageGroepnamen = TApplication.getInstance().getImage(8);

		// populate categories item
		TreeItem itemCats = new TreeItem(root, 0);
		itemCats.setImage(imageCats);
		setItemText(itemCats, "categorieen (" + TModel.getinstance().getCatlist().size() + ")");

		final List<TCategorie> cats = TModel.getinstance().getCatlist();
		for (TCategorie cat : cats) {
			populateCat(itemCats, cat);
		}

		// populate startgroepen item
		TreeItem itemSGS = new TreeItem(root, 0);
		itemSGS.setImage(imageStartgroepen);
		setItemText(itemSGS, "startgroepen (" + TModel.getinstance().getStartgroeplist().size() + ")");

		final List<TStartGroep> sgl = TModel.getinstance().getStartgroeplist();
		for (TStartGroep sg : sgl) {
			populateStartGroep(itemSGS, sg);
		}

		// populate groepnamen item
		itemSGS = new TreeItem(root, 0);
		itemSGS.setImage(imageGroepnamen);
		setItemText(itemSGS, "groepnamen (" + TModel.getinstance().getGroeplist().size() + ")");

		final List<TGroep> grl = TModel.getinstance().getGroeplist();
		for (TGroep gr : grl) {
			populateGroep(itemSGS, gr);
		}

		// populate deelnemers item
		TreeItem itemDeelnemers = new TreeItem(root, 0);
		itemDeelnemers.setImage(imageDeelnemers);
		setItemText(itemDeelnemers, "deelnemers (" + TModel.getinstance().getDeelnemerlist().size() + ")");

	}

	/**
	 * Builds a category item labelled with its code and places its sections below it. The
	 * groepnamen section is added only when get_groepsrun is true, so the deelnemers section ends
	 * up at index 1 or 2.
	 */
	public void populateCat(TreeItem parent, TCategorie cat) {
		final Image imageCat = TApplication.getInstance().getImage(4);
		final Image imageStartGroepen = TApplication.getInstance().getImage(12);
		final Image imageDeelnemers = TApplication.getInstance().getImage(10);
		final Image imageGroepnamen = TApplication.getInstance().getImage(8);

		// populate cat item
		TreeItem itemCat = new TreeItem(parent, 0);
		itemCat.setImage(imageCat);
		setItemText(itemCat, cat.get_cat_code());

		// populate startgroepen item
		TreeItem itemStartGroepen = new TreeItem(itemCat, 0);
		itemStartGroepen.setImage(imageStartGroepen);
		final List<TStartGroep> sgl = TModel.getinstance().getStartGroepListBijCat(cat);
		setItemText(itemStartGroepen, "startgroepen (" + sgl.size() + ")");

		for (TStartGroep sg : sgl) {
			populateStartGroep(itemStartGroepen, sg);
		}

		if (cat.get_groepsrun()) {
			// populate groepen item
			final List<TGroep> grplist = TModel.getinstance().getGroepListBijCat(cat);
			TreeItem itemGroepen = new TreeItem(itemCat, 0);
			itemGroepen.setImage(imageGroepnamen);
			setItemText(itemGroepen, "groepnamen (" + grplist.size() + ")");

			for (TGroep gr : grplist) {
				populateGroep(itemGroepen, gr);
			}
		}

		// populate deelnemers
		TreeItem itemDeelnemers = new TreeItem(itemCat, 0);
		itemDeelnemers.setImage(imageDeelnemers);
		final List<TDeelnemer> deelnemers = TModel.getinstance().getDeelnemerListBijCat(cat);
		setItemText(itemDeelnemers, "deelnemers (" + deelnemers.size() + ")");
	}

	/**
	 * The description is both the label and the key that doOnClickTreeView uses to load the start
	 * group again.
	 */
	public void populateStartGroep(TreeItem parent, TStartGroep sg) {
		final Image imageStartGroep = TApplication.getInstance().getImage(12);

		TreeItem itemStartGroep = new TreeItem(parent, 0);
		itemStartGroep.setImage(imageStartGroep);
		setItemText(itemStartGroep, sg.get_omschrijving());
	}

	/**
	 * The label comes from get_groep_oms and is the text later passed to loadGroepByNaam when the
	 * item is clicked.
	 */
	public void populateGroep(TreeItem parent, TGroep grp) {
		final Image imageGroep = TApplication.getInstance().getImage(9);

		TreeItem itemGroep = new TreeItem(parent, 0);
		itemGroep.setImage(imageGroep);
		setItemText(itemGroep, grp.get_groep_oms());
	}
}
