/*
 * Shows the start groups of the selected run in a table and offers buttons to add, add in bulk,
 * edit, delete and open help. Adding and editing each open a modal detail page on a new shell,
 * pass it a TStartGroep as its controller, and act only when that page reports a positive result.
 * All reads and writes go through the shared TModel start-group map, keyed by start-group id. The
 * table text in column 1 is used as that key to find the group behind a row. After inserts, update
 * reloads the model and rebuilds the table, while edits and deletes patch the affected rows in
 * place.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.StartgroepService;

public class PageStartGroepBijRun extends PageStartGroepBijCategorie {

	/**
	 * Created in createWidgets_new, which must run before refreshPage, editEntry or
	 * update_na_delete use it.
	 */
	private Table _tableOverzicht;
	public static final String PAGENAME = "Startgroep";

	private static Logger logger = Logger.getLogger(PageStartGroepBijRun.class);
	/**
	 * Filled only by notifyTreeView, with the first ancestor page that is not a run or category
	 * tree node.
	 */
	private IPage _pageDeelnemer;
	private Header _header;
	private Composite _actionGroup;
	
	/**
	 * Width hint for the left button row, shared by the five buttons laid out in equal columns.
	 */
	private static final int GROUP_WIDTH = 800;

	public PageStartGroepBijRun(IPage parentPage) {
		super(parentPage);

		setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new() {

		Composite c = new Composite(getRootContainer1(), SWT.BORDER);
		c.setLayout(new GridLayout(1, true));
	
		// Placeholder caption; refreshPage replaces it with one that ends in the selected run's
		// name.
		_header = new Header("SBN: Overzicht startgroepen bij run.", c);

		// MULTI lets several rows be selected at once, which the Delete button passes whole to
		// deleteEntries.
		int style = SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION;
		_tableOverzicht = new Table(c, style);
		_tableOverzicht.setHeaderVisible(true);
		_tableOverzicht.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(data);

		ToonColumnsOpListView(_tableOverzicht);

		// Default selection (Enter or double-click on a row) opens the editor for the first
		// selected row only, even when several are selected.
		_tableOverzicht.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				TableItem[] items = _tableOverzicht.getSelection();
				if (items.length > 0) {
					editEntry(items[0]);
				}
			}
		});

		_tableOverzicht.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
				TableItem[] items = _tableOverzicht.getSelection();
				if (items.length > 0) {
				}
			}
		});

		_tableOverzicht.addListener(SWT.KeyUp, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] items = _tableOverzicht.getSelection();
				if (items.length > 0) {
				}
			}
		});

		createActionGroup(c);

		return c;
	}

	public void createActionGroup(Composite parent) {
		_actionGroup = new Composite(parent, SWT.NONE);

		Image imgAdd = TApplication.getInstance().getImage(23);
		Image imgDelete = TApplication.getInstance().getImage(24);
		
		// Two columns: the fixed-width button row on the left and a filling composite on the
		// right.
		_actionGroup.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		_actionGroup.setLayoutData(gd);

		Composite left = new Composite(_actionGroup, SWT.NONE);
		// Five equal columns, one per button created below.
		GridLayout layout_left = new GridLayout(5, true);
		left.setLayout(layout_left);
		GridData gridData = new GridData();
		gridData.widthHint = GROUP_WIDTH;
		left.setLayoutData(gridData);

		Composite right = new Composite(_actionGroup, SWT.NONE);
		GridLayout layout_right = new GridLayout(1, true);
		right.setLayout(layout_right);
		GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
		right.setLayoutData(gd_right);

		// BUtton Insert
		Button add_quick = new Button(left, SWT.PUSH);
		add_quick.setText("Aanmaken");
		add_quick.setToolTipText("Voeg meerdere startgroepen toe op basis van grootte.");
		add_quick.setImage(imgAdd);
		add_quick.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add_quick.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertEntryQuick(); // verwijs door
			}
		});

		// BUtton Insert
		Button add = new Button(left, SWT.PUSH);
		add.setText("Voeg toe");
		add.setToolTipText("Voeg een enkele startgroep toe");
		add.setImage(imgAdd);
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertEntry(); // verwijs door
			}
		});
		
		// BUtton Delete
		Button del = new Button(left, SWT.PUSH);
		del.setText("Delete");
		del.setToolTipText("Verwijder de geselecteerde startgroepen");
		del.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		del.setImage(imgDelete);
		del.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = getTableOverzicht().getSelection();
				deleteEntries(items); // verwijs door
			}
		});
		
		// BUtton Edit
		Button edt = new Button(left, SWT.PUSH);
		edt.setText("Wijzig");
		edt.setToolTipText("Wijzig een startgroep");
		edt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		edt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = getTableOverzicht().getSelection();
				if (items.length > 0) {
					editEntry(items[0]); // verwijs door
				}
			}
		});
		
		// BUtton Help
		Button help = new Button(left, SWT.PUSH);
		help.setText("Help");
		help.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// This second setLayoutData replaces the fill data set just above, so the Help button
		// keeps a fixed 120-pixel width hint.
		GridData gdHelp = new GridData();
		gdHelp.widthHint = 120;
		help.setLayoutData(gdHelp);
		help.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String url = "http://help.example/index.php?title=Uvp_startgroepen";
				Program.launch(url);
			}
		});
	}

	/**
	 * Reloads the whole model before redrawing, so groups written by a detail page or service show
	 * up in the table.
	 */
	@Override
	public void update(ISubject controler) {
		logger.debug("update startgroep");
		
		// model opnieuw laden
		TModel.getinstance().refreshModel();
		
		refreshPage();
	}
	
	/**
	 * Requires a selected run, because its name goes into the caption.
	 */
	public void refreshPage() {
		logger.debug("update startgroep");
		TRun run = TModel.getinstance().getSelRun();
		_header.setCaption("SBN: Overzicht startgroepen bij run: "+run.get_run_naam());
		
		Map <String, TStartGroep> groepen= TModel.getinstance().getStartgroepmap();
		// The map has no useful order, so its values are copied to a list and sorted by
		// TStartGroep's natural order before being shown.
		List <TStartGroep> sglist = new ArrayList <TStartGroep> (groepen.values());
		Collections.sort(sglist);
		ToonStartGroepenOpListView(_tableOverzicht,sglist);
	}

	@Override
	public void update_na_delete(TableItem item) {
		// The row index must be looked up while the item is still alive; dispose afterwards
		// invalidates it.
		_tableOverzicht.remove(_tableOverzicht.indexOf(item));
		item.dispose();
	}

	/**
	 * Builds an empty group tied to the controller run and opens the single-group detail page in
	 * insert mode.
	 */
	@Override
	public void insertEntry() {
		TRun run = (TRun)getControler();
		
		// sanity check: you need categories to be able to add startgroepen
		Map catMap = CategorieService.getinstance().loadCategorieenBijRun(run);
		// Without categories the detail page would have nothing to offer in its category combo, so
		// the user is told to add them first.
		if (catMap.isEmpty()) {
			TApplication.getInstance().toonMelding("Voeg eerst categorieen toe");
			return;
		}
		
		TStartGroep sg = new TStartGroep();
		sg.set_run_id(run.get_run_id());
		
		IPage detailpage = new PageStartGroepDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(sg);
		detailpage.openShell(SWT.INSERT);

		if (detailpage.getRes()) {
			// The group is stored under the id it holds after the dialog, before update reloads
			// the model.
			TModel.getinstance().getStartgroepmap().put(sg.get_startgroep_id(),sg);

			update(run);
			notifyTreeView();	
			
		}		
	}
	
	/**
	 * Same flow as insertEntry, but with the quick page that creates several groups at once.
	 */
	public void insertEntryQuick() {
		TRun run = (TRun)getControler();

		// sanity check: you need categories to be able to add startgroepen
		Map catMap = CategorieService.getinstance().loadCategorieenBijRun(run);
		if (catMap.isEmpty()) {
			TApplication.getInstance().toonMelding("Voeg eerst categorieen toe");
			return;
		}

		TStartGroep sg = new TStartGroep();
		sg.set_run_id(run.get_run_id());
		
		IPage detailpage = new PageStartGroepDetailQuick(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(sg);
		detailpage.openShell(SWT.INSERT);

		// The new groups are not put into the map here; they appear only through update, which
		// reloads the model.
		if (detailpage.getRes()) {
			update(run);
			notifyTreeView();	
		}		
	}

	@Override
	public void editEntry(TableItem item) {
		// Column 1 of the row holds the map key; a row whose text is not a key yields null here.
		TStartGroep sg = TModel.getinstance().getStartgroepmap().get(item.getText(1));

		// The modal dialog takes the focus, so the row index is saved now to restore the selection
		// afterwards.
		int selindex = _tableOverzicht.getSelectionIndex(); //voor focus reset

		IPage detailpage = new PageStartGroepDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(sg);
		// The value -1 marks edit mode, which the detail page checks against SWT.INSERT.
		detailpage.openShell(-1);

		//zet inhoud juiste regel in table + zet focus terug
		if (detailpage.getRes()) {
			// Only this row's text is rewritten from the changed group, so the table is not
			// rebuilt and other rows keep their order.
			sg.getContent(item);
			_tableOverzicht.forceFocus();
			_tableOverzicht.setSelection(selindex);
		}
		
	}

	@Override
	public void deleteEntries(TableItem[] selected) {
		// One confirmation covers all selected rows; anything but Yes leaves everything untouched.
		MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Wilt u alle geselecteerde startgroepen verwijderen ?");
		int choice = box.open();

		if (choice != SWT.YES) {
			return;
		}

		// For each row, the group is deleted through the service, then removed from the model map,
		// then its table row is disposed, in that order.
		for (TableItem item : selected) {
			TStartGroep sg = TModel.getinstance().getStartgroepmap().get(item.getText(1));
			StartgroepService.getinstance().saveDelete(sg);
			TModel.getinstance().getStartgroepmap().remove(sg.get_startgroep_id());

			update_na_delete(item);
		}
		
		notifyTreeView();
		
	}

	@Override
	public void notifyTreeView() {
		// Climbs from the parent page past at most one run tree node and then at most one category
		// tree node, in that order.
		_pageDeelnemer = getParentPage();
		
		if (_pageDeelnemer instanceof PageRunTreeNode) {
			_pageDeelnemer = _pageDeelnemer.getParentPage();
		}
		if (_pageDeelnemer instanceof PageCategorieTreeNode) {
			_pageDeelnemer = _pageDeelnemer.getParentPage();
		}
	}

	@Override
	public Table getTableOverzicht() {
		return _tableOverzicht;
	}

}
