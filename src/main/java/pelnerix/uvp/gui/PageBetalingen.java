/*
 * Shows a payments overview for the selected run and lets the user act on it. Each refresh reloads
 * the participants, loads a SepaContext for the run, and turns each SepaGroep into one or more
 * table rows. The rows are filtered by the current radio mode and by the search text. A column
 * header click sorts by rewriting cell texts in place. The action buttons print, export to an
 * Excel file, build a SEPA file, or zero all payments, and each data-changing action rebuilds the
 * list afterwards. The shared state is _mode, _naamfilter and the table.
 */
package pelnerix.uvp.gui;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.RowComparatorDecimal;
import pelnerix.utils.RowComparatorNumber;
import pelnerix.utils.RowComparatorString;
import pelnerix.uvp.data.SepaBuilder;
import pelnerix.uvp.data.SepaContext;
import pelnerix.uvp.data.SepaElement;
import pelnerix.uvp.data.SepaGroep;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TBatchMoveXLS;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.reports.ReportBetalingen;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.InstellingService;

public class PageBetalingen extends AbstractPage
{	
	public static final String PAGENAME = "Betalingen";
	
	/**
	 * Display modes chosen by the radio buttons and stored in _mode. Open shows groups with an
	 * outstanding amount above 0, paid shows groups at exactly 0, and total shows every group.
	 */
	private static final int BET_OPENSTAAND=1;
	private static final int BET_BETAALD=2;
	private static final int BET_TOTAAL=3;
		
	/**
	 * Column indexes. They must match the 0..14 loop in ToonColumnsOpListView and the setText
	 * calls in getContent. Column 0 holds the participant id that editEntry looks up, and column 1
	 * holds the status code that setBackGroundColor reads.
	 */
	private static final int COL_DEELNEMERID=0;
	private static final int COL_COLORSTATUS=1;
	private static final int COL_STARTNR=2;
	private static final int COL_CATEGORIE=3;
	private static final int COL_NAAM=4;
	private static final int COL_ADRES=5;
	private static final int COL_POSTCODE=6;
	private static final int COL_WOONPLAATS=7;
	private static final int COL_BASISKOSTEN=8;
	private static final int COL_OPSLAG1=9;
	private static final int COL_OPSLAG2=10;
	private static final int COL_REKENINGNR=11;
	private static final int COL_BETAALD=12;
	private static final int COL_BETAALOMS=13;
	private static final int COL_OPEN=14;
	
	private  Table _tableOverzicht; 	
	private int _mode;
	private String _naamfilter;
		
	public PageBetalingen(IPage parentPage)
	{
		super(parentPage);
		setName(PAGENAME);
		// The defaults match the initial radio selection, Openstaand. An empty filter means no
		// name filtering.
		_mode=BET_OPENSTAAND; 
		_naamfilter="";
	}
		
	/*
	 * Toont openstaande, betaalde of alle betalingen.
	 */
	public void doToonDeelnemersOpListView(Table table1,SepaContext context)
	{	
		// Redraw is switched off while all rows are disposed and rebuilt, so the table does not
		// repaint once per row.
		table1.setRedraw(false);
		TableItem[] items = table1.getItems();
		for (TableItem element : items)
			element.dispose();
	
		// A group with a non-zero error code is shown by verwerk_error. A flagged group without an
		// error goes to verwerk_groep, and any other group goes to verwerk_individueel.
		for (SepaGroep grp : context.getSepagroepen()) 
		{
			if (grp.getErrorCode() == 0) {
				if (grp.isGroepFlag()) {
					verwerk_groep(context, grp, table1);
				} else {
					verwerk_individueel(context, grp, table1);
				}
			} else {
				verwerk_error(context, grp, table1);
			}
		}
		_tableOverzicht.setRedraw(true);
	}
		
