/*
 * Dialog page for editing one run: a two-column form with the run name, the run date, the late run
 * date and a disabled reference-date field, followed by OK/Cancel buttons. The TRun being edited
 * is the page's controller. getContent copies it into the widgets, and setContent copies the name
 * and both dates back. On OK, applyChanges validates and normalises the name, writes the form into
 * the run, and saves it through RunService as an update or an insert depending on the dialog
 * state. It then shows the page above the parent page and closes. Edits set the changed flag, and
 * update and createWidgets_new clear it.
 */
package pelnerix.uvp.gui;

import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.RunService;

public class PageRunDetail extends AbstractPage {
    private final Logger _logger = Logger.getLogger(PageRunDetail.class);
    public static final String PAGENAME = "Run detail";
    private Text txtRunId;
    private Text txtRunNaam;
    private Text txtPeilDatum;
    private DateTime dtRunDatum;
    private DateTime dtRunDatumLaat;
    /**
     * Page two levels up from this dialog; applyChanges looks it up and shows it after saving.
     */
    private IPage _pageDeelnemer;

    public PageRunDetail(IPage parentPage) {
        super(parentPage);
        setName(PageRunDetail.PAGENAME);
    }

    @Override
    public Composite createWidgets_new() {
        Composite c = new Composite(getRootContainer1(), SWT.NONE);
        c.setLayout(new GridLayout());
        // Maak de detailgroup en geef deze een layout
        Composite detailgroup = new Group(c, SWT.NONE);
        detailgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        detailgroup.setLayout(layout);
        createRegel2(detailgroup);
        createRegel3(detailgroup);
        createRegel4(detailgroup);
        createRegel5(detailgroup);
        // Maak de OK/Cancel group en geef deze een layout
        OkCancelGroup ocg = new OkCancelGroup(c, null, this);
        ocg.createOkCancelGroup(c);
        setOkCancelGroup(ocg);
        // The changed flag is cleared only after all widgets exist; filling them later through
        // update clears it again.
        setChanged(false);
        return c;
    }

    public void createRegel1(Composite regel) {
        Label labRunId = new Label(regel, SWT.RIGHT);
        labRunId.setText("run_id");
        txtRunId = new Text(regel, SWT.BORDER);
        GridData gdRunId = new GridData();
        gdRunId.widthHint = 200;
        txtRunId.setLayoutData(gdRunId);
        addTextListener(txtRunId);
    }

    public void createRegel2(Composite regel) {
        Label labRunNaam = new Label(regel, SWT.RIGHT);
        labRunNaam.setText("run_naam");
        txtRunNaam = new Text(regel, SWT.BORDER);
        GridData gdRunNaam = new GridData();
        gdRunNaam.widthHint = 300;
        txtRunNaam.setLayoutData(gdRunNaam);
        // Typing is capped at 50 characters, the same limit checkA tests.
        txtRunNaam.setTextLimit(50);
        addTextListener(txtRunNaam);
    }

    public void createRegel3(Composite regel) {
        Label labRunDatum = new Label(regel, SWT.RIGHT);
        labRunDatum.setText("Run datum:");
        GridData gdRunDatum = new GridData();
        gdRunDatum.widthHint = 100;
        dtRunDatum = new DateTime(regel, SWT.DATE | SWT.MEDIUM | SWT.BORDER);
        dtRunDatum.setLayoutData(gdRunDatum);
        addDateTimeListener(dtRunDatum);
    }

    public void createRegel4(Composite regel) {
        Label labRunDatumLaat = new Label(regel, SWT.RIGHT);
        labRunDatumLaat.setText("Run datumlaat:");
        GridData gdRunDatumLaat = new GridData();
        gdRunDatumLaat.widthHint = 100;
        dtRunDatumLaat = new DateTime(regel, SWT.DATE | SWT.MEDIUM | SWT.BORDER);
        dtRunDatumLaat.setLayoutData(gdRunDatumLaat);
        addDateTimeListener(dtRunDatumLaat);
    }

    public void createRegel5(Composite regel) {
        Label labPeilDatum = new Label(regel, SWT.RIGHT);
        labPeilDatum.setText("Leeftijd peildatum:");
        // No modify listener is attached, since this field is only filled from the run.
        txtPeilDatum = new Text(regel, SWT.BORDER);
        GridData gdPeildatum = new GridData();
        gdPeildatum.widthHint = 100;
        txtPeilDatum.setLayoutData(gdPeildatum);
        // altijd read-only!
        txtPeilDatum.setEnabled(false);
    }

