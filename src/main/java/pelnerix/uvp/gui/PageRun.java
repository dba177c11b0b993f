/*
 * Lists every run in TModel's run map in a check-box table and lets the user select, add, edit and
 * delete runs. Checking a row makes that run the selected run, stores its id as the last used run,
 * refreshes the model and participants, and puts the run name in the shell title. Every check
 * event then rebuilds the list, so only the selected run stays checked. Double-click and insert
 * open a PageRunDetail dialog on a TRun, and the table and run map change only when that dialog
 * reports a positive result. Each table row carries its TRun as item data, which the listeners and
 * the edit and delete methods cast back.
 */
package pelnerix.uvp.gui;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.InstellingService;

public class PageRun extends AbstractPage {
    private Table _tableOverzicht;
    public static final String PAGENAME = "Run";
    private IPage _pageRunDetail;
    private Header _header;
    /**
     * Column indexes used for the column type codes in ToonColumnsOpListView; they follow the
     * order in which the six columns are created.
     */
    public static final int COL_IMAGE = 0;
    public static final int COL_RUNID = 1;
    public static final int COL_RUNOMS = 2;
    public static final int COL_RUNDATUM = 3;
    public static final int COL_RUNDATUMLAAT = 4;
    public static final int COL_PEILDATUM = 5;
    private static Logger logger = Logger.getLogger(PageRun.class);

    public PageRun(IPage parentPage) {
        super(parentPage);
        setName(PageRun.PAGENAME);
    }

    @Override
    public Composite createWidgets_new() {

        Composite c = new Composite(getRootContainer1(), SWT.BORDER);
        c.setLayout(new GridLayout(1, true));

        _header = new Header("SBN: Overzicht aanwezige runs.", c);

        // SWT.CHECK gives each row a check box, which the Selection listener below treats as
        // choosing the run.
        int style = SWT.CHECK | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
        _tableOverzicht = new Table(c, style);
        _tableOverzicht.setHeaderVisible(true);
        _tableOverzicht.setLinesVisible(true);
        GridData data = new GridData(GridData.FILL_BOTH);
        _tableOverzicht.setLayoutData(data);
        ToonColumnsOpListView(_tableOverzicht);

        _tableOverzicht.addSelectionListener(new SelectionAdapter() {          //bewerkt de geselecteerde regel. (door dubbelklik)
            public void widgetDefaultSelected(SelectionEvent e) {
                // Only the first selected row is edited, even when several rows are selected.
                TableItem[] items = _tableOverzicht.getSelection();
                if (items.length > 0) {
                    editEntry(items[0]);
                }
            }
        });
        // Handling of Check boxes
        _tableOverzicht.addListener(SWT.Selection, new Listener() {
            //Check event wordt getriggered
            @Override
            public void handleEvent(Event event) {
                // Plain row selections do not carry SWT.CHECK as detail and are ignored here; only
                // check-box clicks go further.
                if (event.detail == SWT.CHECK) {
                    TableItem it = (TableItem) event.item;
                    // Unchecking changes nothing in the model. The rebuild below re-checks the row
                    // whose id equals the selected run, so the current run cannot be unchecked.
                    // Checking another row switches the selection, and the rebuild removes the old
                    // check mark.
                    if (it.getChecked() == true) {
                        TRun selrun = (TRun) it.getData();
                        TModel.getinstance().setSelRun(selrun);
                        // schrijf de laatst gekozen run weg naar de instellingen.
                        InstellingService.getinstance().writeLastRunId(selrun.get_run_id());
                        TModel.getinstance().refreshModel();
                        TModel.getinstance().refreshDeelnemers();
                        UVP4j.getShell().setText("SBN Uitslagen Verwerkings Programma [ " + selrun.get_run_naam() + " ]");
                    }
                    ToonRunsOpListView(_tableOverzicht);
                }
            }
        });
        // ActionGroup receives this page as its target. It is created after the table, so any
        // controls it adds to c come below it in the one-column grid.
        new ActionGroup(c, this);

        return c;
    }

    @Override
    public void editEntry(TableItem item) {     //Roept de detailpagina op met de gegevens van de geselecteerde.
        // The run comes from the item data set by ToonRunsOpListView, and the dialog edits that
        // same object. SWT.DEFAULT is the state that applyChanges in PageRunDetail saves as an
        // update.
        TRun run = (TRun) item.getData();
        this._pageRunDetail = new PageRunDetail(this);
        this._pageRunDetail.createNewShell(UVP4j.getShell());
        this._pageRunDetail.setControler(run);
        this._pageRunDetail.openShell(SWT.DEFAULT);
        if (this._pageRunDetail.getRes()) {                  // pas de aanwezige tabelregel aan.
            // On a positive result, only this row's text is refreshed from the run instead of
            // rebuilding the whole table.
            run.getContent(item);
            notifyTreeView();
            // reselecteer de selRun
            TRun selrun = TModel.getinstance().getSelRun();
            if (run.get_run_id().equals(selrun.get_run_id())) {
                TModel.getinstance().setSelRun(run);
            }
        }
    }

