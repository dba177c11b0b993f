/*
 * Builds a single row of action buttons and a search filter above a page, and passes each user
 * action on to the IPage given at construction. The constructor stores the parent and page first
 * and only then builds the widgets. The listeners look up the page and its overview table only
 * when clicked, so they act on the selection current at that moment. Delete, start-number and
 * unsubscribe actions pass the whole selection, while edit passes only the first selected row.
 * Every change in the filter field sends its full text to the page's filter method.
 */
package pelnerix.uvp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.gui.interfaces.IPage;

public class ActionGroupDeelnemer {
	/**
	 * Container passed in by the caller; the action group composite is created as its child.
	 */
	private final Composite _parent;
	private final IPage _page;					// hiermee delegeren we de actie naar de juiste pagina
	/**
	 * Assigned only inside createActionGroup, so it stays null until the constructor has run that
	 * method.
	 */
	protected Text txtSearchFilter;

	/**
	 * @param p_parent Composite
	 */
	public ActionGroupDeelnemer(Composite p_parent, IPage p_page) {
		_parent = p_parent;
		_page = p_page;
		
		// Because this runs from the constructor, a subclass overriding createActionGroup runs
		// before its own field initialisers have run.
		createActionGroup(p_parent);
	}
	
	public Composite getParent() {
		return _parent;
	}
	
	public IPage getPage() {
		return _page;
	}
	
	/**
	 * @param parent
	 */
	protected void createActionGroup(Composite parent) {
		// Composite to hold the buttons
		Composite _actionGroup = new Composite(parent, SWT.NONE);
		// Two columns: the left one holds every widget below, and the right one takes the
		// remaining horizontal space.
		_actionGroup.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		_actionGroup.setLayoutData(gd);
		
		Composite left = new Composite(_actionGroup, 1);
		// The seven buttons, label and text field fill 9 of these 11 equal-width columns, so they
		// all sit on one row with two cells left empty.
		GridLayout layout_left = new GridLayout(11, true);
		left.setLayout(layout_left);
		GridData gridData = new GridData();
		// Fixed preferred width for the button area, independent of the window size.
		gridData.widthHint = 1200;
		left.setLayoutData(gridData);
		
		Composite right = new Composite(_actionGroup, SWT.NONE);
		GridLayout layout_right = new GridLayout(1, true);
		right.setLayout(layout_right);
		GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
		right.setLayoutData(gd_right);
		
		// afbeeldingen voor toevoegen (23) en verwijderen (24)
		Image imgAdd = TApplication.getInstance().getImage(23);
		Image imgDelete = TApplication.getInstance().getImage(24);

		// Voeg button maken aan de linker groep
		Button add = new Button(left, SWT.PUSH);
		add.setText("Voegtoe");
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.setImage(imgAdd);
		add.addSelectionListener(new SelectionAdapter() {
			// add_Listener
			public void widgetSelected(SelectionEvent e) {
				getPage().insertEntry();
			}
		});
		
		// Delete button maken aan de linker groep
		Button del = new Button(left, SWT.PUSH);
		del.setText("Delete");
		del.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		del.setImage(imgDelete);
		del.addSelectionListener(new SelectionAdapter() {
			// del_Listener
			public void widgetSelected(SelectionEvent e) {
				// The table is checked for null before its selection is read, so nothing is
				// deleted when the page has no overview table.
				Table overzicht = getPage().getTableOverzicht();
				if(overzicht != null) {
					TableItem[] items = overzicht.getSelection();
					getPage().deleteEntries(items);
				}
			}
		});
		
		Button edt = new Button(left, SWT.PUSH);
		edt.setText("Wijzig");
		edt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		edt.addSelectionListener(new SelectionAdapter() {
			// edt_Listener
			public void widgetSelected(SelectionEvent e) {
				// An empty selection makes the length check skip the call, so editing without a
				// selected row does nothing.
				TableItem[]  items = getPage().getTableOverzicht().getSelection();
				if(items.length > 0) {
					// only the first selected item is edited
					getPage().editEntry(items[0]);
				}
			}
		});
		
		Button print = new Button(left, SWT.PUSH);
		print.setText("Print");
		print.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		print.addSelectionListener(new SelectionAdapter() {
			// print_Listener
			public void widgetSelected(SelectionEvent e) {
				getPage().printAll();
			}
		});
		
		Button printStartlijst = new Button(left, SWT.PUSH);
		printStartlijst.setText("Print startlijst");
		printStartlijst.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		printStartlijst.addSelectionListener(new SelectionAdapter() {
			// printStartlijst_Listener
			public void widgetSelected(SelectionEvent e) {
				getPage().printStartLijst();
			}
		});

		Button butStartnummerToekenning = new Button(left, SWT.PUSH);
		butStartnummerToekenning.setText("Startnummers");
		butStartnummerToekenning.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butStartnummerToekenning.setToolTipText("Automatische toekenning van startnummers voor alle geselecteerd deelnemers, reeds toegekende startnummers blijven ongewijzigd.");
		butStartnummerToekenning.addSelectionListener(new SelectionAdapter() {
			// startnummers_Listener
			public void widgetSelected(SelectionEvent e) {
				// The selection may be empty; the page decides what happens then.
				TableItem[]  items = getPage().getTableOverzicht().getSelection();
				getPage().startnummerToekenningActie(items);
			}
		});
		
		Button butUitschrijving = new Button(left, SWT.PUSH);
		butUitschrijving.setText("Uitschrijven");
		butUitschrijving.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butUitschrijving.setToolTipText("Automatische uitschrijving voor alle geselecteerd deelnemers.");
		butUitschrijving.addSelectionListener(new SelectionAdapter() {
			// uitschrijf_Listener
			public void widgetSelected(SelectionEvent e) {
				TableItem[]  items = getPage().getTableOverzicht().getSelection();
				getPage().uitschrijfActie(items);
			}
		});
		
		// maken zoekfilter
		Label labAchternaam = new Label(left, SWT.RIGHT);
		labAchternaam.setText("  Zoekfilter:");
		// Kept in a field so the modify listener can give focus back to it.
		txtSearchFilter = new Text(left, SWT.BORDER);
		GridData gdAchternaam = new GridData();
		gdAchternaam.widthHint = 120;
		txtSearchFilter.setLayoutData(gdAchternaam);
		// Initial keyboard focus goes to the filter, so the user can start typing straight away.
		txtSearchFilter.setFocus();
		txtSearchFilter.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Text txt = (Text)e.widget;
				// The full current text is sent on each keystroke; clearing the field sends an
				// empty string.
				String s = txt.getText();
				getPage().filterDeelnemers(s);
				// focus terugzetten op het zoekfilter
				txtSearchFilter.setFocus();
			}
		});
	}
}
