/*
 * Shows the latest finish passings in a table, with a header of participant, started and finished
 * counts and a footer naming the selected run. createWidgets_new builds the widgets and fonts and
 * creates an empty Passings list. After that, each update for location "Finish" puts the new row
 * at the front of Passings, keeps at most 30 rows, and queues a UI-thread task that refreshes the
 * counts and redraws the first page through toonPassings and getContentPassings. Passings is used
 * by both the calling thread and the UI thread, so both lock on it. myClosePageEvent unsubscribes
 * from TCPServer and frees the font.
 */
package pelnerix.uvp.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.PassingEventListener;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.database.TCPServer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.FinishService;

public class PagePassingsFinish extends AbstractPage implements PassingEventListener
{

	private static Logger LOG = Logger.getLogger(PageFinishPresentatie.class);	
	public static final String PAGENAME = "Passings presentatie";		
	public String location = "Finish";
	PagePassingsFinish self = this;
	private static PagePassingsFinish instance;
	
	public Table _tableOverzicht;
	public Header _header;
	private Header _footer;
	private Font _font;
	private Color _blue, _gray, _white, _magenta;
	private int _bladzijde;
	private int _bladzijdeMax;
	private TRun _selRun;
	private List<String[]> _passings;
	/**
	 * Newest-first list of passing rows, created in createWidgets_new and at most 30 long after
	 * each update; update and its queued redraw both lock on this list.
	 */
	public List<String[]> Passings;
	/**
	 * Rows per page, fixed at 30 in the constructor; toonPassings and bepaalAantalBladzijden page
	 * by it.
	 */
	private final int _presentatiegrootte;
	private final int _speed;
	private Date starttijd;
	private IFinishable _dln;
	private static IPage _pagePassing;


	public PagePassingsFinish(IPage parentPage)			
	{
		super(parentPage);
		setName(PAGENAME); 
		_presentatiegrootte = 30;
		_speed = 1000;
	}

