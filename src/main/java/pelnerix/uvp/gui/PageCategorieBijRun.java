/*
 * Lists the categories of the currently selected run in a sortable table and lets the user add,
 * edit and delete them through a PageCategorieDetail dialog. update reloads the model and then
 * calls refreshPage, which copies the model's category map into a sorted list, puts the run name
 * in the header and rebuilds every row. Each row carries the category id in a hidden column, and
 * editEntry and deleteSelectedCategories use that text to find the category in the map again. The
 * columns from ToonColumnsOpListView must exist before rows are filled, because each category's
 * getContent writes its values into the row.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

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
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.CategorieService;

public class PageCategorieBijRun extends AbstractPage{

	private Table _tableOverzicht;
	public static final String PAGENAME = "Categorie";
	private static Logger logger = Logger.getLogger(PageCategorieBijRun.class);
	private IPage _pageCategorieDetail;
	private IPage _pageDeelnemer;

	private Header _header;

	/**
	 * Column indices; ToonColumnsOpListView creates exactly nine columns, so these must stay
	 * within 0 to 8 and match the order in which headers are set.
	 */
	public static final int COL_IMAGE=0;
	public static final int COL_CATID=1;
	public static final int COL_CATCODE=2;
	public static final int COL_CATOMS=3;
	public static final int COL_STARTVAN=4;
	public static final int COL_STARTTM=5;
	public static final int COL_KOSTEN=6;
	public static final int COL_EXTRAKOSTEN=7;
	public static final int COL_SHIRT_KLEUR=8;

	public PageCategorieBijRun(IPage parentPage){
		super(parentPage);
		this.setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new(){

		Composite container = new Composite(this.getRootContainer1(), SWT.BORDER);
		// A single-column grid stacks the header, the table and the action group vertically.
		container.setLayout(new GridLayout(1 ,true ));

		_header=new Header("SBN: Overzicht categorieen bij run.",container);


		int style = SWT.BORDER|
				SWT.FULL_SELECTION;

		_tableOverzicht = new Table(container, style);
		_tableOverzicht.setHeaderVisible(true);
		_tableOverzicht.setLinesVisible(true);

		GridData data = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(data);

		// SWT reports a double-click or Enter on a row as default selection; only the first
		// selected row is opened for editing.
		_tableOverzicht.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				TableItem[] items =_tableOverzicht.getSelection();
				if (items.length>0){
					editEntry(items[0]);
				}
			}

		});

		_tableOverzicht.addMouseListener(new MouseListener(){

			public void mouseDoubleClick(MouseEvent e) {}

			public void mouseDown(MouseEvent e) {}

			public void mouseUp(MouseEvent e) {
				TableItem[] items =_tableOverzicht.getSelection();
				if (items.length>0){

				}}

		});


		ToonColumnsOpListView(_tableOverzicht);


		_tableOverzicht.addListener(SWT.KeyUp,new Listener(){
			public void handleEvent(Event event){
				TableItem[] items =_tableOverzicht.getSelection();
				if (items.length>0){};
			}
		});

		new ActionGroup(container,this);


		return container;
	}

	@Override
	public void update(ISubject controler){
		logger.debug("update categorie");
		// The model is refreshed first so that refreshPage reads the current category map rather
		// than a stale one.
		TModel.getinstance().refreshModel();
		refreshPage();
	}

	public void refreshPage(){
		// The map values are copied into a list because their order is not defined;
		// Collections.sort then orders them by TCategorie's own natural ordering.
		List<TCategorie> catlist=new ArrayList<TCategorie>(TModel.getinstance().getCatmap().values());
		Collections.sort(catlist);
		// Requires a selected run in the model; with none, reading its name fails.
		_header.setCaption("SBN: Overzicht categorieen bij run: "+TModel.getinstance().getSelRun().get_run_naam());
		ToonCatsOpListView(_tableOverzicht, catlist);

	}

	public void update_na_delete(TableItem item){
		_tableOverzicht.remove(_tableOverzicht.indexOf(item));
		item.dispose();
	}

	public void ToonColumnsOpListView(final Table table){
		TableColumn[] cols = table.getColumns();
		for (TableColumn element : cols) {
			element.dispose();
		}

		// Each column starts 150 wide and is resized below; columnIndex is a final copy of i so
		// every header's listener sorts by its own column.
		for (int i=0;i<9;i++){
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setWidth(150);
			final int columnIndex = i;
			column.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					sort(columnIndex,_tableOverzicht,getColDataTypes(), false);
				}
			});
		}


		// the id column is hidden; its text is the key into the category map
		table.getColumn(COL_CATID).setText("cat id");table.getColumn(COL_CATID).setWidth(0); getColDataTypes()[COL_CATID]=1;
		// The codes stored in getColDataTypes are read by sort to decide how each column's values
		// are compared.
		table.getColumn(COL_IMAGE).setText("");table.getColumn(COL_IMAGE).setWidth(25); getColDataTypes()[COL_IMAGE]=2;
		table.getColumn(COL_CATCODE).setText("cat_code");table.getColumn(COL_CATCODE).setWidth(90);getColDataTypes()[COL_CATCODE]=1;
		table.getColumn(COL_CATOMS).setText("cat_omschrijving");getColDataTypes()[COL_CATOMS]=1;table.getColumn(COL_CATOMS).setWidth(200);
		table.getColumn(COL_STARTVAN).setText("startvan");table.getColumn(COL_STARTVAN).setWidth(90);getColDataTypes()[COL_STARTVAN]=2;
		table.getColumn(COL_STARTTM).setText("starttm");table.getColumn(COL_STARTTM).setWidth(90);getColDataTypes()[COL_STARTTM]=2;
		table.getColumn(COL_KOSTEN).setText("kosten");table.getColumn(COL_KOSTEN).setWidth(90);getColDataTypes()[COL_KOSTEN]=2;
		table.getColumn(COL_EXTRAKOSTEN).setText("extrakosten");table.getColumn(COL_EXTRAKOSTEN).setWidth(90);getColDataTypes()[COL_EXTRAKOSTEN]=2;
		table.getColumn(COL_SHIRT_KLEUR).setText("shirt_kleur");getColDataTypes()[COL_SHIRT_KLEUR]=1;table.getColumn(COL_SHIRT_KLEUR).setWidth(150);

	}

	public void ToonCatsOpListView(Table table, Collection<TCategorie> cats){
		// Redraw is suspended while all rows are disposed and recreated, so the table is repainted
		// once instead of once per row.
		table.setRedraw(false);

		TableItem[] items = table.getItems();
		for (TableItem element : items) {
			element.dispose();
		}

		int index=0;
		for (TCategorie cat :cats){
			TableItem item=new TableItem(table, SWT.NONE);
			// Rows 0, 2, 4 and so on get colour 1 as background, while rows 1, 3 and so on keep
			// the default, giving stripes.
			if (index%2==0){
				item.setBackground(TApplication.getInstance().getColor(1));
			}
			cat.getContent(item);
			index+=1;
		}
		table.setRedraw(true);
	}


	@Override
	public void insertEntry(){
		TRun run=TModel.getinstance().getSelRun();
		// The new category is tied to the selected run through its run id before the dialog edits
		// it.
		TCategorie cat=new TCategorie();
		cat.set_run_id(run.get_run_id());

		IPage detailpage = new PageCategorieDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(cat);
		detailpage.openShell(16777225);

		// The page is reloaded from the model whatever the dialog result, so a saved category
		// shows up in the sorted list.
		update(run);
		notifyTreeView();

	}

	@Override
	public void editEntry(TableItem item) {
		TCategorie cat = TModel.getinstance().getCatmap().get(item.getText(COL_CATID));
		// The selection index is saved before the dialog opens so it can be restored afterwards.
		int selindex=_tableOverzicht.getSelectionIndex();
		IPage detailpage = new PageCategorieDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(cat);
		detailpage.openShell(-1);

		// Only a confirmed dialog rewrites the row in place from the edited category, without
		// reloading the model.
		if (detailpage.getRes()){
			cat.getContent(item);
			_tableOverzicht.forceFocus();
			_tableOverzicht.setSelection(selindex);
		}
	}

	@Override
	public void deleteEntries(TableItem[] items){
		deleteSelectedCategories(items);
		_tableOverzicht.setFocus();
	}

	public void deleteSelectedCategories(TableItem[] selected){
		// A confirmation box is shown separately for each selected row; every Yes deletes that
		// category and its children through the service and removes it from both the map and the
		// table.
		for (TableItem item : selected) {
			TCategorie cat = TModel.getinstance().getCatmap().get(item.getText(COL_CATID));
			MessageBox box=new MessageBox(UVP4j.getShell(),SWT.ICON_WARNING|SWT.YES|SWT.NO);
			box.setText(UVP4j.getShell().getText());
			box.setMessage("Wilt u alle geselecteerde categorieen verwijderen ?");

			int choice=box.open();
			if (choice==SWT.YES){
				CategorieService.getinstance().saveDeleteWithChildren(cat);
				// Removing the map entry keeps the map in line with the table, so a stale id can
				// no longer be looked up.
				TModel.getinstance().getCatmap().remove(cat.get_cat_id());
				update_na_delete(item);
				notifyTreeView();
			}
		}
	}

	public void notifyTreeView(){
		// Resolves an ancestor page into _pageDeelnemer: it starts at the parent, steps past a
		// PageRunTreeNode if one is found, and then past a PageCategorieTreeNode.
		_pageDeelnemer=getParentPage();
		if (_pageDeelnemer instanceof PageRunTreeNode){
			_pageDeelnemer=_pageDeelnemer.getParentPage();
		}
		if (_pageDeelnemer instanceof PageCategorieTreeNode){
			_pageDeelnemer=_pageDeelnemer.getParentPage();
		}
	}

	@Override
	public Table getTableOverzicht() {
		return _tableOverzicht;
	}

}
