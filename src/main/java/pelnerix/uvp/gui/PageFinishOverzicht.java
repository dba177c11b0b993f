/*
 * Shows the finish results of the selected run for one category in a table, with filters for
 * gender and veterans and buttons that print reports. createWidgets_new builds the page in this
 * order: the filter group, the table and its columns, the category combo contents, and the print
 * buttons. Any change in the combo or click on a filter button clears the table and refills it.
 * Categories marked as group runs get one coloured row per group, followed by a row for each of
 * its members; other categories get one row per participant. The _subcat field holds the chosen
 * gender and veterans setting, which the listeners, the row builders and printTop3 all read or
 * write.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TSubCategorie;
import pelnerix.uvp.data.TSubCategorie2;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TCategorieUitslag;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.reports.ReportFinish;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.GroepService;

public class PageFinishOverzicht extends AbstractPage {
	/**
	 * Passed to setName in the constructor, so it is the name the page registers under.
	 */
	public final static String	PAGENAME				= "Finish overzicht";
	//
	/*--------------------------------------------------------------------------------------------------*/
	/*--------------------------------------------------------------------------------------------------*/
	// Gender
	private final static int			DLN_GESLACHTM			= 1;
	/**
	 * The values 1 to 4 are stored as "fieldindex" data on the M, V and T radio buttons and on the
	 * Veteranen checkbox; addButtonListener switches on them to find out which control fired.
	 */
	private final static int			DLN_GESLACHTV			= 2;
	private final static int			DLN_GESLACHTT			= 3;

	private final static int			DLN_VETERANEN			= 4;

	private final static int			DLN_DNF						= 5;

	// TabelColums voor het overzicht
	private final static int			COL_DEELNEMERID		= 0;
	/**
	 * These indexes match the eleven TableColumns that ToonColumnsOpListView creates in a loop
	 * from 0 to 10, and the setText calls in the row builders use them. Column 0 is only 1 pixel
	 * wide, so it holds the participant id without really showing it.
	 */
	private final static int			COL_POSITIE				= 1;
	private final static int			COL_PUNTEN				= 2;
	private final static int			COL_STARTNR				= 3;
	private final static int			COL_NAAM					= 4;
	private final static int			COL_WOONPLAATS		= 5;
	private final static int			COL_VETERAAN			= 6;
	private final static int			COL_GESLACHT			= 7;
	private final static int			COL_LOOPTIJD			= 8;
	private final static int			COL_HINDERNISSEN	= 9;
	private final static int			COL_VERSCHIL			= 10;

	/*--------------------------------------------------------------------------------------------------*/
	/*--------------------------------------------------------------------------------------------------*/

	private org.eclipse.swt.widgets.Table	_tableOverzicht;		// Table voor overzicht van deelnemers
	/**
	 * Each item's text is a category description, and setData keys the matching TCategorie by that
	 * same text, so the selected category is found with getData(getText()).
	 */
	private Combo													_cmbCat;						// DropDown info
	private Button												_maleButton;
	private Button												_femaleButton;
	private Button												_totalButton;
	private Button												_veteranenButton;
	/**
	 * Replaced on every refresh of the individual table by the result of
	 * FinishService.loadAndBerekenPunten.
	 */
	private List<IFinishable>							_deelnemers;
	/**
	 * Replaced on every refresh of a group category by the result of loadAndBerekenPuntenGroep.
	 */
	private List<IFinishable>							_groepen;

	// Buttons
	private Composite											_actionGroup;
	/**
	 * Shared filter state. Its gender is set by the radio listeners, UpdateGUI and
	 * toonDeelnemersIndividueel, and toonDeelnemersGroep reads it.
	 */
	private final TSubCategorie	_subcat = new TSubCategorie(); // geslacht: M V T

	/*--------------------------------------------------------------------------------------------------*/

	PageFinishOverzicht(IPage parentPage) {
		// After the parent is set up, the filter starts as men, the default veterans indicator and
		// DNF off. This matches the M radio button that createFilterGroup preselects.
		super(parentPage);

		this.setName(PAGENAME);
		//
		_subcat.setGeslacht(TSubCategorie2.MAN);
		_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.DEFAULT);
		_subcat.setDNF(false);
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void UpdateGUI() {
		// Brings the filter controls in line with the category that was just chosen. Nothing
		// happens if no category matches the combo text, for example when the combo is empty.
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		if (cat != null) {
			// The M and V buttons work only for categories that rank ladies and gentlemen
			// separately. T is always available.
			_maleButton.setEnabled(cat.get_damesheren());
			_femaleButton.setEnabled(cat.get_damesheren());
			_totalButton.setEnabled(true);
		
			// The defaults are M for a split category and T otherwise. For example, a category
			// with get_damesheren() false leaves only T selected, and _subcat is set to TOTAAL
			// below.
			_maleButton.setSelection(cat.get_damesheren());
			_femaleButton.setSelection(false);
			_totalButton.setSelection(!cat.get_damesheren());
			if (cat.get_veteranen()) {
				_veteranenButton.setEnabled(cat.get_veteranen());
			} else {
				// The box is unchecked before it is disabled, so a check left over from an earlier
				// category cannot go on filtering a category without veterans.
				_veteranenButton.setSelection(false);
				_veteranenButton.setEnabled(cat.get_veteranen());
			}
			if (cat.get_damesheren()) {
				_subcat.setGeslacht(TSubCategorie2.MAN);
			} else {
				_subcat.setGeslacht(TSubCategorie2.TOTAAL);
			}
		}
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void ToonDeelnemersOpListView(Table table) {
		// Drawing is switched off while every old row is disposed and new rows are added, so the
		// user does not see the table flicker. It is switched back on at the end.
		table.setRedraw(false);
		TableItem[] items = table.getItems();
		for (TableItem element : items) {
			element.dispose();
		}
		//
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		// With no category selected, the table is simply left empty.
		if (cat != null) {
			TRun selRun = TModel.getinstance().getSelRun();
			if (cat.get_groepsrun()) {
				toonDeelnemersGroep(table, selRun, cat);
			} else {
				toonDeelnemersIndividueel(table, selRun, cat);
			}
		}
		_tableOverzicht.setRedraw(true);
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void toonDeelnemersIndividueel(Table table, TRun run, TCategorie cat) {
		// Only sets V40 on the shared _subcat. Nothing in this method sets it back to DEFAULT;
		// only printTop3 does that.
		if (_veteranenButton.getSelection()) {
			_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V40);
		}
		//
		_subcat.setGeslacht(TSubCategorie2.MAN);
		if (_femaleButton.getSelection()) {
			_subcat.setGeslacht(TSubCategorie2.VROUW);
		}
		if (_totalButton.getSelection()) {
			_subcat.setGeslacht(TSubCategorie2.TOTAAL);
		}
		//
		TCategorieUitslag uitslag = new TCategorieUitslag(cat);
		// select in geslacht: M V T
		TSubCategorie2 subcat2 = TSubCategorie2.TOTAAL;
		// Any gender other than MAN or VROUW is passed on as TOTAAL.
		if (_subcat.getGeslacht() == TSubCategorie2.MAN) {
			subcat2 = TSubCategorie2.MAN;
		} else if (_subcat.getGeslacht() == TSubCategorie2.VROUW) {
			subcat2 = TSubCategorie2.VROUW;
		}
		_deelnemers = FinishService.getinstance().loadAndBerekenPunten(run, uitslag, subcat2, true);
		//
		TDeelnemer deelnemer = null;
		// Rows with status 0 are skipped and take no position number. For example, five
		// participants where the second has status 0 get positions 1, 2, 3 and 4.
		int positie = 0;
		for (IFinishable dln : _deelnemers) {
			// Assumes that every item the service returns for an individual category is a
			// TDeelnemer.
			TDeelnemer castedDeelnemer = (TDeelnemer) dln;
			if (dln.getStatus() == 0) {
				continue;
			}
			// The veterans filter is applied after loading, so positions are renumbered among
			// veterans only. If only the 3rd and 5th participants are veterans, they are shown as
			// 1 and 2.
			if (_veteranenButton.getSelection()) {
				// Alleen veteranen tonen indien de checkbox selected is
				if (castedDeelnemer.isVeteraan()) {
					positie++;
					// The count is turned into the display text by getPositieOms and stored back
					// on the participant, which is then shown in the Positie column.
					castedDeelnemer.setPositie(castedDeelnemer.getPositieOms(positie));
					TableItem item = new TableItem(table, SWT.NONE);
					getContentIndividueel(castedDeelnemer, item);
				}
			} else {
				positie++;
				castedDeelnemer.setPositie(castedDeelnemer.getPositieOms(positie));
				TableItem item = new TableItem(table, SWT.NONE);
				getContentIndividueel(castedDeelnemer, item);
	    }
	  }
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void toonDeelnemersGroep(Table table, TRun run, TCategorie cat) {
		// Unlike the individual view, this method does not read the radio buttons again. It uses
		// the gender that the listeners and UpdateGUI last put into _subcat.
		if (_veteranenButton.getSelection()) {
			_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V40);
		}
		TSubCategorie2 subcat2 = TSubCategorie2.TOTAAL;
		if (_subcat.getGeslacht() == TSubCategorie2.MAN) {
			subcat2 = TSubCategorie2.MAN;
		} else if (_subcat.getGeslacht() == TSubCategorie2.VROUW) {
			subcat2 = TSubCategorie2.VROUW;
		}
		
		_groepen = FinishService.getinstance().loadAndBerekenPuntenGroep(run, cat, subcat2, true);
		//
		int positie = 0;
		for (Iterator<IFinishable> groepIterator = _groepen.iterator(); groepIterator.hasNext();) {
			TGroep g = (TGroep) groepIterator.next();
			// Lazy-load deelnemers bij groep
			List<TDeelnemer> groepsdeelnemers = getDeelnemerService().loadDeelnemersBijGroep(g);
			g.setDeelnemers(groepsdeelnemers);
			//
			if (g.getStatus() == 0) {
				continue;
			}
			//
			positie++;
			// Only groups with a status other than 0 are counted. Their member rows below get no
			// position.
			g.setPositie(g.getPositieOms(positie));
			// Toon een regel met de gegevens van de groep
			TableItem item = new TableItem(table, SWT.NONE);
			// Group rows are coloured with the application's colour 1, so they stand apart from
			// the member rows that follow.
			item.setBackground(TApplication.getInstance().getColor(1));
			getContentGroep(g, item);
			// Toon regels met de gegevens van alle groepsdeelnemers
			for (Iterator<TDeelnemer> deelnemerIterator = g.getDeelnemers().iterator(); deelnemerIterator.hasNext();) {
				TDeelnemer d = deelnemerIterator.next();
				item = new TableItem(table, SWT.NONE);
				getContentGroepsDeelnemer(d, item);
			}
	  }
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void getContentIndividueel(final TDeelnemer d, TableItem item) {
		TRun selRun = TModel.getinstance().getSelRun();
		String sLooptijd = FinishService.getinstance().getLooptijdString(d);
		// The time difference comes as a long, is turned into a Date and is shown with
		// milliseconds. Group rows show it only to the second.
		Date looptijdRelatief = DateFunctions.convertLongToTime(d.getLooptijdRelatief());
		String sLooptijdRelatief = DateFunctions.formatDate3(looptijdRelatief, "HH:mm:ss.SSS");
		//
		item.setText(COL_DEELNEMERID, d.get_deelnemer_id());
		item.setText(COL_POSITIE, d.getPositie());
		// Shows getPunten() divided by 100 through Double.toString, so the text always contains a
		// decimal point, for example "12.0".
		item.setText(COL_PUNTEN, Double.toString(d.getPunten() / 100));
		item.setText(COL_STARTNR, DeelnemerService.getinstance().getShirtnummer(d));
		item.setText(COL_NAAM, d.getNaam());
		item.setText(COL_WOONPLAATS, d.get_woonplaats());
		// The veterans mark is worked out against the selected run's getPeilDatum(), not against
		// today's date.
		item.setText(COL_VETERAAN, d.get_veteranenIndicatie(selRun.getPeilDatum()));
		item.setText(COL_GESLACHT, d.getGeslacht());
		item.setText(COL_LOOPTIJD, sLooptijd);
		item.setText(COL_HINDERNISSEN, d.getHindernissen());
		item.setText(COL_VERSCHIL, sLooptijdRelatief);
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void getContentGroep(TGroep g, TableItem item) {
		String sLooptijd = FinishService.getinstance().getLooptijdString(g);
		Date looptijdRelatief = DateFunctions.convertLongToTime(g.getLooptijdRelatief());
		String sLooptijdRelatief = DateFunctions.formatDate3(looptijdRelatief, "HH:mm:ss");

		// A group row fills only the ranking columns. The id, place, veterans and gender columns
		// stay empty, since they belong to the member rows.
		item.setText(COL_DEELNEMERID, "");
		item.setText(COL_POSITIE, g.getPositie());
		item.setText(COL_PUNTEN, Double.toString(g.getPunten() / 100));
		item.setText(COL_STARTNR, GroepService.getinstance().getShirtnummer(g));
		item.setText(COL_NAAM, g.get_groep_oms());
		item.setText(COL_WOONPLAATS, "");
		item.setText(COL_VETERAAN, ""); 
		item.setText(COL_GESLACHT, "");
		item.setText(COL_LOOPTIJD, sLooptijd);
		item.setText(COL_HINDERNISSEN, g.getHindernissen());
		item.setText(COL_VERSCHIL,sLooptijdRelatief);
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void getContentGroepsDeelnemer(TDeelnemer d, TableItem item) {
		TRun selRun = TModel.getinstance().getSelRun();
		// The member's own time is formatted straight from getLooptijd as HH:mm:ss, not through
		// FinishService as on ranked rows.
		String sLooptijd = DateFunctions.formatDate3(d.getLooptijd(), "HH:mm:ss");

		item.setText(COL_DEELNEMERID, d.get_deelnemer_id());
		// The position, points, shirt number, obstacles and difference are left blank, because the
		// ranking belongs to the group row above.
		item.setText(COL_POSITIE, "");
		item.setText(COL_PUNTEN, "");
		item.setText(COL_STARTNR, "");
		item.setText(COL_NAAM, d.getNaam());
		item.setText(COL_WOONPLAATS, d.get_woonplaats());
		item.setText(COL_VETERAAN, d.get_veteranenIndicatie(selRun.getPeilDatum()));
		item.setText(COL_GESLACHT, d.getGeslacht());
		item.setText(COL_LOOPTIJD, sLooptijd);
		item.setText(COL_HINDERNISSEN, "");
		item.setText(COL_VERSCHIL, "");
	}

	/*--------------------------------------------------------------------------------------------------*/

	@Override
  public Composite createWidgets_new() {
    // The order matters: createFilterGroup creates _cmbCat before ToonCatsOpCombo fills it. The
    // columns also exist before the combo is filled, so any table refresh set off by choosing the
    // first category finds the column layout in place.
    Composite c = new Composite(getRootContainer1(), SWT.BORDER);
    c.setLayout(new GridLayout(1, true));
    new Header("SBN: Uitslagen overzicht", c);		
    //
    createFilterGroup(c);
    //
    int style = SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI;
    this._tableOverzicht = new Table(c,  style);
    _tableOverzicht.setHeaderVisible(true);
    _tableOverzicht.setLinesVisible(true);
		// FILL_BOTH lets the table take all the space left between the filter group and the print
		// buttons.
		GridData data = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(data);
		//
    ToonColumnsOpListView(_tableOverzicht);
    ToonCatsOpCombo(_cmbCat);
    //
    createActionGroup(c);
    //
    return(c);
  }

	/*--------------------------------------------------------------------------------------------------*/

	private void createActionGroup(Composite parent) {
		// The action bar uses two columns: left holds the print buttons, and right takes up the
		// rest of the width. Nothing is placed in right here.
		_actionGroup = new Composite(parent, SWT.NONE);
		_actionGroup.setLayout(new GridLayout(2, false));
		//
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		_actionGroup.setLayoutData(gd);
		//
    // Left
    Composite left = new Composite(_actionGroup, SWT.NONE);
    // Five equal columns within a fixed width hint of 500 keep the three print buttons the same
    // width.
    GridLayout layout_left = new GridLayout(5, true);
    left.setLayout(layout_left);
 		GridData gridData = new GridData();
		gridData.widthHint = 500;
		left.setLayoutData(gridData);
		//
    // Right
    Composite right = new Composite(_actionGroup, SWT.NONE);
    GridLayout layout_right = new GridLayout(2, true);
    right.setLayout(layout_right);
 		GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
		right.setLayoutData(gd_right);
 		
		Button print = new Button(left, SWT.PUSH);
		print.setText("Print");
		print.setToolTipText("Print de uitslagen van de desbetreffende categorie");
		print.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// printen
		print.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				printOne();
			}
		});

		Button printall = new Button(left, SWT.PUSH);
		printall.setText("Print all");
		printall.setToolTipText("Print de uitslagen van alle categorieen");
		printall.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// printen
		printall.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				printAll();
			}
		});

		Button printtop3 = new Button(left, SWT.PUSH);
		printtop3.setText("Print top3");
		printtop3.setToolTipText("Print de top3-uitslagen van alle categorieen");
		printtop3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// printen
		printtop3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				printTop3();
			}
		});
		
	}
	
	
	@Override
    public void update(ISubject controler) {
    	// Reloads the categories, which selects the first category again, and then rebuilds the
    	// table for the current run.
    	ToonCatsOpCombo(_cmbCat);
    	ToonDeelnemersOpListView(_tableOverzicht);
	} // == update()

	/*--------------------------------------------------------------------------------------------------*/
	
	public void ToonColumnsOpListView(Table table) {
		// Disposes all rows and columns first, so this method can run again on a table that is
		// already filled without doubling the columns.
		TableItem[] items = table.getItems();
		for (TableItem element : items) {
			element.dispose();
		}
		TableColumn[] cols = table.getColumns();
		for (TableColumn element : cols) {
			element.dispose();
		}
		// Creates the eleven columns that the COL_ constants point to. A click on a header sorts
		// _tableOverzicht by that column, using the per-column type codes set below.
		for (int i = 0; i <= 10; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setWidth(150);
			// Enable sorting by column
			final int columnIndex = i;
			column.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						sort(columnIndex, _tableOverzicht, getColDataTypes(), true);
					} catch (Exception ex) {}
				}
			});
		}
		// Each column gets its title and width, and its type code is written into the shared
		// getColDataTypes() array that sort reads. The woonplaats column gets no width here, so it
		// keeps the 150 from the loop.
		table.getColumn(COL_DEELNEMERID).setText("");
		table.getColumn(COL_DEELNEMERID).setWidth(1);
		getColDataTypes()[COL_DEELNEMERID] = 2;
		table.getColumn(COL_POSITIE).setText("Positie");
		table.getColumn(COL_POSITIE).setWidth(70);
		getColDataTypes()[COL_POSITIE] = 2;
		table.getColumn(COL_PUNTEN).setText("Punten");
		table.getColumn(COL_PUNTEN).setWidth(80);
		getColDataTypes()[COL_PUNTEN] = 3;
		table.getColumn(COL_STARTNR).setText("Shirtnr");
		table.getColumn(COL_STARTNR).setWidth(60);
		getColDataTypes()[COL_STARTNR] = 2;
		table.getColumn(COL_NAAM).setText("naam");
		table.getColumn(COL_NAAM).setWidth(120);
		getColDataTypes()[COL_NAAM] = 1;
		table.getColumn(COL_WOONPLAATS).setText("woonplaats");
		getColDataTypes()[COL_WOONPLAATS] = 1;
		table.getColumn(COL_VETERAAN).setText("vet.");
		getColDataTypes()[COL_VETERAAN] = 1;
		table.getColumn(COL_VETERAAN).setWidth(60);
		table.getColumn(COL_GESLACHT).setText("geslacht");
		getColDataTypes()[COL_GESLACHT] = 1;
		table.getColumn(COL_GESLACHT).setWidth(60);
		table.getColumn(COL_LOOPTIJD).setText("looptijd");
		table.getColumn(COL_LOOPTIJD).setWidth(60);
		getColDataTypes()[COL_LOOPTIJD] = 1;
		
		table.getColumn(COL_HINDERNISSEN).setText("hind.");
		table.getColumn(COL_HINDERNISSEN).setWidth(60);
		getColDataTypes()[COL_HINDERNISSEN] = 2;
		table.getColumn(COL_VERSCHIL).setText("verschil");
		table.getColumn(COL_VERSCHIL).setWidth(100);
		getColDataTypes()[COL_VERSCHIL] = 1;
		
	}

	/*--------------------------------------------------------------------------------------------------*/
	
	@Override
	public org.eclipse.swt.widgets.Table getTableOverzicht() {
		return _tableOverzicht;
	}

	/****************************************************************************************************/
	/*--------------------------------------------------------------------------------------------------*/
	/*--------------------------------------------------------------------------------------------------*/
	/****************************************************************************************************/

	private void createFilterGroup(Composite parent) {
		// Eight grid columns hold the seven controls on one row: the category label and combo, the
		// gender label, the three radio buttons and the veterans box.
		Group filtergroup = new Group(parent, SWT.NONE);
		filtergroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
    layout.numColumns = 8;
    filtergroup.setLayout(layout);
    filtergroup.setText("Selecteer"); 
    //
 	  TDeelnemer d = (TDeelnemer) getControler();
		//
    Label labCat = new Label(filtergroup, SWT.RIGHT);
    labCat.setText("categorie");
		// READ_ONLY means the text can only be one of the added category descriptions, which is
		// what the getData lookups by text depend on.
		_cmbCat = new Combo(filtergroup, SWT.READ_ONLY);
		_cmbCat.setVisibleItemCount(20);
		GridData gdCat = new GridData();
		gdCat.widthHint = 300;
		gdCat.horizontalSpan = 1;
		_cmbCat.setLayoutData(gdCat);

    Label labGeslacht = new Label(filtergroup, SWT.RIGHT);
    labGeslacht.setText("Geslacht:"); 
    //		
		_maleButton = new Button(filtergroup, SWT.RADIO);
		_maleButton.setText("M");
		_maleButton.setData("fieldindex", DLN_GESLACHTM);
		// M starts selected to match the MAN gender that the constructor puts into _subcat.
		_maleButton.setSelection(true);

		_femaleButton = new Button(filtergroup, SWT.RADIO);
		_femaleButton.setText("V");
		_femaleButton.setData("fieldindex", DLN_GESLACHTV);

		_totalButton = new Button(filtergroup, SWT.RADIO);
		_totalButton.setText("T");
		_totalButton.setData("fieldindex", DLN_GESLACHTT);
		
		_veteranenButton = new Button(filtergroup, SWT.CHECK);
		_veteranenButton.setText("Veteranen");
		_veteranenButton.setData("fieldindex", DLN_VETERANEN);
		//
		addButtonListener(_maleButton);
		addButtonListener(_femaleButton);
		addButtonListener(_totalButton);
		addButtonListener(_veteranenButton);
		//
		addComboListener(_cmbCat);
	
	} // == createFilterGroup()

	/*--------------------------------------------------------------------------------------------------*/
	
	private void addButtonListener(final Button b) {
		// The case is chosen from the button's "fieldindex" data, which createFilterGroup sets on
		// all four buttons. The veterans case changes nothing in _subcat, because the row builders
		// read the checkbox directly. Every case ends with a full refresh of the table.
		b.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
 		    	Integer fieldindex = (Integer) b.getData("fieldindex");
			    switch (fieldindex) {
			    	case DLN_GESLACHTM:
							_subcat.setGeslacht(TSubCategorie2.MAN);
		    			break;
			    	case DLN_GESLACHTV:
							_subcat.setGeslacht(TSubCategorie2.VROUW);
		    			break;
			    	case DLN_GESLACHTT:
							_subcat.setGeslacht(TSubCategorie2.TOTAAL);
		    			break;
			    	case DLN_VETERANEN:
		    			break;
			    	case DLN_DNF:
		    			break;
			    }
					ToonDeelnemersOpListView(_tableOverzicht);
		    }
		  });
	}

	/*--------------------------------------------------------------------------------------------------*/
	
	private void ToonCatsOpCombo(Combo combo) {
		// Rebuilds the combo from the model's category map, in the map's value order. A second
		// category with the same description would replace the first one's data under that key.
		combo.removeAll();

		Map<String, TCategorie> cats = TModel.getinstance().getCatmap();
		List<TCategorie> catlist = new ArrayList<TCategorie>(cats.values());
		for (TCategorie cat : catlist) {
			combo.add(cat.get_cat_oms());
			combo.setData(cat.get_cat_oms(), cat);
		}
		combo.redraw();
		// The first category is selected by its text. With an empty map there is no selection, and
		// the table refresh finds no category.
		if (catlist.size() > 0) {
			combo.setText(catlist.get(0).get_cat_oms());  // select 1st cat
		}
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void addComboListener(Combo combo) {
		// UpdateGUI has to run first: it resets the radio buttons and _subcat to the new
		// category's defaults, and then the table is built from them.
		combo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				UpdateGUI();
				ToonDeelnemersOpListView(_tableOverzicht);
			}
		});
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void printOne() {
		// Prints only the selected category for the selected run. It passes no gender or veterans
		// filter, so the report does not follow the table's filter settings.
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		TRun selRun = TModel.getinstance().getSelRun();
		ReportFinish report = new ReportFinish();
		TCategorieUitslag uitslag = new TCategorieUitslag(cat);
		//
		report.execute(selRun, uitslag);
	}

	/*--------------------------------------------------------------------------------------------------*/

	@Override
  public void printAll() {
		TRun selRun = TModel.getinstance().getSelRun();
		ReportFinish report = new ReportFinish();
		// Prints every category of the selected run, with the false flag that sets it apart from
		// the top-3 print.
		report.executeAll(selRun, false);
	}

	/*--------------------------------------------------------------------------------------------------*/

	private void printTop3() {
		TRun selRun = TModel.getinstance().getSelRun();
		ReportFinish report = new ReportFinish();
		// Puts DNF and the veterans indicator on _subcat back to their defaults before printing.
		// The true flag gives the top-3 report that the button's tooltip describes.
		this._subcat.setDNF(false);
		this._subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.DEFAULT);
		report.executeAll(selRun, true);
	}

	/*--------------------------------------------------------------------------------------------------*/

	private DeelnemerService getDeelnemerService() {
		return DeelnemerService.getinstance();
	}

	/*--------------------------------------------------------------------------------------------------*/

}