	/**
	 * Each group is expected to hold at least one element. The first element is treated as the
	 * captain whose bank details represent the group.
	 */
	private void verwerk_groep(SepaContext context,
			SepaGroep grp, Table table1) {

		SepaElement captain=grp.getSepaElements().get(0);				// captain; contactpersoon van groep
				
		if (InstellingService.getinstance().isSepaGroepVerwerking())
		{
		    // 1 regel voor de hele groep met de iban van de captain //
			maak_sepaset(context,grp,captain,true, table1);	 					 	
		} 
		else
		{
			// elk groepslid een eigen regel, met de iban-informatie van de captain //
			List<SepaElement> teamLeden = grp.getSepaElements();
			// The captain's IBAN, account number and holder are written into every member element,
			// so each member row shows the captain's account. Example: a team of three gives three
			// rows, each showing the captain's IBAN with that member's own amounts.
			for (SepaElement elm : teamLeden) {
				elm.setIban(captain.getIban());
				elm.setRekeningnummer(captain.getRekeningnummer());
				elm.setRekeninghouder(captain.getRekeninghouder());
				
				maak_sepaset(context,grp,elm,false, table1);
			}			
		}		
	}
	
	/**
	 * An individual entry gives one row, filled with the group totals.
	 */
	private void verwerk_individueel(SepaContext context,SepaGroep grp, Table table1) {

		SepaElement captain = grp.getSepaElements().get(0); // captain;
		// contactpersoon van groep	
		maak_sepaset(context,grp,captain,true, table1);
	}

	/**
	 * An error group is still listed as one row. Its status text comes from getColorStatus with
	 * the group's error code.
	 */
	private void verwerk_error(SepaContext context, SepaGroep grp, Table table1) {

		SepaElement captain = grp.getSepaElements().get(0); // captain;
		// contactpersoon van groep
		
		maak_sepaset(context,grp,captain,true, table1);
	}
		
	/**
	 * A row is added only if it passes both filters. The name filter is a case-insensitive
	 * substring match on last name, first name or mandate reference. For example, filter "JAN"
	 * matches "Jansen". The mode check always uses the group's outstanding amount, even when one
	 * row per member is shown.
	 */
	public void maak_sepaset(SepaContext context, SepaGroep grp, SepaElement elm, boolean singleRowMode, Table table1) 
	{	     
		if (_naamfilter.equals(""))
		{
			if (_mode == BET_OPENSTAAND) {
				if (grp.getOpenstaandBedrag() > 0) {
					TableItem item = new TableItem(table1, SWT.NONE);
					getContent(grp, elm, singleRowMode, item);
					setBackGroundColor(item);
				}
			} else if (_mode == BET_BETAALD) {
				if (grp.getOpenstaandBedrag() == 0) {
					TableItem item = new TableItem(table1, SWT.NONE);
					getContent(grp, elm, singleRowMode, item);
					setBackGroundColor(item);
				}
			} else if (_mode == BET_TOTAAL) {
				TableItem item = new TableItem(table1, SWT.NONE);
				getContent(grp, elm, singleRowMode, item);
				setBackGroundColor(item);
			}
		} 
		else
		{
			String sFilter=_naamfilter.toLowerCase();
			
			String sAchternaam=elm.getAchternaam().toLowerCase();
			String sVoornaam=elm.getVoornaam().toLowerCase();
			String sMachtigingsKenmerk=elm.getMachtigingskenmerk().toLowerCase();
			
			if (sAchternaam.contains(sFilter) || sVoornaam.contains(sFilter) || sMachtigingsKenmerk.contains(sFilter) ) 
			{
				if (_mode == BET_OPENSTAAND) {
					if (grp.getOpenstaandBedrag() > 0) {
						TableItem item = new TableItem(table1, SWT.NONE);
						getContent(grp, elm, singleRowMode, item);
						setBackGroundColor(item);
					}
				} else if (_mode == BET_BETAALD) {
					if (grp.getOpenstaandBedrag() == 0) {
						TableItem item = new TableItem(table1, SWT.NONE);
						getContent(grp, elm, singleRowMode, item);
						setBackGroundColor(item);
					}
				} else if (_mode == BET_TOTAAL) {
					TableItem item = new TableItem(table1, SWT.NONE);
					getContent(grp, elm, singleRowMode, item);
					setBackGroundColor(item);
				}
			}
		}
	}
		
