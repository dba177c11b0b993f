/*
 * Builds the settings page of the SWT user interface. It shows five titled groups: client/server,
 * SEPA, finish recognition, presentation and the uvponline connector. Each field is filled from
 * the InstellingService singleton and gets a listener that calls the inherited setChanged(true)
 * when the user edits it. applyChanges validates the fields with checkChanges and writes every
 * value back to InstellingService. cancelChanges reloads every widget from the service. Both
 * methods read widget fields that only exist after createWidgets_new has run, so the widgets must
 * be built first.
 */
package pelnerix.uvp.gui;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.IBANUtil;
import pelnerix.utils.NumeriekListener;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.UvponlineConnectorService;

/**
 * The inherited changed flag is the state that the field listeners, the OkCancelGroup built in the
 * connector group, and applyChanges/cancelChanges all share. Listeners raise it, and applyChanges
 * and cancelChanges clear it.
 */
public class PageInstellingen extends AbstractPage {
    public static final String PAGENAME = "Instellingen";
    /**
     * These are the character caps passed to setTextLimit. The widget refuses typed or pasted text
     * beyond them: for example, 18 characters for the IBAN field and 2 for the numeric
     * presentation fields.
     */
    private static final int MAXIBAN = 18;
    private static final int MAX_INCASSANTID = 25;
    private static final int MAXBIC = 8;
    private static final int MAXINTERVAL = 2;
    private static final int MAXPRESENTATIEGROOTTE = 2;
    /**
     * COLUMN1 is the width hint for every label and most input fields. COLUMN1B is used only for
     * the wider connector host field, which spans three grid columns.
     */
    private static final int COLUMN1 = 180;
    private static final int COLUMN1B = 475;
    /**
     * SCREEN_WIDTH sizes the outer container of each group, and GROUP_WIDTH sizes the titled Group
     * inside it. That leaves 100 pixels between them for the container layout.
     */
    private static final int SCREEN_WIDTH = 1000;
    private static final int GROUP_WIDTH = 900;

    private static final int GRP_FINISHHERKENNING_STARTNUMMER = 1;
    private static final int GRP_FINISHHERKENNING_SBNNUMMER = 2;

    /**
     * There are two radio pairs: PC type (hoofdPC/clientPC) and finish recognition
     * (startnummer/SBN). Each pair lives in its own composite, so SWT treats it as a separate
     * radio group.
     */
    private Button clientPC;
    private Button hoofdPC;
    private Button btn_startnummer;
    private Button btn_SBNnummer;

    private static final Logger log = Logger.getLogger(PageInstellingen.class);
    /**
     * Input widgets are assigned by the createRegel methods. They stay null until
     * createWidgets_new has run, and applyChanges and cancelChanges dereference all of them.
     */
    private Text txtIban;
    private Text txtBic;
    private Text txtIncassantId;
    private Text txtHostname;
    private Text txtOpdrachtGever;
    private Text txtPresentatieInterval;
    private Text txtPresentatieGrootte;
    private Text txtAantalFinishRegels;
    private Text txtUsername;
    private Text txtPassword;
    private Text txtHostnameUvpOnlineConnector;
    private Text txtUploadServiceInterval;
    private Button butImportFinishInfo;
    private Button butGroepVerwerking;

    /**
     * Only registers the page name. The widgets are created later by createWidgets_new.
     */
    public PageInstellingen(IPage parentPage) {
        super(parentPage);
        setName(PAGENAME);

    }

    @Override
    public Composite createWidgets_new() {
        // The FillLayout makes the scrolled area take the full size of the bordered base
        // composite.
        Composite compbase = new Composite(getRootContainer1(), SWT.BORDER);
        compbase.setLayout(new FillLayout());

        // The style is only SWT.V_SCROLL, so the page gets a vertical scrollbar but never a
        // horizontal one.
        ScrolledComposite sc = new ScrolledComposite(compbase, SWT.V_SCROLL);
        sc.setLayout(new GridLayout(1, true));

        Composite child = new Composite(sc, SWT.NONE);
        child.setLayout(new GridLayout(1, true));

        // The call order is the top-to-bottom order of the groups on screen. All five must run,
        // because applyChanges reads fields from every group.
        createGroepClientServer(child);
        createGroepSepa(child);
        createGroepFinish(child);
        createGroepPresentatie(child);
        createGroepXmlRpcServer(child);

        sc.setContent(child);
        // With both expand flags set, the child stretches to fill the viewport. Once the viewport
        // is smaller than 400 by 900 pixels, the child keeps that minimum and the vertical
        // scrollbar takes over.
        sc.setMinSize(400, 900);
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);

