/*
 * Shows a live list of the most recent passings reported for the "Start" location of the selected
 * run. createWidgets_new builds a bordered composite holding a nine-column table, a footer with
 * the run name and date, and an empty Passings list. update is called through
 * PassingEventListener. It takes the first row of each report and queues it onto the UI thread,
 * where it is put at the front of Passings, the list is trimmed to 30 rows and toonPassings
 * repaints the table. myClosePageEvent removes the page from the TCPServer subscribers, so reports
 * stop reaching a closed page.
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
import pelnerix.uvp.service.FinishService;

public class PagePassingsStart extends AbstractPage implements PassingEventListener {
    public static final String PAGENAME = "Passings presentatie";
    private static Logger LOG = Logger.getLogger(PagePassingsStart.class);
    public String location = "Start";
    /**
     * Reference to this page, handed to TCPServer in myClosePageEvent to unsubscribe it.
     */
    PagePassingsStart self = this;
    private Table _tableOverzicht;
    private Header _header;
    private Header _footer;
    private Font _font;
    private Color _blue;
    private Color _gray;
    private Color _white;
    private Color _magenta;
    private Color _dissolve;
    private int _bladzijde;
    private int _bladzijdeMax;
    private TRun _selRun;
    private List<String[]> _passings;
    /**
     * Rows shown in the table, newest first. The list is created empty in createWidgets_new and
     * afterwards changed only inside the UI-thread runnable in update, which keeps it at 30
     * entries or fewer.
     */
    private List<String[]> Passings;
    private final int _presentatiegrootte; // aantal regels op een pagina
    private final int _speed;
    private Date starttijd;

    public PagePassingsStart(IPage parentPage) {
        super(parentPage);
        setName(PAGENAME);
        _presentatiegrootte = 30;
        _speed = 10000;
    }

    /**
     * Rebuilds the table from scratch. Every existing row is disposed, then one row is created for
     * each of the first _presentatiegrootte entries of d. With 30 rows per page, a list of 45
     * entries shows entries 0 to 29, and an empty list leaves an empty table. Rows at even
     * positions (0, 2, 4 and so on) get a white background, which stripes the table.
     */
    public void toonPassings(Table table, List<String[]> d, int bladzijde) {
        // verwijder oude data, als die bestaat
        TableItem[] items = table.getItems();
        for (TableItem element : items) {
            element.dispose();
        }
        for (int k = 0; k < _presentatiegrootte; k++) {
            if (k < d.size()) {
                String[] row = d.get(k);
                // maak een nieuwe regel
                TableItem item = new TableItem(table, SWT.NONE);
                if (k % 2 == 0) {
                    item.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
                }
                item.setFont(_font);
                getContentPassings(row, item);
            }
        }
    }

    /**
     * Only clears the table by disposing every row; no rows are added.
     */
    public void ToonNulGefinished(Table table) {
        TableItem[] items = table.getItems();
        for (TableItem element : items) {
            element.dispose();
        }
    }

    /**
     * Copies fields of one passing row into the nine table columns, in an order that differs from
     * the array. row[0] goes to Locatie, row[2] to Chipcode, row[1] to Dag tijd, row[9] to
     * Shirtnr, row[8] to Naam, row[10] to Categorie and row[11] to Opmerking. A row therefore
     * needs at least 12 elements, or an ArrayIndexOutOfBoundsException is thrown. Columns 0 and 7
     * get blank text.
     */
    public void getContentPassings(String[] row, TableItem item) {
        String s = row[1];
        item.setText(0, "");
        item.setText(1, row[0]);
        item.setText(2, row[2]);
        item.setText(3, row[1]);
        item.setText(4, row[9]);
        item.setText(5, row[8]);
        item.setText(6, row[10]);
        item.setText(7, " ");
        item.setText(8, row[11]);
    }

    @Override
    public Composite createWidgets_new() {

        // Vul het centrale satellietwindow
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

        createFont();
        // The font is copied into a final local so that the dispose listener releases exactly the
        // font created here, even if createFont later replaces _font.
        final Font font = _font;
        c.addListener(SWT.Dispose, new Listener() {

            @Override
            public void handleEvent(Event event) {
                font.dispose();
            }
        });

        // TABEL
        int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
        _tableOverzicht = new Table(c, style);
        _tableOverzicht.setHeaderVisible(true);
        GridData gd2 = new GridData(GridData.FILL_BOTH);
        _tableOverzicht.setLayoutData(gd2);
        ToonColumnsOpListView(_tableOverzicht);
        _tableOverzicht.setBackground(_white);
        // vaste regelhoogte
        _tableOverzicht.addListener(SWT.MeasureItem, new Listener() {

            @Override
            public void handleEvent(Event event) {
                int clientWidth = _tableOverzicht.getClientArea().width;
                // Every row is measured at a fixed 20 pixels high whatever the font; the width is
                // set to twice the visible client width.
                event.height = 20;
                event.width = clientWidth * 2;
            }
        });

        _selRun = TModel.getinstance().getSelRun();
        _selRun.get_run_id();
        // The footer shows the selected run's name followed by its date, formatted as dd-MM-yyyy.
        _footer = new Header(_selRun.get_run_naam() + " " + DateFunctions.formatDate3(_selRun.get_run_datum(), "dd-MM-yyyy"), c);

        // Passings starts empty. New passings are inserted in front. An exception is only printed
        // and the page is still returned.
        try {
            Passings = new ArrayList<String[]>();
            toonPassings(_tableOverzicht, Passings, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Maak een aantal kleuren en fonts beschikbaar
     */
    private void createFont() {
        int fontsize = 10;
        // This font is created by the page, so it is released when the page's composite is disposed.
        _font = new Font(Display.getCurrent(), "Arial", fontsize, SWT.BOLD);
        _blue = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
        // _gray is filled with the system black, and _dissolve with the list foreground colour.
        _gray = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
        _white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
        _magenta = Display.getCurrent().getSystemColor(SWT.COLOR_MAGENTA);
        _dissolve = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    @Override
    public void myClosePageEvent() {
        // Runs the parent's close handling first, then removes this page from TCPServer's
        // listeners so later passings no longer reach update.
        super.myClosePageEvent();
        // deregister de observer van dit schat.
        TCPServer.getinstance().unsubscribe(self);
        LOG.info("unsubscribe pagePassingsStart observer.");
    }

    private void dispose() {
        if (_font != null) {
            _font.dispose();
        }
        if (_blue != null) {
            _blue.dispose();
        }
        if (_gray != null) {
            _gray.dispose();
        }
        if (_white != null) {
            _white.dispose();
        }
    }

    public boolean isLaatsteBladzijde() {
        return (_bladzijde == _bladzijdeMax);
    }

    /**
     * @param max :
     * @return int : bepaal het aantal bladzijden; er is altijd minimaal één bladzijde.
     */
    public int bepaalAantalBladzijden(int max) {
        // Rounds max / _presentatiegrootte up. With 30 rows per page, 30 gives 30/30+1 = 2, minus
        // 1 for the zero remainder, so 1 page. 31 gives 1+1 = 2 pages. 0 takes the special case
        // and gives 1 page.
        int res = 0;
        if (max == 0) {
            res = 1;
        } else {
            res = (max / _presentatiegrootte) + 1;
            if (max % _presentatiegrootte == 0) res--;
        }
        return res;
    }

    private int getAantalGefinished() {
        // Asks FinishService for the count for the run last read from TModel, either in
        // createWidgets_new or in the latest update.
        return FinishService.getinstance().getAantalGefinished(_selRun);
    }

    public String getDate() {

        // Formats the current moment as yyyy-MM-dd in the default time zone, building a new
        // SimpleDateFormat on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String dt = sdf.format(date);
        return dt;
    }

    @Override
    public void update(String location, List<String[]> Meting) {
        String page = "Start";
        // Reports for any other location are ignored. The test calls equals on the parameter, so a
        // null location throws a NullPointerException.
        if (location.equals(page)) {

            _selRun = TModel.getinstance().getSelRun();
            // The selected run is re-read on every report and handed to setControler, so the page
            // follows a run change made elsewhere.
            setControler(_selRun);

            int ito = Passings.size();
            if (ito > 30) {
                ito = 30;
            }
            // Only the first row of Meting is used. It is read here, on the calling thread, into a
            // final local, so an empty list throws an IndexOutOfBoundsException before anything is
            // queued.
            final String[] passing = Meting.get(0);
            // SWT widgets may only be changed on the UI thread, so the list change and the repaint
            // are queued with asyncExec and run later, in the order the reports were queued.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Inserting at index 0 keeps the newest passing on top. After the 31st report,
                    // clearing the sublist from index 30 cuts off the oldest row, so the list
                    // never exceeds 30 entries.
                    Passings.add(0, passing);
                    if (Passings.size() > 30) {
                        Passings.subList(30, Passings.size()).clear();
                    }
                    try {
                        toonPassings(_tableOverzicht, Passings, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Drops all rows and columns, then creates nine columns (indexes 0 to 8) at a default width of
     * 150 before giving each its heading and width. Column 0 is 1 pixel wide and column 7 is a
     * 10-pixel blank spacer, matching the blank texts written by getContentPassings.
     */
    public void ToonColumnsOpListView(Table table) {
        // verwijder eventuele opmaak
        TableItem[] items = table.getItems();
        for (TableItem element : items) {
            element.dispose();
        }
        TableColumn[] cols = table.getColumns();
        for (TableColumn element : cols) {
            element.dispose();
        }
        for (int m = 0; m <= 8; m++) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setWidth(150);
        }

        table.getColumn(0).setText("");
        table.getColumn(0).setWidth(1);
        table.getColumn(1).setText("Locatie");
        table.getColumn(1).setWidth(100);
        table.getColumn(2).setText("Chipcode");
        table.getColumn(2).setWidth(100);
        table.getColumn(3).setText("Dag tijd");
        table.getColumn(3).setWidth(120);
        table.getColumn(4).setText("Shirtnr");
        table.getColumn(4).setWidth(70);
        table.getColumn(5).setText("Naam");
        table.getColumn(5).setWidth(300);
        table.getColumn(6).setText("Categorie");
        table.getColumn(6).setWidth(150);
        table.getColumn(7).setText("");
        table.getColumn(7).setWidth(10);
        table.getColumn(8).setText("Opmerking");

        table.getColumn(8).setWidth(250);
    }

    @Override
    public Table getTableOverzicht() {
        return _tableOverzicht;
    }

    @Override
    public String getTitle() {

        return "UVP Start Passings";
    }

}
