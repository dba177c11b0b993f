/*
 * Shows the latest speaker passings in a large-font table, lists group members under a group's
 * passing, and adds a footer naming the selected run. createWidgets_new builds the composite,
 * fonts and table and starts an empty Passings list. Each update for location "Speaker" queues a
 * UI-thread task that puts the new row first, keeps at most 30 and redraws through toonPassings.
 * toonPassings fills each passing row via getContentPassings and, when the row names a group,
 * loads its members through GroepService and DeelnemerService and adds one indented row for each.
 * A dispose listener on the table frees both fonts, and myClosePageEvent unsubscribes from
 * TCPServer.
 */
package pelnerix.uvp.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;

public class PagePassingsSpeaker extends AbstractPage implements PassingEventListener {

	public static final String PAGENAME = "Passings presentatie voor speaker";
	private static Logger LOG = Logger.getLogger(PageFinishPresentatie.class);
	public String location = "Speaker";
	PagePassingsSpeaker self = this;

	public Table _tableOverzicht;
	private Header _footer;
	private Font _font;
	private Font _fontGrpDln;
	private Color _blue, _gray, _white;
	private int _bladzijde;
	private int _bladzijdeMax;
	private TRun _selRun;
	private List<String[]> _passings;
	/**
	 * Newest-first passing rows; update changes them only inside its UI-thread task, so no lock is
	 * taken.
	 */
	public List<String[]> Passings;
	private final int _presentatiegrootte;
	private final int _speed;
	private Date starttijd;
	private Composite c;

	public PagePassingsSpeaker(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
		_presentatiegrootte = 30;
		_speed = 1000;
	}