        return compbase;
    }

    /**
     * Each createGroep method builds the same three levels: a SCREEN_WIDTH container, a titled
     * Group of GROUP_WIDTH with margins, and an inner grid. The createRegel methods add their
     * cells to that grid left to right. Here each row is a label plus a field spanning two
     * columns, which fills the three-column grid.
     */
    public void createGroepSepa(Composite parent) {

        // basecontainer
        Composite basecomp = new Composite(parent, SWT.NONE);
        GridLayout layoutLeft = new GridLayout(1, true);
        basecomp.setLayout(layoutLeft);
        GridData gridData = new GridData();
        gridData.widthHint = SCREEN_WIDTH;
        basecomp.setLayoutData(gridData);

        // basegroup
        Group basegroup = new Group(basecomp, SWT.NONE);
        GridLayout layoutA = new GridLayout(1, true);
        layoutA.marginWidth = 10;
        layoutA.marginHeight = 10;
        layoutA.verticalSpacing = 10;
        basegroup.setLayout(layoutA);
        basegroup.setText("Sepa instellingen:");
        GridData gridA = new GridData();
        gridA.widthHint = GROUP_WIDTH;
        basegroup.setLayoutData(gridA);

        // basecomp2
        Composite comp2 = new Composite(basegroup, SWT.NONE);
        // The last row, the group-processing checkbox, uses only two of the three cells.
        GridLayout layoutComp2 = new GridLayout(3, false);
        comp2.setLayout(layoutComp2);

        createRegelIncassantId(comp2);
        createRegelIban(comp2);
        createRegelBic(comp2);
        createRegelOpdrachtGever(comp2);
        createRegelGroepVerwerkingSepa(comp2);

    }

    /**
     * The grid has four columns, so that the interval row can hold a label, a field and two
     * buttons on one line. The other rows span their fields to fill the four cells.
     */
    public void createGroepXmlRpcServer(Composite parent) {

        // basecontainer
        Composite basecomp = new Composite(parent, SWT.NONE);
        GridLayout layoutLeft = new GridLayout(1, true);
        basecomp.setLayout(layoutLeft);
        GridData gridData = new GridData();
        gridData.widthHint = SCREEN_WIDTH;
        basecomp.setLayoutData(gridData);

        // basegroup
        Group basegroup = new Group(basecomp, SWT.NONE);
        GridLayout layoutA = new GridLayout(1, true);
        layoutA.marginWidth = 10;
        layoutA.marginHeight = 10;
        layoutA.verticalSpacing = 10;
        basegroup.setLayout(layoutA);
        basegroup.setText("Uvponline Connector instellingen:");
        GridData gridA = new GridData();
        gridA.widthHint = GROUP_WIDTH;
        basegroup.setLayoutData(gridA);

        // basecomp2
        Composite comp2 = new Composite(basegroup, SWT.NONE);
        GridLayout layoutComp2 = new GridLayout(4, false);
        comp2.setLayout(layoutComp2);

        createRegelUvponlineConnectorUsername(comp2);
        createRegelUvponlineConnectorPassword(comp2);
        createRegelUvponlineConnectorUrl(comp2);
        createRegelUvponlineConnectorInterval(comp2);


    }

    /**
     * The vertical spacing of 5 is tighter than the 10 used by the SEPA, presentation and
     * connector groups.
     */
    public void createGroepClientServer(Composite parent) {

        // basecontainer
        Composite basecomp = new Composite(parent, SWT.NONE);
        GridLayout layoutLeft = new GridLayout(1, true);
        basecomp.setLayout(layoutLeft);
        GridData gridData = new GridData();
        gridData.widthHint = SCREEN_WIDTH;
        basecomp.setLayoutData(gridData);

        // basegroup
        Group basegroup = new Group(basecomp, SWT.NONE);
        GridLayout layoutA = new GridLayout(1, true);
        layoutA.marginWidth = 10;
        layoutA.marginHeight = 10;
        layoutA.verticalSpacing = 5;
        basegroup.setLayout(layoutA);
        basegroup.setText("Client Server instellingen:");
        GridData gridA = new GridData();
        gridA.widthHint = GROUP_WIDTH;
        basegroup.setLayoutData(gridA);

        // basecomp2
        Composite comp2 = new Composite(basegroup, SWT.NONE);
        GridLayout layoutComp2 = new GridLayout(3, false);
        comp2.setLayout(layoutComp2);

        // The PC-type row fills all three cells: a label, the radio composite and an empty label.
        // The hostname row then starts a new line.
        createRegelHoofdPC(comp2);
        createRegelHostname(comp2);


    }

    /**
     * All four rows use a three-column grid. The numeric text rows and the checkbox row span two
     * cells after their label.
     */
    public void createGroepPresentatie(Composite parent) {
        // basecontainer
        Composite basecomp = new Composite(parent, SWT.NONE);
        GridLayout layoutLeft = new GridLayout(1, true);
        basecomp.setLayout(layoutLeft);
        GridData gridData = new GridData();
        gridData.widthHint = SCREEN_WIDTH;
        basecomp.setLayoutData(gridData);

        // basegroup
        Group basegroup = new Group(basecomp, SWT.NONE);
        GridLayout layoutA = new GridLayout(1, true);
        layoutA.marginWidth = 10;
        layoutA.marginHeight = 10;
        layoutA.verticalSpacing = 10;
        basegroup.setLayout(layoutA);
        basegroup.setText("Presentatie instellingen:");
        GridData gridA = new GridData();
        gridA.widthHint = GROUP_WIDTH;
        basegroup.setLayoutData(gridA);

        // basecomp2
        Composite comp2 = new Composite(basegroup, SWT.NONE);
        GridLayout layoutComp2 = new GridLayout(3, false);
        comp2.setLayout(layoutComp2);

        createRegelPresentatieInterval(comp2);
        createRegelPresentatieGrootte(comp2);
        createRegelImportFinishInfo(comp2);
        createRegelAantalFinishRegels(comp2);

    }

    /**
     * Holds a single row with the finish-recognition radio pair.
     */
    public void createGroepFinish(Composite parent) {

        // basecontainer
        Composite basecomp = new Composite(parent, SWT.NONE);
        GridLayout layoutLeft = new GridLayout(1, true);
        basecomp.setLayout(layoutLeft);
        GridData gridData = new GridData();
        gridData.widthHint = SCREEN_WIDTH;
        basecomp.setLayoutData(gridData);

        // basegroup
        Group basegroup = new Group(basecomp, SWT.NONE);
        GridLayout layoutA = new GridLayout(1, true);
        layoutA.marginWidth = 10;
        layoutA.marginHeight = 10;
        layoutA.verticalSpacing = 5;
        basegroup.setLayout(layoutA);
        basegroup.setText("Finish herkenning");

        GridData gridA = new GridData();
        gridA.widthHint = GROUP_WIDTH;
        basegroup.setLayoutData(gridA);

        // basecomp2
        Composite comp2 = new Composite(basegroup, SWT.NONE);
        GridLayout layoutComp2 = new GridLayout(3, false);
        comp2.setLayout(layoutComp2);

        createRegelFinish(comp2);


    }

    /**
     * A ModifyListener fires on any change to the text, including setText calls made after it is
     * registered. That is why every row loads its value before attaching this listener.
     */
    private void addTextListener(Text text) {
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setChanged(true);
            }
        });
    }

    /**
     * Marks the page changed on selection. The listener is attached after the initial
     * setSelection, so loading the stored state does not raise the flag.
     */
    private void addButtonListener(Button b) {
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setChanged(true);
            }
        });
    }

    /**
     * The field is filled from the stored IBAN and only then gets its modify listener, so the page
     * is not marked changed just by building it.
     */
    public void createRegelIban(Composite parent) {
        Label lb1 = new Label(parent, SWT.NONE);
        lb1.setText("IBAN: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtIban = new Text(parent, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 2;

        txtIban.setLayoutData(gridData);
        txtIban.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        // The field accepts at most 18 characters. The text is upper-cased only when saved, in
        // applyChanges.
        txtIban.setTextLimit(MAXIBAN);
        txtIban.setText(InstellingService.getinstance().readIban());
        txtIban.setToolTipText("IBAN nummer dat gebruikt wordt bij het aanmaken van een sepa bestand");
        addTextListener(txtIban);

    }

    public void createRegelBic(Composite parent) {
        Label lb1 = new Label(parent, SWT.NONE);
        lb1.setText("BIC: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtBic = new Text(parent, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 2;

        txtBic.setLayoutData(gridData);
        txtBic.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtBic.setTextLimit(MAXBIC);
        txtBic.setText(InstellingService.getinstance().readBic());
        txtBic.setToolTipText("BIC nummer dat gebruikt wordt bij het aanmaken van een sepa bestand");
        addTextListener(txtBic);

    }

    public void createRegelIncassantId(Composite parent) {
        Label lb1 = new Label(parent, SWT.NONE);
        lb1.setText("IncassantId: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtIncassantId = new Text(parent, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 2;

        txtIncassantId.setLayoutData(gridData);
        txtIncassantId.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtIncassantId.setTextLimit(MAX_INCASSANTID);
        txtIncassantId.setText(InstellingService.getinstance().readIncassantId());
        txtIncassantId
                .setToolTipText("IncassantId: Uniek contractnummer van incasserende partij met de bank voor het aanmaken van een sepa bestand");
        addTextListener(txtIncassantId);

    }

    /**
     * Unlike the other SEPA fields, this one gets no text limit, so any length is passed to
     * writeOpdrachtgever.
     */
    public void createRegelOpdrachtGever(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Opdrachtgever: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtOpdrachtGever = new Text(regel, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 2;
        txtOpdrachtGever.setLayoutData(gridData);
        txtOpdrachtGever.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtOpdrachtGever.setText(InstellingService.getinstance().readOpdrachtgever());
        txtOpdrachtGever.setToolTipText("Opdrachtgever die gebruikt wordt bij het aanmaken van een SEPA bestand");
        addTextListener(txtOpdrachtGever);

    }

    /**
     * The checkbox spans one cell. Its state is written with writeSepaGroepVerwerking in
     * applyChanges.
     */
    public void createRegelGroepVerwerkingSepa(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Een separegel per groep: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.butGroepVerwerking = new Button(regel, SWT.CHECK);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 1;
        butGroepVerwerking.setLayoutData(gridData);
        butGroepVerwerking.setSelection(InstellingService.getinstance().isSepaGroepVerwerking());
        butGroepVerwerking
                .setToolTipText("Indien dit keuzevak aanstaat dan wordt er per groep slechts 1 sepa regel aangemaakt. \n"
                        + "Indien dit uit staat dan worden er per groep meerdere separegels aangemaakt, voor ieder groepslid een separegel.\n"
                        + "In beide gevallen wordt het totale bedrag geincasseerd van het rekeningnummer van de teamcaptain.");
        // Does the same as addButtonListener, inlined here.
        butGroepVerwerking.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setChanged(true);
            }
        });

    }

    /**
     * This row also places the page's OkCancelGroup in the connector grid, between the username
     * field and an invisible filler cell.
     */
    public void createRegelUvponlineConnectorUsername(Composite parent) {
        Label lb1 = new Label(parent, SWT.NONE);
        lb1.setText("Username: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtUsername = new Text(parent, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 1;
        txtUsername.setLayoutData(gridData);
        txtUsername.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtUsername.setText(InstellingService.getinstance().readUsername());
        txtUsername.setToolTipText("Username voor downloaden online inschrijvingsgegevens.");
        addTextListener(txtUsername);

        // setOkCancelGroup attaches the created group to the page. Its construction receives this
        // page as an argument.
        OkCancelGroup ocg = new OkCancelGroup(parent, null, this);
        ocg.createOkCancelGroup(parent);
        setOkCancelGroup(ocg);

        // Clears the flag after the OK/Cancel group exists. The password, URL and interval rows
        // built after this point set their text before attaching listeners, so the flag is still
        // false when construction finishes.
        setChanged(false);


        // Vul een lege ruimte
        Label labDummy = new Label(parent, SWT.BORDER);
        // A zero-width, invisible label takes up a grid cell without showing anything on screen.
        GridData gdDummy = new GridData();
        gdDummy.widthHint = 0;
        labDummy.setLayoutData(gdDummy);

        labDummy.setVisible(false);

    }

    public void createRegelUvponlineConnectorPassword(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Password: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        // SWT.PASSWORD masks the typed characters. The text itself is still read in clear in
        // applyChanges.
        this.txtPassword = new Text(regel, SWT.PASSWORD | SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        // Spanning three cells fills the four-column row after the label.
        gridData.horizontalSpan = 3;
        this.txtPassword.setLayoutData(gridData);
        txtPassword.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtPassword.setText(InstellingService.getinstance().readPassword());
        txtPassword.setToolTipText("Password voor downloaden online inschrijvingsgegevens.");
        addTextListener(txtPassword);

    }

    public void createRegelUvponlineConnectorUrl(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Remote server uvponline: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtHostnameUvpOnlineConnector = new Text(regel, SWT.BORDER);
        GridData gridData = new GridData();
        // The host field uses the wider COLUMN1B hint and spans three columns, to leave room for
        // long host names.
        gridData.widthHint = COLUMN1B;
        gridData.horizontalSpan = 3;
        txtHostnameUvpOnlineConnector.setLayoutData(gridData);
        txtHostnameUvpOnlineConnector.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtHostnameUvpOnlineConnector.setText(InstellingService.getinstance().readUvponlineHostName());
        txtHostnameUvpOnlineConnector.setToolTipText("Hostname voor de uvponline connector.");
        addTextListener(txtHostnameUvpOnlineConnector);

    }


    public void createRegelUvponlineConnectorInterval(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Interval (s): ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtUploadServiceInterval = new Text(regel, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 1;
        txtUploadServiceInterval.setLayoutData(gridData);
        txtUploadServiceInterval.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        // The stored interval is shown as text. checkChanges later requires it to parse as an
        // integer of at least 180.
        txtUploadServiceInterval.setText(InstellingService.getinstance().readQuartzJobIntervalInSeconds());
        txtUploadServiceInterval.setToolTipText("Interval van de automatische uitslagen upload service in seconden.");
        addTextListener(txtUploadServiceInterval);

        /////////////////////////////////////////////
        //
        // Voeg een knop toe die een test doet van de uvponline connector
        final Button b1 = new Button(regel, SWT.PUSH);
        b1.setText("Test uvponline connector");
        b1.setToolTipText("Test de juiste werking van de uvponline connector");
        GridData gridData2 = new GridData();
        gridData2.widthHint = 200;
        b1.setLayoutData(gridData2);

        Image buttonImage = TApplication.getInstance().getImage(17);
        b1.setImage(buttonImage);
        // The test first runs applyChanges. If checkChanges rejects the input, a message appears
        // and nothing is stored, but the ping below still runs.
        b1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    applyChanges();
                    log.debug("start test service uvponline connector");
                    UvponlineConnectorService connector = UvponlineConnectorService.getinstance();

                    // roep de service aan
                    String answer = connector.pingUploadService();
                    TApplication.getInstance().toonMelding(answer);
                    log.debug("end test service uvponline connector");

                }
                catch (Exception e1) {
                    log.error("fout tijdens test uvponlineConnectorService", e1);
                    TApplication.getInstance().toonMelding("Test van de uvponline connector is mislukt: " + e1.getMessage());
                }
            }
        });


        //////////////////
        //
        // Button voor online help
        final Button butInfo = new Button(regel, SWT.PUSH);
        butInfo.setText("Help");
        // FILL_HORIZONTAL lets the Help button take the remaining width of the fourth cell.
        butInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        butInfo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                String url = "http://wiki.sportregistratie.example/index.php?title=Uvp_instellingen";
                // Program.launch hands the address to the operating system's default handler.
                Program.launch(url);


            }
        });


    }


    /**
     * The radios sit in their own two-column composite. Selecting one clears only its partner and
     * leaves the finish-recognition radios alone.
     */
    public void createRegelHoofdPC(Composite regel) {
        Label labGeslacht = new Label(regel, SWT.LEFT);
        labGeslacht.setText("PC Soort:");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        labGeslacht.setLayoutData(gridData1);

        Composite comp = new Composite(regel, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        comp.setLayout(layout);
        comp.addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event e) {
            }
        });

        GridData gd1 = new GridData();
        gd1.widthHint = 80;
        hoofdPC = new Button(comp, SWT.RADIO);
        hoofdPC.setText("Hoofd PC");
        hoofdPC.setLayoutData(gd1);
        hoofdPC.setToolTipText("De hoofd PC is de computer waarop de UVP database zich bevindt.\n U dient het uvp4j programma opnieuw op te starten indien u deze instelling wijzigt !");
        hoofdPC.setSelection(InstellingService.getinstance().readHoofdcomputer());

        clientPC = new Button(comp, SWT.RADIO);
        clientPC.setText("Client PC");
        clientPC
                .setToolTipText("De client PC maakt verbinding met de hoofd PC via een IP adres. De database bevindt zich niet op  de client PC maar op de hoofd PC. \n U dient het uvp4j programma opnieuw op te starten indien u deze instelling wijzigt !");
        // clientPC is set to the negation of the stored flag, so exactly one of the two radios
        // starts selected.
        clientPC.setSelection(!InstellingService.getinstance().readHoofdcomputer());

        // The empty label fills the third grid cell so that the next row starts on a new line.
        Label labDummy = new Label(regel, SWT.RIGHT);
        labDummy.setText("");


        addButtonListener(hoofdPC);
        addButtonListener(clientPC);

    }

    public void createRegelHostname(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("IP adres van hoofd PC: ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        // Without a span, this row uses two of the three grid cells.
        this.txtHostname = new Text(regel, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        txtHostname.setLayoutData(gridData);
        txtHostname.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtHostname.setText(InstellingService.getinstance().readHostname());
        txtHostname.setToolTipText("Dit is het IP-adres van de Hoofd PC waarop de database draait");
        addTextListener(txtHostname);

    }


    /**
     * Builds the same layout as createRegelHoofdPC. The radio selection comes from the stored code
     * through getFinishherkenningType.
     */
    public void createRegelFinish(Composite regel) {

        Label labGeslacht = new Label(regel, SWT.LEFT);
        labGeslacht.setText("Finish herkenning:");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        labGeslacht.setLayoutData(gridData1);

        Composite comp = new Composite(regel, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        comp.setLayout(layout);
        comp.addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event e) {
            }
        });

        GridData gd1 = new GridData();
        gd1.widthHint = 80;
        btn_startnummer = new Button(comp, SWT.RADIO);
        btn_startnummer.setText("Startnr");
        btn_startnummer.setLayoutData(gd1);
        btn_startnummer
                .setToolTipText("Bij de finish wordt een deelnemer herkent op basis van het startnummer op zijn t-shirt.\n ");
        // Selected only when the stored code is "1". If the stored code is neither "1" nor "2",
        // both radios start unselected.
        btn_startnummer.setSelection(getFinishherkenningType("startnummer"));

        btn_SBNnummer = new Button(comp, SWT.RADIO);
        btn_SBNnummer.setText("SBNnr");
        btn_SBNnummer
                .setToolTipText("Bij de finish worden wedstrijddeelnemers herkent op basis van het SBN nummer op hun t-shirt. \nRecreanten worden herkent op basis van het startnummer op hun t-shirt.");
        btn_SBNnummer.setSelection(getFinishherkenningType("SBNnummer"));

        Label labDummy = new Label(regel, SWT.RIGHT);
        labDummy.setText("");


        addButtonListener(btn_startnummer);
        addButtonListener(btn_SBNnummer);


    }


    public void createRegelPresentatieInterval(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Interval (s) : ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtPresentatieInterval = new Text(regel, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 2;
        txtPresentatieInterval.setLayoutData(gridData);
        txtPresentatieInterval.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        // A Verify listener runs before each edit is applied and can cancel it. It is attached
        // before setText, so it also sees the stored value being loaded.
        txtPresentatieInterval.addListener(SWT.Verify, new NumeriekListener());
        txtPresentatieInterval.setTextLimit(MAXINTERVAL);
        txtPresentatieInterval.setText(InstellingService.getinstance().readPresentatieInterval());
        txtPresentatieInterval
                .setToolTipText("Geeft de snelheid aan in seconden waarmee de finishpresentatie doorbladert.");
        addTextListener(txtPresentatieInterval);
    }

    public void createRegelPresentatieGrootte(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Aantal presentatieregels : ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtPresentatieGrootte = new Text(regel, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 2;
        txtPresentatieGrootte.setLayoutData(gridData);
        txtPresentatieGrootte.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtPresentatieGrootte.addListener(SWT.Verify, new NumeriekListener());
        txtPresentatieGrootte.setTextLimit(MAXPRESENTATIEGROOTTE);
        txtPresentatieGrootte.setText(InstellingService.getinstance().readPresentatieGrootte());
        txtPresentatieGrootte
                .setToolTipText("Geeft aan hoeveel regels er per bladzijde verschijnen in de finishpresentatie.");
        addTextListener(txtPresentatieGrootte);
    }

    public void createRegelImportFinishInfo(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Importeer finishinfo : ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.butImportFinishInfo = new Button(regel, SWT.CHECK);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 2;
        butImportFinishInfo.setLayoutData(gridData);
        butImportFinishInfo.setSelection(InstellingService.getinstance().isImportFinishInfo());
        butImportFinishInfo.setToolTipText("Geeft aan of tijdens de excel import ook de finishgegevens moeten worden ingelezen.");
        butImportFinishInfo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setChanged(true);
            }
        });

    }

    public void createRegelAantalFinishRegels(Composite regel) {
        Label lb1 = new Label(regel, SWT.NONE);
        lb1.setText("Aantal finishregels : ");
        GridData gridData1 = new GridData();
        gridData1.widthHint = COLUMN1;
        lb1.setLayoutData(gridData1);

        this.txtAantalFinishRegels = new Text(regel, SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = COLUMN1;
        gridData.horizontalSpan = 2;
        txtAantalFinishRegels.setLayoutData(gridData);
        txtAantalFinishRegels.setBackground(TApplication.getInstance().getColor(SWT.COLOR_WHITE));
        txtAantalFinishRegels.addListener(SWT.Verify, new NumeriekListener());
        // Reuses the two-character cap of the presentation-size field.
        txtAantalFinishRegels.setTextLimit(MAXPRESENTATIEGROOTTE);
        txtAantalFinishRegels.setText(InstellingService.getinstance().readAantalFinishRegels());
        txtAantalFinishRegels
                .setToolTipText("Geeft aan hoeveel regels er getoond worden op het finishscherm.");
        addTextListener(txtAantalFinishRegels);
    }


    /**
     * Writes nothing, and leaves the changed flag raised, when checkChanges fails. Otherwise it
     * clears the flag and writes each widget value through InstellingService.
     */
    @Override
    public void applyChanges() {
        if (checkChanges()) {

            setChanged(false);

            // IBAN and BIC are stored in upper case. checkChanges validated the text as typed,
            // before this conversion.
            InstellingService.getinstance().writeIban(txtIban.getText().toUpperCase());
            InstellingService.getinstance().writeIncassantId(txtIncassantId.getText());
            InstellingService.getinstance().writeBic(txtBic.getText().toUpperCase());
            InstellingService.getinstance().writeOpdrachtgever(txtOpdrachtGever.getText());
            InstellingService.getinstance().writeSepaGroepVerwerking(butGroepVerwerking.getSelection());
            InstellingService.getinstance().writeUsername(txtUsername.getText());
            InstellingService.getinstance().writePassword(txtPassword.getText());
            // Only the hoofdPC selection is stored. The client choice is implied by false.
            InstellingService.getinstance().writeHoofdComputer(hoofdPC.getSelection());
            InstellingService.getinstance().writeHostname(txtHostname.getText());
            InstellingService.getinstance().writePresentatieGrootte(txtPresentatieGrootte.getText());
            InstellingService.getinstance().writePresentatieInterval(txtPresentatieInterval.getText());
            InstellingService.getinstance().writeAantalFinishRegels(txtAantalFinishRegels.getText());
            InstellingService.getinstance().writeImportFinishInfo(butImportFinishInfo.getSelection());
            // Converts the selected radio into the stored code "1" or "2".
            InstellingService.getinstance().writeFinishherkenning(setFinishherkenningType());
            InstellingService.getinstance().writeQuartzJobIntervalInSeconds(txtUploadServiceInterval.getText());
            InstellingService.getinstance().writeUvponlineConnectorUrl(txtHostnameUvpOnlineConnector.getText());

        }
    }


    /**
     * Reloads every widget from InstellingService, discarding unsaved edits. The radio pairs are
     * set from the stored values rather than just toggled.
     */
    @Override
    public void cancelChanges() {

        txtIban.setText(InstellingService.getinstance().readIban());
        txtIncassantId.setText(InstellingService.getinstance().readIncassantId());
        txtBic.setText(InstellingService.getinstance().readBic());
        txtOpdrachtGever.setText(InstellingService.getinstance().readOpdrachtgever());
        butGroepVerwerking.setSelection(InstellingService.getinstance().isSepaGroepVerwerking());
        txtPassword.setText(InstellingService.getinstance().readPassword());
        txtUsername.setText(InstellingService.getinstance().readUsername());
        txtHostname.setText(InstellingService.getinstance().readHostname());
        clientPC.setSelection(!InstellingService.getinstance().readHoofdcomputer());
        hoofdPC.setSelection(InstellingService.getinstance().readHoofdcomputer());
        txtPresentatieGrootte.setText(InstellingService.getinstance().readPresentatieGrootte());
        txtPresentatieInterval.setText(InstellingService.getinstance().readPresentatieInterval());
        txtAantalFinishRegels.setText(InstellingService.getinstance().readAantalFinishRegels());
        butImportFinishInfo.setSelection(InstellingService.getinstance().isImportFinishInfo());
        btn_startnummer.setSelection(getFinishherkenningType("startnummer"));
        btn_SBNnummer.setSelection(getFinishherkenningType("SBNnummer"));
        txtHostnameUvpOnlineConnector.setText(InstellingService.getinstance().readUvponlineHostName());
        txtUploadServiceInterval.setText(InstellingService.getinstance().readQuartzJobIntervalInSeconds());

        // This must come last. Each setText above fires its modify listener and sets the flag back
        // to true.
        setChanged(false);
    }

    /**
     * Controleer of de ingevoerde waarden geldig zijn; toont bij de eerste fout een melding.
     *
     * @return true als alle waarden geldig zijn
     */
    private boolean checkChanges() {
        // Validation order is: upload interval, then IBAN, stopping at the first failure. For
        // example, "120" parses but fails the minimum of 180, "abc" fails parsing, and "300" with
        // an empty IBAN passes.
        if (txtUploadServiceInterval.getText() != null && !txtUploadServiceInterval.getText().equals("")) {
            int interval;
            try {
                interval = Integer.parseInt(txtUploadServiceInterval.getText());
            } catch (NumberFormatException nfe) {
                TApplication.getInstance().toonMelding("Interval van uploadservice moet een geheel getal in seconden zijn.");
                txtUploadServiceInterval.setFocus();
                return false;
            }
            // A value of 180 itself passes, since only values below 180 are rejected.
            if (interval < 180) {
                TApplication.getInstance().toonMelding("Interval van uploadservice moet minimaal 180 seconden zijn.");
                txtUploadServiceInterval.setFocus();
                return false;
            }

            // controle van iban nummer
            if (txtIban.getText().equals("") == false) {
                if (!IBANUtil.isValidIban(txtIban.getText())) {
                    TApplication.getInstance().toonMelding("IBAN nummer is onjuist.");
                    txtIban.setFocus();
                    return false;
                }
            }

            return true;
        }

        // Reached when the interval text is empty, which is always rejected, with focus moved back
        // to the field.
        TApplication.getInstance()
                .toonMelding("Interval van uploadservice moet een waarde bevatten groter dan 180 seconden.");
        txtUploadServiceInterval.setFocus();
        return false;
    }


    /**
     * Compares the stored finish-recognition code with the code for the requested type: "1" for
     * startnummer, "2" for SBNnummer. Any other type name returns false.
     */
    private boolean getFinishherkenningType(String value) {
        String val = InstellingService.getinstance().readFinishherkenning();
        boolean result = false;

        switch (value) {
            case "startnummer":
                if (val.equals("1")) {
                    result = true;
                } else {
                    result = false;
                }
                break;

            case "SBNnummer":
                if (val.equals("2")) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            default:
                break;
        }
        return result;

    }

    /**
     * SBN is checked first and gives "2". A selected startnummer, or no selection at all, gives
     * the default "1".
     */
    private String setFinishherkenningType() {
        String result = "1";

        if (btn_SBNnummer.getSelection() == true) {
            result = "2";

        } else if (btn_startnummer.getSelection() == true) {
            result = "1";

        }
        return result;

    }
}
