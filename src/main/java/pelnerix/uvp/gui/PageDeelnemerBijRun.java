/*
 * Shows the participants of the selected run in an 18-column table, and lets the user add, edit,
 * delete, filter and print them, and assign, swap or withdraw start numbers. createWidgets_new
 * builds the table, the buttons and the search field, and must run before update or refreshPage,
 * because those read _header, searchFilter and _tableOverzicht. Each action opens a dialog or a
 * confirmation, calls a service, refreshes TModel and then rebuilds the table. Rebuilding always
 * re-reads the full participant list from TModel and reapplies the current filter text. Rows are
 * linked back to model objects through the text in the COL_DEELNEMERID column, which serves as the
 * key into TModel's participant map.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.PseudoUniqueSequenceGenerator;
import pelnerix.uvp.data.GenerateStartNummerStatus;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.reports.ReportDeelnemers;
import pelnerix.uvp.reports.ReportStartLijst;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;

/**
 * Overview page of the participants in one run; the page's controler is treated as the selected
 * TRun by the bulk actions and the reports.
 */
public class PageDeelnemerBijRun extends AbstractPage {
    private final Logger logger = Logger.getLogger(PageDeelnemerBijRun.class);
    /**
     * Rows are rebuilt from TModel on every refresh, so row objects are not kept between
     * refreshes; selections must be read before any action that refreshes.
     */
    protected	    Table				_tableOverzicht; // the main overview table
     /**
      * Page name passed to setName in the constructor.
      */
     public static final 	  String PAGENAME = "Deelnemers";
    private Header _header;
    /**
     * Checkbox whose state is copied onto a participant only when its detail or assignment dialog
     * opens, so changing it later does not affect an open dialog.
     */
    private Button butDagInschrijving;
    /**
     * Filter text; it is also reapplied by refreshPage, so refreshes keep the current filter.
     */
    private Text searchFilter;

    /**
     * Column indices; they must match the order in which ToonColumnsOpListView creates and labels
     * the 18 columns, 0 through 17.
     */
    public static final int COL_IMAGE = 0;
    public static final int COL_DEELNEMERID = 1;
    public static final int COL_STARTNR = 2;
    public static final int COL_STARTTIJD = 3;
    public static final int COL_LIDNR = 4;
    public static final int COL_GESLACHT = 5;
    public static final int COL_VOORNAAM = 6;
    public static final int COL_TUSSENVOEGSEL = 7;
    public static final int COL_ACHTERNAAM = 8;
    public static final int COL_STRAATNAAM = 9;
    public static final int COL_POSTCODE = 10;
    public static final int COL_WOONPLAATS = 11;
    public static final int COL_CATEGORIE = 12;
    public static final int COL_GROEPNAAM = 13;
    public static final int COL_SAMENLOOPNUMMER = 14;
    public static final int COL_STARTRANKING = 15;
    public static final int COL_SHIRTMAAT = 16;
    public static final int COL_SBNLICENTIE = 17;

    public PageDeelnemerBijRun(IPage parentPage){
		super(parentPage);
		setName(PAGENAME);
    }

