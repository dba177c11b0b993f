/*
 * Runs a timed slideshow of provisional relay-race standings, one table page at a time, rotating
 * through the relay categories and their Heren, Dames or Totaal subcategories. createWidgets_new
 * builds a header, the results table and a footer, loads the category list and shows the first
 * subcategory. update schedules the timer Runnable, which calls timerEvent; each tick either
 * advances _bladzijde or moves on through getNextSubCat, then redraws through showSubCat and
 * reschedules itself after _speed milliseconds. The category index, the current subcategory, the
 * page counters and the loaded participant list are fields shared by these methods, and
 * myClosePageEvent cancels the pending tick.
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
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.InstellingService;

public class PageEstafetteRondePresentatie extends AbstractPage {
  public final static String PAGENAME                = "Estafette Ronde presentatie";
  private static Logger LOG                          = Logger.getLogger(PageFinishPresentatie.class);
  /**
   * Results grid; its ten columns are created by ToonColumnsOpListView and filled by
   * getContentGroep using the same column indices.
   */
  private        Table  _tableOverzicht;

  private Header   _header;
  private Header   _footer;
  /**
   * Self-rescheduling tick handed to Display.timerExec; the same instance must be passed when
   * cancelling.
   */
  private Runnable _timer;
  private Font     _font;
  private Color    _blue;
  private Color    _gray;
  private Color    _white;
  /**
   * Current page, counted from 1, within the current subcategory; _bladzijdeMax is the last page
   * number.
   */
  private int _bladzijde;
  private int _bladzijdeMax;
  private int _countMax;
  private int _catIndex;
  /**
   * Counts consecutive subcategories that had no participants, so showSubCat can stop skipping
   * after one full round.
   */
  private int _leegTeller;

  /**
   * Tracks which gender view (MAN, VROUW or TOTAAL) of the current category is shown.
   */
  private final TSubCategorie _subCat = new TSubCategorie();

  /**
   * Current category; kept in step with _catIndex, its position in _cats.
   */
  private TCategorie         _selCat;
  private TRun               _selRun;
  private List<TCategorie>   _cats;
  private List<IFinishable>  _deelnemers;
  /**
   * Rows per page and tick interval in milliseconds; both are read from the settings once, at
   * construction.
   */
  private final int _presentatiegrootte;
  private final int _speed;



  public PageEstafetteRondePresentatie(IPage parentPage) {
    super(parentPage);
    setName(PAGENAME);
    _presentatiegrootte = Integer.parseInt(InstellingService.getinstance().readPresentatieGrootte());
    // The interval setting is in seconds, so 5 becomes 5000 ms; a non-numeric setting makes
    // parseInt throw NumberFormatException and the page is not built.
    _speed = Integer.parseInt(InstellingService.getinstance().readPresentatieInterval()) * 1000;
    _subCat.setDNF(false); // begin bij gefinishte lopers
  }

  /**
   * Empties the table by disposing every row; the columns stay.
   */
  public void ToonNulGefinished(final Table table) {
    final TableItem[] items = table.getItems();
    for (final TableItem element : items) {
      element.dispose();
    }
  }

  /**
   * Redraws the table with one page of participants, numbering each row by its overall rank in the
   * list.
   */
  public void toonDeelnemersGroep(final Table table, final List<IFinishable> deelnemers, final int bladzijde) {
    final TableItem[] items = table.getItems();
    for (final TableItem element : items) {
      element.dispose();
    }

    IFinishable d = null;
    int positie = 0;
    // Page 2 with a page size of 10 gives start 10, so list entries 10 to 19 are shown with ranks
    // 11 to 20.
    positie += (bladzijde - 1) * _presentatiegrootte;
    int start = positie;
    for (int k = start; k < start + _presentatiegrootte; k++) {
      // The last page may be partly filled; indices past the list end add no row.
      if (k < deelnemers.size()) {
        d = deelnemers.get(k);
        final TableItem item = new TableItem(table, 0);
        item.setForeground(_white);
        item.setFont(_font);
        // The counter is raised before the status check, so a DSK row still uses up a rank number.
        positie++;
        // status 1 en 2 krijgen geen positie maar "DSK"
        if (d.getStatus() == 1 || d.getStatus() == 2) {
          d.setPositie("DSK");
        } else {
          d.setPositie(String.valueOf(positie));
        }

        // Every entry must be a TGroep, otherwise this cast throws ClassCastException.
        getContentGroep((TGroep) d, item);
      }
    }
  }

  /**
   * Fills the ten cells of one row: a blank spacer, rank, start number, team name, the four leg
   * times as HH:mm:ss, the total time and the obstacles value.
   */
  public void getContentGroep(final TGroep g, final TableItem item) {
    final String sLooptijd = FinishService.getinstance().getLooptijdString(g);

    item.setText(0, "");
    item.setText(1, g.getPositie());
    item.setText(2, g.getStartnummer());
    item.setText(3, g.get_groep_oms());
    item.setText(4, DateFunctions.formatDate3(g.getLooptijd1(), "HH:mm:ss"));
    item.setText(5, DateFunctions.formatDate3(g.getLooptijd2(), "HH:mm:ss"));
    item.setText(6, DateFunctions.formatDate3(g.getLooptijd3(), "HH:mm:ss"));
    item.setText(7, DateFunctions.formatDate3(g.getLooptijd4(), "HH:mm:ss"));
    item.setText(8, sLooptijd);
    item.setText(9, g.getHindernissen());
  }

