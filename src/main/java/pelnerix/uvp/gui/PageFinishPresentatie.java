/*
 * Runs a full-screen results slideshow that pages through the provisional standings of each
 * category of the selected run, refreshing on an SWT timer. createWidgets_new builds the table and
 * loads the first subcategory, update starts the timer, and each tick calls timerEventTrigger,
 * which either moves to the next page or calls getNextSubCat to load the next sex split or
 * category before showSubCat draws it. Paging, category and subcategory position live in shared
 * fields that these methods read and advance in that order. Closing the page cancels the timer.
 */
package pelnerix.uvp.gui;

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
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;

public class PageFinishPresentatie extends AbstractPage {
	public static final String PAGENAME = "Finish presentatie";
	private static Logger LOG = Logger.getLogger(PageFinishPresentatie.class);
	private Table _tableOverzicht;
	private Header _header;
	private Header _footer;
	/**
	 * Holds the self-rescheduling task, so that update can start it and myClosePageEvent can
	 * cancel it with the same instance.
	 */
	private Runnable _timer; // TODO runnable mag geen global zijn.
	private Font _font;
	private Color _blue;
	private Color _gray;
	private Color _white;
	/**
	 * Current page, 1-based; getNextSubCat resets it to 1 whenever a new subcategory is loaded.
	 */
	private int _bladzijde;
	private int _bladzijdeMax;
	private int _countMax;
	/**
	 * Index in _cats of the category shown in _selCat; setNext and getNextCategorie wrap it back
	 * to 0 past the end.
	 */
	private int _catIndex;
	/**
	 * Counts consecutive empty subcategories skipped by showSubCat, so that skipping stops after
	 * one full round.
	 */
	private int _leegTeller;
	private final TSubCategorie _subCat = new TSubCategorie(); // pas bij
																// finish
																// presentatie
																// een andere
																// categorie
																// aan)
	private TCategorie _selCat;
	private TRun _selRun;
	private List<TCategorie> _cats;
	private List<IFinishable> _deelnemers;

	private final int _presentatiegrootte;
	private final int _speed;

	public PageFinishPresentatie(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
		// Both settings are parsed as integers, so a non-numeric value makes the constructor throw
		// NumberFormatException.
		_presentatiegrootte = Integer.parseInt(InstellingService.getinstance().readPresentatieGrootte());
		// The interval setting is in seconds and is turned into milliseconds for
		// Display.timerExec, so 5 becomes 5000.
		_speed = Integer.parseInt(InstellingService.getinstance().readPresentatieInterval()) * 1000;
		_subCat.setDNF(false);
	}

	public void toonDeelnemersIndividueel(Table table, List<IFinishable> deelnemers, int bladzijde) {
		TableItem item;
		TableItem[] items;
		items = table.getItems();

		// remove all current items
		for (TableItem element : items) {
			element.dispose();
		}

		IFinishable d = null;
		// The page's rows start at (page - 1) * page size; with a page size of 10, page 3 shows
		// list indices 20 to 29. Positions continue from that offset, so numbering on page 3
		// starts at 21.
		int positie = 0 + (bladzijde - 1) * _presentatiegrootte;
		int start = positie;

		for (int index = start; index < start + _presentatiegrootte; index++) {
			if (index < deelnemers.size()) {
				d = deelnemers.get(index);
				// Entries with status 0 get no row and do not advance the position. Entries with
				// status 1 or 2 are labelled DSK but still use up a position number.
				if (d.getStatus() != 0) {
					item = new TableItem(table, SWT.NONE);
					item.setForeground(_white);
					item.setFont(_font);
					positie++;
					if ((d.getStatus() == 1) || (d.getStatus() == 2)) {
						d.setPositie("DSK");
					} else {
						d.setPositie(String.valueOf(positie));
					}
					getContentIndividueel((TDeelnemer) d, item);
				}
			}
		}
	}

	public void ToonNulGefinished(Table table) {
		TableItem[] items = table.getItems();
		// remove all current items
		for (TableItem element : items) {
			element.dispose();
		}
	}