	/**
	 * The group object is stored as the item's data. In single-row mode the four amount columns
	 * show group totals; otherwise they show this element's per-person amounts. Amounts are
	 * formatted with the default locale's currency format.
	 */
	public void getContent(SepaGroep grp, SepaElement elm, boolean singleRowMode, TableItem p_item) 
	{	
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		p_item.setData(grp);		
		
		p_item.setText(COL_DEELNEMERID, elm.getDeelnemerId());
		// The status text written here is what setBackGroundColor reads from column 1 to choose
		// the row color.
		p_item.setText(COL_COLORSTATUS, elm.getColorStatus(grp.getErrorCode()));
		p_item.setText(COL_STARTNR, elm.getStartnummer());
		p_item.setText(COL_CATEGORIE, elm.getCatCode());

		if (singleRowMode) 
		{				
			p_item.setText(COL_BASISKOSTEN, nf.format(grp.getBasisKosten()));
			p_item.setText(COL_OPSLAG1, nf.format(grp.getOpslagLateInschrijving()));
			p_item.setText(COL_OPSLAG2, nf.format(grp.getOpslagGeenSbnLid()));
			p_item.setText(COL_OPEN, nf.format(grp.getOpenstaandBedrag()));
		}
		 else 
		{				
			p_item.setText(COL_BASISKOSTEN, nf.format(elm.getKostenPP()));
			p_item.setText(COL_OPSLAG1, nf.format(elm.getOpslagExtraKostenPP()));
			p_item.setText(COL_OPSLAG2, nf.format(elm.getOpslagGeenSbnLid()));
			p_item.setText(COL_OPEN, nf.format(elm.getOpenstaandBedrag()));
		}
		
		p_item.setText(COL_BETAALOMS, elm.getBetaalOmschrijving());
		p_item.setText(COL_NAAM, elm.getVoornaam() + " " + elm.getAchternaam());
		p_item.setText(COL_ADRES, elm.getAdres());
		p_item.setText(COL_POSTCODE, elm.getPostcode());
		p_item.setText(COL_WOONPLAATS, elm.getWoonplaats());		
		p_item.setText(COL_BETAALD, nf.format(elm.getBetaalBedrag()));
		p_item.setText(COL_REKENINGNR, elm.getIban());			
	}
	
