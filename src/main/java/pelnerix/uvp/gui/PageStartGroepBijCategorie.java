/*
 * Shows the start groups of one category in a sortable table and lets the user add, edit and
 * delete them through a detail dialog. createWidgets_new builds a bordered one-column grid holding
 * a header, the table and an action group. update then loads the groups from StartgroepService for
 * the category controler and refills the rows. Each row carries its TStartGroep as item data and
 * its id in a hidden column, and editEntry and deleteEntries use that id text as the key into
 * TModel's start group map. After a dialog reports success, the table is reloaded through update.
 */
package pelnerix.uvp.gui;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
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

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.StartgroepService;

public class PageStartGroepBijCategorie extends AbstractPage
{

    private Table _tableOverzicht;

    public static final String PAGENAME = "Startgroep";

    private static Logger logger = Logger.getLogger(PageStartGroepBijCategorie.class);

    private Header _header;

    private final int _selectedIndex = 0;

    // Kolom uitspraak
    // constanten
    public static final int COL_IMAGE = 0;

    /**
     * Column indices run from 0 to 6, each one more than the last; ToonColumnsOpListView creates
     * exactly 7 columns, so adding a constant means raising that loop count too.
     */
    public static final int COL_STARTGROEPID = COL_IMAGE + 1;

    public static final int COL_CATCODE = COL_STARTGROEPID + 1;

    public static final int COL_CATOMS = COL_CATCODE + 1;

    public static final int COL_STARTVAN = COL_CATOMS + 1;

    public static final int COL_STARTTM = COL_STARTVAN + 1;

    public static final int COL_STARTTIJD = COL_STARTTM + 1;

    public PageStartGroepBijCategorie(IPage parentPage)
    {
        super(parentPage);
        setName(PAGENAME);
    }