	public void toonDeelnemersGroep(Table table, List<IFinishable> deelnemers, int bladzijde) {
		TableItem[] items = table.getItems();
		// remove all current items
		for (TableItem element : items) {
			element.dispose();
		}

		TableItem item;
		TGroep g;
		IFinishable d = null;
		// Uses the same page offset and numbering as toonDeelnemersIndividueel, but casts each
		// entry to TGroep and fills the group columns.
		int positie = 0 + (bladzijde - 1) * _presentatiegrootte;
		int start = positie;

		for (int index = start; index < start + _presentatiegrootte; index++) {
			if (index < deelnemers.size()) {
				d = deelnemers.get(index);
				if (d.getStatus() != 0) {
					item = new TableItem(table, SWT.NONE);
					item.setForeground(_white);
					item.setFont(_font);

					positie++;
					if ((d.getStatus() == 1) || (d.getStatus() == 2)) {
						d.setPositie("DSK");
					} else {
						d.setPositie(String.valueOf(positie));
					}
					g = (TGroep) d;
					getContentGroep(g, item);
				}
			}
		}
	}

	public void getContentIndividueel(TDeelnemer d, TableItem item) {
		String sLooptijd = FinishService.getinstance().getLooptijdString(d);
		TRun selRun = TModel.getinstance().getSelRun();
		// The cell indices 0 to 8 match the nine columns created in ToonColumnsOpListView; column
		// 0 has width 1 and carries the participant id.
		item.setText(0, d.get_deelnemer_id());
		item.setText(1, d.getPositie());
		item.setText(2, DeelnemerService.getinstance().getShirtnummer(d));
		item.setText(3, d.getNaamCensureer());
		item.setText(4, d.get_veteranenIndicatie(selRun.getPeilDatum()));
		item.setText(5, d.get_woonplaatsCensureer());
		item.setText(6, Double.toString(d.getPunten() / 100L));
		item.setText(7, sLooptijd);
		item.setText(8, d.getHindernissen());
	}

	public void getContentGroep(TGroep g, TableItem item) {
		String sLooptijd = FinishService.getinstance().getLooptijdString(g);
		// Groups have no id, veteran or residence value, so columns 0, 4 and 5 are left blank.
		item.setText(0, "");
		item.setText(1, g.getPositie());
		item.setText(2, GroepService.getinstance().getShirtnummer(g));
		item.setText(3, g.get_groep_oms());
		item.setText(4, " ");
		item.setText(5, " ");
		item.setText(6, Double.toString(g.getPunten() / 100L));
		item.setText(7, sLooptijd);
		item.setText(8, g.getHindernissen());
	}