	@Override
	public Composite createWidgets_new()
	{
		// Widgets are created in this order: header, filter radios, table, column setup, then the
		// action row. The table gets FILL_BOTH so it takes up the free space.
		Composite c=new Composite(getRootContainer1(),SWT.BORDER);		
		c.setLayout(new GridLayout(1,true));
		
		new Header("SBN: Betalingen overzicht",c);
		
		createFilterGroup(c);
		
		int style=SWT.MULTI|SWT.FULL_SELECTION|SWT.BORDER;
		_tableOverzicht=new Table(c,style);
		_tableOverzicht.setHeaderVisible(true);
		_tableOverzicht.setLinesVisible(true);

		GridData data = new GridData(GridData.FILL_BOTH);
		
		_tableOverzicht.setLayoutData(data);
		
		ToonColumnsOpListView(_tableOverzicht);
		
		createActionGroup(c);
	
		// A double-click or Enter on a row opens the first selected row for editing.
		_tableOverzicht.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
					TableItem[] items=_tableOverzicht.getSelection();
					if (items.length > 0) {
						editEntry(items[0]);
					}
			}
		});
		return c;
	}

	@Override
	public void editEntry(TableItem item)
	{
		// The participant is found by the text in hidden column 0, so that column must stay the id
		// even after sorting.
		TDeelnemer d=TModel.getinstance().getDeelnemermap().get(item.getText(0));
		d.set_daginschrijving(false);
		int selindex=_tableOverzicht.getSelectionIndex();
		IPage detailpage=new PageDeelnemerDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(d);
		// The detail dialog is opened with -1. The list is reloaded only if getRes reports a
		// change. The selection is restored by row index, not by participant, so the row at that
		// position is the one that gets selected after the reload.
		detailpage.openShell(-1);
		if (detailpage.getRes()==true)
		{
			ToonDeelnemersOpListView(_tableOverzicht); // als gewijzigd
			_tableOverzicht.forceFocus();
			_tableOverzicht.setSelection(selindex);
		}
	}
	
	@Override
	public void update(ISubject controler)
	{
		// Any notification from the subject reloads the whole list from the service.
		ToonDeelnemersOpListView(_tableOverzicht);
	}
	
	/**
	 * Existing rows and columns are disposed first, so calling this again does not stack up extra
	 * columns.
	 */
	public void ToonColumnsOpListView(Table table1)
	{
		// items weggooien
			TableItem[] items = table1.getItems();
			for (TableItem element : items)
				element.dispose();

		// kolommen weggooien
			TableColumn[] cols = table1.getColumns();
			for (TableColumn element : cols)
				element.dispose();
		// nieuwe kolommen maken		
			for(int m=0;m<=14;m++)
			{	
				TableColumn column=new TableColumn(table1, SWT.NONE);				
				column.setWidth(150);

				// The loop index is copied into a final local so each header's listener sorts its
				// own column.
				final int columnIndex=m; 
				column.addSelectionListener(new SelectionAdapter() 
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						sort(columnIndex,_tableOverzicht,getColDataTypes(),false);						
					}
				});
			}

		// A width of 1 keeps the id column nearly invisible while its text stays available to
		// editEntry and sort. The type codes set here pick the sort comparator: 1 for string, 2
		// for number, 3 for decimal.
		table1.getColumn(COL_DEELNEMERID).setText("");
		table1.getColumn(COL_DEELNEMERID).setWidth(1);		
		getColDataTypes()[COL_DEELNEMERID] = 2;
		
		table1.getColumn(COL_COLORSTATUS).setText("status");
		table1.getColumn(COL_COLORSTATUS).setWidth(50);
		getColDataTypes()[COL_COLORSTATUS] = 1;
		
		table1.getColumn(COL_STARTNR).setText("Startnr");
		table1.getColumn(COL_STARTNR).setWidth(50);			
		getColDataTypes()[COL_STARTNR] = 2;	
				
		table1.getColumn(COL_CATEGORIE).setText("Categorie");
		table1.getColumn(COL_CATEGORIE).setWidth(65);		
		getColDataTypes()[COL_CATEGORIE] = 1;		
				
		table1.getColumn(COL_NAAM).setText("naam");
		table1.getColumn(COL_NAAM).setWidth(100);			
		getColDataTypes()[COL_NAAM] = 1;		
			
		table1.getColumn(COL_ADRES).setText("adres");		
			getColDataTypes()[COL_ADRES] = 1;		
		
		table1.getColumn(COL_NAAM).setWidth(90);
				
		table1.getColumn(COL_POSTCODE).setText("postcode");		
			getColDataTypes()[COL_POSTCODE] = 1;				
			table1.getColumn(COL_POSTCODE).setWidth(60);
			
		table1.getColumn(COL_WOONPLAATS).setText("woonplaats");	
			getColDataTypes()[COL_WOONPLAATS] = 1;				
			table1.getColumn(COL_WOONPLAATS).setWidth(80);
			
		table1.getColumn(COL_BASISKOSTEN).setText("basiskosten");			
			table1.getColumn(COL_BASISKOSTEN).setWidth(80);
			getColDataTypes()[COL_BASISKOSTEN] = 1;				
			
		table1.getColumn(COL_OPSLAG1).setText("opslag1");							
			table1.getColumn(COL_OPSLAG1).setWidth(80);
			getColDataTypes()[COL_OPSLAG1] = 1;				

		table1.getColumn(10).setText("opslag2");							
			table1.getColumn(COL_OPSLAG2).setWidth(80);
			getColDataTypes()[COL_OPSLAG2] = 1;				
			
		table1.getColumn(COL_REKENINGNR).setText("rekeningnummer");							
			table1.getColumn(COL_REKENINGNR).setWidth(80);
			getColDataTypes()[COL_REKENINGNR] = 1;				

		table1.getColumn(COL_BETAALD).setText("betaald");									
			table1.getColumn(COL_BETAALD).setWidth(70);
			getColDataTypes()[COL_BETAALD] = 1;				
			
		table1.getColumn(COL_BETAALOMS).setText("omschrijving");											
			table1.getColumn(COL_BETAALOMS).setWidth(100);				
			getColDataTypes()[COL_BETAALOMS] = 1;				

		table1.getColumn(COL_OPEN).setText("openstaand");																	
			table1.getColumn(COL_OPEN).setWidth(70);			
			getColDataTypes()[COL_OPEN] = 1;				
	}
			
	@Override
	public Table getTableOverzicht()
	{
		return _tableOverzicht;
	}
		
	
		
	public void createFilterGroup(Composite parent) 
	{
		// The group uses a five-column grid, and the three radios take its first three cells. Each
		// radio stores its mode constant under "fieldindex", which the listener reads back.
		Group filtergroup = new Group(parent, SWT.NONE);
		filtergroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 5;
		filtergroup.setLayout(layout);
		filtergroup.setText("Selecteer");

		Button _butOpenstaand = new Button(filtergroup, SWT.RADIO);
		_butOpenstaand.setText("Openstaand");
		_butOpenstaand.setData("fieldindex",BET_OPENSTAAND);
		_butOpenstaand.setSelection(true);
				
		Button _butBetaald = new Button(filtergroup, SWT.RADIO);
		_butBetaald.setText("Betaald");
		_butBetaald.setData("fieldindex",BET_BETAALD);
				
		Button _butTotaal = new Button(filtergroup, SWT.RADIO);
		_butTotaal.setText("Alle");
		_butTotaal.setData("fieldindex",BET_TOTAAL);
				
		addButtonListener(_butOpenstaand);
		addButtonListener(_butBetaald);
		addButtonListener(_butTotaal);
	
	}
	
	private void addButtonListener(final Button b)
	{
		b.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The radio that goes off also fires; its mode is the one already shown.
				if (_mode == (Integer)b.getData("fieldindex")) return;
				// Switching mode reloads the list from the service instead of filtering the rows
				// already shown.
				_mode=(Integer)b.getData("fieldindex"); 
				ToonDeelnemersOpListView(_tableOverzicht);			
			}
		});
	}

	
	@Override
	public void printAll()
	{	
		// The report is built from the table as it is currently shown, so the active filter and
		// sort order carry over into the printout.
		ReportBetalingen report = new ReportBetalingen();
		report.execute(_tableOverzicht);
	}

	public void exportXLS()
	{
		// The cursor is reset in finally, so it returns to normal even if the export throws. A
		// message appears only when the export reports success.
		UVP4j.getShell().setCursor(TApplication.WAITCURSOR);
				
		try
		{
			String bestand="output/uvp_betalingslijst.xls";
			boolean res=TBatchMoveXLS.getinstance().exportBetalingsLijstXLS(bestand);
						
			if (res)
			{
				TApplication.getInstance().toonMelding("Het excelbestand " + bestand + " is aangemaakt.");
			}
			
		} finally
		{
			UVP4j.getShell().setCursor(null);
		}
	}
	
	public void exportSepa()
	{
		// The user must confirm before the file is written. The file name gets a timestamp from
		// DateFunctions.now2 so each run writes a new file.
		MessageBox box = new MessageBox(UVP4j.getShell(), SWT.YES | SWT.NO | SWT.ICON_WARNING);
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Heeft een backup van de database gemaakt en wilt u nu een sepa bestand aanmaken ?");
		int choice = box.open();
		if (choice == SWT.YES)
		{	
			UVP4j.getShell().setCursor(TApplication.WAITCURSOR);				
			try			
			{					
				String bestand="output/sepa_"+ DateFunctions.now2() + ".xml";
				boolean res= SepaBuilder.getinstance().export(bestand);
				if (res)
				{
					TApplication.getInstance().toonMelding("Het sepabestand " + bestand + " is aangemaakt.");										
				}
				
			} 
			finally
			{	
				UVP4j.getShell().setCursor(null);
			}								
		}
		// This runs whether or not the user chose yes, so the outstanding amounts shown always
		// match the stored data.
		refreshPage(); // lijst verversen ivm openstaand bedrag na diverse updates
	}

	public void maakLeeg()
	{
		MessageBox box = new MessageBox(UVP4j.getShell(), SWT.YES | SWT.NO | SWT.ICON_WARNING);
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Wilt u de betalingen van alle deelnemers weer op nul zetten ?");
		int choice = box.open();
		if (choice == SWT.YES)
		{
			UVP4j.getShell().setCursor(TApplication.WAITCURSOR);				
			try			
			{					
				TRun selrun=TModel.getinstance().getSelRun();
				// Payments are zeroed only for the currently selected run. The list is then
				// rebuilt below.
				DeelnemerService.getinstance().ZetBetalingenOpNul(selrun);
			} finally
			{
				UVP4j.getShell().setCursor(null);
			}
		}
		refreshPage(); // lijst verversen ivm openstaand bedrag na diverse updates
	}

	private void refreshPage()
	{
		// The participants are reloaded into the model before the list is rebuilt, so changes made
		// by the export or reset are shown.
		TModel.getinstance().refreshDeelnemers();
		ToonDeelnemersOpListView(_tableOverzicht);	      
	}
	
	public void createActionGroup(Composite parent)
	{				
		Composite _actionGroup=new Composite(parent, SWT.NONE);
		
		_actionGroup.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		_actionGroup.setLayoutData(gd);
		
		Composite left = new Composite(_actionGroup,SWT.NONE);
		// The six equal columns hold four buttons, the search label and the search field. The 900
		// px width hint fixes the width of the left part.
		GridLayout layout_left = new GridLayout(6,true);
		
		left.setLayout(layout_left);
		
		GridData gridData = new GridData();
		gridData.widthHint=900;
		left.setLayoutData(gridData);
		
		Composite right = new Composite(_actionGroup,SWT.NONE);
		GridLayout layout_right = new GridLayout(1,true);
		
		right.setLayout(layout_right);
		GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);		
		right.setLayoutData(gd_right);

		Button print = new Button(left, SWT.PUSH);
		print.setText("Print");
		print.setToolTipText("Print de betalingslijst");		
		print.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		print.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				printAll();							
			}
		});

		Button exp = new Button(left, SWT.PUSH);
		exp.setText("Exporteer");
		exp.setToolTipText("Exporteer betalingslijst naar excel");		
		exp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		exp.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				exportXLS();							
			}
		});

		Button incassoButton = new Button(left, SWT.PUSH);
		incassoButton.setText("Sepa bestand ");
		incassoButton.setToolTipText("Maak een sepa bestand aan");		
		incassoButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		incassoButton.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				exportSepa();							
			}
		});
		
		Button maakleeg = new Button(left, SWT.PUSH);
		maakleeg.setText("Maak leeg ");
		maakleeg.setToolTipText("Zet de betalingen van alle deelnemers weer op 0.");		
		maakleeg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		maakleeg.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				maakLeeg();							
			}
		});
		
		Label labAchternaam=new Label(left, SWT.RIGHT);
		labAchternaam.setText("  Zoekfilter:");
		Text txtAchternaam=new Text(left, SWT.BORDER);
		GridData gdAchternaam=new GridData();
		gdAchternaam.widthHint=120;
		txtAchternaam.setLayoutData(gdAchternaam);
		txtAchternaam.setFocus();			
		// Every change to the text reloads and refilters the whole list, so the filter works as
		// the user types.
		txtAchternaam.addModifyListener(new ModifyListener()
				{
			@Override
			public void modifyText(ModifyEvent e)
			{
				Text txt=(Text) e.widget;  
				filterDeelnemers(txt.getText());			 
			}
		});

	}

	@Override
	public void filterDeelnemers(String s)
	{
		// The filter is stored before the reload, because maak_sepaset reads _naamfilter while the
		// rows are built.
		_naamfilter=s;
		ToonDeelnemersOpListView(_tableOverzicht);
	}
	
	public void ToonDeelnemersOpListView(Table table1)
	{
		TModel.getinstance().refreshDeelnemers();
		
		SepaContext context;
		try {
			// The context is loaded for the selected run each time, so each refresh reflects the
			// current database state.
			context= DeelnemerService.getinstance().loadSepaContext(TModel.getinstance().getSelRun());
		} catch (IllegalStateException e) {
			// A half-read context is not shown; the list stays empty.
			TApplication.getInstance().toonMelding(e.getMessage());
			context= new SepaContext();
		}
		doToonDeelnemersOpListView(table1,context);							
		
	}
		
	@Override
	public void sort(int column, Table table, int[] datatypes,boolean deelnemers)
	{
		// A table with zero or one row is left as it is, because there is nothing to sort.
		if (table.getItemCount()<=1) return;
		
		TableItem[] items = table.getItems();
		
		// All cell texts are copied into a row-by-column matrix and sorted. They are then written
		// back into the same TableItem objects, so the items themselves are not moved.
		String[][] data =new String[items.length][table.getColumnCount()];
		
		for (int i = 0; i < items.length; i++) 
		{
			for (int j = 0; j < table.getColumnCount(); j++) 
			{
				data[i][j] = items[i].getText(j);
			}
		}
		// sort volgens column, datatype type
		switch (datatypes[column]) {
		case 1:
			Arrays.sort(data, new RowComparatorString(column));
			break;

		case 2:
			Arrays.sort(data, new RowComparatorNumber(column));
			break;

		case 3:
			Arrays.sort(data, new RowComparatorDecimal(column));
			break;
		}
		
		// nu column ok... omsorteren en alle tableItems opnieuw vullen
		
	if (getLastSortColumn()!=column)
	{
		table.setSortColumn(table.getColumn(column));		
		table.setSortDirection(SWT.UP);
		// omsorteren
		for (int i = 0; i < data.length; i++)
		{                   
			items[i].setText(data[i]);
			// The color is reapplied after each rewrite because it depends on the row's new status
			// text.
			setBackGroundColor(items[i]);
		}
		setLastSortColumn(column);
	}else
	{
		table.setSortDirection(SWT.DOWN);
		// omsorteren += omdraaien		
		int j=data.length-1;
		for (int i = 0; i < data.length; i++)
		{    
			items[i].setText(data[j--]);
			setBackGroundColor(items[i]);
		}
		setLastSortColumn(-1);		
	}  
	}
	
	
	public void setBackGroundColor(TableItem item)
	{					
	// The row first gets the default color 5. It is then changed only if column 1 holds one of the
	// listed status codes.
	item.setForeground(TApplication.getInstance().getColor(5));	
	
	if (item.getText(1).equals("TC") || item.getText(1).equals("VC"))
		item.setForeground(TApplication.getInstance().getColor(7));						
	else if (item.getText(1).equals("TL"))
		item.setForeground(TApplication.getInstance().getColor(6));						
	else if (item.getText(1).equals("NA"))
		item.setForeground(TApplication.getInstance().getColor(3));						
	else if (item.getText(1).equals("ER"))
		item.setForeground(TApplication.getInstance().getColor(4));						
	}

}