@Override
public Composite createWidgets_new() {

    final Composite c = new Composite(this.getRootContainer1(),  SWT.BORDER);
    final GridData gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.grabExcessVerticalSpace = true;
    gridData.horizontalAlignment = SWT.FILL;
    gridData.verticalAlignment = SWT.FILL;
    gridData.heightHint = 600;
    gridData.widthHint = 800;

    c.setLayout(new GridLayout(1,true));
    c.setLayoutData(gridData);
    // The font is created here and must be released when the container goes away; system colours
    // are shared and are not disposed here.
    c.addListener(SWT.Dispose, new Listener() {
        @Override
        public void handleEvent(final Event event) {
            if (_font != null) {_font.dispose();}
        }
    });

    _header = new Header("SBN: Uitslagen overzicht",c);
    createFont();

    final int   style           = SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI;
    _tableOverzicht = new Table(c, style);
    _tableOverzicht.setHeaderVisible(true);
    final GridData gd2 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
    _tableOverzicht.setLayoutData(gd2);
    ToonColumnsOpListView(_tableOverzicht);
    _tableOverzicht.setBackground(_gray);
    // The white text is set on the table too: with a MeasureItem listener SWT (GTK) draws the rows
    // itself and ignores the foreground of each item, which left black text on black.
    _tableOverzicht.setForeground(_white);
    _tableOverzicht.addListener(SWT.MeasureItem, new Listener() {
        @Override
        public void handleEvent(final Event event) {
            // Each row is 35 pixels high and is reported as twice the visible client width.
            int clientWidth = _tableOverzicht.getClientArea().width;
            event.height = 35;
            event.width = clientWidth*2;
        }
    });

    _selRun = TModel.getinstance().getSelRun();
    // Footer initially shows the run name and its date as dd-MM-yyyy; showSubCat later replaces it
    // with the page counter.
    _footer = new Header(_selRun.get_run_naam()+" "+
                         DateFunctions.formatDate3(_selRun.get_run_datum(),"dd-MM-yyyy"),c);
    _timer = new Runnable() {
        @Override
        public void run() {
          timerEvent(this);
        }
      };
    _cats            = TModel.getinstance().getCatEstafettelist();
    // Skipped for an empty category list, since getNextSubCat reads the next category and would
    // hit a null there; the first tick then shows the no-finishers message.
    if (_cats.size() > 0 ) {
      _selCat          = _cats.get(0);           // selecteer de eerste categorie als werkcategorie
      getNextSubCat();                           // ga naar de volgende subcat met deelnemers
      showSubCat();                              // en toon deze subcat.
    }
    return c;
  }


  private void createFont() {
    final int fontsize = Integer.parseInt(InstellingService.getinstance().readPresentatieFontsize());
    _font = new Font(Display.getCurrent(), "Arial", fontsize, SWT.BOLD);
    _blue = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
    // Black is used as the table background.
    _gray = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
    _white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
  }

  @Override
  public void myClosePageEvent(){
    super.myClosePageEvent();
    // stop de lopende timer
    Display.getCurrent().timerExec(-1, _timer);
    LOG.debug("timer is uitgezet");
  }

  private void dispose(){
    if (_font != null  ){_font.dispose();}
    if (_blue != null  ){_blue.dispose();}
    if (_gray != null  ){_gray.dispose();}
    if (_white != null ){_white.dispose();}
  }

   /**
    * Does the work of this tick first and only then schedules the next one, so ticks never overlap
    * and the gap is _speed after each redraw.
    */
   public void timerEvent ( Runnable timer) {
      Display disp = Display.getCurrent();
      timerEventTrigger();
      disp.timerExec(_speed, timer);
   }



