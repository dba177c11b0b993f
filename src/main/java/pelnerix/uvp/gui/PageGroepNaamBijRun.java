/*
 * Shows the groups of the currently selected run in a five-column SWT table and lets the user add,
 * delete and edit them. createWidgets_new builds the table and a row of buttons, and refreshPage
 * then fills the table from the group map held by the TModel singleton. insertEntry and editEntry
 * hand a TGroep to a PageGroepNaamDetail page and bring the model or the table row up to date once
 * openShell returns. deleteEntries asks for confirmation, then removes each group through
 * GroepService, from the map and from the table. Edit and delete find a group by the text of the
 * hidden group-id column, so that text must equal the map key, and createWidgets_new must run
 * before refreshPage because refreshPage writes the header caption.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.GroepService;

public class PageGroepNaamBijRun extends AbstractPage
{
    /**
     * Each row's data is the TGroep it shows, and its cells are written by TGroep.getContent in
     * the column order set by the COL_ constants.
     */
    private Table _tableOverzicht;

    public static final String PAGENAME = "Groepnaam";

    private static Logger logger = Logger.getLogger(PageGroepNaamBijRun.class);
    private IPage _pageDeelnemer;
    private Header _header;
    /**
     * Only read and written through getSelectedIndex and setSelectedIndex; edit and delete use the
     * table's own selection instead.
     */
    private int _selectedIndex = 0;
    private Composite _actionGroup;

    /**
     * These indexes must match the order in which ToonColumnsOpListView creates the columns and in
     * which TGroep.getContent fills the cells.
     */
    public final static int COL_IMAGE = 0;
    public final static int COL_GROEPID = 1;
    public final static int COL_CATCODE = 2;
    public final static int COL_GROEPNAAM = 3;
    public final static int COL_STARTNUMMER = 4;



    /**
     * Maakt nieuw PageGroepNaamBijRun
     *
     * @param parentPage
     */
    public PageGroepNaamBijRun(IPage parentPage)
    {
        super(parentPage);
        setName(PAGENAME);
    }


    /**
     * Maakt content pane aan
     */
    @Override
    public Composite createWidgets_new()
    {
        Composite c = new Composite(getRootContainer1(), SWT.BORDER);
        c.setLayout(new GridLayout(1, true));
        // The header is stored in a field because refreshPage later replaces its caption with the
        // selected run's name.
        _header = new Header("SBN: Overzicht startgroepen bij run.", c);

        int style = SWT.FULL_SELECTION | SWT.BORDER;
        _tableOverzicht = new Table(c, style);
        _tableOverzicht.setHeaderVisible(true);
        _tableOverzicht.setLinesVisible(true);
        GridData data = new GridData(GridData.FILL_BOTH);
        _tableOverzicht.setLayoutData(data);
        ToonColumnsOpListView(_tableOverzicht);

        // widgetDefaultSelected fires on a double-click or Enter, and only the first selected row
        // is opened for editing.
        _tableOverzicht.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                TableItem[] items = _tableOverzicht.getSelection();
                if (items.length > 0)
                {
                    editEntry(items[0]);
                }

            }
        });
        // zet action group (buttons) onder de tabel

        createActionGroup(c);

        return c;
    }

    /**
     * Maakt button group
     *
     * @param parent
     */
    protected void createActionGroup(Composite parent)
    {
        // Two columns: the left composite, fixed at 300 pixels wide, holds the three buttons in
        // equal-width cells, and the right one takes the remaining width.
        _actionGroup = new Composite(parent, SWT.NONE);
        _actionGroup.setLayout(new GridLayout(2, false));

        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        _actionGroup.setLayoutData(gd);

        Composite left = new Composite(_actionGroup, SWT.NONE);
        GridLayout layout_left = new GridLayout(3, true);
        left.setLayout(layout_left);
        GridData gridData = new GridData();
        gridData.widthHint = 300;
        left.setLayoutData(gridData);

        Composite right = new Composite(_actionGroup, SWT.NONE);
        GridLayout layout_right = new GridLayout(1, true);
        right.setLayout(layout_right);
        GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
        right.setLayoutData(gd_right);


        // Button ADD
        Image buttonADD = TApplication.getInstance().getImage(23);
        Button add = new Button(left, SWT.PUSH);
        add.setText("Voegtoe");
        add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        add.setImage(buttonADD);

        add.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                insertEntry();
            }
        });

        // Delete Button
        Image buttonDELETE = TApplication.getInstance().getImage(24);
        Button del = new Button(left, SWT.PUSH);
        del.setText("Delete");
        del.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        del.setImage(buttonDELETE);

        del.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Every selected row is passed on, so several groups can be removed at once; with
                // nothing selected the click does nothing.
                TableItem[] items = getTableOverzicht().getSelection();
                if (items.length > 0)
                {
                    deleteEntries(items);

                }
            }
        });


        // EDIT

        Button edt = new Button(left, SWT.PUSH);
        edt.setText("Wijzig");
        edt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        edt.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Only the first selected row is edited, even when several are selected.
                TableItem[] items = getTableOverzicht().getSelection();
                if (items.length > 0)
                {
                    editEntry(items[0]);

                }
            }
        });


    }


    @Override
    public void update(ISubject controler)
    {
        logger.debug("update groepnaam");
        // The model is reloaded before the table is rebuilt, so changes saved elsewhere appear;
        // the controler argument itself is not used.
        TModel.getinstance().refreshModel();
        refreshPage();
    }

    /**
     * refresh pagina
     */
    public void refreshPage()
    {

        logger.debug("update groepnaam");
        // A run must be selected here, because its name is read for the caption without a null
        // check.
        TRun run = TModel.getinstance().getSelRun();
        _header.setCaption("SBN: Overzicht groepnamen bij run: " + run.get_run_naam());
        Map<String, TGroep> groepen = TModel.getinstance().getGroepmap();
        List<TGroep> groeplist = new ArrayList<TGroep>(groepen.values());

        // Sorting uses TGroep's natural ordering, so the rows don't depend on the map's iteration
        // order.
        Collections.sort(groeplist);

        ToonGroepNamenOpListView(_tableOverzicht, groeplist);

    }


    /**
     * Getter van de index.
     *
     * @return Index.
     */
    public int getSelectedIndex()
    {
        return _selectedIndex;
    }

    /**
     * Setter van de index.
     *
     * @param index Index.
     */
    public void setSelectedIndex(int index)
    {
        _selectedIndex = index;
    }


    /**
     * Verwijdert de geselecteerde regel uit de tabel na een delete.
     */

    public void update_na_delete(TableItem item)
    {
        // The row at the table's current selection index is removed, and the passed item is
        // disposed afterwards.
        _tableOverzicht.remove(_tableOverzicht.getSelectionIndex());

        item.dispose();
    }

    /**
     * Indien (groeps) categorieen bestaaan return true
     *
     * @return
     */
    public boolean groepCatExist()
    {
        // Returns true at the first category whose groepsrun flag is set; an empty category map
        // gives false.
        boolean exist = false;


        Map<String, TCategorie> cats = TModel.getinstance().getCatmap();
        List<TCategorie> catlist = new ArrayList<TCategorie>(cats.values());
        for (TCategorie cat : catlist)
        {
            if (cat.get_groepsrun())
            {
                return true;
            }
        }

        return exist;
    }

    /**
     * Voegt nieuwe groepnaam toe
     */
    @Override
    public void insertEntry()
    {
        TRun run = TModel.getinstance().getSelRun();
        // check op bestaan (groeps) categorieen

        if (!groepCatExist())
        {
            TApplication.getInstance().toonMelding("Voeg eerst (groeps) categorieen toe");
            return;
        }


        // The new group is tied to the selected run through its SQL run id before the detail page
        // receives it.
        TGroep g = new TGroep();
        g.set_run_id(run.getsql_run_id());
        IPage detailpage = new PageGroepNaamDetail(this);
        detailpage.createNewShell(UVP4j.getShell());
        detailpage.setControler(g);
        detailpage.openShell(16777225);

        // The model is reloaded here and then again inside update, which also rebuilds the table,
        // so the list is refreshed whether or not the dialog saved anything.
        TModel.getinstance().refreshModel();

        update(run);
        notifyTreeView();

    }

    /**
     * Wijzig groepnaam
     */
    @Override
    public void editEntry(TableItem item)
    {

        // The hidden id column supplies the map key; a group missing from the map gives null here.
        TGroep grp = TModel.getinstance().getGroepmap().get(item.getText(COL_GROEPID));

        int selindex = _tableOverzicht.getSelectionIndex();
        IPage detailpage = new PageGroepNaamDetail(this);
        detailpage.createNewShell(UVP4j.getShell());
        detailpage.setControler(grp);
        detailpage.openShell(-1);

        // Only the edited row is rewritten in place rather than the whole table rebuilt, so the
        // row order and selection stay as they were.
        if (detailpage.getRes())// indien geedit.
        {
            _pageDeelnemer = getParentPage();
            grp.getContent(item);

            // The map is keyed by group id, so a renamed group keeps its one entry.
            TModel.getinstance().getGroepmap().put(grp.get_groep_id(), grp);

            // Focus and the saved selection index are restored so the edited row stays highlighted
            // after the detail shell closes.
            _tableOverzicht.forceFocus();
            _tableOverzicht.setSelection(selindex);

            notifyTreeView();
        }


    }

    /**
     * Walks up from the parent page, first past a run tree node and then past a category tree
     * node, and leaves the result in _pageDeelnemer.
     */
    public void notifyTreeView()
    {
        // bepaal de bovenliggende pagina

        _pageDeelnemer = getParentPage();


        if (_pageDeelnemer instanceof PageRunTreeNode)
        {
            _pageDeelnemer = _pageDeelnemer.getParentPage();
        }

        if (_pageDeelnemer instanceof PageCategorieTreeNode)
        {
            _pageDeelnemer = _pageDeelnemer.getParentPage();

        }

    }


    /**
     * Verwijdert de geselecteerde groepnamen na bevestiging.
     */
    @Override
    public void deleteEntries(TableItem[] selected)
    {
        // Choosing No, or closing the box, leaves the model, database and table unchanged.
        MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING | SWT.NO | SWT.YES);
        box.setText(UVP4j.getShell().getText());
        box.setMessage("Wilt u alle geselecteerde groepnamen verwijderen ?");
        int choice = box.open();
        if (choice == SWT.YES)
        {

            for (TableItem item : selected)
            {
                Map<String, TGroep> grpmap = null;

                // Per row the group is deleted through GroepService first, then dropped from the
                // model map, then removed from the table.
                TGroep grp = TModel.getinstance().getGroepmap().get(item.getText(COL_GROEPID));
                GroepService.getinstance().saveDelete(grp);


                grpmap = TModel.getinstance().getGroepmap();

                grpmap.remove(grp.get_groep_id());

                update_na_delete(item);

            }
            notifyTreeView();
        }
    }


    /**
     * Kolomnamen toekennen aan lijst met data
     *
     * @param table
     */
    public void ToonColumnsOpListView(Table table)
    {
        // Disposing the existing columns first lets this method run again without adding duplicate
        // columns.
        TableColumn[] cols = table.getColumns();
        // First, delete all columns
        for (TableColumn element : cols)
        {
            element.dispose();
        }
        // Now create all columns
        for (int i = 0; i < 5; i++)
        {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setWidth(100);
            final int columnIndex = i;

            column.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    sort(columnIndex, getTableOverzicht(), getColDataTypes(), false);
                }
            });

        }
        table.getColumn(COL_IMAGE).setText("");
        table.getColumn(COL_IMAGE).setWidth(20);
        // The type codes stored in getColDataTypes are the array the header listeners pass to
        // sort, one entry per column.
        getColDataTypes()[COL_IMAGE] = 2;

        table.getColumn(COL_GROEPID).setText("groep_id");
        // A width of 0 hides the group id, but the cell text stays readable for the lookups in
        // edit and delete.
        table.getColumn(COL_GROEPID).setWidth(0);
        getColDataTypes()[COL_GROEPID] = 2;

        table.getColumn(COL_CATCODE).setText("cat_code");
        table.getColumn(COL_CATCODE).setWidth(100);
        getColDataTypes()[COL_CATCODE] = 1;

        table.getColumn(COL_GROEPNAAM).setText("groepnaam");
        getColDataTypes()[COL_GROEPNAAM] = 1;
        table.getColumn(COL_GROEPNAAM).setWidth(200);

        // This column keeps the default width of 100 set when the columns were created.
        table.getColumn(COL_STARTNUMMER).setText("startnummer");
        getColDataTypes()[COL_STARTNUMMER] = 2;

    }

    /**
     * <p>Getter for the field <code>_tableOverzicht</code>.</p>
     *
     * @return a {@link org.eclipse.swt.widgets.Table} object.
     */
    @Override
    public Table getTableOverzicht()
    {
        return _tableOverzicht;
    }


    public void ToonGroepNamenOpListView(Table table, List<TGroep> groeplist)
    {

        // Redraw is switched off while every row is disposed and rebuilt, then switched on again
        // at the end so the table repaints once.
        table.setRedraw(false);
        TableItem[] items = table.getItems();
        for (TableItem element : items)
        {
            element.dispose();
        }
        int count = 0;


        for (TGroep grp : groeplist)
        {
            TableItem item = new TableItem(table, SWT.NONE);
            // Rows with an even count (0, 2, 4, …) get color 1, so the first row is colored and
            // the rows alternate.
            if (count % 2 == 0)
            {
                item.setBackground(TApplication.getInstance().getColor(1));
            }
            grp.getContent(item);
            count++;
            // Storing the TGroep on the item keeps the row linked to the object that filled it.
            item.setData(grp);

        }
        table.setRedraw(true);


    }


}