	@Override
	public Composite createWidgets_new() {
		Composite c = new Composite(getRootContainer1(), SWT.BORDER);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.heightHint = 600;
		gridData.widthHint = 800;
		c.setLayout(new GridLayout(1, true));
		c.setLayoutData(gridData);

		_header = new Header("SBN: Uitslagen overzicht", c);

		createFont();
		// The font is copied into a final local so that the dispose listener frees the font
		// created here when the composite goes away.
		final Font font = _font;
		c.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				font.dispose();
			}
		});

		int style = SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION;

		_tableOverzicht = new Table(c, style);
		_tableOverzicht.setHeaderVisible(true);
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		_tableOverzicht.setLayoutData(gd2);
		ToonColumnsOpListView(_tableOverzicht);
		_tableOverzicht.setBackground(_gray);
		// The white text is set on the table too: with a MeasureItem listener SWT (GTK) draws the rows
		// itself and ignores the foreground of each item, which left black text on black.
		_tableOverzicht.setForeground(_white);

		// vaste rijhoogte voor de presentatie
		_tableOverzicht.addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				int clientWidth = _tableOverzicht.getClientArea().width;
				// Each row is forced to 35 pixels high whatever the font size. The width is set to
				// twice the visible client width.
				event.height = 35;
				event.width = clientWidth * 2;
			}
		});

		_selRun = TModel.getinstance().getSelRun();

		_footer = new Header(_selRun.get_run_naam() + " " + DateFunctions.formatDate3(_selRun.get_run_datum(), "dd-MM-yyyy"), c);

		_timer = new Runnable() {
			@Override
			public void run() { // wordt elke x sec opgestart
				timerEvent(this);
			}
		};

		_cats = TModel.getinstance().getCatlist();
		// With no categories nothing is loaded here, and the first timer tick shows the "no
		// finishers" message instead.
		if (_cats.size() > 0) {
			_selCat = _cats.get(0);
			getNextSubCat();
			showSubCat();
		}
		return c;
	}

	private void createFont() {
		int fontsize = Integer.parseInt(InstellingService.getinstance().readPresentatieFontsize());

		_font = new Font(Display.getCurrent(), "Arial", fontsize, SWT.BOLD);
		_blue = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
		_gray = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		_white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	}

	@Override
	public void myClosePageEvent() {
		super.myClosePageEvent();
		// A negative delay cancels the pending timerExec for this runnable, which stops the
		// slideshow loop.
		Display.getCurrent().timerExec(-1, _timer); // stop the timer
		LOG.debug("timer is uitgezet");
	}

	private void dispose() {
		if (null != _font) {
			_font.dispose();
		}
		if (null != _blue) {
			_blue.dispose();
		}
		if (null != _gray) {
			_gray.dispose();
		}
		if (null != _white) {
			_white.dispose();
		}
	}

	public void timerEvent(Runnable timer) {
		// Runs one step of the slideshow and then schedules itself again after _speed
		// milliseconds, so it keeps repeating until it is cancelled.
		final Display disp = Display.getCurrent();
		timerEventTrigger();
		disp.timerExec(_speed, timer);
	}

	public void timerEventTrigger() {

		if (_cats.isEmpty()) {
			// TODO dispose de timer
			// positie 0 bladzijde 0 categorie index 0 gestart person false
			// Zorg er voor dat als er geen deelnemers zijn het progamma niet
			// crasht.
			_header.setCaption("Er zijn nog geen deelnemers gefinished");
			ToonNulGefinished(_tableOverzicht);
		} else {
			// Once the last page of the current subcategory has been shown, the next subcategory
			// is loaded; otherwise the same list just moves one page on.
			if (isLaatsteBladzijde()) {
				getNextSubCat();
			} else {
				_bladzijde++;
			}
			showSubCat();
		}
	}

	public boolean isLaatsteBladzijde() {
		return _bladzijde == _bladzijdeMax;
	}

	/**
	 * Ceiling division with a minimum of one page. With a page size of 10: 25 entries give 25/10+1
	 * = 3 pages, 20 entries give 2+1-1 = 2 pages, and 0 entries give 1.
	 */
	public int bepaalAantalBladzijden(int max) {
		int res = 0;
		if (max == 0) {
			res = 1; // geen finishers
		} else {
			res = (max / _presentatiegrootte) + 1;
			if (max % _presentatiegrootte == 0) {
				res--;
			}
		}
		return res;
	}

	public void getNextSubCat() {
		// A category with separate men and women shows Heren and then Dames, while other
		// categories show only Totaal. Leaving Dames or Totaal moves on to the next category and
		// picks MAN or TOTAAL for it.
		switch (_subCat.getGeslacht()) {
		case MAN:
			_subCat.setGeslacht(TSubCategorie2.VROUW); // vrouwen
			break;
		case VROUW:
			// if the next cat the class is for men and women
			if (getNextCategorie().get_damesheren()) {
				_subCat.setGeslacht(TSubCategorie2.MAN); // mannen
			} else {
				_subCat.setGeslacht(TSubCategorie2.TOTAAL); // totaal
			}
			setNext();
			break;
		case TOTAAL:
			// if the next cat the class is for men and women
			if (getNextCategorie().get_damesheren()) {
				_subCat.setGeslacht(TSubCategorie2.MAN); // mannen
			} else {
				_subCat.setGeslacht(TSubCategorie2.TOTAAL); // totaal
			}
			setNext();
			break;
		default:
			break;
		}

		// Converts the page's subcategory into the TSubCategorie2 value that the finish service
		// expects, using TOTAAL for any other value.
		TSubCategorie2 subcat2 = TSubCategorie2.TOTAAL;
		if (_subCat.getGeslacht() == TSubCategorie2.MAN) {
			subcat2 = TSubCategorie2.MAN;
		} else if (_subCat.getGeslacht() == TSubCategorie2.VROUW) {
			subcat2 = TSubCategorie2.VROUW;
		}

		if (null != _selCat) {

			// TODO refactor
			if (_selCat.get_groepsrun()) {
				// hier worden de punten berekend
				_deelnemers = FinishService.getinstance().loadAndBerekenPuntenGroep(_selRun, _selCat, subcat2, true);
			} else {
				TCategorieUitslag uitslag = new TCategorieUitslag(_selCat);
				_deelnemers = FinishService.getinstance().loadAndBerekenPunten(_selRun, uitslag, subcat2, true);

			}
		}
		// A new list always starts on page 1, and its page count is recalculated from its size.
		_countMax = 0;
		if (null != _deelnemers) {
			_countMax = _deelnemers.size();
		}
		_bladzijde = 1;
		_bladzijdeMax = bepaalAantalBladzijden(_countMax);
	}

	private int getAantalGefinished() {
		return FinishService.getinstance().getAantalGefinished(_selRun);
	}

	public void showSubCat() {
		// TODO Als er geen finishers zijn retain op laatste scherm bij
		// fiknishers of lijst, blanco scherm
		_selRun = TModel.getinstance().getSelRun();

		// The finish count for the whole run is checked first, so no category header is shown
		// until someone has finished.
		if (getAantalGefinished() == 0) {
			_header.setCaption("Er zijn nog geen deelnemers gefinished");
			ToonNulGefinished(_tableOverzicht);
		} else if (null != _selCat) {
			switch (_subCat.getGeslacht()) {
			case MAN:
				_header.setCaption("Voorlopige uitslag " + _selCat.get_cat_oms() + " ( Heren )");
				break;
			case VROUW:
				_header.setCaption("Voorlopige uitslag " + _selCat.get_cat_oms() + " ( Dames )");
				break;
			case TOTAAL:
				_header.setCaption("Voorlopige uitslag " + _selCat.get_cat_oms() + " ( Totaal )");
				break;
			default:
				break; // zou nooit moeten gebeuren
			}

			_footer.setCaption(_selRun.get_run_naam() + "          Pagina " + _bladzijde + " van " + _bladzijdeMax);

			if (_deelnemers.isEmpty()) {
				// Each category yields at most two subcategories, so 2 × the category count covers
				// one full round. Within that limit an empty list immediately triggers the next
				// subcategory by recursion instead of waiting for the timer. After the limit the
				// table is cleared and the counter is reset.
				if (_leegTeller < 2 * _cats.size()) {
					_leegTeller++;
					timerEventTrigger();
				} else {
					_leegTeller = 0;
					ToonNulGefinished(_tableOverzicht);
				}
			} else {
				_leegTeller = 0;
				if (_selCat.get_groepsrun()) {
					toonDeelnemersGroep(_tableOverzicht, _deelnemers, _bladzijde);
				} else {
					toonDeelnemersIndividueel(_tableOverzicht, _deelnemers, _bladzijde);
				}
			}
		}
	}

	@Override
	public void update(ISubject controler) {
		// Schedules the first tick after one interval; later ticks are scheduled by timerEvent
		// itself.
		Display.getCurrent().timerExec(_speed, _timer);
	}

	public void hide(ISubject controler) {}

	public void ToonColumnsOpListView(Table table) {
		for (TableItem element : table.getItems()) {
			element.dispose();
		}
		for (TableColumn element : table.getColumns()) {
			element.dispose();
		}

		@SuppressWarnings("unused")
		TableColumn column;

		// Creates the nine columns 0 to 8; the widths set below then override the default of 150.
		for (int i = 0; i <= 8; i++) {
			column = new TableColumn(table, SWT.NONE);
			column.setWidth(150);
		}

		table.getColumn(0).setText(""); // seperator
		table.getColumn(0).setWidth(1);

		table.getColumn(1).setText("Nr");
		table.getColumn(1).setWidth(50);

		table.getColumn(2).setText("Shirtnr");
		table.getColumn(2).setWidth(80);

		table.getColumn(3).setText("naam");
		table.getColumn(3).setWidth(300);

		table.getColumn(4).setText("vet");
		table.getColumn(4).setWidth(60);

		table.getColumn(5).setText("woonplaats");
		table.getColumn(5).setWidth(250);

		table.getColumn(6).setText("Punten");
		table.getColumn(6).setWidth(120);

		table.getColumn(7).setText("looptijd");
		table.getColumn(7).setWidth(160);

		table.getColumn(8).setText("hindernissen");
		table.getColumn(8).setWidth(100);
	} // end methode

	@Override
	public Table getTableOverzicht() {
		return _tableOverzicht;
	}

	@Override
	public String getTitle() {
		return "UVP Presentatie finish";
	}

	public TCategorie getCurrentCategorie() {
		return _selCat;
	}

	public TCategorie getNextCategorie() {
		// Wraps around to the first category after the last one, so the slideshow cycles
		// endlessly.
		int nextindex = _catIndex + 1;
		if (nextindex > _cats.size() - 1) {
			nextindex = 0;
		}
		if (_cats.isEmpty()) {
			return null;
		}
		return _cats.get(nextindex);
	}

	public void setNext() {
		_catIndex++;
		if (_catIndex > _cats.size() - 1) {
			_catIndex = 0;
		}
		if (_cats.isEmpty()) {
			_selCat = null;
		} else {
			_selCat = _cats.get(_catIndex);
		}
	}

}