    // De volgende methodes besteden aandacht aan de invoer (private)
    private void addTextListener(Text text) {
        // Any text change marks the page changed, including the setText calls made by getContent
        // and checkB.
        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setChanged(true);
            }
        });
    }

    private void addDateTimeListener(DateTime d) {
        d.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The widgets are written into the run first and then read back. This keeps the
                // new dates in the pickers and makes the disabled reference-date field show what
                // getPeilDatum returns for the updated run. In the reverse order, non-null old
                // dates in the run would reset the pickers.
                TRun run = (TRun) PageRunDetail.this.getControler();
                PageRunDetail.this.setContent(run);
                PageRunDetail.this.getContent(run);
                PageRunDetail.this.setChanged(true);
            }
        });
    }

    /**
     * A null run date or late date leaves that picker as it is, while the reference date is always
     * rewritten. The setText on the name fires the modify listener, which is why update clears the
     * changed flag afterwards.
     */
    public void getContent(TRun r) {
        txtRunNaam.setText(r.get_run_naam());
        // update de run datumvelden
        Date d2 = r.get_run_datum();
        if (d2 != null) {
            dtRunDatum.setDate(DateFunctions.getYear(d2), DateFunctions.getMonth(d2),
                    DateFunctions.getDay(d2));
        }
        // update run datum laat
        Date d3 = r.get_run_datumlaat();
        if (d3 != null) {
            dtRunDatumLaat.setDate(DateFunctions.getYear(d3), DateFunctions.getMonth(d3),
                    DateFunctions.getDay(d3));
        }
        txtPeilDatum.setText(DateFunctions.formatDate3(r.getPeilDatum(), "dd-MM-yyyy"));
    }

    /**
     * The reference date is not written back; it is only displayed.
     */
    public void setContent(TRun r) {
        r.set_run_naam(txtRunNaam.getText());
        //update de run datum
        r.set_run_datum(DateFunctions.getWidgetDate(dtRunDatum));
        //update run datum laat
        r.set_run_datumlaat(DateFunctions.getWidgetDate(dtRunDatumLaat));
    }

    @Override
    public void update(ISubject subject) {
        _logger.debug("update pagerundetail");
        // subject must be a TRun, or the cast throws a ClassCastException.
        TRun r = (TRun) subject;
        this.getContent(r);
        this.setChanged(false);
    }

    @Override
    public void applyChanges() {
        // When validation fails, nothing is saved and the dialog stays open; a name that is too
        // long also gets the focus.
        if (checkChanges()) {
            super.applyChanges();
            TRun run = (TRun) getControler();
            // Sla de ingevulde data op...
            this.setContent(run);
            // Controleer het operatie-type;
            switch (this.getDialogState()) {
                case SWT.DEFAULT:
                    RunService.getinstance().saveUpdate(run);
                    break;
                case SWT.INSERT:
                    RunService.getinstance().saveInsert(run, false);
                    break;
                default:
                    break;
            }
            if (this.getParentPage() != null) {
                // ga naar de pagina boven de ouder-pagina...
                _pageDeelnemer = this.getParentPage().getParentPage();
                if (_pageDeelnemer != null) {
                    _pageDeelnemer.show();
                }
            }
            this.close();
        }
    }

    public boolean checkChanges() {
        Boolean res = false;
        // && short-circuits, so checkB rewrites the name only after checkA has passed.
        res = checkA() && checkB();
        return res;
    }

    public boolean checkA() {
        // max 50 tekens
        if (txtRunNaam.getText().length() > 50) {
            TApplication.getInstance().toonMelding("Run naam mag maximaal 50 tekens lang zijn.");
            txtRunNaam.setFocus();
            return false;
        } else {
            return true;
        }
    }

    public boolean checkB() {
        // vervang spaties, \ en / door een lager streepje
        String run_naam = txtRunNaam.getText();
        run_naam = run_naam.replace(" ", "_");
        run_naam = run_naam.replace("/", "_");
        run_naam = run_naam.replace("\\", "_");
        this.txtRunNaam.setText(run_naam);
        return true;
    }
}
