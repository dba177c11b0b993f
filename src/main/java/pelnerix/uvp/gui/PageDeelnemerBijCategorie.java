/*
 * Shows the participants of one category in a sortable SWT table and lets the user add, edit and
 * delete them. createWidgets_new builds the table, its columns, a key listener and a
 * day-registration checkbox. update receives a TCategorie as controller, fetches that category's
 * participants from the TModel singleton and fills one row per participant through
 * ToonDeelnemersOpListView and getDeelnemerPerCategorieContent. Edit and delete find a participant
 * by the id stored in a near-invisible table column and look it up in the model's participant map,
 * so that column must be filled for every row. Insert and edit open a PageDeelnemerDetail and
 * rebuild the table only when it reports a positive result.
 */
package pelnerix.uvp.gui;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;

/**
 * opsomming van alle deelnemers binnen geselecteerde categorie. 
 *
 */
public class PageDeelnemerBijCategorie extends AbstractPage {

	
	public static final String PAGENAME="Deelnemers";

	private final  Logger logger = Logger.getLogger(PageDeelnemerBijCategorie.class);
	/**
	 * Column indices: getDeelnemerPerCategorieContent writes cells by these numbers, and editEntry
	 * and the delete methods read cells by them. ToonColumnsOpListView creates columns 0 through
	 * 16 in this order.
	 */
	public static final int COL_IMAGE=0;
	public static final int COL_DEELNEMERID=1;
	public static final int COL_STARTNR=2;
	public static final int COL_STARTTIJD=3;
	public static final int COL_LIDNR=4;
	public static final int COL_VOORNAAM=5;
	public static final int COL_TUSSENVOEGSEL=6;
	public static final int COL_ACHTERNAAM=7;
	public static final int COL_STRAATNAAM=8;
	public static final int COL_POSTCODE=9;
	public static final int COL_WOONPLAATS=10;
	public static final int COL_CATEGORIE=11;
	public static final int COL_GESLACHT=12;
	public static final int COL_GROEPNAAM=13;
	public static final int COL_SAMENLOOPNUMMER=14;
	public static final int COL_STARTRANKING=15;
	public static final int COL_SHIRTMAAT=16;
	
	/**
	 * This is the highest column index, not a count: the creation loop runs with <= and so makes
	 * 17 columns, numbered 0 to 16.
	 */
	final private static int AANTAL_COLUMNS=16;
	
	private Table _tableOverzicht;

	
	private Header _header;
	

