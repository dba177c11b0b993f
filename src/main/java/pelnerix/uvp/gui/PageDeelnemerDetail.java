/*
 * Builds and runs an SWT form for one participant (TDeelnemer) of the selected run, in three
 * groups (personal and bank data, registration, payment) with an OK/Cancel bar. getContent copies
 * a participant into the widgets and setContent copies the widgets back. The observer callback
 * update, the member-number lookup and the old-participant search all refill the form through
 * getContent. The category combo decides which group and numbering controls are enabled and
 * reloads the group combo. applyChanges runs the validation in checkChanges, writes the widgets
 * into the controller and saves it as an update or an insert, depending on the dialog state. Both
 * combos keep their domain objects as widget data keyed by the shown text, so lookups go through
 * getData(getText()).
 */
package pelnerix.uvp.gui;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.DecimalListener;
import pelnerix.utils.IBANUtil;
import pelnerix.utils.NumeriekListener;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TKosten;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.ClieopService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.LedenService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;

/**
 * Form page shown under PAGENAME. Every method casts getControler() to TDeelnemer, so the
 * controller attached to this page must be a participant.
 */
public class PageDeelnemerDetail extends AbstractPage {
    /**
     * Values stored under the "fieldindex" data key of widgets. addButtonListener switches on the
     * value of the button that fired, so the values must stay distinct. Only the gender, paid and
     * team-captain indexes drive any logic. The rest only tag their widgets.
     */
    private static final int DLN_LIDSBNNR = 1;
    private static final int DLN_GEBOORTEDATUM = 2;
    private static final int DLN_VOORNAAM = 3;
    private static final int DLN_GESLACHTM = 4;
    private static final int DLN_GESLACHTV = 5;
    private static final int DLN_ACHTERNAAM = 6;
    private static final int DLN_TELEFOONNUMMER = 7;
    private static final int DLN_ICE = 8;
    private static final int DLN_VOORLETTERS = 9;
    private static final int DLN_TUSSENVOEGSEL = 10;
    private static final int DLN_EMAIL = 11;
    private static final int DLN_STRAATNAAM = 12;
    private static final int DLN_BIC = 13;
    private static final int DLN_IBAN = 14;
    private static final int DLN_HUISNR = 15;
    private static final int DLN_HUISTOEV = 16;
    private static final int DLN_LICENTIE = 17;
    private static final int DLN_POSTCODE = 18;
    private static final int DLN_WOONPLAATS = 19;
    private static final int DLN_LAND = 20;
    private static final int DLN_CATEGORIE = 21;
    private static final int DLN_STARTNUMMER = 22;
    private static final int DLN_INSCHRIJFDATUM = 23;
    private static final int DLN_BETAALD = 24;
    private static final int DLN_BETAALDATUM = 25;
    private static final int DLN_BETAALOMSCHRIJVING = 26;
    private static final int DLN_BETAALBEDRAG = 27;
    private static final int DLN_NOTITIE = 28;
    private static final int DLN_SAMENLOOPNUMMER = 29;
    private static final int DLN_ESTAFETTENUMMER = 30;

    private static final int DLN_REKENINGHOUDER = 31;
    private static final int DLN_EXTRAKOSTEN = 32;
    private static final int DLN_TEAMCAPTAIN = 33;
    private static final int DLN_MACHTIGINGSKENMERK = 34;
    private static final int DLN_CHIPCODE = 35;

    private final Logger _logger = Logger.getLogger(PageDeelnemerDetail.class);

    public static final String PAGENAME = "Deelnemer detail";

    /**
     * Status used to enable or disable editing. getContent sets it from the participant, and a
     * known group's status replaces it. Zero keeps category, registration date, sample number and
     * group editable.
     */
    private Integer deelnemerStatus;

    // Controls
    private Text txtVoornaam;
    private Text txtAchternaam;
    private Text txtLidnr;
    private Text txtVoorletters;
    private Text txtStraatnaam;
    private Text txtBetaalBedrag;

    private DateTime dateGeboorteDatum;
    private DateTime dtInschrijving;
    private DateTime dtBetaal;
    private Text txtBetaalOms;
    private Text txtTelefoon;
    private Text txtIce;
    private Text txtVoorvoegsel;
    private Text txtEmail;
    private Text txtIban;
    private Text txtBic;
    private Text txtRekeningHouder;
    private Text txtHuisnr;
    private Text txtToevoeging;
    private Text txtLicentie;
    private Text txtRanking;
    private Text txtPostcode;
    private Text txtWoonplaats;
    private Text txtLand;
    private Text txtStartNummer;
    private Text txtSamenloopNummer;
    private Text txtEstafetteNummer;
    private Text txtNotitie;
    private Text txtLeeftijd;
    private Text txtStatus;
    private Text txtExtraKosten;
    private Text txtMachtigingskenmerk;
    private Text txtChipcode;

    /**
     * Text is set only when a start group matches the start number, so otherwise it keeps whatever
     * it showed before.
     */
    private Label labStartTijd;

    private Button maleButton;
    private Button femaleButton;
    private Button butBetaald;
    private Button butExtraKosten;
    private Button butTeamCaptain;
    private Button butAfmelden;
    private Button butVrijgeven;
    private Button butSamenloopNummer;
    private Button butEstafetteNummer;

    private Group detailgroup;

    /**
     * Items are category descriptions, and each item's TCategorie is stored as widget data under
     * that same description.
     */
    private Combo cmbCat;
    /**
     * Editable combo (SWT.NONE). Typed text that matches no group description resolves to null
     * data and is treated as "no group".
     */
    private Combo cmbGroepNaam;
    private Label labGroepNaam;


    public PageDeelnemerDetail(IPage parentPage) {
        super(parentPage);
        setName(PAGENAME);
    }

    /**
     * The rows must be built in this order because a GridLayout places its children in creation
     * order. makeKeyAdapters runs after all rows so it reaches every child of the group.
     * setChanged(false) then clears any change flag raised while the widgets were built.
     */
    @Override
    public Composite createWidgets_new() {
        Composite compBase = new Composite(getRootContainer1(), SWT.NONE);
        compBase.setLayout(new GridLayout());
        detailgroup = new Group(compBase, SWT.NONE);
        detailgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout();
        // Seven columns per row. Each createRegel fills exactly seven cells through its spans. Row
        // 1, for example, is label 1 + number 1 + search button 2 + label 1 + licence 1 + ranking
        // 1 = 7.
        layout.numColumns = 7;
        detailgroup.setLayout(layout);
        detailgroup.setText("Algemene gegevens");

        createRegel1(detailgroup);
        createRegel2(detailgroup);
        createRegel3(detailgroup);
        createRegel4(detailgroup);
        createRegel5(detailgroup);
        createRegel6(detailgroup);
        createRegel7(detailgroup);
        createRegel8(detailgroup);
        makeKeyAdapters(detailgroup);

        createInschrijvingGroup(compBase);
        createBetaalGroup(compBase);

        OkCancelGroup ocg = new OkCancelGroup(compBase, null, this);
        ocg.createOkCancelGroup(compBase);

        setOkCancelGroup(ocg);
        setChanged(false);
        getShell().setDefaultButton(ocg.getOkButton());

        return compBase;
    }

