/*
 * Shows a live table of the most recent passings for the "Checkpoint" location in its own window.
 * As a `PassingEventListener`, the page receives `update` calls carrying a location and a list of
 * rows. For a matching location it puts the first row at the head of the shared `Passings` list,
 * trims the list to 30 entries, and queues a redraw of page 1 on the display thread. Both the list
 * change and the redraw lock `Passings`. `update` relies on `Passings` and `_tableOverzicht`,
 * which are created in `createWidgets_new`, so that method must have run first. Closing the page
 * unsubscribes it from the `TCPServer` singleton and disposes its font.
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
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.DeelnemerService;

public class PagePassingsCheckpoint extends AbstractPage implements PassingEventListener
{	
	public static final String PAGENAME="Checkpoint Passings";
	private static Logger LOG = Logger.getLogger(PagePassingsCheckpoint.class);
	public String location = "Checkpoint";
	
	PagePassingsCheckpoint self=this;
	private Table _tableOverzicht;
	private Header _header;
	private Header _footer;
	private Runnable _timer;
	private Font _font;
	private Color _blue;
	private Color _gray;
	private Color _white;
	private Color _magenta;
	private int _bladzijde;
	private int _bladzijdeMax;
	private TRun _selRun;
	private List<String[]> _Passings; // array van gecodeerde Passings, voor verwerking in een tabel
	public List<String[]> Passings; // array van gecodeerde Passings, voor verwerking in een tabel

	private final int _presentatiegrootte; // aantal regels per bladzijde
	private final int _speed;

	private Date starttijd;
	
	public PagePassingsCheckpoint(IPage parentPage)
	{
		super(parentPage);
		this.setName(PAGENAME);
		_presentatiegrootte=50;
		_speed=30000;
	}
	
	/**
	 * Clears every existing item, then shows the slice of `d` for the 1-based page number
	 * `bladzijde`. With 50 rows per page, page 2 covers indices 50 to 99, and indices past the end
	 * of `d` are skipped. Rows at even list indices get application colour 1 as their background.
	 */
	public void toonPassings(Table table1, List<String[]> d, int bladzijde)
	{
		TableItem[] items=table1.getItems();
		for(TableItem element : items)
		{
			element.dispose();
		};

		int k=0;
		int positie=k+((bladzijde-1)*_presentatiegrootte);
		int start=positie;
		for(k=start;k<start+_presentatiegrootte;k++)
		{
			if(k<d.size())
			{
				String regel[]=d.get(k);
				TableItem item=new TableItem(table1,SWT.NONE);
				if(k%2==0)
				item.setBackground(TApplication.getInstance().getColor(1));

				item.setForeground(_gray);
				item.setFont(_font);
				this.getContentPassings(regel,item);
			}
		}
	}

	public void ToonNulGefinished(Table table1)
	{
		TableItem[] items=table1.getItems();
		for(TableItem element : items)
		{
			element.dispose();
		}
	}	

	/**
	 * Copies fixed row fields into the table's columns. `row[1]` goes into both the 1-pixel column
	 * 0 and "Dag tijd". Each row needs at least 18 elements, or `ArrayIndexOutOfBoundsException`
	 * is thrown.
	 */
	public void getContentPassings(String[] row,TableItem item)
	{
			item.setText(0,row[1]);
			item.setText(6,row[1]);
			item.setText(4,row[14]);
			item.setText(5,row[15]);
			item.setText(1,row[9]);
			item.setText(2,row[8]);
			item.setText(3,row[10]);
			item.setText(7,row[17]);	
			item.setText(8,row[11]);

	}
	
	@Override
	public Composite createWidgets_new()
	{
		Composite c=new Composite(this.getRootContainer1(),SWT.BORDER);
		GridData gridData=new GridData();

		gridData.grabExcessHorizontalSpace=true;
		gridData.grabExcessVerticalSpace=true;
		gridData.horizontalAlignment=SWT.FILL;
		gridData.verticalAlignment=SWT.FILL;
		gridData.heightHint=600;
		gridData.widthHint=500;
		c.setLayout(new GridLayout(1,true));
		c.setLayoutData(gridData);
		// Reads the currently selected run from `TModel`. The footer below dereferences it, so a
		// run must already be selected.
		_selRun=TModel.getinstance().getSelRun();
		// nu het run id ophalen
		_selRun.get_run_id();
		
		this.createFont();

		int style=SWT.MULTI|SWT.BORDER|SWT.FULL_SELECTION;
		_tableOverzicht=new Table(c,style);
		_tableOverzicht.setHeaderVisible(true);
		GridData gd2=new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(gd2);

		this.ToonColumnsOpListView(_tableOverzicht);
		_tableOverzicht.setBackground(_white);

		_tableOverzicht.addListener(SWT.MeasureItem, new Listener()
		{
		    public void handleEvent(Event event)
		    {
		        // height cannot be per row
		        int clientWidth = _tableOverzicht.getClientArea().width;
		        
		        // Every item is measured as 20 pixels high and twice the client width wide.
		        event.height = 20;
		        event.width = clientWidth * 2;
		    }
		});

		// The footer shows the run name followed by the run date in dd-MM-yyyy format.
		this._footer=new Header(_selRun.get_run_naam() + " " + DateFunctions.formatDate3(_selRun.get_run_datum(), "dd-MM-yyyy"), c);

		try
		{
			// The list is created here, before any `update` arrives, because `update` locks and
			// changes it. The initial call draws an empty table.
			Passings = new ArrayList<String[]>();
			this.toonPassings(_tableOverzicht,Passings, 1);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return c;
	}
	
	/**
	 * The font is allocated by this page and must be disposed later. The colours are system
	 * colours taken from the current display, and `_gray` holds black.
	 */
	private void createFont()
	{
		int fontsize=10;
		this._font=new Font(Display.getCurrent(),"Arial",fontsize,SWT.BOLD);
		this._blue=Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
		this._gray=Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		this._white=Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		this._magenta=Display.getCurrent().getSystemColor(SWT.COLOR_MAGENTA);
	}

	// bij sluiten van de page, unsubscribe dit observer event bij tcpServer
	@Override
	public void myClosePageEvent() {
		// Unsubscribes this page from the `TCPServer` singleton. The font is disposed because this
		// page created it.
		super.myClosePageEvent();
		TCPServer.getinstance().unsubscribe(self);
		LOG.info("unsubscribe pagePassingsCheckpoint observer.");
		if(this._font!=null)
			this._font.dispose();
	}
	private void dispose()
	{
		if(this._font!=null)
			this._font.dispose();
		if(this._blue!=null)
			this._blue.dispose();
		if(this._gray!=null)
			this._gray.dispose();
		if(this._white!=null)
			this._white.dispose();
	}

	/**
	 * True when the current page number equals the stored page count.
	 */
	public boolean isLaatsteBladzijde()
	{
		return _bladzijde==_bladzijdeMax;
	}

	/**
	 * Computes the page count for `max` rows at 50 rows per page. For example, 0 gives 1; 100
	 * gives 100/50+1=3, and since the remainder is 0 it drops to 2; 101 gives 3.
	 */
	public int bepaalAantalBladzijden(int max)
	{
		int res=0;
		if(max==0)
			res=1;
		else
		{
			res=max/_presentatiegrootte+1;
			if(max%_presentatiegrootte==0)
			res--;
		}
		return res;
	}
	/**
	 * Formats the current local date as yyyy-MM-dd.
	 */
	public String getDate()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date= new Date();
		String dt= sdf.format(date);
		return dt;
	}	
	
	/**
	 * Calls for any location other than "Checkpoint" are ignored. Only `Meting.get(0)` is used, so
	 * an empty list throws `IndexOutOfBoundsException`. The selected run is re-read and passed to
	 * `setControler` on every matching call.
	 */
	@Override
	public void update(String location, List<String[]> Meting) {
		
		String page = "Checkpoint";
		if(location.equals(page)) {
			_selRun = TModel.getinstance().getSelRun();
			
			setControler(_selRun);
			synchronized (Passings) {
	        int ito = Passings.size();
	        if (ito > 30) ito = 30;
			// The newest row goes first. For example, a full list of 30 becomes 31, and clearing
			// from index 30 removes the oldest row.
			Passings.add(0, Meting.get(0));
			if (Passings.size() > 30) Passings.subList(30, Passings.size()).clear();
			}

	        // `asyncExec` queues the redraw on the display's UI thread, so the table is touched
	        // only there. The redraw holds the `Passings` lock so the list cannot change while it
	        // is being drawn.
	        Display.getDefault().asyncExec(new Runnable() {
	            public void run() {
	                try {
						synchronized (Passings) {
							toonPassings(_tableOverzicht,Passings, 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	            }
	        });			
		}	
	}
	
	public void hide(ISubject controler)
	{
	}

	/**
	 * Removes all items and columns, then creates nine columns, indices 0 to 8. Column 0 gets an
	 * empty title and a width of 1.
	 */
	public void ToonColumnsOpListView(Table table1)
	{
		TableItem[] items=table1.getItems();
		for(TableItem element : items)
		{
			element.dispose();
		}

		TableColumn[] cols=table1.getColumns();
		for(TableColumn element : cols)
		{
			element.dispose();
		}

		for(int m=0;m<=8;m++)
		{
			TableColumn column=new TableColumn(table1,SWT.NONE);
			column.setWidth(150);
		}

			table1.getColumn(0).setText("");
			table1.getColumn(0).setWidth(1);
			table1.getColumn(1).setText("Shirtnr");
			table1.getColumn(1).setWidth(70);
			table1.getColumn(2).setText("Naam");
			table1.getColumn(2).setWidth(300);
			table1.getColumn(3).setText("Categorie");
			table1.getColumn(3).setWidth(150);
			table1.getColumn(4).setText("Start tijd");
			table1.getColumn(4).setWidth(120);
			table1.getColumn(5).setText("Loop tijd");
			table1.getColumn(5).setWidth(120);
			table1.getColumn(6).setText("Dag tijd");
			table1.getColumn(6).setWidth(120);
			table1.getColumn(7).setText("Doorkomst");
			table1.getColumn(7).setWidth(60);
			table1.getColumn(8).setText("Opmerking");
			table1.getColumn(8).setWidth(250);
	}	
	
	@Override
	public Table getTableOverzicht() {
		return _tableOverzicht;
	}

	@Override
	public String getTitle() {
		String title="UVP "+ PAGENAME;
		return title;
	}
	
	private DeelnemerService getDeelnemerService()
	{
		return DeelnemerService.getinstance();
	}
}