	private Button butDagInschrijving;
	public PageDeelnemerBijCategorie(IPage parentPage) {
		super(parentPage);
		
		setName(PAGENAME);

		
	}

	

	
	@Override
	public Composite createWidgets_new() {	
		
		Composite c = new Composite (this.getRootContainer1(), SWT.BORDER);
		GridLayout layout = new GridLayout(1, true);
		c.setLayout (layout);
		
		_header=new Header("SBN: Overzicht deelnemers bij run.",c);
		
		// MULTI lets several rows be selected for a single delete, and FULL_SELECTION highlights
		// whole rows.
		int style=SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
		_tableOverzicht=new Table(c,style);
		_tableOverzicht.setHeaderVisible(true);
		_tableOverzicht.setLinesVisible(true);
		GridData data=new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(data);
		
		
		ToonColumnsOpListView(_tableOverzicht);
		makeKeyAdapters(_tableOverzicht);
		
		// A double-click or Enter on a row fires widgetDefaultSelected. With several rows selected
		// only the first is edited, and with no selection nothing happens.
		_tableOverzicht.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
				TableItem[] items=_tableOverzicht.getSelection();
				
				if (items.length > 0) {
					editEntry(items[0]);
				}
			}
		});
		
		
		
	
		butDagInschrijving=new Button(c, SWT.CHECK);
		butDagInschrijving.setText(" DAGINSCHRIJVING ");
		butDagInschrijving.setToolTipText("Als de daginschrijving aanstaat, dan worden er geen invoercontroles uitgevoerd bij het toevoegen of wijzigen van deelnemers.");
		GridData gd1=new GridData();	
		gd1.horizontalSpan=6;		
		butDagInschrijving.setLayoutData(gd1);
		
		// This is created after the checkbox, so in the one-column grid it is laid out below it.
		new ActionGroupDeelnemer(c,this);
		return c;
		
	}

	@Override
	public void update(ISubject controler) {
		// The controller must be a TCategorie; any other subject fails this cast with a
		// ClassCastException.
		TCategorie cat=(TCategorie) controler;
		
		_header.setCaption("SBN: Overzicht deelnemers bij categorie: "+cat.get_cat_code());
		
		List<TDeelnemer> deelnemers;
		
		deelnemers=TModel.getinstance().getDeelnemerListBijCat(cat);
		ToonDeelnemersOpListView(_tableOverzicht,deelnemers,"");	
		

		
	}





	/**
	 * The new participant is pre-filled with the run and category of the current controller, so
	 * the detail page opens inside this category. On a positive result the participant is put into
	 * the model's map under its id, and update then reloads the category list to show it.
	 */
	@Override
	public void insertEntry() {
		TCategorie cat=(TCategorie) getControler();
		TDeelnemer d=new TDeelnemer();
		d.set_run_id(cat.getsql_run_id());
		d.setCatid(cat.get_cat_id());
		
		IPage detailpage=new PageDeelnemerDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(d);
		
		detailpage.openShell(SWT.INSERT);
		
		
		if (detailpage.getRes()) {
			TModel.getinstance().getDeelnemermap().put(d.get_deelnemer_id(), d);			
			update(cat); //ja, dit zou weer een aanroep naar het model doen voor het ophalen van deelnemers.
		}
		
	}


	@Override
	public void editEntry(TableItem item) {
		
	
		// The id comes from the hidden COL_DEELNEMERID cell, which getDeelnemerPerCategorieContent
		// filled from get_deelnemer_id.
		TDeelnemer d=TModel.getinstance().getDeelnemermap().get(item.getText(COL_DEELNEMERID));
		
		// The index is saved before the detail page opens because update rebuilds all rows and
		// loses the selection. It is restored by index afterwards, so it points at the same
		// participant only if the row order did not change.
		int selindex=_tableOverzicht.getSelectionIndex();


		IPage detailpage=new PageDeelnemerDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(d);
		detailpage.openShell(-1);
		
		if (detailpage.getRes()) {
			d.getContent(item);
			update(getControler());			
			//selectie herstellen na het verversen.
			_tableOverzicht.forceFocus();
			_tableOverzicht.setSelection(selindex);	
		}
	}



	@Override
	public void deleteEntries(TableItem[] items) {
		// Focus returns to the table so that later Insert and Delete keys reach its key listener
		// again.
		deleteSelectedDeelnemers(items);

		_tableOverzicht.setFocus();
		
	}



	/**
	 * Asks once for the whole selection, and only Yes deletes anything. For each row the
	 * participant is deleted through DeelnemerService first, then dropped from the model map, and
	 * finally its row is removed, so the table is not rebuilt. Unlike the subclass versions, an
	 * empty selection still shows the question.
	 */
	private void deleteSelectedDeelnemers(TableItem[] selected) {
			
		MessageBox box=new MessageBox(UVP4j.getShell(),  SWT.ICON_WARNING|SWT.YES|SWT.NO);
	
		TDeelnemer d;
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Wilt u alle geselecteerde deelnemers verwijderen ?");
		int choice=box.open();
		
		if (choice==SWT.YES) {
		
			for (TableItem item: selected) {
					
				d=TModel.getinstance().getDeelnemermap().get(item.getText(COL_DEELNEMERID));	
				
				DeelnemerService.getinstance().saveDelete(d);
						
				TModel.getinstance().getDeelnemermap().remove(d.get_deelnemer_id());
				
				update_na_delete(item);
					
			}
			
			
		}
		
	}

	

	/**
	 * Rebuilds the columns from scratch: existing rows and columns are disposed first, so repeated
	 * calls do not add extra columns. Each column gets a header-click listener and an entry in
	 * getColDataTypes, which sort consults.
	 */
	public void ToonColumnsOpListView(Table table) {
		
		
		TableItem[] items=table.getItems();
		for (TableItem element : items) {
			element.dispose();
		}
		
		TableColumn[] cols=table.getColumns();
		for (TableColumn element : cols) {
			element.dispose();
		}
		
		
		
		for (int m = 0; m <= AANTAL_COLUMNS; m++) {
			
			TableColumn column = new TableColumn (table, SWT.NONE);
			column.setWidth(150);
			
			// The loop value is copied into a final local so each listener sorts by its own column
			// index.
			final int columnIndex =m;
			
		    column.addSelectionListener(new SelectionAdapter()
		    {
		        public void widgetSelected (SelectionEvent e)
		        {	        
		        	sort(columnIndex,_tableOverzicht,getColDataTypes(),true);
		        	
		        }
		   });
		    
		
		}
		
		// A width of 1 and no caption keep the participant id nearly invisible, while editEntry
		// and the delete methods can still read it.
		table.getColumn (COL_DEELNEMERID).setText("");
		table.getColumn (COL_DEELNEMERID).setWidth(1);
		getColDataTypes()[COL_DEELNEMERID]=2;
		
		table.getColumn (COL_IMAGE).setText("");
		table.getColumn (COL_IMAGE).setWidth(20);
		getColDataTypes()[COL_IMAGE]=2;
		
		
		
		
		
		table.getColumn (COL_STARTNR).setText("Startnr");
		table.getColumn (COL_STARTNR).setWidth(60);
		getColDataTypes()[COL_STARTNR]=2;
		
		table.getColumn(COL_LIDNR).setText("lidnr");
		table.getColumn(COL_LIDNR).setWidth(50);
		getColDataTypes()[COL_LIDNR]=2;

		table.getColumn (COL_VOORNAAM).setText("voonaam");
		table.getColumn (COL_VOORNAAM).setWidth(80);
		getColDataTypes()[COL_VOORNAAM]=1;
		
		table.getColumn (COL_TUSSENVOEGSEL).setText("tus.");
		table.getColumn (COL_TUSSENVOEGSEL).setWidth(50);
		getColDataTypes()[COL_TUSSENVOEGSEL]=1;
		
		table.getColumn (COL_ACHTERNAAM).setText("achternaam");
		table.getColumn (COL_ACHTERNAAM).setWidth(80);
		getColDataTypes()[COL_ACHTERNAAM]=1;
		
		table.getColumn (COL_STRAATNAAM).setText("straatnaam");
		table.getColumn (COL_STRAATNAAM).setWidth(120);
		getColDataTypes()[COL_STRAATNAAM]=1;
		
		table.getColumn (COL_WOONPLAATS).setText("woonplaats");
		table.getColumn (COL_WOONPLAATS).setWidth(120);
		getColDataTypes()[COL_WOONPLAATS]=1;
		
		table.getColumn (COL_POSTCODE).setText("postcode");
		table.getColumn (COL_POSTCODE).setWidth(80);
		getColDataTypes()[COL_POSTCODE]=1;

		
		table.getColumn (COL_CATEGORIE).setText("Categorie");
		table.getColumn (COL_CATEGORIE).setWidth(70);
		getColDataTypes()[COL_CATEGORIE]=1;
		
		table.getColumn (COL_GESLACHT).setText("Geslacht");
		table.getColumn (COL_GESLACHT).setWidth(50);
		getColDataTypes()[COL_GESLACHT]=1;
		
		table.getColumn (COL_GROEPNAAM).setText("Groepnaam");
		table.getColumn (COL_GROEPNAAM).setWidth(70);
		getColDataTypes()[COL_GROEPNAAM]=1;
		
		table.getColumn(COL_SAMENLOOPNUMMER).setText("Samenloopnr");
		table.getColumn(COL_SAMENLOOPNUMMER).setWidth(70);
		getColDataTypes()[COL_SAMENLOOPNUMMER]=1;
		
		table.getColumn(COL_STARTRANKING).setText("StartRanking");
		table.getColumn(COL_STARTRANKING).setWidth(60);
		getColDataTypes()[COL_STARTRANKING]=2;
		
		table.getColumn(COL_SHIRTMAAT).setText("Shirtmaat");
		table.getColumn(COL_SHIRTMAAT).setWidth(60);
		getColDataTypes()[COL_SHIRTMAAT]=1;
		
		// This block is set last although it is column 3; the order of these blocks does not
		// matter because each one addresses its column by index.
		table.getColumn(COL_STARTTIJD).setText("starttijd");
		table.getColumn(COL_STARTTIJD).setWidth(80);
		getColDataTypes()[COL_STARTTIJD]=1;
		
		
	}
	
	
	
	/**
	 * Insert starts a new participant. Delete goes straight to deleteSelectedDeelnemers and so
	 * skips the focus reset that deleteEntries does. Other keys are ignored.
	 */
	public void makeKeyAdapters(Composite parent) {
		

		KeyAdapter ka_insert= new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {  	       	     
		    	switch (e.keyCode) {
					case SWT.INSERT:
						insertEntry();
						break;
							
					case SWT.DEL:
						TableItem[] selected = getTableOverzicht().getSelection();
						deleteSelectedDeelnemers(selected);
						break;
		
					default:
					break;
		  	}}};
		  			  			 
					
		parent.addKeyListener(ka_insert);
		
		
	
	}
	
	
	

	/**
	 * Removes a single row in place after each deletion, so the table does not have to be reloaded
	 * from the model.
	 */
	public void update_na_delete(TableItem item) {
		_tableOverzicht.remove(_tableOverzicht.indexOf(item));
		item.dispose();
	}

	

	/**
	 * The filter is matched as a case-insensitive substring of the surname, and an empty filter
	 * shows every participant. For example, filter "berg" matches "Van den Berg" because both
	 * sides are upper-cased. Redraw is switched off while rows are added, so the table paints once
	 * at the end.
	 */
	public void ToonDeelnemersOpListView(Table table,List<TDeelnemer> deelnemers, String filter) {
		
		
			
		table.setRedraw(false);
		table.removeAll();
		
		TableItem[] items=table.getItems();
		for (TableItem element : items) {
			element.dispose();
		}
		TableItem item;
			
		TDeelnemer d;
		int m=0;
		
		
		for (Iterator iter = deelnemers.iterator(); iter.hasNext();) {
			d = (TDeelnemer) iter.next();
			if (filter.equals("")) {
				item = new TableItem(table, SWT.NONE);
				if (m % 2 == 0) {
				}
				getDeelnemerPerCategorieContent(item, d);
				m++;
			}
			else {
				String sFilter=filter.toUpperCase();
				String sAchternaam=d.get_achternaam().toUpperCase();
				
				if (sAchternaam.indexOf(sFilter)!=-1) { 
					item = new TableItem(table, SWT.NONE);					
					getDeelnemerPerCategorieContent(item, d);
					m++;
					
					
				}
			}
		}
		table.setRedraw(true);
		table.redraw();
	}




	@Override
	public Table getTableOverzicht() {
		return this._tableOverzicht;
	}




	/**
	 * The caption uses the selected run's name, and the table is filled from the model's full
	 * participant list rather than from the controller's category.
	 */
	public void refreshPage() {
		logger.debug("update deelnemers bij categorie");
		TRun run=TModel.getinstance().getSelRun();
		
		_header.setCaption("SBN: Overzicht deelnemers bij categorie: "+run.get_run_naam());
		
		List<TDeelnemer> deelnemers;
		
		deelnemers=TModel.getinstance().getDeelnemerlist();
		ToonDeelnemersOpListView(_tableOverzicht,deelnemers,"");	
		
		
	}


	/**
	 * The start number depends on the category. A group run shows the group's number, or "0" when
	 * the participant has no group; any other category shows the participant's own number. Without
	 * a category, the category, group and start number cells stay empty.
	 */
	private void getDeelnemerPerCategorieContent(TableItem _item, TDeelnemer d) {
	
		TCategorie cat;
		TGroep grp;
		
		cat=d.getCategorieBijDeelnemer();
			
		if (cat!=null) {
			_item.setText(COL_CATEGORIE, cat.get_cat_code());
			
			if (cat.get_groepsrun()) {
			grp=d.getGroepBijDeelnemer();
			if (grp!=null) {
				_item.setText(COL_GROEPNAAM, grp.get_groep_oms());
				_item.setText(COL_STARTNR, grp.getStartnummer());
			} 
			else
				_item.setText(COL_STARTNR,"0");
	
			}
			else {
			
				_item.setText(COL_STARTNR, d.getStartnummer());
			} 
		}
		
		_item.setText(COL_SAMENLOOPNUMMER, d.get_samenloopnummer());
		_item.setText(COL_STARTRANKING,""+ d.get_startranking());
		_item.setText(COL_SHIRTMAAT, ""+ d.get_shirtmaat());
		_item.setText(COL_DEELNEMERID,d.get_deelnemer_id());
		_item.setText(COL_LIDNR,d.get_lid_sbnnr());
		_item.setText(COL_VOORNAAM,d.get_voornaam());
		_item.setText(COL_TUSSENVOEGSEL,d.get_tussenvoegsel());
		_item.setText(COL_ACHTERNAAM,d.get_achternaam());
		_item.setText(COL_STRAATNAAM,d.get_straatnaam());
		_item.setText(COL_POSTCODE,d.get_postcode());
		_item.setText(COL_WOONPLAATS, d.get_woonplaats());	
		_item.setText(COL_GESLACHT, d.getGeslacht());
		
		// The participant's own start time is written first and then replaced by the start group's
		// time when there is one, so the start group wins.
		Date startijd=d.get_starttijd();
		String sStarttijd=DateFunctions.formatDate3(startijd, "HH:mm:ss");
		_item.setText(COL_STARTTIJD, sStarttijd);
		
		TStartGroep sg=null;
		
		
		sg=d.getStartGroepBijDeelnemer();
		if (sg!=null) {
			String starttijd=DateFunctions.formatDate3(sg.get_starttijd(),"HH:mm:ss");
			_item.setText(COL_STARTTIJD, starttijd);
		}
			
		// The row icon is one of two application images, chosen by isIngeschreven.
		if (d.isIngeschreven())
			_item.setImage(TApplication.getInstance().getImage(14));
		else
			_item.setImage(TApplication.getInstance().getImage(13));
		
	}
	
	
}
