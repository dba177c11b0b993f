/*
 * Shows a window listing the runs in the model's run map and returns the run the user picks.
 * execute builds the shell and calls fillPages to lay out a prompt, the run table and a button,
 * then runs its own event loop until the shell is disposed. The button and a double-click on a row
 * both go to selecteer, which looks up the chosen run and closes the shell. Closing the window
 * without choosing leaves the result null.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.main.UVP4j;

public class SelectDialogRun {
	
	
	private Shell _shell;
	private Button _select;
	private Table _tableOverzicht;
	/**
	 * Result of the current execute call, reset to null at its start so that an earlier pick is
	 * never returned again.
	 */
	private TRun _selRun;
	
	public TRun execute() {
		
		
		_selRun = null;
		_shell = new Shell(UVP4j.getShell());
		
		_shell.setText("UVP selecteer Run");
		_shell.setImage(TApplication.getInstance().getImage(15));
		fillPages();
		setSize(600, 500);
		_shell.open();
		
		Display display = _shell.getDisplay();
		
		// Set up the event loop.
		
			while (!_shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					// If no more entries in event queue
					display.sleep();
				}
			}
		
		return _selRun;
	}
	
	/**
	 * Only valid once execute has created the shell; before that _shell is null.
	 */
	public void setSize(int width, int height) {
		_shell.setSize(width, height);
		
	}
	

	
	
	
	private void fillPages() {
		
		_shell.setLayout(new FillLayout());
		Composite panel = new Composite(_shell, SWT.SINGLE);
		
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		panel.setLayout(layout);
		
		
	    Label label = new Label(panel, SWT.RIGHT);
	    label.setText("Selecteer een run uit het overzicht: ");
	    
	    
	    // createWidgets_new assigns _tableOverzicht, which the next call fills and selecteer later
	    // reads, so this order is required.
	    createWidgets_new(panel);
	    ToonRunsOpListView(_tableOverzicht);
	    
	    _select = new Button(panel, SWT.PUSH);
		_select.setText("Selecteer run");
		_select.setLayoutData(new GridData());
		_select.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				selecteer();
			}
		});
		
			
	}
	
	public Composite createWidgets_new(Composite c) {
		int style = SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION;
		_tableOverzicht = new Table(c, style);
		
		_tableOverzicht.setHeaderVisible(true);
		_tableOverzicht.setLinesVisible(true);

		GridData data = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(data);
		ToonColumnsOpListView(_tableOverzicht);
		
		_tableOverzicht.addSelectionListener(new SelectionAdapter() {
			// Fires on a double-click or Enter on a row, giving the same result as pressing the
			// button.
			public void widgetDefaultSelected(SelectionEvent e) {
				TableItem[] items = _tableOverzicht.getSelection();
				if (items.length > 0) {
					selecteer();
				}
			}
		});
		
	
		return c;
	}
	
	public void editEntry(TableItem item) {
		
	
	}
	
	public void ToonColumnsOpListView(Table table)
	{
		
		// verwijder alle columns, voordat je ze gaat vullen
		TableColumn[] cols =  table.getColumns();
		// Disposing the existing columns first lets this method run again without stacking
		// duplicate columns.
		for (TableColumn col : cols) {
			col.dispose();
		}
		TableColumn column;
		column = new TableColumn(table, SWT.NONE) ;
		column.setWidth(30);
		// verborgen kolom met het run id, gebruikt als sleutel bij het selecteren
		column = new TableColumn(table, SWT.NONE);
		// Width 0 hides the key column, while its text stays readable through getText(1).
		column.setWidth(0);
		column = new TableColumn(table, SWT.NONE);
		column.setWidth(150);
		column = new TableColumn(table, SWT.NONE);
		column.setWidth(150);
		
		table.getColumn(0).setText("");
		table.getColumn(1).setText("run id");
		table.getColumn(2).setText("run_naam");
		table.getColumn(3).setText("run_datum");
		
		
	}
	
	public void ToonRunsOpListView(Table table)
	{
		
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			item.dispose();
		}
		
		Map<String, TRun> runmap = TModel.getinstance().getRunmap();
		
		Collection<TRun> runlist = new ArrayList<TRun>(runmap.values());
		
		for (TRun r: runlist)
		{
			TableItem item = new TableItem(table, SWT.NONE);
			r.getContent(item);
			item.setData(r);
		}
		// Preselects the first row so the button works without a click; with an empty run map the
		// index is out of range, SWT ignores it, and nothing is selected.
		table.select(0);
		table.setFocus();
	}
	
	private void selecteer() {
		TableItem[] selection = _tableOverzicht.getSelection();
		if (selection.length == 0) {
			return;
		}
		// Column 1 text is used as the run map key, so a row only resolves if that text equals the
		// key its run is stored under; otherwise _selRun becomes null and the dialog still closes.
		_selRun = TModel.getinstance().getRunmap().get(selection[0].getText(1));
		_shell.close();
	}

}