	/**
	 * Clears the table and shows up to 30 passings starting at (bladzijde-1)*30, so page 1 shows
	 * list indices 0 to 29. Group member rows are added after their passing and do not count
	 * against the 30, so the table can hold more rows than passings. Member rows get only the
	 * normal font, not the white background or the foreground color.
	 */
	public void toonPassings(Table table1, List<String[]> d, int bladzijde) {
		TableItem[] items = table1.getItems();
		for (TableItem i : items)
			i.dispose();

		int positie = 0 + ((bladzijde - 1) * _presentatiegrootte);
		for (int k = positie; k < positie + _presentatiegrootte; k++) {
			if (k < d.size()) {
				String[] row = d.get(k);

				TableItem item = new TableItem(table1, SWT.NONE);
				if (k % 2 == 0)
					item.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));

				item.setForeground(_gray);
				item.setFont(_font);

				getContentPassings(row, item);

				// Toon groepsleden als de passing bij een groep hoort (row[16] is groep-id)
				if (Integer.valueOf(row[16]) != 0) {
					TGroep g = GroepService.getinstance().loadGroepByID(_selRun, row[16]);
					
					List<TDeelnemer> groepsdeelnemers = getDeelnemerService().loadDeelnemersBijGroep(g);
						// The loaded member list is stored on the group before it is iterated.
						g.setDeelnemers(groepsdeelnemers);
						Iterator<TDeelnemer> m = g.getDeelnemers().iterator();
						while (m.hasNext()) {
							TDeelnemer deelnemer = (TDeelnemer) m.next();
							item = new TableItem(table1, SWT.NONE);
							item.setFont(_fontGrpDln);
							getContentGroepsDeelnemer(deelnemer, item);
						}
				}
			}
		}
	}

	public void ToonNulGefinished(Table table1) {
		TableItem[] items = table1.getItems();
		for (TableItem i : items)
			i.dispose();
	}

	/**
	 * Maps row fields to the columns from ToonColumnsOpListView: row[1] into the 1-pixel column 0,
	 * row[9] Shirtnr, row[8] Naam, row[13] Woonplaats, row[10] Categorie, row[14] Start tijd,
	 * row[15] Loop tijd and row[11] Opmerking. With row[16] read in toonPassings, each row needs
	 * at least 17 entries.
	 */
	public void getContentPassings(String[] row, TableItem item) {
		item.setText(0, row[1]);
		item.setText(1, row[9]);
		item.setText(2, row[8]);
		item.setText(3, row[13]);
		item.setText(4, row[10]);
		item.setText(5, row[14]);
		item.setText(6, row[15]);
		item.setText(7, row[11]);
	}

	/**
	 * Fills a member row with blanks except Naam, indented by six spaces, and Woonplaats, taken
	 * from getNaamCensureer and get_woonplaatsCensureer.
	 */
	public void getContentGroepsDeelnemer(TDeelnemer d, TableItem item) {
		item.setText(0, " ");
		item.setText(1, " ");
		item.setText(2, "      " + d.getNaamCensureer());
		item.setText(3, d.get_woonplaatsCensureer());
		item.setText(4, " ");
		item.setText(5, " ");
		item.setText(6, " ");
		item.setText(7, " ");
	}

	/**
	 * Same layout as the finish page but without a header: only the composite, the table and the
	 * footer. The selected run must already be in TModel. createFont runs before the table is
	 * styled, because setBackground uses _white and toonPassings uses both fonts.
	 */
	@Override
	public Composite createWidgets_new() {
		c = new Composite(getRootContainer1(), SWT.BORDER);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.heightHint = 600;
		gridData.widthHint = 500;
		c.setLayout(new GridLayout(1, true));
		c.setLayoutData(gridData);

		_selRun = TModel.getinstance().getSelRun(); // al eerder geladen
		_selRun.get_run_id();

		createFont();

		int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;

		_tableOverzicht = new Table(c, style);

		_tableOverzicht.setHeaderVisible(true);

		GridData gd2 = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(gd2);

		ToonColumnsOpListView(_tableOverzicht);

		_tableOverzicht.setBackground(_white);

		// Frees both fonts when the table is disposed; myClosePageEvent does not free them, so
		// this listener is what releases them.
		_tableOverzicht.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				if (_font != null)
					_font.dispose();
				if (_fontGrpDln != null)
					_fontGrpDln.dispose();
			}
		});

		_tableOverzicht.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				int clientWidth = _tableOverzicht.getClientArea().width;
				// Rows are 35 pixels high to fit the 14-point fonts.
				event.height = 35;
				event.width = clientWidth * 2;
			}
		});

		_footer = new Header(_selRun.get_run_naam() + " " +
				DateFunctions.formatDate3(_selRun.get_run_datum(), "dd-MM-yyyy"), c);

		try {
			// Passings exists only from here on; the task queued by update reads it, so update
			// must not run before this method.
			Passings = new ArrayList<String[]>();

			toonPassings(_tableOverzicht, Passings, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * Creates bold and normal 14-point Arial fonts, bold for passings and normal for group
	 * members, and reads system colors, with _gray set to system black.
	 */
	private void createFont() {
		int fontsize = 14;
		_font = new Font(Display.getCurrent(), "Arial", fontsize, SWT.BOLD);
		_fontGrpDln = new Font(Display.getCurrent(), "Arial", fontsize, SWT.NORMAL);
		_blue = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
		_gray = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		_white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	}

	/**
	 * Unsubscribes this page so no more update calls arrive; tasks already queued with asyncExec
	 * can still run afterwards.
	 */
	@Override
	public void myClosePageEvent() {
		super.myClosePageEvent();
		TCPServer.getinstance().unsubscribe((PassingEventListener) self);
		LOG.info("unsubscribe pagePassingsSpeaker observer.");
	}

	private void dispose() {
		if (_font != null)
			_font.dispose();
		if (_fontGrpDln != null)
			_fontGrpDln.dispose();
		if (_blue != null)
			_blue.dispose();
		if (_gray != null)
			_gray.dispose();
		if (_white != null)
			_white.dispose();
	}

	public boolean isLaatsteBladzijde() {
		return _bladzijde == _bladzijdeMax;
	}

	/**
	 * Bepaalt het aantal bladzijden voor max regels; minstens 1.
	 */
	public int bepaalAantalBladzijden(int max) {
		// Number of 30-row pages, rounded up with a minimum of 1: 60 gives 60/30+1-1 = 2, 61 gives
		// 3, and 0 gives 1.
		int res = 0;
		if (max == 0)
			res = 1;
		else {
			res = max / _presentatiegrootte + 1;
			if (max % _presentatiegrootte == 0)
				res--;
		}

		return res;
	}

	/**
	 * Current date as yyyy-MM-dd in the default time zone.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String dt = sdf.format(date);
		return dt;
	}

	/**
	 * Ignores events for locations other than "Speaker" and uses only the first row of mm. The row
	 * reference is read on the calling thread, while the list change and the redraw are queued
	 * with asyncExec.
	 */
	@Override
	public void update(String location, List<String[]> mm) {
		String page = "Speaker";
		if (location.equals(page)) {
			_selRun = TModel.getinstance().getSelRun();
			setControler(_selRun);

			final String[] nieuw = mm.get(0);

			// The list update and redraw are queued on the UI thread, because SWT widgets cannot
			// be touched from the caller's thread and the redraw reads the list.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						// Keeps at most 30 rows. From 30 rows, ito is 30, the add gives 31 and the
						// tail from index 30 is cleared. From 5 rows, ito is 5, the add gives 6
						// and clearing from index 6 removes nothing.
						int ito = Passings.size();
						if (ito > 30)
							ito = 30;
						Passings.add(0, nieuw);
						Passings.subList(Math.min(ito + 1, 30), Passings.size()).clear();

						toonPassings(_tableOverzicht, Passings, 1);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	public void hide(ISubject controler) {

	}

	/**
	 * Disposes existing rows and columns, then creates nine columns and titles columns 0 to 7;
	 * column 0 is 1 pixel wide and column 8 stays untitled at 150 pixels.
	 */
	public void ToonColumnsOpListView(Table table1) {
		TableItem[] items = table1.getItems();
		for (TableItem i : items)
			i.dispose();
		TableColumn[] cols = table1.getColumns();
		for (TableColumn c : cols)
			c.dispose();

		for (int m = 0; m <= 8; m++) {
			final TableColumn column = new TableColumn(table1, SWT.NULL);
			column.setWidth(150);
		}

		table1.getColumn(0).setText("");
		table1.getColumn(0).setWidth(1);
		table1.getColumn(1).setText("Shirtnr");
		table1.getColumn(1).setWidth(70);
		table1.getColumn(2).setText("Naam");
		table1.getColumn(2).setWidth(250);
		table1.getColumn(3).setText("Woonplaats");
		table1.getColumn(3).setWidth(250);
		table1.getColumn(4).setText("Categorie");
		table1.getColumn(4).setWidth(150);
		table1.getColumn(5).setText("Start tijd");
		table1.getColumn(5).setWidth(100);
		table1.getColumn(6).setText("Loop tijd");
		table1.getColumn(6).setWidth(120);
		table1.getColumn(7).setText("Opmerking");
		table1.getColumn(7).setWidth(250);

	}

	@Override
	public Table getTableOverzicht() {
		return _tableOverzicht;
	}

	@Override
	public String getTitle() {
		return "UVP Speaker Passings";
	}
	
	/**
	 * Returns the DeelnemerService singleton used to load group members.
	 */
	private DeelnemerService getDeelnemerService()
	{
		return DeelnemerService.getinstance();
	}

}
