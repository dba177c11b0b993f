/*
 * Shows the groups registered under one category in a sortable table and lets the user add, edit
 * and delete them. update receives the category as controller, stores it and reloads the rows from
 * the model. Adding and editing open a PageGroepNaamDetail dialog on the main shell, and an edit
 * is written back to the row and the model's group map only when the dialog reports success. Rows
 * are matched to groups through the hidden group id column, which serves as the key into that map.
 */
package pelnerix.uvp.gui;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.GroepService;

public class PageGroepNaamBijCategorie extends AbstractPage {
	private Table _tableOverzicht;
	public static final String PAGENAME = "Groepnaam";
	private static Logger logger = Logger.getLogger(PageGroepNaamBijCategorie.class);
	private Header _header;
	private int _selectedIndex = 0;
	public static final int COL_IMAGE = 0;
	/**
	 * The id column is given width 0 below, so it is invisible but still holds the key used by
	 * editEntry and deleteEntries to find the group in the model map.
	 */
	public static final int COL_GROEPID = 1;
	public static final int COL_CATCODE = 2;
	public static final int COL_GROEPNAAM = 3;
	public static final int COL_STARTNUMMER = 4;

	public PageGroepNaamBijCategorie(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new() {
		Composite c = new Composite(getRootContainer1(), SWT.BORDER);
		c.setLayout(new GridLayout(1, true));

		_header = new Header("SBN: Overzicht startgroepen bij run.", c);

		int style = SWT.BORDER | SWT.FULL_SELECTION;

		_tableOverzicht = new Table(c, style);
		_tableOverzicht.setHeaderVisible(true);
		_tableOverzicht.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(data);
		this.ToonColumnsOpListView(_tableOverzicht);

		_tableOverzicht.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) { // wordt alleen
																	// opgeroepen
																	// als je
																	// dubbelklik.
				TableItem[] items = _tableOverzicht.getSelection();
				if (items.length > 0) {
					// Only the first selected row is edited, even when several rows are selected.
					editEntry(items[0]);
				}
			}
		});

		_tableOverzicht.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {}

			@Override
			public void mouseDown(MouseEvent e) {}

			@Override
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

		new ActionGroup(c, this);
		return c;

	}

	@Override
	public void update(ISubject controler) {
		logger.debug("update groepnaam");
		// The controller passed in must be a TCategorie; any other subject fails this cast.
		TCategorie cat = (TCategorie) controler;
		setControler(cat);
		_header.setCaption("SBN: Overzicht groepnamen bij categorie: " + cat.get_cat_oms());
		List<TGroep> groepList = TModel.getinstance().getGroepListBijCat(cat);
		ToonGroepNamenOpListView(_tableOverzicht, groepList);
	}

	public int getSelectedIndex() {
		return _selectedIndex;
	}

	public void setSelectedIndex(int index) {
		_selectedIndex = index;
	}

	public void update_na_delete(TableItem item) {
		_tableOverzicht.remove(_tableOverzicht.getSelectionIndex());
		item.dispose();
	}

	public void ToonColumnsOpListView(Table table) {

		TableColumn[] cols = table.getColumns();
		for (TableColumn element : cols) {
			element.dispose();
		}
		@SuppressWarnings("unused")
		TableColumn column;

		for (int i = 0; i < 5; i++) {
			column = new TableColumn(table, SWT.NONE);
			column.setWidth(100);

			// The loop index is copied into a final local so that each header listener sorts by
			// its own column.
			final int columnIndex = i;
			column.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {

					// Sorts by the clicked column using the type code stored for it in
					// getColDataTypes, which is filled in below.
					sort(columnIndex, getTableOverzicht(), getColDataTypes(), false);
				}
			});

		}

		table.getColumn(COL_IMAGE).setText(""); // seperator
		table.getColumn(COL_IMAGE).setWidth(20);
		getColDataTypes()[COL_IMAGE] = 2;

		table.getColumn(COL_GROEPID).setText("groep_id");
		table.getColumn(COL_GROEPID).setWidth(0);
		getColDataTypes()[COL_GROEPID] = 2;

		table.getColumn(COL_CATCODE).setText("cat_code");
		table.getColumn(COL_CATCODE).setWidth(100);
		getColDataTypes()[COL_CATCODE] = 1;

		table.getColumn(COL_GROEPNAAM).setText("groepnaam");
		getColDataTypes()[COL_GROEPNAAM] = 1;
		table.getColumn(COL_GROEPNAAM).setWidth(200);

		table.getColumn(COL_STARTNUMMER).setText("startnummer");
		// No width is set here, so this column keeps the 100 given in the loop.
		getColDataTypes()[COL_STARTNUMMER] = 2;
	}

	public void ToonGroepNamenOpListView(Table table, List<TGroep> groeplist) {
		// Redraw is turned off while the rows are rebuilt and turned back on at the end, so the
		// table repaints once.
		table.setRedraw(false);

		for (TableItem element : table.getItems()) {
			element.dispose();
		}

		TableItem item;
		TGroep grp;

		int count = 0;
		for (Iterator<TGroep> iterator = groeplist.iterator(); iterator.hasNext();) {
			item = new TableItem(table, SWT.NONE);
			// Every other row, starting with the first, gets the application's alternate
			// background colour.
			if (count % 2 == 0) {
				item.setBackground(TApplication.getInstance().getColor(1));
			}
			grp = (TGroep) iterator.next();
			grp.getContent(item);
			count++;
			// The group object is attached to its row as well, next to the id stored in the hidden
			// column.
			item.setData(grp);

		} // end loop

		table.setRedraw(true);

	} // end methode

	@Override
	public void insertEntry() {
		TCategorie cat = (TCategorie) getControler();
		TGroep g = new TGroep();
		// A new group starts with only the run and category of the current category set; the
		// dialog fills in the rest.
		g.set_run_id(cat.getsql_run_id());
		g.setCatid(cat.get_cat_id());
		IPage detailpage = new PageGroepNaamDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(g); // controler this wordt later geset als er
									// een update komt.
		detailpage.openShell(16777225); // insert, dus alle velden enablen
		// The whole list is reloaded from the model after the dialog closes, whatever the user
		// chose there.
		update(cat);
		notifyTreeView();
	}

	@Override
	public void editEntry(TableItem item) {
		// The group is looked up by the text of the hidden id column, so that text must match a
		// key in the model's group map.
		TGroep grp = TModel.getinstance().getGroepmap().get(item.getText(COL_GROEPID));

		// The selection index is saved before the dialog opens and restored afterwards, so the
		// edited row stays selected.
		int selindex = _tableOverzicht.getSelectionIndex();

		IPage detailpage = new PageGroepNaamDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(grp);
		detailpage.openShell(-1);

		if (true == detailpage.getRes()) {
			grp.getContent(item);
			TModel.getinstance().getGroepmap().put(grp.get_groep_id(), grp);
			notifyTreeView();
			_tableOverzicht.forceFocus();
			_tableOverzicht.setSelection(selindex);
		}
	}

	public void notifyTreeView() {

	}

	@Override
	public void deleteEntries(TableItem[] selected) {
		MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
		box.setText(UVP4j.getShell().getText()); // TODO evt nog centraliseren
		box.setMessage("Wilt u alle geselecteerde groepnamen verwijderen ?");
		// open blocks until the user answers and returns the pressed button, here SWT.YES or
		// SWT.NO.
		int choice = box.open();

		// Any other answer than Yes deletes nothing.
		if (choice == SWT.YES) {
			TGroep grp;
			for (TableItem item : selected) {
				// Each group is deleted through the service, removed from the model map by its
				// id, and then removed from the table.
				grp = TModel.getinstance().getGroepmap().get(item.getText(COL_GROEPID));
				GroepService.getinstance().saveDelete(grp);
				Map<String, TGroep> grpmap = TModel.getinstance().getGroepmap();
				grpmap.remove(grp.get_groep_id());
				update_na_delete(item);
			}
			notifyTreeView();
		}
	}

	@Override
	public Table getTableOverzicht() {
		return _tableOverzicht;
	}
}
