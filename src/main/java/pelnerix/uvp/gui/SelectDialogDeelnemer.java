/*
 * A selection dialog that lists participants of the selected run in a table and returns the chosen
 * TDeelnemer. createTextWidgets builds the table and a surname filter, then fills the table from
 * DeelnemerService with an empty filter. Each edit of the filter reloads and refills the table.
 * Confirming with OK or a default selection (double click or Enter on a row) looks up the first
 * selected row in _leden by its hidden id column and makes that participant the controller, so
 * open returns it. Clicking a column header sorts the rows by that column.
 */
package pelnerix.uvp.gui;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.RowComparatorString;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.service.DeelnemerService;

public class SelectDialogDeelnemer extends SelectDialog {
	Group exampleGroup ;
	Group tableGroup ;
	Group actionGroup ;
	Group listenersGroup ;
	Table tableOverzicht;
	Button sortIndicatorButton;
	/**
	 * Column sorted by the last click, or -1 so that the next click on any column writes rows in
	 * comparator order again.
	 */
	private int lastSortColumn = -1;
	private final String _filterLicentie = "";
	private final static int DLN_LIDSBNNR = 1;
	/**
	 * Map last shown in the table; selectEntry finds a participant only if its keys are the
	 * deelnemer_id values shown in column 0.
	 */
	private Map<String, TDeelnemer> _leden;
	private Text _txtAchternaam;

public SelectDialogDeelnemer(Shell parent) {
	super(parent);
	setTitle ("Selecteer een deelnemer");
}
/**
 * The filter group is created on the shell after the table group, so it appears below the table.
 */
public void createTextWidgets() {
	exampleGroup = new Group ( getShell(), SWT.NONE );
	exampleGroup.setLayout(new GridLayout(1, true));
	exampleGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
	tableGroup = new Group ( exampleGroup, SWT.NONE );
	tableGroup.setLayout(new GridLayout());
	tableGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	tableGroup.setText ("Overzicht leden");

	int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER;
	tableOverzicht = new Table(tableGroup, style);
	tableOverzicht.setHeaderVisible(true);
	tableOverzicht.setLinesVisible(true);
	
	GridData data = new GridData(GridData.FILL_BOTH);
	data.heightHint = 200;
	tableOverzicht.setLayoutData(data);

	// A default selection (double click or Enter) on a row confirms the dialog directly.
	tableOverzicht.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			applyChanges();
		}
	});
	
	createFilterGroup();

	ToonColumnsOpListView(tableOverzicht);
			
	TRun selRun = TModel.getinstance().getSelRun();
	Map<String, TDeelnemer> leden = DeelnemerService.getinstance().loadDeelnemersOld(selRun, "");
	ToonLedenOpListView(tableOverzicht, leden);
}
/**
 * Only the first selected row is used even though the table allows multiple selection; with no
 * selection the controller stays as it was and the dialog still closes as applied.
 */
public void applyChanges() {
	TableItem[] items = tableOverzicht.getSelection ();
	if (items.length > 0) {
		selectEntry(items[0]);
	}
	super.applyChanges();
}
public void createFilterGroup() {
	Group filtergroup = new Group(getShell(), SWT.NONE);
	filtergroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	GridLayout layout = new GridLayout();
	layout.numColumns = 9;
	filtergroup.setLayout(layout);
	filtergroup.setText("Filter gegevens");
	
	//Achternaam
	Label labAchternaam = new Label(filtergroup, SWT.RIGHT);
	labAchternaam.setText("Achternaam:");
	
	_txtAchternaam = new Text(filtergroup, SWT.BORDER);
	GridData gdAchternaam = new GridData();
	gdAchternaam.horizontalSpan = 1;
	gdAchternaam.horizontalAlignment = SWT.FILL; //uses remaining space
	_txtAchternaam.setLayoutData(gdAchternaam);

	// The field index is stored on the widget and read back by the shared listener to decide which
	// filter to apply.
	_txtAchternaam.setData("fieldindex", Integer.valueOf(1));
	_txtAchternaam.setFocus();
	addTextListener(_txtAchternaam);
}
private void addTextListener(Text text){
	// Each keystroke reloads the participants with the text as filter and rebuilds the whole
	// table.
	text.addModifyListener(new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			Text text = (Text) e.widget;
			Integer fieldindex = (Integer) text.getData("fieldindex");
			
			switch (fieldindex.intValue()) {
				case 1 : {
					//Achternaam
					TRun selRun = TModel.getinstance().getSelRun();
					Map<String, TDeelnemer> leden = DeelnemerService.getinstance().loadDeelnemersOld(selRun, text.getText());
					ToonLedenOpListView(tableOverzicht, leden);
					break;
				}
			}
		}		
	});
}