    /**
     * Lays out the header, the table and two rows of buttons in a single-column grid; the table
     * takes all spare space through FILL_BOTH.
     */
    @Override
    public Composite createWidgets_new(){
		Composite c = new Composite(getRootContainer1(), SWT.BORDER);
		GridLayout layout  = new GridLayout(1,true);
		c.setLayout(layout);

		_header = new Header("SBN: Overzicht deelnemers bij run.", c);

		// setup the tabelview
		int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
		// SWT.MULTI allows the multi-row selections that delete, assignment and withdrawal operate
		// on.
		_tableOverzicht = new Table(c, style);
		_tableOverzicht.setHeaderVisible(true);
		_tableOverzicht.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(data);

		// setup the data-fields for the table
		ToonColumnsOpListView(_tableOverzicht);

		// keyboard shortcuts for deleting and inserting deelnemers
		makeKeyAdapters( _tableOverzicht);

		// A double-click or Enter on a row opens the same start-number insertion dialog as the
		// Invoegen button.
		_tableOverzicht.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetDefaultSelected(SelectionEvent e){
				TableItem[] items = _tableOverzicht.getSelection();
				toewijzenStartNummer(items, false);
			}
		} );

		// The button rows are created after the table, so they appear below it in the
		// single-column layout.
		createActionButtons1(c);
		createActionButtons2(c);
		return c;
    }

	/**
	 * First button row: add, delete, edit, the two reports, and the search field, placed in a
	 * nine-column left grid.
	 */
	private void createActionButtons1(Composite parent)
	{

		Composite row = new Composite(parent, SWT.NONE);
		     row.setLayout(new GridLayout(2, false));
		     GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		     row.setLayoutData(gd);

		Composite left = new Composite(row, SWT.BEGINNING);
			GridLayout layout_left = new GridLayout(9,true);
			left.setLayout(layout_left);
			GridData gridData = new GridData();
			gridData.widthHint = 1400;
			left .setLayoutData(gridData);

		Composite right = new Composite(row, SWT.NONE);
			GridLayout layout_right = new GridLayout(1,true);
			right.setLayout(layout_right);
		     GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
		     right.setLayoutData(gd_right);

        // This one GridData object is given to several buttons, so each gets the same fill and
        // width hint of 100.
        GridData gdButton = new GridData(GridData.FILL_HORIZONTAL);
		gdButton.widthHint = 100;

        Image imgAdd = TApplication.getInstance().getImage(23);
        Image imgDelete = TApplication.getInstance().getImage(24);

        Button add = new Button(left, SWT.PUSH);
        add.setText("Voegtoe");
        add.setLayoutData(gdButton);
        add.setImage(imgAdd);
        add.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
                insertEntry();
            }
        } );

        Button del = new Button(left, SWT.PUSH);
        del.setText("Delete");
        del.setLayoutData(gdButton);
        del.setImage(imgDelete);
        del.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
                Table overzicht = getTableOverzicht();
                if (overzicht!=null)
                {
					TableItem[] items = overzicht.getSelection();
					deleteEntries(items) ;
                }
            }
        } );


		// The edit action only acts when exactly one row is selected; with zero or several rows it
		// does nothing and shows no message.
		Button edt = new Button(left, SWT.PUSH);
		edt.setText("Wijzig");
		edt.setLayoutData(gdButton);
		edt.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				TableItem[] items = getTableOverzicht().getSelection();
                if (items.length==1)
				    editEntry(items[0]);
			}
		} );


        Button print = new Button(left, SWT.PUSH);
        print.setText("Print");
        print.setLayoutData(gdButton);

        print.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
                printAll();
            }
        } );

		Button printStartlijst = new Button(left, SWT.PUSH);
		printStartlijst.setText("Print startlijst");
		printStartlijst.setLayoutData(gdButton);

		printStartlijst.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				printStartLijst();
			}
		} );


		Label labSearch = new Label(left, SWT.RIGHT);
        labSearch.setText("  Zoekfilter:");

        searchFilter = new Text(left, SWT.BORDER);
		GridData gdSearch = new GridData();
		gdSearch.widthHint = 120;
		searchFilter.setLayoutData(gdSearch );

        // filter data after keyboard input
		searchFilter.setFocus();
        // Every keystroke rebuilds the table. Focus is then put back on the filter field, because
        // ToonDeelnemersOpListView moves focus to the table.
        searchFilter.addModifyListener(new ModifyListener(){
            @Override
            public void modifyText(ModifyEvent e){
                Text txt = (Text)e.widget;
                String s = txt.getText();
                filterDeelnemers(s);
				searchFilter.setFocus();
            }
        } );

	}

	/**
	 * Second button row: the day-registration checkbox and the start-number, withdrawal, tag-code
	 * and help actions, in a six-column grid.
	 */
	private void createActionButtons2(Composite parent)
	{

		Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		row.setLayoutData(gd);

		Composite left = new Composite(row, SWT.BEGINNING);
		GridLayout layout_left = new GridLayout(6,true);
		left.setLayout(layout_left);
		GridData gridData = new GridData();
		gridData.widthHint = 1200;
		left .setLayoutData(gridData);

		Composite right = new Composite(row, SWT.NONE);
		GridLayout layout_right = new GridLayout(1,true);
		right.setLayout(layout_right);
		GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
		right.setLayoutData(gd_right);

		butDagInschrijving = new Button(left, SWT.CHECK);

		butDagInschrijving.setText(" DAGINSCHRIJVING ");
		butDagInschrijving.setToolTipText("Als de daginschrijving aanstaat, dan worden er geen invoercontroles uitgevoerd bij het toevoegen of wijzigen van deelnemers.");

		// With no rows selected, getDeelnemerMapFromSelection falls back to all visible rows, so
		// the filter can limit which participants get numbers.
		Button butStartnummerToekenning = new Button(left, SWT.PUSH);
		butStartnummerToekenning.setText("Toekennen");
		butStartnummerToekenning.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butStartnummerToekenning.setToolTipText("Automatische toekenning van startnummers voor alle geselecteerd deelnemers. " +
				"Let op: reeds toegekende startnummers worden overschreven. Via het zoekfilter kan een selectie worden gemaakt op bijv. categorie.");
		butStartnummerToekenning.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				TableItem[] items = getTableOverzicht().getSelection();
				startnummerToekenningActie(items);
			}
		} );

		// Opens the assignment dialog in insert mode (omwisselen false) for the one selected row.
		Button butStartnummerInvoegen = new Button(left, SWT.PUSH);
		butStartnummerInvoegen.setText("Invoegen");
		butStartnummerInvoegen.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		butStartnummerInvoegen.setToolTipText("Voeg een deelnemer in op een andere startplek.");
		butStartnummerInvoegen.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				TableItem[] items = getTableOverzicht().getSelection();
				toewijzenStartNummer(items, false);
			}
		} );

		// Same dialog as Invoegen but with omwisselen true; it still requires exactly one selected
		// row.
		Button butStartnummerOmwisselen = new Button(left, SWT.PUSH);
		butStartnummerOmwisselen.setText("Omwisselen");
		butStartnummerOmwisselen.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butStartnummerOmwisselen.setToolTipText("Wissel twee startplekken om.");
		butStartnummerOmwisselen.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				TableItem[] items = getTableOverzicht().getSelection();
				toewijzenStartNummer(items, true);
			}
		} );

		// Bulk withdrawal; like Toekennen, an empty selection means all rows that are currently
		// shown.
		Button butUitschrijving = new Button(left, SWT.PUSH);
		butUitschrijving.setText("Uitschrijven");
		butUitschrijving.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butUitschrijving.setToolTipText("Automatische uitschrijving voor alle geselecteerd deelnemers, " +
				"\n Uitschrijving betekent dat het startnummer op 0 wordt gezet.");
		butUitschrijving.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				TableItem[] items = getTableOverzicht().getSelection();
				uitschrijfActie(items);
			}
		} );

		// Works on the whole run, not on the selection.
		Button butTagcodes = new Button(left, SWT.PUSH);
		butTagcodes.setText("Tagcodes");
		butTagcodes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butTagcodes.setToolTipText("Genereert tagcodes voor deelnemers met startnummer. "+
				"\n Wordt gebruikt bij automatische looptijdregistratie." );
		butTagcodes.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				genereerTagcodesActie();
			}
		} );

		TApplication.getInstance().getImage(27);
		Button butInfo = new Button(left, SWT.PUSH);
		butInfo.setText("Help");
		butInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butInfo.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				final String url = "http://wiki.survivalrun.example/index.php?title=Uvp_deelnemers";

				// Program.launch hands the address to the desktop's default handler, so the help
				// opens outside the application.
				Program.launch(url);
			}
		} );



	}

    /**
     * Runs the participants report for the page's controler, the selected run.
     */
    @Override
    public void printAll()
    {
	// execute the report
		ReportDeelnemers report = new ReportDeelnemers();
		report.execute(getControler());
    }

	/**
	 * Runs the start-list report for the same controler.
	 */
	@Override
	public void printStartLijst()
	{
		ReportStartLijst report = new ReportStartLijst();
		report.execute(getControler());
	}

    /**
     * Observer callback; the argument is not read. It reloads participants into TModel and then
     * rebuilds the table.
     */
    @Override
    public void update(ISubject controler)
    {
		TModel.getinstance().refreshDeelnemers();
		refreshPage();
    }

    public void refreshPage()
    {
		logger.debug("update deelnemers bij run");
		// update the view
		TRun run = TModel.getinstance().getSelRun();
		// The selected run from TModel must be non-null here, since its name goes into the
		// caption.
		_header.setCaption("SBN: Overzicht deelnemers bij run: " + run.get_run_naam());
		List<TDeelnemer> deelnemers = TModel.getinstance().getDeelnemerlist();
		// Passing the current filter text keeps a filtered view filtered after any refresh.
		ToonDeelnemersOpListView( _tableOverzicht, deelnemers, searchFilter.getText());
    }

    /**
     * Opens the detail dialog for one row; on OK only that row is rewritten, and the rest of the
     * table is not rebuilt.
     */
    @Override
    public void editEntry(TableItem item)
    {
		// The row's participant-ID text is the key into TModel's map; the map and the table must
		// agree, or d is null.
		TDeelnemer d = TModel.getinstance().getDeelnemermap().get(item.getText(COL_DEELNEMERID)); 
		d.set_daginschrijving( butDagInschrijving.getSelection());
		// The selection index is saved before the modal dialog so that it can be restored when the
		// dialog closes.
		int selindex = _tableOverzicht.getSelectionIndex();
		IPage detailpage = new PageDeelnemerDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(d);
		detailpage.openShell(-1);
		// getRes reports whether the dialog was confirmed; on cancel the row and the selection are
		// left as they were.
		if (detailpage.getRes())
		{
			// Rewrites the cells of the existing TableItem from the edited participant.
			d.getContent(item);
			_tableOverzicht.forceFocus();
			_tableOverzicht.setSelection(selindex);
		}
    }

	/**
	 * Opens the start-number dialog for exactly one participant; omwisselen selects swap mode
	 * instead of insert mode.
	 */
	public void toewijzenStartNummer(TableItem[] selected, boolean omwisselen) {
		// An empty selection and a multiple selection each give a message and return before any
		// model lookup.
		if( selected.length==0 )
		{
			TApplication.getInstance().toonMelding("Selecteer een deelnemer !");
			return ;
		}
		if( selected.length >=2 )
		{
			TApplication.getInstance().toonMelding("Toewijzen van een startnummer kan alleen wanneer u 1 deelnemer heeft geselecteerd.");
			return ;
		}

		TableItem item = selected[0];
		TDeelnemer d = TModel.getinstance().getDeelnemermap().get(item.getText(COL_DEELNEMERID));
		// The day-registration flag is set before the dialog opens, so the dialog sees the current
		// checkbox state.
		d.set_daginschrijving(butDagInschrijving.getSelection());
		int selindex = _tableOverzicht.getSelectionIndex();
		// The dialog receives the participant and the mode directly instead of through
		// setControler.
		IPage detailpage = new PageToewijzenStartnummer(this, d, omwisselen); //Op deze pagina wordt het startnummer bepaald
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.openShell(-1);
		if (detailpage.getRes())
		{
			// A new number can shift other participants, so the whole model and table are reloaded
			// rather than just this row.
			TModel.getinstance().refreshModel();
			update(d);
			_tableOverzicht.forceFocus();
			_tableOverzicht.setSelection(selindex);
		}
	}

	/**
	 * Asks for confirmation, then has RunService assign start numbers per category to the selected
	 * participants, or to all shown ones when none are selected.
	 */
	@Override
	public void startnummerToekenningActie(TableItem[] selected)
	{
		TApplication.getInstance().getFooter().setCaption("");

		// With any answer other than YES, nothing is changed and only the footer stays cleared.
		MessageBox box = new	MessageBox(UVP4j.getShell(), SWT.ICON_WARNING |SWT.YES | SWT.NO  );
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Wilt u nu de startnummers automatisch toekennen voor de geselecteerde deelnemers ? \nLet op: reeds toegekende startnummers worden overschreven. ");

		int choice = box.open();
		if(choice==SWT.YES){
			// The wait cursor is reset in the finally block, so an exception during generation
			// still restores the normal cursor.
			UVP4j.getShell().setCursor (TApplication.WAITCURSOR);
			try{

				TRun selrun = (TRun) getControler();
				// Groups the participants by category code, for example rows with categories A, B,
				// A give A to two participants and B to one.
				Map<String, List<TDeelnemer>> deelnemerMap = getDeelnemerMapFromSelection(selected);

				// The returned status holds the outcome; it is checked after the refresh, so the
				// table shows what was stored in either case.
				GenerateStartNummerStatus status =RunService.getinstance().generateStartNummers(selrun, deelnemerMap);
				TModel.getinstance().refreshModel();


				update(getControler());
				// On success the footer shows a confirmation; otherwise the status errors are
				// shown in a message dialog.
				if (status.isOk() )
				{
					TApplication.getInstance().getFooter().setCaption("De startnummers zijn toegekend voor de geselecteerde deelnemers." );
				} else
				{
					TApplication.getInstance().toonMelding(status.getErrors());
				}

				_tableOverzicht.forceFocus();
			}finally{
				UVP4j.getShell().setCursor (null);
			}

		}
	}

	/**
	 * Same confirm, wait-cursor and refresh pattern as startnummerToekenningActie, but for
	 * withdrawal; no status is checked, so the footer always reports success.
	 */
	@Override
	public void uitschrijfActie(TableItem[] selected)
	{
		TApplication.getInstance().getFooter().setCaption("");

		MessageBox box = new	MessageBox(UVP4j.getShell(), SWT.ICON_WARNING |SWT.YES | SWT.NO  );
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Wilt u nu de geselecteerde deelnemers uitschrijven ? ");

		int choice = box.open();
		if(choice==SWT.YES){
			UVP4j.getShell().setCursor (TApplication.WAITCURSOR);
			try{

				TRun selrun = (TRun) getControler();
				Map<String, List<TDeelnemer>> deelnemerMap = getDeelnemerMapFromSelection(selected);

				// Per the button tooltip, withdrawal sets the start number to 0, which
				// getStartGroepBijDeelnemer treats as having no start group.
				RunService.getinstance().uitschrijfActie(selrun, deelnemerMap);
				TModel.getinstance().refreshModel();


				update(getControler());
				TApplication.getInstance().getFooter().setCaption("De geselecteerde deelnemers zijn uitgeschreven." );
				_tableOverzicht.forceFocus();
			}finally{
				UVP4j.getShell().setCursor (null);
			}
		}
	}

	/**
	 * Generates tag codes for the controler run as a whole after confirmation; the table selection
	 * is not used.
	 */
	public void genereerTagcodesActie()
	{
		TApplication.getInstance().getFooter().setCaption("");

		MessageBox box = new	MessageBox(UVP4j.getShell(), SWT.ICON_WARNING |SWT.YES | SWT.NO  );
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Doorgaan met tagcodes genereren? ");

		int choice = box.open();
		if(choice==SWT.YES){
			UVP4j.getShell().setCursor (TApplication.WAITCURSOR);
			try{

				TRun selrun = (TRun) getControler();

				// The service returns an int status; only the value 1 leads to a footer
				// confirmation.
				int genereertagcodesStatus =RunService.getinstance().genereerTagcodes(selrun);
				TModel.getinstance().refreshModel();
				update(getControler());
				// For any other status value, no message is shown after the refresh.
				if (genereertagcodesStatus == 1)
				{
					TApplication.getInstance().getFooter().setCaption("De tagcodes zijn gegenereert voor de deelnemers met een startnummer.");
				}
				_tableOverzicht.forceFocus();
			}finally{
				UVP4j.getShell().setCursor (null);
			}
		}
	}

	/*
	 * Create a map which contains als categoriecodes as keys.
	 * The values are the lists of deelnemers for each category.
	 */
	private Map<String, List<TDeelnemer>> getDeelnemerMapFromSelection(TableItem[] selected)
	{
		Map<String, List<TDeelnemer>> result  = new HashMap<>();

		// A null or empty selection is replaced by every row in the table, which means only the
		// rows that pass the current filter.
		if(selected==null || selected.length==0)
		{
			selected = _tableOverzicht.getItems();
		}

		for (int k = 0; k < selected.length; k++) {
			TableItem item = selected [k];
			// Column 12 is COL_CATEGORIE; the category is taken from the row text, not from the
			// model object.
			String catcode = item.getText(12);
			List<TDeelnemer> deelnemersBijCategorie = result.get(catcode);
			// The first participant of a category creates that category's list; later ones are
			// appended in table order.
			if(deelnemersBijCategorie==null) {
				deelnemersBijCategorie = new ArrayList<>();
				result.put(catcode, deelnemersBijCategorie );
			}

			// The participant itself comes from TModel by its ID text, so the lists hold model
			// objects, not row data.
			TDeelnemer d = TModel.getinstance().getDeelnemermap().get(item.getText(COL_DEELNEMERID));
			deelnemersBijCategorie.add(d);

		}
		return result;
	}

	/**
	 * Rebuilds the table from the full model list using filter s; this runs on every change of the
	 * search field.
	 */
	@Override
	public void filterDeelnemers(String s){
		List<TDeelnemer> deelnemers = TModel.getinstance().getDeelnemerlist();
		ToonDeelnemersOpListView(_tableOverzicht, deelnemers, s);
    }

    /**
     * Removes a single row after its participant has been deleted, leaving the other rows and
     * their order as they were.
     */
    public void update_na_delete(TableItem item)
    {
		// Removes the row at the item's index and then disposes the item object.
		_tableOverzicht.remove(_tableOverzicht.indexOf(item));
		item.dispose();
    }

	/**
	 * Creates a participant for the selected run and opens the detail dialog in insert mode; only
	 * on OK is it added to the model map and the table rebuilt.
	 */
	@Override
	public void insertEntry()
	{
		TRun run = TModel.getinstance().getSelRun();
		TDeelnemer d = new TDeelnemer();
		d.set_daginschrijving(butDagInschrijving.getSelection());
		// Links the new participant to the run selected in TModel.
		d.set_run_id(run.getsql_run_id());

		// A new participant gets a generated machtigingskenmerk with prefix "i-", for example "i-"
		// followed by the generator's output.
		d.set_machtigingskenmerk(generateMachtigingsKenmerk());

		IPage detailpage = new PageDeelnemerDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(d);
		// SWT.INSERT puts the detail dialog in insert mode; editEntry passes -1 instead.
		detailpage.openShell(SWT.INSERT);
		// The map key is the participant ID as it stands after the dialog closes.
		if (detailpage.getRes()){
			(TModel.getinstance().getDeelnemermap()).put(d.get_deelnemer_id(), d);
			refreshPage();
		} else
		{
	    	_tableOverzicht.setFocus();
		}
	}

	/**
	 * Prefixes the output of PseudoUniqueSequenceGenerator with "i-".
	 */
	private String generateMachtigingsKenmerk()
	{
		return "i-" + PseudoUniqueSequenceGenerator.generate();
	}


	/**
	 * Button path for deleting; unlike the Del key path, it returns focus to the table afterwards.
	 */
	@Override
	public void deleteEntries(TableItem[] items)
	{
        deleteSelectedDeelnemers(items);
        _tableOverzicht.setFocus();
	}





	/**
	 * Fills the table and then reapplies the last column sort, so a refresh does not leave rows in
	 * list order.
	 */
	public void ToonDeelnemersOpListView(Table table1, List<TDeelnemer> deelnemers, String filter){
		doToonDeelnemersOpListView(table1, deelnemers, filter);
		// -1 means no column has been sorted yet. Otherwise the stored order is flipped before
		// sort is called on the same column again.
		if (getLastSortColumn()!= -1){
			toggleSortOrder();
			sort(getLastSortColumn(), _tableOverzicht, getColDataTypes(), true);
		}
		// Focus moves to the table after each rebuild; the search listener moves it back to the
		// filter field.
		table1.setFocus();
    }

 	/**
 	 * Flips the stored sort order; any value other than "UP" becomes "UP".
 	 */
 	private void toggleSortOrder()
	{
		if(getLastSortorder().equals("UP"))
		{
			setLastSortOrder("DOWN");
		} else
		{
			setLastSortOrder("UP");
		}
	}

    /**
     * Clears the table and adds one row per participant that matches filter, colouring each row by
     * gender and start group.
     */
    public void doToonDeelnemersOpListView(Table table1, List<TDeelnemer> deelnemers, String filter)
    {
		TRun selrun = TModel.getinstance().getSelRun();
		// The run's start groups are loaded once per rebuild and shared by the colouring of every
		// row.
		List<TStartGroep> alleStartgroepenBijRun = StartgroepService.getinstance().loadStartGroepenBijRunAsList(selrun);

		// Redraw is switched off during the rebuild and switched on again at the end, so the table
		// is not repainted row by row.
		table1 .setRedraw(false);
		
		table1.removeAll();
		TableItem[] items = table1.getItems();
		for (TableItem element : items) {
			element.dispose();
		}

		int m = 0;
		for (TDeelnemer d : deelnemers) {
			// An empty filter shows every participant.
			if( "".equals(filter)) {
				TableItem item = new TableItem(table1, SWT.NONE);
				d.getContent(item);
				setColorsForDeelnemer(d, item, alleStartgroepenBijRun);
				m++;
			} else
			{
				// Matching ignores case and checks whether the filter is a substring of the
				// surname, first name, category, postcode, place of residence or
				// machtigingskenmerk. For example "ams" matches a place of residence "Amsterdam".
				String sFilter = filter.toLowerCase();
				String sCategorie = d.get_cat_code().toLowerCase();
				String sAchternaam = d.get_achternaam().toLowerCase();
				String sVoornaam = d.get_voornaam().toLowerCase();
				String sPostcode = d.get_postcode().toLowerCase();
				String sWoonplaats = d.get_woonplaats().toLowerCase();
				String sMachtigingsKenmerk = d.get_machtigingskenmerk().toLowerCase();

				// Start number, street and member number are not searched, so typing a start
				// number finds nothing unless it appears in one of these six fields.
				if((sAchternaam.contains(sFilter))  
						|| (sVoornaam.contains(sFilter))
						|| (sCategorie.contains(sFilter))
						|| (sPostcode.contains(sFilter))
						|| (sWoonplaats.contains(sFilter))
						|| (sMachtigingsKenmerk.contains(sFilter))
						)
				{
					TableItem item = new TableItem(table1, SWT.NONE);
					d.getContent(item);
					setColorsForDeelnemer(d, item, alleStartgroepenBijRun);
					m++;
				}
			}
		}
		
		// After redraw is switched back on, an explicit redraw repaints the rebuilt table.
		table1 .setRedraw(true);
		table1 .redraw();
	}

	/**
	 * Sets the text colour from gender, and the background from the parity of the participant's
	 * start-group ID.
	 */
	private void setColorsForDeelnemer(TDeelnemer d, TableItem item, List<TStartGroep> alleStartgroepenBijRun) {
		// Any gender string ending in "V" gets one colour; every other value, including an empty
		// one, gets the other.
		if( d.getGeslacht().endsWith("V")) {
			item.setForeground(TApplication.getInstance().getColor(6));
		}
		else{
			item.setForeground(TApplication.getInstance().getColor(5));
		}

		// Participants without a matching start group keep the default background.
		TStartGroep sg = getStartGroepBijDeelnemer(d, alleStartgroepenBijRun);
		if(sg==null){
			return;
		}
		String sgid = sg.get_startgroep_id();
		// parseInt throws NumberFormatException if the start-group ID is not numeric.
		int sgidAsNuber = Integer.parseInt(sgid);
		// Only even IDs get a background, for example ID 4 gets one and ID 3 does not, so
		// neighbouring groups with consecutive IDs alternate.
		if(sgidAsNuber%2==0){
			item.setBackground(TApplication.getInstance().getColor(1));
		}
	}

	/**
	 * Finds a start group of the run whose description begins with the participant's category code
	 * and whose start-number range contains the participant's number.
	 */
	private TStartGroep getStartGroepBijDeelnemer(TDeelnemer d, List<TStartGroep> alleStartgroepenBijRun) {
		// Start number "0" means withdrawn, so such a participant has no group.
		if(d.getStartnummer().equals("0")){
			return null;
		}
		List<TStartGroep> collect = alleStartgroepenBijRun.stream()
				.filter(sg -> sg.get_omschrijving().startsWith(d.get_cat_code()))
				.collect(Collectors.toList());

		// The start number and both range bounds must be numeric strings, or inbetween throws
		// NumberFormatException.
		collect = collect.stream().filter(sg -> inbetween(d.getStartnummer(), sg.get_startvan(), sg.get_starttm()) )
				.collect(Collectors.toList());

		if(collect.isEmpty()){
			return null;
		}
		// If several groups match, the first one in the order of the service's list is used.
		return collect.iterator().next();
	}

	/**
	 * Inclusive on both ends: start number 20 lies in the range from 10 to 20, and 21 does not.
	 */
	private boolean inbetween(String startnummer, String startvan, String starttm) {
		int n1 = Integer.parseInt(startnummer);
		int van = Integer.parseInt(startvan);
		int tm = Integer.parseInt(starttm);

		return n1>=van && n1<=tm;
	}

	/**
	 * Rebuilds all 18 columns, gives each a click-to-sort listener, and sets each column's header,
	 * width and sort data type in getColDataTypes.
	 */
	public void ToonColumnsOpListView(Table table1){
		TableItem[] items = table1.getItems();
		for (TableItem element : items) {
			element.dispose();
		}
		TableColumn[] cols = table1.getColumns();
		for (TableColumn element : cols) {
			element.dispose();
		}
		// Creates columns 0 through 17; the default width of 150 is overridden for every column
		// below.
		for (int m =0; m<=17; m++) {
			TableColumn column = new TableColumn(table1, SWT.NONE);
			column.setWidth(150);

			// allow data to be sorted when clicking the column
			final int columnIndex = m;
			// Each listener captures its own copy of the index, so a click sorts the clicked
			// column.
			column.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e){
					sort(columnIndex, _tableOverzicht, getColDataTypes(), true);
				}
			});
		}

		// configure the columns and the data type used for sorting each column
		table1.getColumn(0).setText("");
		table1.getColumn(0).setWidth(30);
		// getColDataTypes must return an array with at least 18 entries, because index 17 is
		// written below.
		getColDataTypes() [0]= 2;

		table1.getColumn(1).setText("deelnemerID");
		table1.getColumn(1).setWidth(65);
		getColDataTypes() [1]= 2;

		table1.getColumn(2).setText("Startnr");
		table1.getColumn(2).setWidth(60);
		getColDataTypes() [2]= 2;

		table1.getColumn(3).setText("Starttijd");
		table1.getColumn(3).setWidth(80);
		getColDataTypes() [3]= 1;

		table1.getColumn(4).setText("lidnr");
		table1.getColumn(4).setWidth(50);
		getColDataTypes() [4]= 2;


		table1.getColumn(6).setText("voonaam");
		table1.getColumn(6).setWidth(80);
		getColDataTypes() [6]= 1;

		table1.getColumn(7).setText("tus.");
		table1.getColumn(7).setWidth(50);
		getColDataTypes() [7]= 1;

		table1.getColumn(8).setText("achternaam");
		table1.getColumn(8).setWidth(80);
		getColDataTypes() [8]= 1;

		table1.getColumn(9).setText("straatnaam");
		table1.getColumn(9).setWidth(120);
		getColDataTypes() [9]= 1;

		table1.getColumn(10).setText("postcode");
		table1.getColumn(10).setWidth(75);
		getColDataTypes() [10]= 1;

		table1.getColumn(11).setText("woonplaats");
		table1.getColumn(11).setWidth(120);
		getColDataTypes() [11]= 1;

		table1.getColumn(12).setText("Categorie");
		table1.getColumn(12).setWidth(85);
		getColDataTypes() [12]= 1;

		// Column 5 is configured after column 12, but every index from 0 to 17 still gets a header
		// and a data type.
		table1.getColumn(5).setText("Geslacht");
		table1.getColumn(5).setWidth(50);
		getColDataTypes() [5]= 1;


		table1.getColumn(13).setText("Groepnaam");
		table1.getColumn(13).setWidth(75);
		getColDataTypes() [13]= 1;

		table1.getColumn(14).setText("Samenloopnr");
		table1.getColumn(14).setWidth(70);
		getColDataTypes() [14]= 1;

		table1.getColumn(15).setText("StartRanking");
		table1.getColumn(15).setWidth(75);
		getColDataTypes() [15]= 2;

		table1.getColumn(16).setText("Shirtmaat");
		table1.getColumn(16).setWidth(70);
		getColDataTypes() [16]= 1;

		table1.getColumn(17).setText("Licentie");
		table1.getColumn(17).setWidth(70);
		getColDataTypes() [17]= 1;

	}

    /**
     * Adds Del and Insert shortcuts to the given control; createWidgets_new passes the table.
     */
    public void makeKeyAdapters(Composite parent)
    {
		final KeyAdapter ka_insert = new KeyAdapter(){
	    public void keyPressed(KeyEvent e){
		switch (e.keyCode)
		{
			// Del deletes the selected rows after confirmation, the same as the Delete button but
			// without refocusing the table.
			case SWT.DEL: 
			{
				TableItem[] selected = getTableOverzicht().getSelection();
				deleteSelectedDeelnemers(selected);
			}
			break;

			// Insert opens the new-participant dialog, the same as the Voegtoe button.
			case SWT.INSERT:
			{
				insertEntry();
			}
			break;
			default:
			break;		
		}
	    }
	};

	parent.addKeyListener(ka_insert);
    }

	/**
	 * Asks once for all selected rows, so answering No keeps all of them; with nothing selected
	 * nothing happens.
	 */
	private void deleteSelectedDeelnemers(TableItem[] selected) {
		// Returning early avoids showing a confirmation when there is nothing to delete.
		if (selected.length == 0) return;
		MessageBox box = new	MessageBox(UVP4j.getShell(), SWT.ICON_WARNING |SWT.YES | SWT.NO  );
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Wilt u alle geselecteerde deelnemers verwijderen ?");

		int choice = box.open();
		for (TableItem item : selected) {
			if(choice==SWT.YES){
				// Each participant is first deleted through DeelnemerService, then removed from
				// TModel's map, and then its row is removed.
				TDeelnemer d = TModel.getinstance().getDeelnemermap().get(item.getText(COL_DEELNEMERID));
				DeelnemerService.getinstance().saveDelete( d);
				TModel.getinstance().getDeelnemermap().remove( d.get_deelnemer_id());
				update_na_delete(item);
			}
		}
	}
	
    /**
     * Used by the button and key handlers to read the current selection.
     */
    @Override
    public Table getTableOverzicht(){
    	return _tableOverzicht;
    }

    /**
     * Gives access to the header whose caption refreshPage sets to the run name.
     */
    public Header getHeader(){
    	return _header;
    }
}