    public Composite createWidgets_new()
    {
        Composite container = new Composite(this.getRootContainer1(), SWT.BORDER);

        container.setLayout(new GridLayout(1, true));

        _header = new Header("SBN: Overzicht startgroepen.", container);
        int style = SWT.FULL_SELECTION | SWT.BORDER;

        _tableOverzicht = new Table(container, style);
        _tableOverzicht.setHeaderVisible(true);
        _tableOverzicht.setLinesVisible(true);

        // The table fills and grabs spare space in both directions, so it takes the room left
        // between the header and the action group.
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
        _tableOverzicht.setLayoutData(data);

        ToonColumnsOpListView(_tableOverzicht);

        // widgetDefaultSelected fires on a double-click or Enter on a row; when several rows are
        // selected, only the first one is edited.
        _tableOverzicht.addSelectionListener(new SelectionAdapter()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                TableItem[] items = _tableOverzicht.getSelection();
                if (items.length > 0)
                {
                    editEntry(items[0]);
                }
            }
        });
        
        _tableOverzicht.addMouseListener(new MouseListener() {
            public void mouseDoubleClick(MouseEvent e) {
            }

            public void mouseDown(MouseEvent e) {
            }

            public void mouseUp(MouseEvent e) {
                TableItem[] items = _tableOverzicht.getSelection();
                if (items.length > 0)
                {
                }
            }
        });
        
        _tableOverzicht.addListener( SWT.KeyUp, new Listener(){          
            public void handleEvent(Event event)
            {
                TableItem[] items = _tableOverzicht.getSelection();
                if (items.length > 0)
                {
                }
            }        
        });

        new ActionGroup(container, this);
        return container;
    }

    public void update(ISubject controler)
    {
        logger.debug("update startgroep");

        TCategorie cat = null;

        // The header changes only when the argument is a category, and the category itself is read
        // from this page's stored controler. Otherwise cat stays null and null is passed to
        // loadStartGroepenBijCat.
        if (( controler instanceof TCategorie))
        {
            cat = (TCategorie) getControler();
            _header.setCaption("SBN: Overzicht startgroepen bij categorie: " + cat.get_cat_code());
        }

        List<TStartGroep> sglist = StartgroepService.getinstance().loadStartGroepenBijCat(cat);

        ToonStartGroepenOpListView(_tableOverzicht, sglist);
    }

    public void ToonStartGroepenOpListView(Table table, List<TStartGroep> noodlist)
    {
        // Redraw is suspended while all old rows are disposed and the new ones are added, so the
        // table repaints once at the end.
        table.setRedraw(false);
        TableItem[] items = table.getItems();
        for (TableItem element : items)
            element.dispose();

        int row = 0;
        Iterator<TStartGroep> iterator = noodlist.iterator();
        while (iterator.hasNext())
        {
            TStartGroep sg = (TStartGroep) iterator.next();
            TableItem item = new TableItem(table, SWT.NULL);

            // Format rows
            if (row % 2 == 0)
            {
                // Even rows are tinted with application color 1: for three groups, rows 0 and 2
                // are tinted and row 1 keeps the default background.
                item.setBackground(TApplication.getInstance().getColor(1));
            }

            // The start group writes its own cell texts into the item, including the id column
            // that edit and delete later read back.
            sg.getContent(item);
            row++;

            item.setData(sg);

        }
        table.setRedraw(true);
    }

    public void ToonColumnsOpListView(Table table)
    {
        TableColumn[] cols = table.getColumns();
        for (TableColumn element : cols)
            element.dispose();

        // Old columns are disposed first so this method can be rerun. Each new column gets width
        // 100 and a header-click listener that sorts on its own index, captured in columnIndex,
        // using the type codes set below.
        for (int i = 0; i < 7; i++)
        {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setWidth(100);

            final int columnIndex = i;

            column.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    sort(columnIndex, getTableOverzicht(), getColDataTypes(), false);
                }
            });

        }

        table.getColumn(COL_IMAGE).setText("");
        table.getColumn(COL_IMAGE).setWidth(20);
        getColDataTypes()[COL_IMAGE] = 2;

        table.getColumn(COL_STARTGROEPID).setText("startgroep_id");
        // Width 0 hides the id column while keeping its text available as the lookup key into
        // TModel's start group map.
        table.getColumn(COL_STARTGROEPID).setWidth(0);
        getColDataTypes()[COL_STARTGROEPID] = 2;

        table.getColumn(COL_CATCODE).setText("cat_code");
        table.getColumn(COL_CATCODE).setWidth(70);
        getColDataTypes()[COL_CATCODE] = 1;

        table.getColumn(COL_CATOMS).setText("omschrijving");
        getColDataTypes()[COL_CATOMS] = 1;

        table.getColumn(COL_STARTVAN).setText("startvan");
        getColDataTypes()[COL_STARTVAN] = 2;

        table.getColumn(COL_STARTTM).setText("starttm");
        getColDataTypes()[COL_STARTTM] = 2;

        table.getColumn(COL_STARTTIJD).setText("starttijd");
        getColDataTypes()[COL_STARTTIJD] = 1;

    }

    public void insertEntry()
    {
        // Requires the controler to be a category and TModel to have a selected run; the new group
        // is linked to both ids before the dialog opens.
        TCategorie cat = (TCategorie) getControler();
        TRun run = TModel.getinstance().getSelRun();
        TStartGroep sg = new TStartGroep();
        sg.set_run_id(run.get_run_id());
        sg.set_cat_id(cat.get_cat_id());
        
        IPage detailpage = new PageStartGroepDetail(this);
        detailpage.createNewShell(UVP4j.getShell());
        detailpage.setControler(sg);

        detailpage.openShell(16777225);
        // Only a confirmed dialog reloads the list for the same category.
        if (detailpage.getRes())
        {
        	update(cat);
        	notifyTreeView();
        }
    }


    public void editEntry(TableItem item)
    {

        // The row is resolved through the hidden id column, so the map entry, not the row's item
        // data, is the object that gets edited.
        TStartGroep sg = TModel.getinstance().getStartgroepmap().get(item.getText(COL_STARTGROEPID));

        // The selected position is saved because update rebuilds every row; afterwards the same
        // position, not necessarily the same group, is reselected.
        int selindex = this._tableOverzicht.getSelectionIndex();
        IPage detailpage = new PageStartGroepDetail(this);
        detailpage.createNewShell(UVP4j.getShell());
        detailpage.setControler(sg);

        detailpage.openShell(SWT.DEFAULT);
        if (detailpage.getRes())
        {
            sg.getContent(item);
            // om nog 1x uit te lezen
            
            update(getControler());
            _tableOverzicht.forceFocus();
            _tableOverzicht.setSelection(selindex);
        }
    }

    /**
     * notifyTreeView Doet op dit moment niets.
     */
    public void notifyTreeView()
    {
	}

    public void deleteEntries(TableItem[] selected)
    {
        MessageBox box = new MessageBox(UVP4j.getShell(), SWT.YES | SWT.NO | SWT.ICON_WARNING);
        box.setText(UVP4j.getShell().getText());
        box.setMessage("Wilt u de geselecteerde startgroepen verwijderen ?");
        int choice = box.open();
        // Any answer other than Yes cancels the whole delete.
        if (choice != SWT.YES)
        {
            return;
        }

        for (TableItem item : selected)
        {
            TStartGroep sg = TModel.getinstance().getStartgroepmap().get(item.getText(COL_STARTGROEPID));
            int selindex = _tableOverzicht.getSelectionIndex();

            // Each group is deleted through the service, then dropped from TModel's map by its id
            // so later lookups no longer find it, and finally its row is taken out of the table.
            StartgroepService.getinstance().saveDelete(sg);
            TModel.getinstance().getStartgroepmap().remove(sg.get_startgroep_id());
            update_na_delete(item);
        }
        _tableOverzicht.forceFocus();
    }

    public void update_na_delete(TableItem item)
    {
        // Removes the row at the current selection index, then disposes the passed item.
        _tableOverzicht.remove(_tableOverzicht.getSelectionIndex());
        item.dispose();
    }

    public Table getTableOverzicht()
    {
        return _tableOverzicht;
    }

}