	/**
	 * Clears the table and shows page bladzijde, counted from 1, of d: up to 30 rows starting at
	 * (bladzijde-1)*30, stopping at the end of d. For page 2 of a 45-row list, k runs 30..59 and
	 * only rows 30..44 are added. Rows at even list indices get a white background, and every row
	 * gets the bold font and the foreground from createFont, so createFont must have run first.
	 */
	public void toonPassings(Table table1, List<String[]> d, int bladzijde)
	{
		TableItem[] items = table1.getItems();
		for (TableItem i : items)
			i.dispose();

		int positie= 0 + ((bladzijde -1 ) * _presentatiegrootte);
		for (int k = positie ; k < positie + _presentatiegrootte; k++)
		{
			if (k < d.size())
			{
				String[] row = d.get(k);

				TableItem item = new TableItem(table1, SWT.NONE);
				if (k % 2 == 0)
					item.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));

				item.setForeground(_gray);
				item.setFont(_font);
				
				getContentPassings(row, item);				
			}
		}
	}
	
	/**
	 * Only empties the table; the columns stay in place.
	 */
	public void ToonNulGefinished(Table table1)
	{
		TableItem[] items = table1.getItems();
		for (TableItem i : items)
			i.dispose();
	}


	/**
	 * Copies passing fields into the columns titled in ToonColumnsOpListView: row[2] under
	 * Chipcode, row[9] Shirtnr, row[8] Naam, row[10] Categorie, row[1] Dag tijd and row[11]
	 * Opmerking. The row needs at least 12 entries or an ArrayIndexOutOfBoundsException is thrown.
	 * Column 0 is left untouched and column 6 gets a blank as a spacer.
	 */
	public void getContentPassings(String[] row, TableItem item)	
	{
		item.setText(1, row[2]);
		item.setText(2, row[9]);
		item.setText(3, row[8]);		
		item.setText(4, row[10]);
		item.setText(5, row[1]);
		
		// leeg
		item.setText(6, " ");
		
		item.setText(7, row[11]);
	}
	
	/**
	 * Builds the page: a bordered composite filling the root container, a header, the overview
	 * table and a footer. TModel must already hold a selected run, because its id, name and date
	 * are read here. createFont is called before the table is styled because setBackground, and
	 * later toonPassings, use the colors and font it sets.
	 */
	@Override
	public Composite createWidgets_new() 
	{			
		Composite c = new Composite(getRootContainer1(), SWT.BORDER);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.heightHint = 600;
		gridData.widthHint = 500;
		c.setLayout(new GridLayout(1, true));
		c.setLayoutData(gridData);

		_selRun = TModel.getinstance().getSelRun();  // al eerder geladen
		_selRun.get_run_id();		
						
		// The header starts with zero started and finished counts; update replaces the caption
		// with counts from FinishService after each passing.
		_header = new Header("Finish Passings | I: " + TModel.getinstance().getDeelnemerlist().size() + " | STA: 0 | FIN: 0", c);		

		createFont();

		int style = SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION;

		_tableOverzicht = new Table(c, style);
		
	
		_tableOverzicht.setHeaderVisible (true);		
			
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(gd2);

		ToonColumnsOpListView(_tableOverzicht );
		
		_tableOverzicht.setBackground(_white);
			
		// Gives every row a fixed height of 20 pixels; the width is set to twice the client width.
		_tableOverzicht.addListener(SWT.MeasureItem, new Listener () 
		{
			public void handleEvent (Event event) 
			{
				int clientWidth = _tableOverzicht.getClientArea().width; 
				event.height = 20;
				event.width = clientWidth * 2;
			}
		});		
		
		_footer = new Header(_selRun.get_run_naam() + " " + DateFunctions.formatDate3(_selRun.get_run_datum(), "dd-MM-yyyy"), c);		        
																
			try 
			{												
				// Passings is first created here, so update must not run before this method,
				// because it locks on the list.
				Passings = new ArrayList<>();
				
				toonPassings(_tableOverzicht, Passings, 1);				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
				
		return c;
	}
	
	/**
	 * Creates a 10-point bold Arial font, owned by this page and disposed in myClosePageEvent, and
	 * reads system colors; _gray receives the system black. It relies on Display.getCurrent(), so
	 * it belongs on the UI thread.
	 */
	private void createFont()
	{
		int fontsize = 10;
		_font = new Font (Display.getCurrent(), "Arial", fontsize, SWT.BOLD);
		_blue = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
		_gray = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		_white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		_magenta = Display.getCurrent().getSystemColor(SWT.COLOR_MAGENTA);
	}

	/**
	 * Unsubscribes this page so no more update calls arrive, then disposes the font and clears the
	 * reference so that a second close skips the disposal.
	 */
	@Override
	public void myClosePageEvent() {
		super.myClosePageEvent();
		TCPServer.getinstance().unsubscribe((PassingEventListener)self);
		LOG.info("unsubscribe pagePassingsFinish observer.");
		if ( _font != null ) _font.dispose();
		_font = null;
	}
	
	private void dispose()
	{
		if ( _font != null ) _font.dispose();
		if ( _blue != null ) _blue.dispose();
		if ( _gray != null ) _gray.dispose();
		if ( _white != null ) _white.dispose();
	}

	
	/**
	 * Handles a passing event; events for any location other than "Finish" are ignored, and only
	 * the first row of Meting is used. The list is changed on the calling thread under the
	 * Passings lock, while the counts and the redraw are queued with asyncExec because SWT widgets
	 * may only be touched on the UI thread.
	 */
	@Override
	public void update(String location, List<String[]> Meting)
	{
		String page = "Finish";				
		if ( location.equals(page) )
		{
			_selRun = TModel.getinstance().getSelRun();
			setControler(_selRun);
					
			synchronized (Passings)
			{
			// Trims only once the list has reached 30. From 30 rows, the add gives 31 and the tail
			// from index 30 is cleared, back to 30. From 29 rows, the add gives 30 and nothing is
			// cleared.
			int ito = Passings.size();
			if (ito > 30)
				ito = 30;			
			Passings.add(0,Meting.get(0));
			if (ito == 30)
				Passings.subList(ito, Passings.size()).clear();
			}
								
			Display.getDefault().asyncExec(new Runnable() 
			{		    				
			    public void run() 
			    {	
			      try 
			      {  			    	
			    	  int FIN;
				      int STA;
				      // The counts are fetched on the UI thread before the redraw; the caption
				      // shows the participant list size plus the started and finished totals for
				      // the selected run.
				      FIN = getAantalGefinished(_selRun);
				      STA = getAantalGestart(_selRun);
				      _header.setCaption("Finish Passings | I: " + TModel.getinstance().getDeelnemerlist().size() + " | STA: " + STA + " | FIN: " + FIN);
				      // Locks again because the calling thread may be changing Passings while the
				      // table is redrawn.
				      synchronized (Passings)
				      {
				    	  toonPassings(_tableOverzicht, Passings, 1);
				      }
			      } 
			      catch (Exception e) 
			      {
			    	  e.printStackTrace();
			      }
			    }			  
		    });	
		}
		
	}

	public boolean isLaatsteBladzijde()
	{
		return _bladzijde== _bladzijdeMax;
	}

	
	/**
	 * Bepaalt het aantal bladzijden voor max regels; minstens 1.
	 */
	public int bepaalAantalBladzijden(int max)
	{
		// Rounds max/30 up: 31 gives 31/30+1 = 2 pages, 30 gives 2 minus 1 = 1, and 0 is forced to
		// 1.
		int res =0;
		if (max == 0)
			res= 1;
		else
		{
			res = max / _presentatiegrootte + 1;
			if (max % _presentatiegrootte == 0)
				res--;
		}

		return res;
	}
	
	/**
	 * Both counts come from the FinishService singleton for the given run.
	 */
	private int getAantalGefinished(TRun selrun)
	{
		return FinishService.getinstance().getAantalGefinished(selrun);
	}
	
	private int getAantalGestart(TRun selrun)
	{
		return FinishService.getinstance().getAantalGestart(selrun);
	}
	
	/**
	 * Today's date as yyyy-MM-dd in the default time zone.
	 */
	public String getDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String dt = sdf.format(date);
        return dt;        
    }

	public void hide(ISubject controler) 
	{
		
	}
	
	/**
	 * Rebuilds the columns from scratch: existing rows and columns are disposed, nine columns are
	 * created, and columns 0 to 7 get titles and widths. Column 0 is 1 pixel wide, so it is
	 * practically hidden, and column 8 keeps no title and a width of 150.
	 */
	public void ToonColumnsOpListView(Table table1)
	{
		TableItem[] items = table1.getItems();
		for (TableItem i : items)
			i.dispose();
		TableColumn[] cols = table1.getColumns();
		for (TableColumn c : cols)
			c.dispose();
		
		for (int m=0;m<=8;m++)
		{
			final TableColumn column = new TableColumn(table1, SWT.NULL);
			column.setWidth(150);
		}
		
		table1.getColumn(0).setText("");
		table1.getColumn(0).setWidth(1);
		table1.getColumn(1).setText("Chipcode");
		table1.getColumn(1).setWidth(100);
		table1.getColumn(2).setText("Shirtnr");
		table1.getColumn(2).setWidth(70);
		table1.getColumn(3).setText("Naam");
		table1.getColumn(3).setWidth(300);
		table1.getColumn(4).setText("Categorie");
		table1.getColumn(4).setWidth(150);
		table1.getColumn(5).setText("Dag tijd");
		table1.getColumn(5).setWidth(120);
		table1.getColumn(6).setText("");
		table1.getColumn(6).setWidth(10);
		table1.getColumn(7).setText("Opmerking");
		table1.getColumn(7).setWidth(250);
	}
	
	/**
	 * Builds a separate bordered composite with a fresh table and stores it in _tableOverzicht,
	 * replacing any table from createWidgets_new. The composite gets no layout data here.
	 */
	public Table createListview()
	{		
		Thread.currentThread();
		Composite c = new Composite(getRootContainer1(), SWT.BORDER);

				
		int style = SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION;

		_tableOverzicht = new Table(c, style);
		_tableOverzicht.setHeaderVisible (true);		
			
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(gd2);

		ToonColumnsOpListView(_tableOverzicht );
		
		_tableOverzicht.setBackground(_white);

		return _tableOverzicht;
		
	}

	@Override
	public Table getTableOverzicht() 
	{		
		return _tableOverzicht;
	}

	@Override
	public String getTitle() 
	{		
		return "UVP Finish Passings";		
	}

}