/**
 * Advances one step: to the next page, or after the last page to the next subcategory, which
 * starts again at page 1.
 */
public void timerEventTrigger() {
    if (_cats.isEmpty()) {
      _header.setCaption("Er zijn nog geen deelnemers gefinished");
      ToonNulGefinished(_tableOverzicht);
    } else {
      if (isLaatsteBladzijde()) {
        getNextSubCat();
      } else {
        _bladzijde++;
      }
      showSubCat();
    }
  }

  public boolean isLaatsteBladzijde() {
    return (_bladzijde == _bladzijdeMax);  //  laatste pagina bereikt?
  }

  /**
   * Converts a participant count into a page count, with at least one page; with page size 10, 0
   * gives 1, 20 gives 20/10+1-1 = 2, and 23 gives 23/10+1 = 3.
   */
  public int bepaalAantalBladzijden(final int max) {
    int res = 0;
    if (max == 0) {
      res = 1;
    } else {
      res = max / _presentatiegrootte + 1;
      if (max % _presentatiegrootte == 0) {
        res -= 1;
      }
    }
    return res;
  }

  /**
   * A dames/heren category is shown as MAN then VROUW; any other category only as TOTAAL. After
   * VROUW or TOTAAL the next category is peeked to pick its first view, then setNext moves to it.
   */
  public void getNextSubCat() {
    switch (_subCat.getGeslacht()) {
      case MAN: {
        _subCat.setGeslacht(TSubCategorie2.VROUW);
        break;
      }
      case VROUW: {
        if (getNextCategorie().get_damesheren()) {
          /* Als dames/heren categorie, dan kijken of er nog een man is*/
          _subCat.setGeslacht(TSubCategorie2.MAN);
        } else {
          /* Anders meteen door naar de volgende categorie*/
          _subCat.setGeslacht(TSubCategorie2.TOTAAL);
        }
        setNext();
        break;
      }
      case TOTAAL: {
        if (getNextCategorie().get_damesheren()) {
          /* Als dames/heren categorie, dan kijken of er nog een man is*/
          _subCat.setGeslacht(TSubCategorie2.MAN);
        } else {
          /* Anders meteen door naar de volgende categorie*/
          _subCat.setGeslacht(TSubCategorie2.TOTAAL);
        }
        setNext();
        break;
      }
      default:
        break;
    }

    // Copies the current view into a local value for the participant query.
    TSubCategorie2 subcat2 = TSubCategorie2.TOTAAL;
    if (_subCat.getGeslacht() == TSubCategorie2.MAN) {
      subcat2 = TSubCategorie2.MAN;
    } else if (_subCat.getGeslacht() == TSubCategorie2.VROUW) {
      subcat2 = TSubCategorie2.VROUW;
    }

    if (_selCat != null) {
      // Participants are loaded for group-run categories only.
      if (_selCat.get_groepsrun()) {
        _deelnemers = FinishService.getinstance().loadDoorkomstenEstafetteGroep(_selRun, _selCat, subcat2, true);
      }
    }
    _countMax = 0;
    if (_deelnemers != null) {
      _countMax = _deelnemers.size();
    }
    // Every subcategory starts on its first page.
    _bladzijde 		= 1;
    _bladzijdeMax 	= bepaalAantalBladzijden(_countMax);
  }

  private int getAantalGefinishedEstafette(){
    return FinishService.getinstance().getAantalGefinishedEstafette(_selRun);
  }

  /**
   * Sets the caption from the current view and redraws the table, skipping views that have no
   * participants.
   */
  public void showSubCat() {
    _selRun = TModel.getinstance().getSelRun();
    // Nothing is drawn until at least one relay team has finished in the selected run.
    if (getAantalGefinishedEstafette() == 0 ) {
      _header.setCaption("Er zijn nog geen deelnemers gefinished");
      ToonNulGefinished(_tableOverzicht);
    } else {
      if (_selCat != null ) {
        switch (_subCat.getGeslacht()) {
          case MAN    : { _header.setCaption("Voorlopige uitslag " + _selCat.get_cat_oms()              + " ( Heren )"); break;}
          case VROUW  : { _header.setCaption("Voorlopige uitslag " + _selCat.get_cat_oms()              + " ( Dames )"); break;}
          case TOTAAL : { _header.setCaption("Voorlopige uitslag " + _selCat.get_cat_oms()              + " ( Totaal )"); break;}
          default:
            break;
        }
        _footer.setCaption(_selRun.get_run_naam() + "          Pagina " + _bladzijde  + " van " + _bladzijdeMax);
        // An empty view triggers the next step at once through timerEventTrigger, up to twice the
        // number of categories in a row; with 3 categories at most 6 skips happen, then the table
        // is cleared and the counter resets.
        if (_deelnemers.isEmpty())  {            // geen deelnemers: meteen door naar de volgende subcategorie
          if (_leegTeller < 2 * _cats.size()) {
            _leegTeller++;
            timerEventTrigger();
          } else {
            _leegTeller = 0;
            ToonNulGefinished(_tableOverzicht);
          }
        } else {
          _leegTeller = 0;
          // Only categories marked as estafettegroep get rows drawn; for others the table keeps
          // its previous contents.
          if (_selCat.get_estafettegroep()) {
            toonDeelnemersGroep(_tableOverzicht, _deelnemers,  _bladzijde);
          }
        }
      }
    }
  }


  @Override
  public void update(final ISubject controller) {
    // Starts the first tick after one interval; each later tick is scheduled by timerEvent.
    Display.getCurrent().timerExec(_speed, _timer);
  }

  public void hide(final ISubject controler) {

  }

  /**
   * Rebuilds the table layout from scratch; column 0 is a 1-pixel blank spacer and columns 1 to 9
   * match the cells set in getContentGroep.
   */
  public void ToonColumnsOpListView(final Table table) {
    final TableItem[] items = table.getItems();
    for (final TableItem element : items) {
      element.dispose();
    }
    final TableColumn[] cols = table.getColumns();
    for (final TableColumn element : cols) {
      element.dispose();
    }

    for (int m = 0; m <= 9; m++) {
      final TableColumn col = new TableColumn(table, 0);
      col.setWidth(150);
    }

    table.getColumn(0).setText("");
    table.getColumn(0).setWidth(1);
    table.getColumn(1).setText("Nr");
    table.getColumn(1).setWidth(50);
    table.getColumn(2).setText("Startnr");
    table.getColumn(2).setWidth(60);
    table.getColumn(3).setText("Groep");
    table.getColumn(3).setWidth(300);
    table.getColumn(4).setText("Loper 1");
    table.getColumn(4).setWidth(120);
    table.getColumn(5).setText("Loper 2");
    table.getColumn(5).setWidth(120);
    table.getColumn(6).setText("Loper 3");
    table.getColumn(6).setWidth(120);
    table.getColumn(7).setText("Loper 4");
    table.getColumn(7).setWidth(120);
    table.getColumn(8).setText("Looptijd");
    table.getColumn(8).setWidth(120);
    table.getColumn(9).setText("Hindernissen");
    table.getColumn(9).setWidth(100);
  }

  @Override
  public Table getTableOverzicht() {
    return _tableOverzicht;
  }

  @Override
  public String getTitle() {
      return "UVP Estafette Ronde Presentatie";
  }

   public TCategorie getCurrentCategorie() {
     return _selCat;
   }

   /**
    * Looks at the following category without moving to it, wrapping from the last back to the
    * first; with 3 categories and _catIndex 2 it returns entry 0, and it returns null for an empty
    * list.
    */
   public TCategorie getNextCategorie()  {
     int nextindex = _catIndex + 1;
     if (nextindex > _cats.size() - 1) {
       nextindex = 0;
     }
     if ( _cats.isEmpty()) {
       return null;
     } else {
       return _cats.get(nextindex);
     }
   }

   /**
    * Moves _catIndex forward with the same wrap-around and selects that category, or clears the
    * selection when the list is empty.
    */
   public void setNext() {
     _catIndex++;
     if (_catIndex > _cats.size() - 1) {
       _catIndex = 0;
     }
     if ( _cats.isEmpty()) {
       _selCat=null;
     } else {
       _selCat = _cats.get(_catIndex);
     }
   }


}