    @Override
    public void update(ISubject controler) {
        logger.debug("update PageRun");
        this.ToonRunsOpListView(this._tableOverzicht);
    }

    /**
     * Removes the row at its current index and disposes the item. The item must still belong to
     * this table; otherwise indexOf returns -1 and remove fails.
     */
    public void update_na_delete(TableItem item) {
        this._tableOverzicht.remove(this._tableOverzicht.indexOf(item));
        item.dispose();
    }

    @Override
    public void insertEntry() {
        // A blank TRun is edited in SWT.INSERT state. Only when the dialog reports success is it
        // put into the run map under the id it holds after the dialog, after which the model and
        // the table are refreshed.
        TRun run = new TRun();
        this._pageRunDetail = new PageRunDetail(this);
        this._pageRunDetail.createNewShell(UVP4j.getShell());
        this._pageRunDetail.setControler(run);
        this._pageRunDetail.openShell(SWT.INSERT);
        if (this._pageRunDetail.getRes()) {
            TModel.getinstance().getRunmap().put(run.get_run_id(), run);
            TModel.getinstance().refreshModel();
            this.update(null);
            notifyTreeView();
        }
    }

    @Override
    public void deleteEntries(TableItem[] selected) {
        // An empty selection does nothing.
        if (selected.length == 0) {
            return;
        } else {
            TRun run = (TRun) selected[0].getData();
            TRun selrun = TModel.getinstance().getSelRun();
            if (run.get_run_id().equals(selrun.get_run_id())) {
                MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING | SWT.OK);
                box.setText(UVP4j.getShell().getText());
                box.setMessage("Het is niet toegestaan om de default run weg te gooien.");
                box.open();
                return;
            }
            @SuppressWarnings("unused")
            int aswitch = this._tableOverzicht.getSelectionIndex();
            MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
            box.setText(UVP4j.getShell().getText());
            box.setMessage("Wilt u run " + run.get_run_naam() + " verwijderen ?");
            int choice = box.open();
            if (choice == SWT.YES) {
                TCreateDatabase.getinstance().dbDeleteRun(run);
                TModel.getinstance().getRunmap().remove(run.get_run_id());
                TModel.getinstance().refreshModel();
                this.update_na_delete(selected[0]);
                notifyTreeView();
            }
        }
    }

    public void notifyTreeView() {
    }

    /**
     * Replaces all columns with six new ones and leaves existing rows in place. Column 1 (run id)
     * gets width 0, so the id is held but not visible.
     */
    public void ToonColumnsOpListView(Table table) {
        // verwijder eventuele opmaak
        {
            TableColumn[] cols = table.getColumns();
            for (TableColumn element : cols) {
                element.dispose();
            }
        }
        {
            TableColumn c = new TableColumn(table, SWT.NONE);
            c.setWidth(50);
        }
        {
            TableColumn c = new TableColumn(table, SWT.NONE);
            c.setWidth(0);
        }
        {
            TableColumn c = new TableColumn(table, SWT.NONE);
            c.setWidth(150);
        }
        {
            TableColumn c = new TableColumn(table, SWT.NONE);
            c.setWidth(150);
        }
        {
            TableColumn c = new TableColumn(table, SWT.NONE);
            c.setWidth(150);
        }
        {
            TableColumn c = new TableColumn(table, SWT.NONE);
            c.setWidth(150);
        }
        // Type codes are stored per column index through the COL_ constants, in the array supplied
        // by AbstractPage.
        getColDataTypes()[COL_IMAGE] = 2;
        getColDataTypes()[COL_RUNID] = 2;
        getColDataTypes()[COL_RUNOMS] = 1;
        getColDataTypes()[COL_RUNDATUM] = 1;
        getColDataTypes()[COL_RUNDATUMLAAT] = 1;
        getColDataTypes()[COL_PEILDATUM] = 1;
        table.getColumn(0).setText("");
        table.getColumn(1).setText("run id");
        table.getColumn(2).setText("run naam");
        table.getColumn(3).setText("run datum");
        table.getColumn(4).setText("run datumlaat");
        table.getColumn(5).setText("leeftijd peildatum");
    }

    public void ToonRunsOpListView(Table table) {
        // Redraw is switched off while rows are disposed and recreated, so the table paints once
        // at the end.
        table.setRedraw(false);
        // maak alle oude data leeg
        {
            TableItem[] items = table.getItems();
            for (TableItem element : items) {
                element.dispose();
            }
        }
        // toon alle runs
        TRun selrun = TModel.getinstance().getSelRun();
        Collection<TRun> runitems = TModel.getinstance().getRunmap().values();
        // Rows follow the iteration order of the run map's values. Each row is checked only when
        // its run id equals the selected run's id, and its item data holds the run for the later
        // casts.
        for (TRun run : runitems) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setChecked(run.get_run_id().equals(selrun.get_run_id()));
            run.getContent(item);
            item.setData(run);
        }
        table.setRedraw(true);
    }

    @Override
    public Table getTableOverzicht() {
        return _tableOverzicht;
    }
}