/**
 * Clears items and columns before rebuilding; each of the 9 columns sorts by its own index when
 * its header is clicked.
 */
public void ToonColumnsOpListView(Table table1) {
	TableItem[] items = table1.getItems();
	for (TableItem element : items) {
		element.dispose();
	}

	TableColumn[] cols = table1.getColumns();
	for (TableColumn element : cols) {
		element.dispose();
	}
	
	for (int m=0; m < 9; m++) {
		TableColumn column = new TableColumn(table1, SWT.NONE);
		column.setWidth(150);
		final int columnIndex = m;
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sort(columnIndex);
			}
		});
	}
	table1.getColumn(0).setText("Deelnemer_id");
	// Width 0 hides the id column but keeps its text for the lookup in selectEntry.
	table1.getColumn(0).setWidth(0);
	table1.getColumn(1).setText("SBN lidnr");
	table1.getColumn(1).setWidth(80);
	table1.getColumn(2).setText("Voornaam");
	table1.getColumn(2).setWidth(100);
	table1.getColumn(3).setText("Voorvoegsels");
	table1.getColumn(3).setWidth(80);
	table1.getColumn(4).setText("Achternaam");
	table1.getColumn(5).setText("Adres");
	table1.getColumn(6).setText("Woonplaats");
	table1.getColumn(7).setText("Licentie");
	table1.getColumn(7).setWidth(80);
	table1.getColumn(8).setText("Geslacht");
	table1.getColumn(8).setWidth(60);
}
/**
 * Redraw is switched off while the items are rebuilt, and _leden is replaced so later selections
 * look up rows in the map now shown.
 */
public void ToonLedenOpListView(Table table1, Map<String, TDeelnemer> leden) {
	// helaal geheugenintensief.. alle objectinstanties blijven tenminste in memory staan.. :(
	table1.setRedraw(false);
	_leden = leden;
	
	TableItem[] items = table1.getItems();
	for (TableItem element : items) {
		element.dispose();
	}
	
	int i = 0;
	Set e = leden.entrySet();
	Iterator k = e.iterator();
	while (k.hasNext()) {
		TableItem item = new TableItem(table1, SWT.NONE);
		Map.Entry d = (Map.Entry)k.next();
		TDeelnemer lid = (TDeelnemer)d.getValue();
		getContent(lid, item);
		i++;
	}
	table1.setRedraw(true);
}
/**
 * The column order here must match the headers set in ToonColumnsOpListView.
 */
public void getContent(TDeelnemer d, TableItem p_item) {
	p_item.setText(0, d.get_deelnemer_id());
	p_item.setText(1, d.get_lid_sbnnr());
	p_item.setText(2, d.get_voornaam());
	p_item.setText(3, d.get_tussenvoegsel());
	p_item.setText(4, d.get_achternaam());
	p_item.setText(5, d.get_adres());
	p_item.setText(6, d.get_woonplaats());
	p_item.setText(7, d.get_sbnlicentie());
	p_item.setText(8, d.getGeslacht());
}
public void selectEntry(TableItem item){
	TDeelnemer lid = _leden.get(item.getText(0));
	setControler(lid); //-> in applyChanges() on selection
}
/**
 * Copies every cell's text into a matrix, sorts the rows with RowComparatorString on the clicked
 * column and writes them back into the existing items; with fewer than two rows nothing happens.
 */
private void sort(final int column) {
	if (tableOverzicht.getItemCount() <= 1) return; /* no sort required */ 
	final TableItem[] items = tableOverzicht.getItems();
	final String data[][] = new String[items.length][tableOverzicht.getColumnCount()];
	for (int i=0; i<items.length; i++) {
		for (int j=0; j< tableOverzicht.getColumnCount(); j++) {
			data[i][j] = items[i].getText(j);
		}
	}
	Arrays.sort(data, new RowComparatorString(column));
	
	// The first click on a column writes the rows in comparator order and remembers the column; a
	// second click on the same column writes them reversed and resets to -1.
	if (lastSortColumn != column) {
		tableOverzicht.setSortColumn(tableOverzicht.getColumn(column));
		tableOverzicht.setSortDirection(SWT.DOWN);
		
		for (int i=0; i<data.length; i++) {
			items[i].setText(data[i]);
		}
		lastSortColumn = column;
	} else {
		tableOverzicht.setSortDirection(SWT.UP);
		// If the column is already in ascending sort order, sort the column in descending order
		int j = data.length -1;
		for (int i=0; i<data.length; i++){
			items[i].setText(data[j--]);
		}
		lastSortColumn = -1;
	}
}
}