    private void createRegel1(Composite regel) {
        Label labLidnr = new Label(regel, SWT.RIGHT);
        labLidnr.setText("SBN lidnummer:");

        txtLidnr = new Text(regel, SWT.BORDER);

        GridData gdLidnr = new GridData();
        gdLidnr.widthHint = 100;
        gdLidnr.horizontalSpan = 1;

        txtLidnr.setLayoutData(gdLidnr);
        txtLidnr.setData("fieldindex", DLN_LIDSBNNR);
        // The NumeriekListener verify listener filters what is typed. The limit of 6 caps the
        // member number's length.
        txtLidnr.addListener(SWT.Verify, new NumeriekListener());
        txtLidnr.setTextLimit(6);
        addTextListener(txtLidnr);
        // On focus loss this field triggers a member lookup that can refill the whole form (see
        // addOnExitListener).
        addOnExitListener(txtLidnr);

        // button zoek deelnemer
        Button butZoekDeelnemer = new Button(regel, SWT.NONE);
        butZoekDeelnemer.setText("Zoek deelnemer(F4)");
        butZoekDeelnemer.setToolTipText("Selecteer een oude deelnemer die geen lid is vam de SBN");
        butZoekDeelnemer.setFont(null);
        // alleen bij invoegen
        butZoekDeelnemer.setEnabled(getDialogState() == 16777225);
        GridData gdZoekDeelnemer = new GridData();
        gdZoekDeelnemer.widthHint = 160;
        gdZoekDeelnemer.horizontalSpan = 2;
        butZoekDeelnemer.setLayoutData(gdZoekDeelnemer);
        butZoekDeelnemer.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                zoekdeelnemerold();
            }
        });

        // licentie
        Label labLicentie = new Label(regel, SWT.RIGHT);
        labLicentie.setText("Licentie/ranking:");

        txtLicentie = new Text(regel, SWT.BORDER);

        GridData gdLicentie = new GridData();
        gdLicentie.widthHint = 100;
        txtLicentie.setLayoutData(gdLicentie);
        txtLicentie.setData("fieldindex", DLN_LICENTIE);
        txtLicentie.setToolTipText("SBN-licentie");
        addTextListener(txtLicentie);

        GridData gdRanking = new GridData();
        gdRanking.widthHint = 60;
        txtRanking = new Text(regel, SWT.BORDER);
        txtRanking.setLayoutData(gdRanking);
        txtRanking.setToolTipText("SBN-startranking");
        // Display only. getContent fills it from the participant's start ranking.
        txtRanking.setEnabled(false);
    }

    private void createRegel2(Composite regel) {

        //Voornaam
        Label labVoornaam = new Label(regel, SWT.RIGHT);
        labVoornaam.setText("Voornaam:");

        txtVoornaam = new Text(regel, SWT.BORDER);
        setVerplicht(txtVoornaam);

        GridData gdVoornaam = new GridData();
        gdVoornaam.widthHint = 100;
        gdVoornaam.horizontalSpan = 3;
        gdVoornaam.horizontalAlignment = SWT.FILL;
        txtVoornaam.setLayoutData(gdVoornaam);
        txtVoornaam.setData("fieldindex", DLN_VOORNAAM);
        // Tab and Enter both jump from first name straight to last name, past the gender radios.
        // The geslachtComp focus redirect below does the same for focus arriving at the radios.
        txtVoornaam.addListener(SWT.KeyDown, e -> {
            switch (e.character) {
                case SWT.TAB:
                    txtAchternaam.setFocus();
                    _logger.debug("tab op txtvoornaam");
                    break;
                case SWT.CR:
                    txtAchternaam.setFocus();
                    break;
            }
        });
        // Leaving the field capitalises its first character through toProperCase. For example,
        // "jan" becomes "Jan".
        txtVoornaam.addListener(SWT.FocusOut, e -> txtVoornaam.setText(PageDeelnemerDetail.toProperCase(txtVoornaam.getText())));

        addTextListener(txtVoornaam);

        // Geslacht
        Label labGeslacht = new Label(regel, SWT.RIGHT);
        labGeslacht.setText("Geslacht:");

        Composite geslachtComp = new Composite(regel, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        geslachtComp.setLayout(layout);
        // Focus entering the gender composite is forced on to the last name. This keeps keyboard
        // navigation out of the radio pair.
        geslachtComp.addListener(SWT.FocusIn, e -> txtAchternaam.forceFocus());

        GridData gdGeslacht = new GridData();
        gdGeslacht.widthHint = 50;

        maleButton = new Button(geslachtComp, SWT.RADIO);
        maleButton.setText("M");
        maleButton.setData("fieldindex", DLN_GESLACHTM);
        setVerplicht(maleButton);
        maleButton.setLayoutData(gdGeslacht);

        femaleButton = new Button(geslachtComp, SWT.RADIO);
        femaleButton.setText("V");
        femaleButton.setData("fieldindex", DLN_GESLACHTV);
        setVerplicht(femaleButton);

        // opvulling van de regel
        new Label(regel, SWT.RIGHT);

        // Selecting M or V writes the gender straight into the controller through
        // addButtonListener, not through setContent.
        addButtonListener(maleButton);
        addButtonListener(femaleButton);

    }

    /**
     * Upper-cases only the first character and leaves the rest untouched. For example, "van dijk"
     * becomes "Van dijk". An empty string returns "".
     */
    private static String toProperCase(String name) {
        if (!name.equals(""))
            return name.substring(0, 1).toUpperCase() + name.substring(1);
        else
            return "";
    }

    /**
     * Row 3 cells: label 1 + last name 3 + label 1 + phone 2 = 7. The last name is mandatory, and
     * on focus loss it is proper-cased like the first name.
     */
    private void createRegel3(Composite regel) {
        //achternaam
        Label labAchternaam = new Label(regel, SWT.RIGHT);
        labAchternaam.setText("Achternaam:");

        txtAchternaam = new Text(regel, SWT.BORDER);

        GridData gdAchternaam = new GridData();
        gdAchternaam.horizontalSpan = 3;
        gdAchternaam.horizontalAlignment = SWT.FILL;
        txtAchternaam.setLayoutData(gdAchternaam);
        txtAchternaam.setData("fieldindex", DLN_ACHTERNAAM);
        setVerplicht(txtAchternaam);
        addTextListener(txtAchternaam);
        txtAchternaam.addListener(SWT.FocusOut, e -> txtAchternaam.setText(PageDeelnemerDetail.toProperCase(txtAchternaam.getText())));

        // telefoon
        Label labTelefoon = new Label(regel, SWT.RIGHT);
        labTelefoon.setText("Telefoonnummer:");

        txtTelefoon = new Text(regel, SWT.BORDER);

        GridData gdTelefoon = new GridData();
        gdTelefoon.widthHint = 100;
        gdTelefoon.horizontalSpan = 2;
        txtTelefoon.setLayoutData(gdTelefoon);
        txtTelefoon.setData("fieldindex", DLN_TELEFOONNUMMER);
        addTextListener(txtTelefoon);
    }

    /**
     * Row 4 cells: label 1 + initials 1 + label 1 + prefix 1 + label 1 + ICE 2 = 7. The ICE field
     * is limited to 20 characters.
     */
    private void createRegel4(Composite regel) {

        // voorletters
        Label labVooletters = new Label(regel, SWT.RIGHT);
        labVooletters.setText("Voorletters:");

        txtVoorletters = new Text(regel, SWT.BORDER);

        GridData gdVoorletters = new GridData();
        gdVoorletters.widthHint = 100;
        txtVoorletters.setLayoutData(gdVoorletters);
        txtVoorletters.setData("fieldindex", DLN_VOORLETTERS);
        addTextListener(txtVoorletters);


        Label labVoorvoegsel = new Label(regel, SWT.RIGHT);
        labVoorvoegsel.setText("Tussenvoegsel:");

        txtVoorvoegsel = new Text(regel, SWT.BORDER);

        GridData gdVoorvoegsel = new GridData();
        gdVoorvoegsel.widthHint = 100;
        txtVoorvoegsel.setLayoutData(gdVoorvoegsel);
        txtVoorvoegsel.setData("fieldindex", DLN_TUSSENVOEGSEL);
        addTextListener(txtVoorvoegsel);

        // ICE
        Label labIce = new Label(regel, SWT.RIGHT);
        labIce.setText("ICE:");

        txtIce = new Text(regel, SWT.BORDER);
        txtIce.setTextLimit(20);

        GridData gdIce = new GridData();
        gdIce.widthHint = 140;
        gdIce.horizontalSpan = 2;
        txtIce.setLayoutData(gdIce);
        txtIce.setData("fieldindex", DLN_ICE);
        addTextListener(txtIce);
    }

    /**
     * Row 5 cells: label 1 + street 2 + label 1 + house number 1 + addition 2 = 7. The
     * house-number addition has no label of its own and shares the "Huisnr / toev" label.
     */
    private void createRegel5(Composite regel) {

        // straatnaam
        Label labStraatnaam = new Label(regel, SWT.RIGHT);
        labStraatnaam.setText("Straatnaam:");

        txtStraatnaam = new Text(regel, SWT.BORDER);

        GridData gdStraatnaam = new GridData();
        gdStraatnaam.horizontalAlignment = SWT.FILL;
        gdStraatnaam.horizontalSpan = 2;
        txtStraatnaam.setLayoutData(gdStraatnaam);
        txtStraatnaam.setData("fieldindex", DLN_STRAATNAAM);
        addTextListener(txtStraatnaam);

        // huisnr
        Label labHuisnr = new Label(regel, SWT.RIGHT);
        labHuisnr.setText("Huisnr / toev:");

        txtHuisnr = new Text(regel, SWT.BORDER);

        GridData gdHuisnr = new GridData();
        gdHuisnr.widthHint = 50;
        txtHuisnr.setLayoutData(gdHuisnr);
        txtHuisnr.setData("fieldindex", DLN_HUISNR);
        txtHuisnr.setToolTipText("Huisnummer");
        txtHuisnr.setTextLimit(5);
        addTextListener(txtHuisnr);

        // toevoeging
        txtToevoeging = new Text(regel, SWT.BORDER);

        GridData gdToevoeging = new GridData();
        gdToevoeging.widthHint = 50;
        gdToevoeging.horizontalSpan = 2;
        txtToevoeging.setLayoutData(gdToevoeging);
        txtToevoeging.setData("fieldindex", DLN_HUISTOEV);
        txtToevoeging.setToolTipText("Huisnummer toevoeging");
        addTextListener(txtToevoeging);
    }

    /**
     * Row 6 cells: label 1 + postcode 1 + label 1 + residence 1 + label 1 + country 2 = 7.
     * Residence is the only mandatory field here, and checkG enforces it.
     */
    private void createRegel6(Composite regel) {
        // postcode
        Label labPostcode = new Label(regel, SWT.RIGHT);
        labPostcode.setText("Postcode:");

        txtPostcode = new Text(regel, SWT.BORDER);

        GridData gdPostcode = new GridData();
        gdPostcode.widthHint = 100;
        gdPostcode.horizontalSpan = 1;
        txtPostcode.setLayoutData(gdPostcode);
        txtPostcode.setData("fieldindex", DLN_POSTCODE);
        addTextListener(txtPostcode);

        // woonplaats
        Label labWoonplaats = new Label(regel, SWT.RIGHT);
        labWoonplaats.setText("Woonplaats:");

        txtWoonplaats = new Text(regel, SWT.BORDER);

        GridData gdWoonplaats = new GridData();
        gdWoonplaats.widthHint = 100;
        txtWoonplaats.setLayoutData(gdWoonplaats);
        txtWoonplaats.setData("fieldindex", DLN_WOONPLAATS);
        setVerplicht(txtWoonplaats);
        addTextListener(txtWoonplaats);

        // land
        Label labLand = new Label(regel, SWT.RIGHT);
        labLand.setText("Land:");

        txtLand = new Text(regel, SWT.BORDER);

        GridData gdLand = new GridData();
        gdLand.widthHint = 100;
        gdLand.horizontalSpan = 2;
        txtLand.setLayoutData(gdLand);
        txtLand.setData("fieldindex", DLN_LAND);
        addTextListener(txtLand);
    }

    /**
     * Row 7 holds birth date, a read-only age box and email. addDateTimeListener keeps the age box
     * in step with the birth date.
     */
    private void createRegel7(Composite regel) {
        // geboortedatum
        Label labGeboortedatum = new Label(regel, SWT.RIGHT);
        labGeboortedatum.setText("Geboortedatum");

        GridData gdGeboortedatum = new GridData();
        gdGeboortedatum.widthHint = 120;

        dateGeboorteDatum = new DateTime(regel, SWT.DATE | SWT.MEDIUM);
        dateGeboorteDatum.setLayoutData(gdGeboortedatum);
        dateGeboorteDatum.setData("fieldindex", DLN_GEBOORTEDATUM);
        setVerplicht(dateGeboorteDatum);
        addDateTimeListener(dateGeboorteDatum);

        // leeftijd
        Label labLeeftijd = new Label(regel, SWT.RIGHT);
        labLeeftijd.setText("Leeftijd op peildatum:");

        txtLeeftijd = new Text(regel, SWT.BORDER);

        GridData gdLeeftijd = new GridData();
        gdLeeftijd.widthHint = 30;
        txtLeeftijd.setLayoutData(gdLeeftijd);
        txtLeeftijd.setEnabled(false);

        // Email
        Label labEmail = new Label(regel, SWT.RIGHT);
        labEmail.setText("Email:");

        txtEmail = new Text(regel, SWT.BORDER);

        GridData gdEmail = new GridData();
        gdEmail.widthHint = 200;
        gdEmail.horizontalSpan = 2;
        txtEmail.setLayoutData(gdEmail);
        txtEmail.setData("fieldindex", DLN_EMAIL);
        addTextListener(txtEmail);
    }

    /**
     * Row 8 holds bank data. The BIC is capped at 8 characters and the IBAN at 26, and setContent
     * upper-cases both.
     */
    private void createRegel8(Composite regel) {
        // bic
        Label labBic = new Label(regel, SWT.RIGHT);
        labBic.setText("BIC:");

        txtBic = new Text(regel, SWT.BORDER);

        GridData gdBic = new GridData();
        gdBic.widthHint = 80;
        txtBic.setLayoutData(gdBic);
        txtBic.setData("fieldindex", DLN_BIC);
        txtBic.setTextLimit(8);
        addTextListener(txtBic);

        // iban
        Label labIBAN = new Label(regel, SWT.RIGHT);
        labIBAN.setText("IBAN:");

        txtIban = new Text(regel, SWT.BORDER);
        txtIban.setTextLimit(26);

        GridData gdIBAN = new GridData();
        gdIBAN.widthHint = 160;
        gdIBAN.horizontalSpan = 1;
        txtIban.setLayoutData(gdIBAN);
        txtIban.setData("fieldindex", DLN_IBAN);
        addTextListener(txtIban);

        // rekeninghouder
        Label labRekeningHouder = new Label(regel, SWT.RIGHT);
        labRekeningHouder.setText("Rekeninghouder:");

        txtRekeningHouder = new Text(regel, SWT.BORDER);

        GridData gdRekeningHouder = new GridData();
        gdRekeningHouder.widthHint = 200;
        txtRekeningHouder.setLayoutData(gdRekeningHouder);
        txtRekeningHouder.setData("fieldindex", DLN_REKENINGHOUDER);
        txtRekeningHouder.setToolTipText("Vul hier de naam van de rekeninghouder in indien deze afwijkt van de deelnemer naam");
        txtRekeningHouder.setTextLimit(35);
        // GridData is read when the layout runs, so setting the span after setLayoutData still
        // gives the account holder its two cells.
        gdRekeningHouder.horizontalSpan = 2;
        addTextListener(txtRekeningHouder);
    }

    /**
     * Every text modification marks the page changed. update clears the flag again after
     * getContent has filled the fields.
     */
    private void addTextListener(Text text) {
        text.addModifyListener(e -> setChanged(true));
    }

    /**
     * The handler always reads dateGeboorteDatum, whichever widget it is attached to. Changing the
     * registration or payment date therefore also recomputes the age box and marks the page
     * changed.
     */
    private void addDateTimeListener(DateTime d) {
        d.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The age is taken on the selected run's reference date (peildatum) and uses the
                // birth date currently in the widget, not the stored one.
                int leeftijd = DateFunctions.getLeeftijdOpPeildatum(DateFunctions.getWidgetDate(dateGeboorteDatum), TModel.getinstance().getSelRun().getPeilDatum());
                txtLeeftijd.setText(String.valueOf(leeftijd));
                setChanged(true);
            }
        });
    }

    /**
     * Registration group, also seven columns. Its widgets depend on the selected category, and
     * several are re-enabled by addComboListener and getContent.
     */
    private void createInschrijvingGroup(Composite parent) {
        Group inschrijvinggroup = new Group(parent, SWT.NONE);
        inschrijvinggroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout();
        layout.numColumns = 7;
        inschrijvinggroup.setLayout(layout);
        inschrijvinggroup.setText("Inschrijvingsgegevens");

        // categorie
        Label labCat = new Label(inschrijvinggroup, SWT.RIGHT);
        labCat.setText("categorie");

        cmbCat = new Combo(inschrijvinggroup, SWT.READ_ONLY);
        cmbCat.setVisibleItemCount(20);
        setVerplicht(cmbCat);
        // The combo is filled before its modify listener is attached, so filling it does not run
        // the category logic.
        ToonCatsOpCombo(cmbCat);

        GridData gdCat = new GridData();
        gdCat.widthHint = 260;
        gdCat.horizontalSpan = 3;
        cmbCat.setLayoutData(gdCat);
        cmbCat.setData("fieldindex", DLN_CATEGORIE);
        addComboListener(cmbCat);

        // groepsnaam
        labGroepNaam = new Label(inschrijvinggroup, SWT.RIGHT);
        labGroepNaam.setText("groepnaam");

        cmbGroepNaam = new Combo(inschrijvinggroup, SWT.NONE);
        cmbGroepNaam.setVisibleItemCount(20);
        // On every text change the page is marked changed and the typed or selected group is
        // looked up. Only a known group copies its start number and status text. In the insert
        // state, for a relay category, the relay number becomes the group's current member count
        // plus one: a group with 3 members gives "4". The start time is then looked up from the
        // group's start number.
        cmbGroepNaam.addModifyListener(e -> {
            setChanged(true);
            TGroep grp = (TGroep) cmbGroepNaam.getData(cmbGroepNaam.getText());
            if (grp != null) {
                txtStartNummer.setText(grp.getStartnummer());
                txtStatus.setText(TDeelnemer.getStatusOms(grp.getStatus()));

                final TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());

                // bij invoegen krijgt het nieuwe groepslid het volgende estafettenummer
                if (cat.get_estafettegroep() && getDialogState() == 16777225) {
                    int countTeamLedenInGroep = GroepService.getinstance().getAantalDeelnemersBijGroep(grp);
                    txtEstafetteNummer.setText(Integer.toString(countTeamLedenInGroep + 1));
                }

                final TRun selrun = TModel.getinstance().getSelRun();
                if (cat != null) {
                    // The start group is found by the group's start number within the selected
                    // run. If none is found the label keeps its old text.
                    TStartGroep sg = StartgroepService.getinstance().loadStartGroepByStartnummer(selrun, grp.getStartnummer());
                    if (sg != null) {
                        labStartTijd.setText("starttijd: " + DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm"));
                    }
                }
            }
        });

        GridData gdGroep = new GridData();
        gdGroep.widthHint = 200;
        gdGroep.horizontalSpan = 1;
        cmbGroepNaam.setLayoutData(gdGroep);

        // Ticking or clearing the box sets the controller's team-captain flag immediately through
        // addButtonListener. checkH reads that flag before setContent runs.
        butTeamCaptain = new Button(inschrijvinggroup, SWT.CHECK);
        butTeamCaptain.setText("Teamcaptain");
        butTeamCaptain.setData("fieldindex", DLN_TEAMCAPTAIN);
        butTeamCaptain.setToolTipText("Indien teamcaptain staat aangevinkt dan wordt het inschrijfgeld van de hele groep bij deze persoon afgeschreven.");
        addButtonListener(butTeamCaptain);

        GridData gdTeamCaptain = new GridData();
        gdTeamCaptain.horizontalSpan = 1;
        butTeamCaptain.setLayoutData(gdTeamCaptain);


        // Startnummer
        Label labStartNummer = new Label(inschrijvinggroup, SWT.RIGHT);
        labStartNummer.setText("startnummer");

        txtStartNummer = new Text(inschrijvinggroup, SWT.BORDER);

        GridData gdStartNummer = new GridData();
        gdStartNummer.widthHint = 100;
        txtStartNummer.setLayoutData(gdStartNummer);
        txtStartNummer.setData("fieldindex", DLN_STARTNUMMER);
        // Read-only. Its value comes from the participant or the selected group, and Uitschrijven
        // can set it to "0".
        txtStartNummer.setEnabled(false);

        // Empty label that fills one grid cell.
        Label labDummy = new Label(inschrijvinggroup, SWT.RIGHT);
        labDummy.setText("");

        // Chipcode
        Label labChipcode = new Label(inschrijvinggroup, SWT.RIGHT);
        labChipcode.setText("chipcode");

        txtChipcode = new Text(inschrijvinggroup, SWT.BORDER);
        GridData gdChipcode = new GridData();

        labChipcode.setLayoutData(gdChipcode);
        txtChipcode.setData("fieldindex", DLN_CHIPCODE);
        addTextListener(txtChipcode);

        // StartTijd
        labStartTijd = new Label(inschrijvinggroup, SWT.RIGHT);

        GridData gdStartTijd = new GridData();
        gdStartTijd.horizontalSpan = 2;
        labStartTijd.setLayoutData(gdStartTijd);

        // SamenloopNummer
        Label labSamenloopNummer = new Label(inschrijvinggroup, SWT.RIGHT);
        labSamenloopNummer.setText("samenloopnummer");

        txtSamenloopNummer = new Text(inschrijvinggroup, SWT.BORDER);

        GridData gdSamenloopNummer = new GridData();
        gdSamenloopNummer.widthHint = 200;
        txtSamenloopNummer.setLayoutData(gdSamenloopNummer);
        txtSamenloopNummer.setData("fieldindex", DLN_SAMENLOOPNUMMER);
        addTextListener(txtSamenloopNummer);

        butSamenloopNummer = new Button(inschrijvinggroup, SWT.NONE);
        butSamenloopNummer.setText("...");
        butSamenloopNummer.setToolTipText("Toewijzen samenloopnummer");
        butSamenloopNummer.setFont(null);

        GridData gdToewijzenSamenloopNummer = new GridData();
        gdToewijzenSamenloopNummer.widthHint = 30;
        gdToewijzenSamenloopNummer.horizontalSpan = 5;
        butSamenloopNummer.setLayoutData(gdToewijzenSamenloopNummer);
        butSamenloopNummer.setVisible(false);
        butSamenloopNummer.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            }
        });

        // EstafetteNummer
        Label labEstafetteNummer = new Label(inschrijvinggroup, SWT.RIGHT);
        labEstafetteNummer.setText("estafettenummer");

        txtEstafetteNummer = new Text(inschrijvinggroup, SWT.BORDER);

        GridData gdEstafetteNummer = new GridData();
        gdEstafetteNummer.widthHint = 100;
        txtEstafetteNummer.setLayoutData(gdEstafetteNummer);
        txtEstafetteNummer.setData("fieldindex", DLN_ESTAFETTENUMMER);
        addTextListener(txtEstafetteNummer);
        // Relay numbers accept only what NumeriekListener lets through. The group-combo listener
        // can also fill this field automatically on insert.
        txtEstafetteNummer.addListener(SWT.Verify, new NumeriekListener());

        // button toewijzen estafettenummer
        butEstafetteNummer = new Button(inschrijvinggroup, SWT.NONE);
        butEstafetteNummer.setText("...");
        butEstafetteNummer.setToolTipText("Toewijzen estafettenummer");
        butEstafetteNummer.setFont(null);
        GridData gdToewijzenEstafetteNummer = new GridData();
        gdToewijzenEstafetteNummer.widthHint = 30;
        gdToewijzenEstafetteNummer.horizontalSpan = 5;
        butEstafetteNummer.setLayoutData(gdToewijzenEstafetteNummer);
        butEstafetteNummer.setVisible(false);

        // Inschrijfdatum
        Label labInschrijfDatum = new Label(inschrijvinggroup, SWT.RIGHT);
        labInschrijfDatum.setText("inschrijfdatum:");

        GridData gdInschrijfDatum = new GridData();
        gdInschrijfDatum.widthHint = 120;
        gdInschrijfDatum.horizontalSpan = 6;
        dtInschrijving = new DateTime(inschrijvinggroup, SWT.DATE | SWT.MEDIUM | SWT.BORDER);
        dtInschrijving.setLayoutData(gdInschrijfDatum);
        dtInschrijving.setData("fieldindex", DLN_INSCHRIJFDATUM);

        // Changing the registration date marks the page changed. Through the shared listener it
        // also recomputes the age from the birth date.
        addDateTimeListener(dtInschrijving);


        // status
        Label labStatus = new Label(inschrijvinggroup, SWT.RIGHT);
        labStatus.setText("Status deelnemer:");

        GridData gdStatus = new GridData();
        gdStatus.widthHint = 140;
        gdStatus.horizontalSpan = 1;
        txtStatus = new Text(inschrijvinggroup, SWT.BORDER);
        txtStatus.setLayoutData(gdStatus);
        // Read-only status description. setContent turns it back into a status code with
        // getStatusCode, so Afmelden and Uitschrijven take effect only through this text when the
        // page is saved.
        txtStatus.setEnabled(false);

        // button Afmelden deelnemer
        butAfmelden = new Button(inschrijvinggroup, SWT.NONE);
        butAfmelden.setText("Afmelden");
        butAfmelden.setToolTipText("Meld deelnemer af van de wedstrijd.");
        butAfmelden.setFont(null);
        GridData gdAfmelden = new GridData();
        gdAfmelden.widthHint = 100;
        gdAfmelden.horizontalSpan = 1;
        butAfmelden.setLayoutData(gdAfmelden);
        butAfmelden.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                afmeldenDeelnemer();
            }
        });

        // button uitschrijven deelnemer
        butVrijgeven = new Button(inschrijvinggroup, SWT.NONE);
        butVrijgeven.setText("Uitschrijven");
        butVrijgeven.setToolTipText("Schrijf deelnemer uit voor wedstrijd en geef het startnummer weer vrij.");
        butVrijgeven.setFont(null);
        GridData gdVrijgeven = new GridData();
        gdVrijgeven.widthHint = 100;
        gdVrijgeven.horizontalSpan = 4;
        butVrijgeven.setLayoutData(gdVrijgeven);
        butVrijgeven.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                uitschrijvenDeelnemer();
            }
        });

        // notitie
        Label labNotitie = new Label(inschrijvinggroup, SWT.TOP);
        labNotitie.setText("notitie");

        txtNotitie = new Text(inschrijvinggroup, SWT.BORDER | SWT.WRAP);

        GridData gdNotitie = new GridData();
        gdNotitie.widthHint = 600;
        gdNotitie.heightHint = 50;
        gdNotitie.horizontalSpan = 6;
        txtNotitie.setLayoutData(gdNotitie);
        txtNotitie.setData("fieldindex", DLN_NOTITIE);
        addTextListener(txtNotitie);
    }

    /**
     * Payment group with six columns. Its amount and description can be filled automatically when
     * Betaald is ticked.
     */
    private void createBetaalGroup(Composite parent) {
        Group betaalgroup = new Group(parent, SWT.NONE);
        betaalgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout();
        layout.numColumns = 6;
        betaalgroup.setLayout(layout);
        betaalgroup.setText("Betalingsgegevens");

        //Betaald
        butBetaald = new Button(betaalgroup, SWT.CHECK);
        butBetaald.setText("Betaald");
        butBetaald.setData("fieldindex", DLN_BETAALD);
        addButtonListener(butBetaald);
        GridData gdBetaald = new GridData();
        gdBetaald.horizontalSpan = 2;
        butBetaald.setLayoutData(gdBetaald);

        // extra kosten
        butExtraKosten = new Button(betaalgroup, SWT.CHECK);
        butExtraKosten.setText("Extra kosten");
        butExtraKosten.setData("fieldindex", DLN_EXTRAKOSTEN);
        // Disabled for user input. getContent ticks it when RunService reports the registration
        // date as late. Its own handler enables the extra-cost amount field only while it is
        // ticked.
        butExtraKosten.setEnabled(false);
        GridData gdExtraKosten = new GridData();
        gdExtraKosten.horizontalSpan = 1;
        butExtraKosten.setLayoutData(gdExtraKosten);
        butExtraKosten.setToolTipText("Extra inschrijfkosten in verband met te late inschrijving.");
        butExtraKosten.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setChanged(true);
                txtExtraKosten.setEnabled(butExtraKosten.getSelection());
            }
        });

        // extra kosten
        txtExtraKosten = new Text(betaalgroup, SWT.BORDER);
        GridData gdTxtExtraKosten = new GridData();
        gdTxtExtraKosten.horizontalSpan = 1;
        gdTxtExtraKosten.widthHint = 80;
        txtExtraKosten.setLayoutData(gdTxtExtraKosten);
        txtExtraKosten.setToolTipText("Extra inschrijfkosten bij inschrijving na bepaalde inschrijfdatum.");

        // machtigingskenmerk
        Label labMachtigingskenmerk = new Label(betaalgroup, SWT.RIGHT);
        labMachtigingskenmerk.setText("Machtigingskenmerk:");

        txtMachtigingskenmerk = new Text(betaalgroup, SWT.BORDER);

        GridData gdMachtigingskenmerk = new GridData();
        gdMachtigingskenmerk.widthHint = 200;
        txtMachtigingskenmerk.setLayoutData(gdMachtigingskenmerk);
        txtMachtigingskenmerk.setData("fieldindex", DLN_MACHTIGINGSKENMERK);
        addTextListener(txtMachtigingskenmerk);

        // Betaaldatum
        Label labBetaalDatum = new Label(betaalgroup, SWT.RIGHT);
        labBetaalDatum.setText("Betaaldatum:");

        GridData gdBetaalDatum = new GridData();
        gdBetaalDatum.widthHint = 120;
        gdBetaalDatum.horizontalSpan = 1;
        // Payment date. Changing it goes through the shared date listener, so it marks the page
        // changed and refreshes the age box.
        dtBetaal = new DateTime(betaalgroup, SWT.DATE);
        dtBetaal.setLayoutData(gdBetaalDatum);
        dtBetaal.setData("fieldindex", DLN_BETAALDATUM);

        addDateTimeListener(dtBetaal);


        // betaalbedrag
        Label labBetaalBedrag = new Label(betaalgroup, SWT.RIGHT);
        labBetaalBedrag.setText("Betaald:");

        txtBetaalBedrag = new Text(betaalgroup, SWT.BORDER);

        GridData gdBetaalBedrag = new GridData();
        gdBetaalBedrag.widthHint = 80;
        txtBetaalBedrag.setLayoutData(gdBetaalBedrag);
        txtBetaalBedrag.setData("fieldindex", DLN_BETAALBEDRAG);
        addTextListener(txtBetaalBedrag);
        // DecimalListener restricts typing. setContent parses this text with Double.parseDouble
        // and maps an empty field to 0.0.
        txtBetaalBedrag.addListener(SWT.Verify, new DecimalListener());

        // omschrijving
        Label labBetaalOms = new Label(betaalgroup, SWT.RIGHT);
        labBetaalOms.setText("Omschrijving:");

        txtBetaalOms = new Text(betaalgroup, SWT.BORDER);

        GridData gdBetaalOms = new GridData();
        gdBetaalOms.widthHint = 200;
        txtBetaalOms.setLayoutData(gdBetaalOms);
        txtBetaalOms.setData("fieldindex", DLN_BETAALOMSCHRIJVING);
        addTextListener(txtBetaalOms);
    }


    /**
     * Items follow the iteration order of the model's category map. Because the description is
     * both item and data key, two categories sharing a description give two items that both
     * resolve to the later category.
     */
    private void ToonCatsOpCombo(Combo combo) {
        combo.removeAll();
        final Map<String, TCategorie> cats = TModel.getinstance().getCatmap();
        final List<TCategorie> catlist = new ArrayList<>(cats.values());
        for (final TCategorie cat : catlist) {
            combo.add(cat.get_cat_oms());
            combo.setData(cat.get_cat_oms(), cat);
        }
        combo.redraw();
    }

    /**
     * The group list comes from GroepService for the given category. As with categories, the
     * description is the key that maps a chosen item back to its TGroep.
     */
    private void toonGroepenOpCombo(Combo combo, TCategorie cat) {
        combo.removeAll();
        List<TGroep> groepen = GroepService.getinstance().loadGroepenBijCat(cat);
        for (TGroep groep : groepen) {
            combo.add(groep.get_groep_oms());
            combo.setData(groep.get_groep_oms(), groep);
        }
        combo.redraw();
    }

    /**
     * On a category change, group-run categories enable the group combo, captain box, group label
     * and relay number, and disable Afmelden and the sample number. Other categories get the
     * reverse. The group list is then reloaded for the new category.
     */
    private void addComboListener(Combo combo) {
        combo.addModifyListener(e -> {
            setChanged(true);
            final TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
            cmbGroepNaam.setEnabled(cat.get_groepsrun());
            butAfmelden.setEnabled(!cat.get_groepsrun());
            butTeamCaptain.setEnabled(cat.get_groepsrun());
            labGroepNaam.setEnabled(cat.get_groepsrun());
            txtSamenloopNummer.setEnabled(!cat.get_groepsrun());
            txtEstafetteNummer.setEnabled(cat.get_groepsrun());
            toonGroepenOpCombo(cmbGroepNaam, cat);
        });
    }

    /**
     * Writes straight into the controller for gender and team captain. For Betaald it first stores
     * the chosen category id, so the bill is worked out for the current category. Then, only for
     * an individual or a team captain, it fills the payment description and total cost when
     * ticked, or clears them to "" and "0" when unticked. Group members who are not captain keep
     * their payment fields.
     */
    private void addButtonListener(final Button b) {
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TDeelnemer deelnemer = (TDeelnemer) getControler();
                Integer fieldindex = (Integer) b.getData("fieldindex");
                switch (fieldindex) {
                    case DLN_GESLACHTM:
                        deelnemer.setGeslacht("M");
                        break;
                    case DLN_GESLACHTV:
                        deelnemer.setGeslacht("V");
                        break;
                    case DLN_BETAALD:
                        final TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
                        if (cat != null) {
                            deelnemer.setCatid(cat.get_cat_id());
                        }
                        if (!deelnemer.isGroepsLid() || deelnemer.isTeamCaptain()) {
                            if (butBetaald.getSelection()) {
                                // The total comes from ClieopService's bill for this participant,
                                // and for a captain that bill covers the group (see the captain
                                // tooltip).
                                TKosten kosten = ClieopService.getinstance().getNota(deelnemer).getTotaalKosten();
                                txtBetaalOms.setText(deelnemer.get_betaalomschrijving());
                                txtBetaalBedrag.setText(String.valueOf(kosten.getTotaleKosten()));
                            } else {
                                txtBetaalOms.setText("");
                                txtBetaalBedrag.setText("0");
                            }
                        }
                        break;
                    case DLN_TEAMCAPTAIN:
                        if (butTeamCaptain.getSelection()) {
                            deelnemer.set_teamcaptain(1);
                        } else {
                            deelnemer.set_teamcaptain(0);
                        }
                        break;
                }
                setChanged(true);
            }
        });
    }


    /**
     * Runs only in the insert state and only for a member number that is neither "" nor "0". An
     * unknown number shows a message. A known member is copied into the controller with
     * VulMetLidGegevens, and getContent then overwrites every field on the form with the
     * controller's data.
     */
    private void addOnExitListener(final Text text) {
        text.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                String sLidnummer = text.getText();
                if (getDialogState() == 16777225 && !sLidnummer.equals("") && !sLidnummer.equals("0")) {
                    TLid lid = LedenService.getinstance().getLidBijLidnummer(text.getText());
                    if (lid == null) {
                        TApplication.getInstance().toonMelding("Lid komt niet voor !");
                    } else {
                        TDeelnemer deelnemer = (TDeelnemer) getControler();
                        deelnemer.VulMetLidGegevens(lid);
                        getContent(deelnemer);
                    }
                }
            }
        });
    }

    /**
     * Day registrations are checked only for category and group size. Otherwise the dialog state
     * picks the set: edit (-1) runs A, B, F2, G and H, and insert runs A, B, C, E, G and H. Any
     * other state returns false. The checks short-circuit, so only the first failing check shows
     * its message.
     */
    public boolean checkChanges() {
        Boolean res = false;
        TDeelnemer d = (TDeelnemer) getControler();
        if (d.get_daginschrijving()){
            res = checkA() && checkE();
        } else {
            // -1: wijzigen, 16777225: invoegen
            switch (this.getDialogState()) {
                case -1:
                    res = checkA() && checkB() && checkF2() && checkG() && checkH();
                    break;
                case 16777225:
                    res = checkA() && checkB() && checkC() && checkE() && checkG()&& checkH();
                    break;
            }
        }

        return res;
    }

    /**
     * The category resolves to null when the combo text matches no item, for example when nothing
     * has been chosen yet.
     */
    private boolean checkA() {
        // check categorie
        final TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
        if (cat == null) {
            TApplication.getInstance().toonMelding("Categorie is verplicht.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Licence rules apply only to competition categories, and the member is looked up by the
     * number typed in the form. For a JSR-prefixed category with an open championship, membership
     * alone is enough. For other JSR categories the member's licence must equal the category code
     * exactly. For any other competition category the member needs a non-empty licence. A highest
     * member id of 1 is treated as "members not downloaded" and is always rejected.
     */
    private boolean checkB() {
        Boolean res = true;

        final TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());

        int maxLidId = LedenService.getinstance().getMaxId();

        //controle lid
        if (maxLidId == 1){
            TApplication.getInstance().toonMelding("SBN-leden zijn niet gedownload. UVP4j kan licentiecontroles niet uitvoeren en daarom lidgegevens niet aanpassen. Download eerst de SBN-leden en probeer het dan opnieuw.");
            res = false;
        } else {
            if (cat != null && cat.isWedstrijd()) {
                TLid lid = LedenService.getinstance().getLidBijLidnummer(txtLidnr.getText());
                if (cat.get_cat_code().startsWith("JSR")) {
                    if (cat.get_open_nk()) {
                        if (lid == null ) {
                            TApplication.getInstance().toonMelding(this.getNaam() + " is geen lid van de SBN en kan daarom niet meedoen aan een Open NK");
                            res = false;
                        }
                    } else {
                        if (lid == null || !cat.get_cat_code().equals(lid.licentie)) {
                            TApplication.getInstance().toonMelding(this.getNaam() + " heeft geen licentie voor de " + cat.get_cat_code());
                            res = false;
                        }
                    }
                } else {
                    if (lid == null || lid.licentie == null || lid.licentie.equals("")) {
                        TApplication.getInstance().toonMelding(this.getNaam() + " heeft geen licentie voor de " + cat.get_cat_code());
                        res = false;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Insert only. It rejects a member number that already has a participant in the selected run.
     * An empty number or "0" counts as no member and passes.
     */
    private boolean checkC() {
        final String lidnr = txtLidnr.getText();
        if (!lidnr.equals("") && !lidnr.equals("0")) {
            final TRun selRun = TModel.getinstance().getSelRun();
            // zoeken naar deelnemers -> evenement
            final Set<TDeelnemer> deelnemers = DeelnemerService.getinstance().loadDeelnemersBijLidnummer(selRun, lidnr);
            if (!deelnemers.isEmpty()) { // lid gevonden -> al deelnemer
                TApplication.getInstance().toonMelding("Deelnemer met lidnummer " + lidnr + " is al ingeschreven als deelnemer.");
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the group's members other than the current participant (by id), so an edited member
     * does not count itself. With groepsaantal "4", four others reject the entry and three allow
     * it. Without a resolved group the combo gets focus but the check passes. groepsaantal is
     * parsed as an int, so non-numeric text throws NumberFormatException.
     */
    private boolean checkE() {
        final TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());

        //controle groep max aantal van teamrun
        if (cat.get_groepsrun()){
            TGroep grp = (TGroep) cmbGroepNaam.getData(cmbGroepNaam.getText());
            if (grp == null){
                cmbGroepNaam.setFocus();
            } else {
                final List<TDeelnemer> groepsdeelnemers = this.getDeelnemerService().loadDeelnemersBijGroep(grp);
                final TDeelnemer huidig = (TDeelnemer) getControler();
                int aantal = 0;
                for (TDeelnemer gd : groepsdeelnemers) {
                    if (!Objects.equals(gd.get_deelnemer_id(), huidig.get_deelnemer_id())) {
                        aantal++;
                    }
                }
                if (aantal >= Integer.parseInt(cat.get_groepsaantal())) {
                    cmbGroepNaam.setFocus();
                    TApplication.getInstance().toonMelding("Groep mag niet meer dan " + cat.get_groepsaantal() + " deelnemers bevatten.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An empty IBAN or "0" is accepted as "no IBAN". Anything else must pass IBANUtil.isValidIban,
     * or focus returns to the field.
     */
    private boolean checkF2() {
        // controle iban
        if (!txtIban.getText().equals("") && !txtIban.getText().equals("0")){
            if (!IBANUtil.isValidIban(txtIban.getText())) {
                TApplication.getInstance().toonMelding("IBAN nummer is onjuist.");
                txtIban.setFocus();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks first name, then last name, then residence, and stops at the first empty one with
     * focus on it.
     */
    private boolean checkG() {
        if (txtVoornaam.getText().equals("")) {
            TApplication.getInstance().toonMelding("Voornaam is verplicht.");
            txtVoornaam.setFocus();
            return false;
        }
        if (txtAchternaam.getText().equals("")) {
            TApplication.getInstance().toonMelding("Achternaam is verplicht.");
            txtAchternaam.setFocus();
            return false;
        }
        if (txtWoonplaats.getText().equals("")) {
            TApplication.getInstance().toonMelding("Woonplaats is verplicht.");
            txtWoonplaats.setFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The captain flag is read from the controller, which addButtonListener or loaded data has
     * set, because setContent only runs after all checks pass. When editing, another participant
     * already being captain conflicts with this one being ticked. When inserting, any existing
     * captain conflicts. Without a resolved group the check passes after focusing the combo.
     */
    private boolean checkH() {
        final TDeelnemer deelnemer = (TDeelnemer) getControler();
        final TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());

        //controle op maximaal een teamcaptain per groep
        if (cat.get_groepsrun()){
            TGroep grp = (TGroep) cmbGroepNaam.getData(cmbGroepNaam.getText());
            if (grp == null){
                cmbGroepNaam.setFocus();
            } else {
                boolean bOK = true;

                TDeelnemer dCaptain = this.getGroepService().getTeamCaptainDeelnemer(grp);
                switch (getDialogState()) {
                    case -1:
                        if (dCaptain != null && deelnemer.isTeamCaptain() && !deelnemer.get_deelnemer_id().equals(dCaptain.get_deelnemer_id())) {
                            bOK = false;
                        }
                        break;
                    case 16777225:
                        if (dCaptain != null && deelnemer.isTeamCaptain()) {
                            bOK = false;
                        }
                }
                if (!bOK) {
                    butTeamCaptain.setFocus();
                    TApplication.getInstance().toonMelding("Groep mag maar een teamcaptain bevatten.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same effect as toProperCase: only the first character is upper-cased, and "" comes back
     * unchanged.
     */
    private String ConvertFirstLetterToUppercase(String input) {
        if (input.equals("")) {
            return input;
        }
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    /**
     * Copies every widget into d. Category and group are overwritten only when their combo text
     * resolves to an object, otherwise d keeps its previous ones. The status is read back from the
     * status description text.
     */
    public void setContent(TDeelnemer d) {
        d.setStatus(TDeelnemer.getStatusCode(txtStatus.getText()));
        d.set_lid_sbnnr(txtLidnr.getText());
        d.set_achternaam(ConvertFirstLetterToUppercase(txtAchternaam.getText()));
        d.set_voornaam(ConvertFirstLetterToUppercase(txtVoornaam.getText()));
        d.set_tussenvoegsel(txtVoorvoegsel.getText());
        d.set_voorletters(txtVoorletters.getText());
        d.set_straatnaam(txtStraatnaam.getText());
        d.set_huisnr(txtHuisnr.getText());
        d.set_huistoev(txtToevoeging.getText());
        d.set_postcode(txtPostcode.getText());
        d.set_email(txtEmail.getText());
        d.set_telefoonnummer(txtTelefoon.getText());
        // BIC and IBAN are stored upper-case whatever case was typed.
        d.set_bic(txtBic.getText().toUpperCase());
        d.set_iban(txtIban.getText().toUpperCase());
        d.set_machtigingskenmerk(txtMachtigingskenmerk.getText());
        d.set_ice(txtIce.getText());
        // rekeninghouder
        d.set_rekeninghouder(txtRekeningHouder.getText());
        d.set_samenloopnummer(txtSamenloopNummer.getText());
        d.set_estafettenummer(txtEstafetteNummer.getText());
        d.set_notitie(txtNotitie.getText());
        d.set_geboortedatum(DateFunctions.getWidgetDate(dateGeboorteDatum));
        d.set_inschrijfdatum(DateFunctions.getWidgetDate(dtInschrijving));
        d.setStartnummer(txtStartNummer.getText());
        d.set_chipcode(txtChipcode.getText());

        final TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
        if (cat != null) {
            d.setCatid(cat.get_cat_id());
            d.set_cat_code(cat.get_cat_code());
        }

        final TGroep grp = (TGroep) cmbGroepNaam.getData(cmbGroepNaam.getText());
        if (grp != null) {
            d.set_groep_id(grp.get_groep_id());
        }

        d.set_sbnlicentie(txtLicentie.getText());
        d.set_woonplaats(txtWoonplaats.getText());
        d.set_land(txtLand.getText());
        d.set_betaaldatum(DateFunctions.getWidgetDate(dtBetaal));
        d.set_betaalomschrijving(txtBetaalOms.getText());
        // An empty amount is stored as 0.0. Other text goes through Double.parseDouble, which
        // accepts getContent's String.valueOf output such as "12.5".
        if (txtBetaalBedrag.getText().equals("")) {
            d.set_betaalbedrag(0.0);
        } else {
            d.set_betaalbedrag(Double.parseDouble(txtBetaalBedrag.getText()));
        }
        if (butTeamCaptain.getSelection()) {
            d.set_teamcaptain(1);
        } else {
            d.set_teamcaptain(0);
        }

    }

    /**
     * Fills the widgets from d and then sets their enabled state from the status. The category is
     * set before the group so the group text lands in the reloaded list. Later enable calls
     * override earlier ones, so the final group-combo state comes from the last lines.
     */
    public void getContent(TDeelnemer d) {
        txtAchternaam.setText(d.get_achternaam());
        txtVoornaam.setText(d.get_voornaam());
        txtVoorletters.setText(d.get_voorletters());
        txtStraatnaam.setText(d.get_straatnaam());
        // A stored member number "0" is shown as an empty field. The checks treat "" and "0"
        // alike.
        if (d.get_lid_sbnnr().equals("0")) {
            txtLidnr.setText("");
        } else {
            txtLidnr.setText(d.get_lid_sbnnr());
        }
        txtTelefoon.setText(d.get_telefoonnummer());
        txtVoorvoegsel.setText(d.get_tussenvoegsel());
        txtEmail.setText(d.get_email());
        txtIban.setText(d.get_iban());
        txtBic.setText(d.get_bic());
        txtIce.setText(d.get_ice());
        // rekeninghouder
        txtRekeningHouder.setText(d.get_rekeninghouder());
        txtHuisnr.setText(d.get_huisnr());
        txtToevoeging.setText(d.get_huistoev());
        txtLicentie.setText(d.get_sbnlicentie());
        txtRanking.setText(Integer.toString(d.get_startranking()));
        txtPostcode.setText(d.get_postcode());
        txtWoonplaats.setText(d.get_woonplaats());
        txtLand.setText(d.get_land());
        txtMachtigingskenmerk.setText(d.get_machtigingskenmerk());
        txtSamenloopNummer.setText(d.get_samenloopnummer());
        txtEstafetteNummer.setText(d.get_estafettenummer());
        txtStartNummer.setText(d.getStartnummer());
        txtChipcode.setText(d.get_chipcode());
        txtNotitie.setText(d.get_notitie());
        // Late registration is derived from the stored registration date, not from the date
        // widget.
        butExtraKosten.setSelection(RunService.getinstance().isLateInschrijving(d.get_inschrijfdatum()));
        butTeamCaptain.setSelection(d.get_teamcaptain() == 1);

        deelnemerStatus = d.getStatus();
        TRun selRun = TModel.getinstance().getSelRun();
        TCategorie cat = d.getCategorieBijDeelnemer();
        if (cat != null) {
            cmbCat.setText(cat.get_cat_oms());
            // The currency format uses the default locale.
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            txtExtraKosten.setText(nf.format(cat.get_extrakosten()));
            txtExtraKosten.setEnabled(butExtraKosten.getSelection());

            // A group from the model's group map overrides the participant's status with the
            // group's own status. Its start number is shown here but replaced by the participant's
            // own start number a few lines later.
            TGroep groep = TModel.getinstance().getGroepmap().get(d.get_groep_id());
            if (groep != null) {
                cmbGroepNaam.setText(groep.get_groep_oms());
                txtStartNummer.setText(groep.getStartnummer());
                deelnemerStatus = groep.getStatus();
                cmbGroepNaam.setEnabled(deelnemerStatus == 0);
                butTeamCaptain.setEnabled(deelnemerStatus == 0);
            }

            txtStatus.setText(TDeelnemer.getStatusOms(deelnemerStatus));

            txtStartNummer.setText(d.getStartnummer());
            cmbGroepNaam.setEnabled(cat.get_groepsrun());
            labGroepNaam.setEnabled(cat.get_groepsrun());
            butBetaald.setSelection(ClieopService.getinstance().heeftDeelnemerBetaald(d));
        }

        // The start time is shown only for a registered participant with a category, looked up by
        // the participant's start number in the selected run.
        if (d.isIngeschreven() && cat != null) {
            TStartGroep sg = StartgroepService.getinstance().loadStartGroepByStartnummer(selRun, d.getStartnummer());
            if (sg != null) {
                labStartTijd.setText("starttijd: " + DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm"));
            }
        }


        String geslacht = d.getGeslacht();
        // A gender other than "M" or "V" leaves both radio buttons unselected.
        maleButton.setSelection(geslacht.equals("M"));
        femaleButton.setSelection(geslacht.equals("V"));
        Date geboortedatum = d.get_geboortedatum();
        int leeftijd = DateFunctions.getLeeftijdOpPeildatum(geboortedatum, TModel.getinstance().getSelRun().getPeilDatum());
        txtLeeftijd.setText(String.valueOf(leeftijd));

        // A null date leaves the widget at its current value. A new form therefore keeps the
        // widget's initial date.
        if (geboortedatum != null) {
            dateGeboorteDatum.setMonth(DateFunctions.getMonth(geboortedatum));
            dateGeboorteDatum.setDay(DateFunctions.getDay(geboortedatum));
            dateGeboorteDatum.setYear(DateFunctions.getYear(geboortedatum));
        }

        Date inschrijfdatum = d.get_inschrijfdatum();
        if (inschrijfdatum != null) {
            dtInschrijving.setMonth(DateFunctions.getMonth(inschrijfdatum));
            dtInschrijving.setDay(DateFunctions.getDay(inschrijfdatum));
            dtInschrijving.setYear(DateFunctions.getYear(inschrijfdatum));
        }

        Date betaaldatum = d.get_betaaldatum();
        if (betaaldatum != null) {
            dtBetaal.setMonth(DateFunctions.getMonth(betaaldatum));
            dtBetaal.setDay(DateFunctions.getDay(betaaldatum));
            dtBetaal.setYear(DateFunctions.getYear(betaaldatum));
        }
        txtBetaalOms.setText(d.get_betaalomschrijving());
        txtBetaalBedrag.setText(String.valueOf(d.get_betaalbedrag()));
        // Status 0 unlocks sample number, registration date and category. The group combo
        // additionally needs group membership. Start number "0" means none is assigned, which
        // disables Afmelden and Uitschrijven.
        txtSamenloopNummer.setEnabled(deelnemerStatus == 0);
        dtInschrijving.setEnabled(deelnemerStatus == 0);
        cmbCat.setEnabled(deelnemerStatus == 0);
        cmbGroepNaam.setEnabled(d.isGroepsLid() && deelnemerStatus == 0);
        butAfmelden.setEnabled(!d.isGroepsLid() && d.getStatus() == 0 && !d.getStartnummer().equals("0"));
        butVrijgeven.setEnabled(!d.isGroepsLid() && !d.getStartnummer().equals("0"));
    }

    /**
     * Observer callback. It refills the form from the controller and clears the change flag raised
     * by filling it.
     */
    @Override
    public void update(ISubject controler) {
        getContent((TDeelnemer) controler);
        setChanged(false);
    }

    /**
     * Nothing happens when a check fails, and the page stays open. Otherwise super.applyChanges
     * runs first, then setContent writes the widgets into the controller, then it is saved as an
     * update (-1) or an insert (16777225). The page closes after a passing check even in any other
     * state, where nothing is saved.
     */
    @Override
    public void applyChanges() {
        if (checkChanges()) {
            super.applyChanges();
            TDeelnemer deelnemer = (TDeelnemer) getControler();
            setContent(deelnemer);
            switch (getDialogState()) {
                case -1:
                    DeelnemerService.getinstance().saveUpdate(deelnemer);
                    break;
                case 16777225:
                    DeelnemerService.getinstance().saveInsertUnPrepared(deelnemer);
                    break;
            }
            close();
        }
    }

    /**
     * The dialog's result is null when nothing was chosen, and then the form is left alone. A
     * chosen participant's data is copied into the current controller with assignData and shown
     * through getContent.
     */
    private void zoekdeelnemerold() {
        // methode voor een oude deelnemer zonder lidnummer (vroeger non-sbn deelnemers) en bond licentie. deze kan je toch opnieuw gebruiken
        SelectDialogDeelnemer dialog = new SelectDialogDeelnemer(getShell());
        TDeelnemer dln = (TDeelnemer) dialog.open();
        if (dln != null) {
            TDeelnemer d = (TDeelnemer) getControler();
            d.assignData(dln);
            getContent(d);
        }
    }

    /**
     * Attaches the F4 search shortcut to the group and its direct children only. Controls nested
     * deeper, such as the gender radios inside their composite, and controls in the other groups
     * do not get it.
     */
    private void makeKeyAdapters(final Composite parent){
        KeyAdapter ka_f3 = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.keyCode) {
                    case SWT.F4:
                        zoekdeelnemerold();
                        break;
                }
            }
        };
        for (int k=0; k<parent.getChildren().length; k++){
            parent.getChildren()[k].addKeyListener(ka_f3);
        }

        parent.addKeyListener(ka_f3);
    }

    /**
     * Built from the form fields, not the controller: "Jan" + "de" + "Vries" gives "Jan de Vries",
     * and an empty prefix gives "Jan Vries". checkB uses it in its messages.
     */
    public String getNaam() {
        if (txtVoorvoegsel.getText().equals("")) {
            return txtVoornaam.getText() + " " + txtAchternaam.getText();
        } else {
            return txtVoornaam.getText() + " " + txtVoorvoegsel.getText() + " " + txtAchternaam.getText();
        }
    }

    /**
     * Marks a mandatory control by giving its background the application's colour 1.
     */
    public void setVerplicht(Control w) {
        w.setBackground(TApplication.getInstance().getColor(1));
    }

    /**
     * Day registrations get " (DAGINSCHRIJVING)" appended to the inherited title.
     */
    @Override
    public String getTitle(){
        String s = super.getTitle();
        TDeelnemer d = (TDeelnemer) getControler();
        if (d.get_daginschrijving()) {
            s += " (DAGINSCHRIJVING)";
        }
        return s;
    }

    /**
     * Acts only when the controller's status is 0 and it has a start number. After confirmation
     * only the widgets change: the status text becomes code 3's description and a note is
     * appended. The controller is updated only when applyChanges later calls setContent, and
     * Cancel discards the change.
     */
    private void afmeldenDeelnemer(){
        final TDeelnemer d = (TDeelnemer) getControler();
        if (d.getStatus() == 0 && !d.getStartnummer().equals("0")){
            MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
            box.setText(UVP4j.getShell().getText());
            box.setMessage("Wilt u deelnemer " + d.getNaam() + " afmelden ? \r\n" +
                    " \r\n" +
                    "Let op: \r\n" +
                    "Kan alleen ongedaan gemaakt worden door \r\n" +
                    "Uitschrijven en opnieuw startnummer toekennen.");
            int choice = box.open();
            if (choice == SWT.YES){
                txtStartNummer.setText(d.getStartnummer());
                txtStatus.setText(TDeelnemer.getStatusOms(3));
                txtNotitie.setText(txtNotitie.getText() + " - afgemeld in UVP4j.");
            }
        }
    }

    /**
     * No precondition beyond confirmation. It sets the start number to "0" and the status text to
     * code 0's description in the widgets only, and saving makes it permanent.
     */
    private void uitschrijvenDeelnemer(){
        final TDeelnemer d = (TDeelnemer) getControler();
        MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
        box.setText(UVP4j.getShell().getText());
        box.setMessage("Wilt u deelnemer " + d.getNaam() + " uitschrijven voor de wedstrijd ?");
        int choice = box.open();
        if (choice == SWT.YES){
            txtStartNummer.setText("0");
            txtStatus.setText(TDeelnemer.getStatusOms(0));
        }
    }

    // private services
    private DeelnemerService getDeelnemerService() {
        // Returns the shared DeelnemerService instance. checkE uses it to load a group's members.
        return DeelnemerService.getinstance();
    }

    private GroepService getGroepService() {
        // Returns the shared GroepService instance. checkH uses it to find the current captain of
        // a group.
        return GroepService.getinstance();
    }

}
