/*
 * Shows and edits one TCategorie of the selected run in an SWT form, then validates it and saves
 * it through CategorieService. createWidgets_new builds the rows into a six-column group and
 * stores the widgets in fields. getContent, setContent and the checks all read those fields, so it
 * must run first. getContent copies the controller category into the widgets and setContent copies
 * them back. The preset buttons fill the controller from a LicentieType and then call getContent.
 * applyChanges runs checkChanges, calls setContent, saves as an update in dialog state -1 or as an
 * insert in state 16777225, and then either closes the page or loads a fresh category.
 */
package pelnerix.uvp.gui;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.CatCodeListener;
import pelnerix.utils.DateFunctions;
import pelnerix.utils.DecimalListener;
import pelnerix.utils.NumeriekListener;
import pelnerix.uvp.data.AgeCompensationCategorie;
import pelnerix.uvp.data.LicentieType;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.CategorieService;

/**
 * Each editable text field, checkbox and the compensation list calls setChanged(true) when it
 * changes. createWidgets_new and update clear the flag again, so it reflects edits made since the
 * last load.
 */
public class PageCategorieDetail extends AbstractPage {

	/**
	 * Attached to the ID, code and description text widgets as "fieldindex" data, so each of those
	 * widgets can be told apart by that key.
	 */
	private static final int CAT_CAT_ID = 1;
	private static final int CAT_CAT_CODE = 2;
	private static final int CAT_CAT_OMS = 3;

	private final Logger _logger = Logger.getLogger(PageCategorieDetail.class);

	private Text txtCatID;
	private Text txtCatCode;

	private Text txtStartNummerVan;
	private Text txtStartNummerTM;
	private Text txtGroepsAantal;

	/**
	 * Read-only list of AgeCompensationCategorie descriptions. It is enabled only while the relay
	 * (estafette) checkbox is ticked, both in that checkbox's listener and in getContent.
	 */
	private Combo cmbAgeCompensation;

	private Text txtCatOms;
	private Text txtKosten;
	private Text txtExtraKosten;
	private Text txtShirtKleur;

	private Button butLSR;
	private Button butMSR;
	private Button butKSR;
	private Button butJSCA;
	private Button butJSCB;
	private Button butJSCC;
	private Button butVeteranen;
	private Button butOpenNK;
	/**
	 * Ticking it enables txtGroepsAantal, and getContent applies the same rule when a category is
	 * loaded.
	 */
	private Button butGroepsRun;
	private Button butVariabeleGroep;
	private Button butEstafetteGroep;
	private Button butDamesHeren;
	private Button butSkipPresentatie;

	public final static String PAGENAME = "Categorie detail";

	public PageCategorieDetail(IPage parentPage) {
		super(parentPage);
		this.setName(PAGENAME);

	}

	@Override
	public Composite createWidgets_new() {

		final Composite c = new Composite(getRootContainer1(), SWT.NONE);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 1;
		layout2.marginWidth = 10;
		layout2.marginHeight = 10;
		c.setLayout(layout2);

		// Detail gedeelte

		Group detailgroup = new Group(c, SWT.NONE);
		detailgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		// Six columns, and every row below fills exactly six cells, so each row starts on a fresh
		// grid line. For example, row 2 is label (1) + code field (span 3) + preset button (span
		// 2), row 5 is label + check + label + text (1 each) + button (span 2), and rows 8 to 14
		// are label (1) + field (span 5).
		layout.numColumns = 6;
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		detailgroup.setLayout(layout);

		// The rows are added top to bottom in display order. All of them must exist before the
		// visibility lines below, which read the preset buttons these calls create.
		createRegel2(detailgroup);
		createRegel3(detailgroup);
		createRegel4(detailgroup);
		createRegel5(detailgroup);
		createRegel6(detailgroup);
		createRegel7(detailgroup);
		createRegel8(detailgroup);
		createRegel9(detailgroup);
		createRegel10(detailgroup);
		createRegel11(detailgroup);
		createRegel12(detailgroup);
		createRegel13(detailgroup);
				
		createRegel14(detailgroup);

		// onzichtbaar in editmode

		butMSR.setVisible(getDialogState() == 16777225);
		butLSR.setVisible(getDialogState() == 16777225);
		butKSR.setVisible(getDialogState() == 16777225);
		butJSCA.setVisible(getDialogState() == 16777225);
		butJSCB.setVisible(getDialogState() == 16777225);
		butJSCC.setVisible(getDialogState() == 16777225);

		// Aktieknoppen

		OkCancelGroup ocg = new OkCancelGroup(c, null, this);
		ocg.createOkCancelGroup(c);
		this.setOkCancelGroup(ocg);

		// Clears any changed flag raised while building. initContent then writes proposed start
		// numbers into the controller only, not into the widgets.
		setChanged(false);
		initContent();
		return c;

	}

	public void createRegel1(Composite regel) {
		// ========================================================
		// Regel 1.
		// ========================================================

		// Automatische code
		Label labCatId = new Label(regel, SWT.RIGHT);
		labCatId.setText("CategorieID:");
		txtCatID = new Text(regel, SWT.BORDER);
		GridData gdCatID = new GridData();
		gdCatID.widthHint = 100;
		gdCatID.horizontalSpan = 3;
		txtCatID.setLayoutData(gdCatID);
		txtCatID.setData("fieldindex", CAT_CAT_ID);
		addTextListener(txtCatID);
	}

	public void createRegel2(Composite regel) {

		// ========================================================
		// Regel 2.
		// ========================================================

		Label labCatCode = new Label(regel, SWT.RIGHT);
		labCatCode.setText("Code:");
		txtCatCode = new Text(regel, SWT.BORDER);
		GridData gdCatCatCode = new GridData();
		gdCatCatCode.widthHint = 100;
		gdCatCatCode.horizontalSpan = 3;
		txtCatCode.setLayoutData(gdCatCatCode);
		txtCatCode.setData("fieldindex", CAT_CAT_CODE);
		// An SWT.Verify listener can reject or alter each edit before it reaches the field, and
		// the text limit caps the code at 10 characters.
		txtCatCode.addListener(SWT.Verify, new CatCodeListener());
		txtCatCode.setTextLimit(10);
		addTextListener(txtCatCode);

		// Button Licentie LSR

		butLSR = new Button(regel, SWT.NONE);
		butLSR.setText(LicentieType.LSR.getCode());
		butLSR.setToolTipText("Voeg een " + LicentieType.LSR.getCode() + " categorie toe");
		GridData gdLSR = new GridData();
		gdLSR.widthHint = 100;
		gdLSR.horizontalSpan = 2;
		butLSR.setLayoutData(gdLSR);

		// Overwrites the code, description, shirt colour and a fixed set of flags on the current
		// controller with the LSR preset, then shows it through getContent. getContent rewrites
		// every widget from the controller, so anything typed but not yet copied by setContent is
		// replaced. Nothing is saved here; saving happens only in applyChanges.
		butLSR.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				TCategorie c = (TCategorie) getControler();

				c.set_cat_code(LicentieType.LSR.getCode());
				c.set_cat_oms(LicentieType.LSR.getDescription());
				c.set_shirt_kleur(LicentieType.LSR.getShirtkleur());

				c.set_damesheren(true);
				c.set_veteranen(true);
				c.set_open_nk(false);
				c.set_junioren(false);

				c.set_groepsrun(false);
				c.set_variabelegroep(false);
				c.set_estafettegroep(false);
				// Kept as text because the group size travels as a string between the controller
				// and txtGroepsAantal.
				c.set_groepsaantal("0");

				getContent(c);

			}
		});

	}

	public void createRegel3(Composite regel) {

		// ========================================================
		// Regel 3.
		// ========================================================
		// Omschrijving

		Label labCatOms = new Label(regel, SWT.RIGHT);
		labCatOms.setText("Omschrijving:");
		txtCatOms = new Text(regel, SWT.BORDER);
		GridData gdCatCatOms = new GridData();
		gdCatCatOms.widthHint = 300;
		gdCatCatOms.horizontalSpan = 3;
		txtCatOms.setLayoutData(gdCatCatOms);
		txtCatOms.setData("fieldindex", CAT_CAT_OMS);
		txtCatOms.setTextLimit(50);
		addTextListener(txtCatOms);

		// Button Licentie MSR

		butMSR = new Button(regel, SWT.NONE);
		butMSR.setText(LicentieType.MSR.getCode());
		butMSR.setToolTipText("Voeg een " + LicentieType.MSR.getCode() + " categorie toe");
		GridData gdMSR = new GridData();
		gdMSR.widthHint = 100;
		gdMSR.horizontalSpan = 2;
		butMSR.setLayoutData(gdMSR);

		// Same preset pattern as LSR, using the MSR code, description and shirt colour.
		butMSR.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				TCategorie c = (TCategorie) getControler();

				c.set_cat_code(LicentieType.MSR.getCode());
				c.set_cat_oms(LicentieType.MSR.getDescription());
				c.set_shirt_kleur(LicentieType.MSR.getShirtkleur());

				c.set_damesheren(true);
				c.set_veteranen(true);
				c.set_open_nk(false);
				c.set_junioren(false);

				c.set_groepsrun(false);
				c.set_variabelegroep(false);
				c.set_estafettegroep(false);
				c.set_groepsaantal("0");

				getContent(c);

			}
		});

	}

	public void createRegel4(Composite regel) {
		// ========================================================
		// Regel 4.
		// ========================================================
		// Startnummer Van tm

		Label labStartVan = new Label(regel, SWT.RIGHT);
		labStartVan.setText("Startnummer van:");
		txtStartNummerVan = new Text(regel, SWT.BORDER);
		GridData gdStartNummerVan = new GridData();
		gdStartNummerVan.widthHint = 40;
		gdStartNummerVan.horizontalSpan = 1;
		txtStartNummerVan.setLayoutData(gdStartNummerVan);
		addTextListener(txtStartNummerVan);
		txtStartNummerVan.addListener(SWT.Verify, new NumeriekListener());

		Label labStartTM = new Label(regel, SWT.RIGHT);
		labStartTM.setText(" tm: ");
		txtStartNummerTM = new Text(regel, SWT.BORDER);
		GridData gdStartNummerTM = new GridData();
		gdStartNummerTM.widthHint = 40;
		gdStartNummerTM.horizontalSpan = 1;
		txtStartNummerTM.setLayoutData(gdStartNummerTM);
		addTextListener(txtStartNummerTM);
		txtStartNummerTM.addListener(SWT.Verify, new NumeriekListener());

		// Button Licentie KSR

		butKSR = new Button(regel, SWT.NONE);
		butKSR.setText(LicentieType.KSR.getCode());
		butKSR.setToolTipText("Voeg een " + LicentieType.KSR.getCode() + " categorie toe");
		GridData gdKSR = new GridData();
		gdKSR.widthHint = 100;
		gdKSR.horizontalSpan = 2;
		butKSR.setLayoutData(gdKSR);

		// Preset with the KSR values, shown through getContent like the other presets.
		butKSR.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				TCategorie c = (TCategorie) getControler();

				c.set_cat_code(LicentieType.KSR.getCode());
				c.set_cat_oms(LicentieType.KSR.getDescription());
				c.set_shirt_kleur(LicentieType.KSR.getShirtkleur());

				c.set_damesheren(true);
				c.set_veteranen(true);
				c.set_open_nk(false);
				c.set_junioren(false);

				c.set_groepsrun(false);
				c.set_variabelegroep(false);
				c.set_groepsaantal("0");

				getContent(c);

			}
		});

	}

	public void createRegel5(Composite regel) {

		Label labGroepsRun = new Label(regel, SWT.RIGHT);
		labGroepsRun.setText("Groepsrun:");

		butGroepsRun = new Button(regel, SWT.CHECK);
		butGroepsRun.setText("");
		butGroepsRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setChanged(true);
				// getContent repeats this rule on load, because setSelection there fires no
				// selection event that would reach this listener.
				txtGroepsAantal.setEnabled(butGroepsRun.getSelection());

			}
		});

		GridData gdGroepsRun = new GridData();
		gdGroepsRun.widthHint = 30;
		gdGroepsRun.horizontalSpan = 1;
		butGroepsRun.setLayoutData(gdGroepsRun);

		Label labAantal = new Label(regel, SWT.RIGHT);
		labAantal.setText("groepsaantal: ");
		txtGroepsAantal = new Text(regel, SWT.BORDER);
		txtGroepsAantal.setToolTipText("Aantal personen in de groep dat minimaal moet finishen");
		GridData gdGroepsAantal = new GridData();
		gdGroepsAantal.widthHint = 30;
		gdGroepsAantal.horizontalSpan = 1;
		txtGroepsAantal.setLayoutData(gdGroepsAantal);
		addTextListener(txtGroepsAantal);

		// Button Licentie JSRA

		butJSCA = new Button(regel, SWT.NONE);
		butJSCA.setText(LicentieType.JSRA.getCode());
		butJSCA.setToolTipText("Voeg een " + LicentieType.JSRA.getCode() + " categorie toe");

		GridData gdJSCA = new GridData();
		gdJSCA.widthHint = 100;
		gdJSCA.horizontalSpan = 2;
		butJSCA.setLayoutData(gdJSCA);

		// The junior presets (JSRA, JSRB, JSRC) differ from LSR, MSR and KSR by clearing the
		// veterans flag.
		butJSCA.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				TCategorie c = (TCategorie) getControler();

				c.set_cat_code(LicentieType.JSRA.getCode());
				c.set_cat_oms(LicentieType.JSRA.getDescription());
				c.set_shirt_kleur(LicentieType.JSRA.getShirtkleur());

				c.set_damesheren(true);
				c.set_veteranen(false);
				c.set_open_nk(false);
				c.set_junioren(false);

				c.set_groepsrun(false);
				c.set_variabelegroep(false);
				c.set_groepsaantal("0");

				getContent(c);

			}
		});

	}

	public void createRegel6(Composite regel) {

		Label labVariabeleGroep = new Label(regel, SWT.RIGHT);
		labVariabeleGroep.setText("Variabele groep");

		butVariabeleGroep = new Button(regel, SWT.CHECK);
		butVariabeleGroep.setText("");
		butVariabeleGroep.setToolTipText("Als vink aanstaat dan is de groep een groep met variabel aantal personen");
		GridData gdVariabeleGroep = new GridData();
		gdVariabeleGroep.widthHint = 200;
		gdVariabeleGroep.horizontalSpan = 3;
		butVariabeleGroep.setLayoutData(gdVariabeleGroep);

		butVariabeleGroep.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setChanged(true);
			}
		});

		// Button Licentie JSRB

		butJSCB = new Button(regel, SWT.NONE);
		butJSCB.setText(LicentieType.JSRB.getCode());
		butJSCB.setToolTipText(LicentieType.JSRB.getCode());

		GridData gdJSCB = new GridData();
		gdJSCB.widthHint = 100;
		gdJSCB.horizontalSpan = 2;
		butJSCB.setLayoutData(gdJSCB);

		butJSCB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				TCategorie c = (TCategorie) getControler();

				c.set_cat_code(LicentieType.JSRB.getCode());
				c.set_cat_oms(LicentieType.JSRB.getDescription());
				c.set_shirt_kleur(LicentieType.JSRB.getShirtkleur());

				c.set_damesheren(true);
				c.set_veteranen(false);
				c.set_open_nk(false);
				c.set_junioren(false);

				c.set_groepsrun(false);
				c.set_variabelegroep(false);
				c.set_groepsaantal("0");

				getContent(c);

			}
		});

	}

	public void createRegel7(Composite regel) {
		Label labEstafetteGroep = new Label(regel, SWT.RIGHT);
		labEstafetteGroep.setText("Estafette groep");

		butEstafetteGroep = new Button(regel, SWT.CHECK);
		butEstafetteGroep.setText("");
		butEstafetteGroep
				.setToolTipText("Als vink aanstaat dan is de groep een estafette groep ( alleen groepsgrootte = 4 wordt ondersteund !) ");
		GridData gdEstafetteGroep = new GridData();
		gdEstafetteGroep.widthHint = 30;
		gdEstafetteGroep.horizontalSpan = 1;
		butEstafetteGroep.setLayoutData(gdEstafetteGroep);

		butEstafetteGroep.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setChanged(true);
				// The age compensation choice is editable only for relay groups. setContent still
				// stores whatever the list shows even when the list is disabled.
				cmbAgeCompensation.setEnabled(butEstafetteGroep.getSelection());
			}
		});

		Label labAgeCompensation = new Label(regel, SWT.RIGHT);
		labAgeCompensation.setText("Leeftijds compensatie: ");

		cmbAgeCompensation = new Combo(regel, SWT.READ_ONLY);
		cmbAgeCompensation.setVisibleItemCount(20);

		// Needs a selected run at build time, because its date is formatted as dd-MM-yyyy into the
		// tooltip below.
		String peildatum = DateFunctions.formatDate3(TModel.getinstance().getSelRun().get_run_datum(), "dd-MM-yyyy");
		cmbAgeCompensation
				.setToolTipText("Geef hier de leeftijdscompensatie op indien van toepassing.\nDe peildatum is " + peildatum);
		// The items are the descriptions of all AgeCompensationCategorie values in enum order.
		// setContent turns the chosen text back into a value with getByDescription, so the
		// description text is the only link between the list and the enum.
		for (AgeCompensationCategorie val : AgeCompensationCategorie.values()) {
			cmbAgeCompensation.add(val.getDescription());
		}

		GridData gdAgeCompensation = new GridData();
		gdAgeCompensation.widthHint = 260;
		gdAgeCompensation.horizontalSpan = 1;
		cmbAgeCompensation.setLayoutData(gdAgeCompensation);

		cmbAgeCompensation.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setChanged(true);
			}
		});

		// Button Licentie JSRC

		butJSCC = new Button(regel, SWT.NONE);
		butJSCC.setText(LicentieType.JSRC.getCode());
		butJSCC.setToolTipText("Voeg een " + LicentieType.JSRC.getCode() + " categorie toe");

		GridData gdJSCC = new GridData();
		gdJSCC.widthHint = 100;
		gdJSCC.horizontalSpan = 2;
		butJSCC.setLayoutData(gdJSCC);

		butJSCC.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				TCategorie c = (TCategorie) getControler();

				c.set_cat_code(LicentieType.JSRC.getCode());
				c.set_cat_oms(LicentieType.JSRC.getDescription());
				c.set_shirt_kleur(LicentieType.JSRC.getShirtkleur());

				c.set_damesheren(true);
				c.set_veteranen(false);
				c.set_open_nk(false);
				c.set_junioren(false);

				c.set_groepsrun(false);
				c.set_variabelegroep(false);
				c.set_groepsaantal("0");

				getContent(c);

			}
		});

	}

	public void createRegel8(Composite regel) {

		Label labDamesHeren = new Label(regel, SWT.RIGHT);
		labDamesHeren.setText("Dames/Heren:");

		butDamesHeren = new Button(regel, SWT.CHECK);
		butDamesHeren.setText("");
		butDamesHeren.setToolTipText("Als vink aanstaat dan worden de uitslagen uitgesplitst voor dames en heren");
		GridData gdDamesHeren = new GridData();
		gdDamesHeren.widthHint = 200;
		gdDamesHeren.horizontalSpan = 5;
		butDamesHeren.setLayoutData(gdDamesHeren);

		butDamesHeren.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setChanged(true);
			}
		});

	}

	public void createRegel9(Composite regel) {

		Label labVeteranen = new Label(regel, SWT.RIGHT);
		labVeteranen.setText("Veteranen:");

		butVeteranen = new Button(regel, SWT.CHECK);
		butVeteranen.setText("");
		butVeteranen.setToolTipText("Als vink aanstaat dan worden er apart finishlijsten gemaakt voor veteranen");
		GridData gdVeteranen = new GridData();
		gdVeteranen.widthHint = 200;
		gdVeteranen.horizontalSpan = 5;
		butVeteranen.setLayoutData(gdVeteranen);

		butVeteranen.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setChanged(true);
			}
		});

	}

	public void createRegel10(Composite regel) {

		Label labopenNK = new Label(regel, SWT.RIGHT);
		labopenNK.setText("Open NK:");

		butOpenNK = new Button(regel, SWT.CHECK);
		butOpenNK.setText("");
		butOpenNK.setToolTipText("Vink aan indien Open NK ( alleen relevant bij " + LicentieType.KSR.getCode() + ", "
				+ LicentieType.MSR.getCode() + ", " + LicentieType.LSR.getCode() + ", " + LicentieType.JSRA.getCode()
				+ ", " + LicentieType.JSRB.getCode() + ", " + LicentieType.JSRC.getCode() + ")");
		GridData gdOpenNK = new GridData();
		gdOpenNK.widthHint = 200;
		gdOpenNK.horizontalSpan = 5;
		butOpenNK.setLayoutData(gdOpenNK);

		butOpenNK.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setChanged(true);
			}
		});
	}

	public void createRegel11(Composite regel) {

		Label labSkipPresentatie = new Label(regel, SWT.RIGHT);
		labSkipPresentatie.setText("Skip categorie in online presentatie:");

		butSkipPresentatie = new Button(regel, SWT.CHECK);
		butSkipPresentatie.setText("");
		butSkipPresentatie.setToolTipText("Vink aan indien de categorie niet hoeft te worden opgenomen in de realtime finish presentatie ");
		GridData gdSkipPresentatie = new GridData();
		gdSkipPresentatie.widthHint = 200;
		gdSkipPresentatie.horizontalSpan = 5;
		butSkipPresentatie.setLayoutData(gdSkipPresentatie);

		butSkipPresentatie.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setChanged(true);
			}
		});
	}

	public void createRegel12(Composite regel) {

		Label labKosten = new Label(regel, SWT.RIGHT);
		labKosten.setText("Kosten :");

		txtKosten = new Text(regel, SWT.BORDER);
		GridData gdKosten = new GridData();
		gdKosten.widthHint = 80;
		gdKosten.horizontalSpan = 5;
		txtKosten.setLayoutData(gdKosten);
		txtKosten.setToolTipText("Inschrijfkosten per persoon ( of per team voor een vaste groep )");
		addTextListener(txtKosten);
		// The costs are later parsed with Double.parseDouble, which expects a dot decimal such as
		// 12.50. checkKosten reports text it cannot parse, such as 12,50 or abc.
		txtKosten.addListener(SWT.Verify, new DecimalListener());
	}

	public void createRegel13(Composite regel) {

		Label labKosten = new Label(regel, SWT.RIGHT);
		labKosten.setText("Extra Kosten :");

		txtExtraKosten = new Text(regel, SWT.BORDER);
		GridData gdKosten = new GridData();
		gdKosten.widthHint = 80;
		gdKosten.horizontalSpan = 5;
		txtExtraKosten.setLayoutData(gdKosten);
		txtExtraKosten.setToolTipText("Extra kosten per persoon bij na inschrijving ( of per team voor een vaste groep )");
		addTextListener(txtExtraKosten);
		txtExtraKosten.addListener(SWT.Verify, new DecimalListener());
	}

	public void createRegel14(Composite regel) {

		Label labShirtKleur = new Label(regel, SWT.RIGHT);
		labShirtKleur.setText("Shirt kleur :");

		txtShirtKleur = new Text(regel, SWT.BORDER);
		GridData gdShirtKleur = new GridData();
		gdShirtKleur.widthHint = 200;
		gdShirtKleur.horizontalSpan = 5;
		txtShirtKleur.setLayoutData(gdShirtKleur);
		addTextListener(txtShirtKleur);
	}


	/**
	 * Any text change, whether typed or set by getContent, marks the page changed. This is why
	 * update clears the flag after loading.
	 */
	private void addTextListener(Text text) {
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
				setChanged(true);
			}
		});
	}

	@Override
	public void getContent(ISubject controler) {

		// Text.setText fires modify events, so calling this marks the page changed unless the
		// caller resets the flag afterwards, as update does.
		final TCategorie c = (TCategorie) controler;

		txtCatCode.setText(c.get_cat_code());
		txtCatOms.setText(c.get_cat_oms());
		txtStartNummerVan.setText(c.get_startvan());
		txtStartNummerTM.setText(c.get_starttm());
		butVeteranen.setSelection(c.get_veteranen());
		butOpenNK.setSelection(c.get_open_nk());
		butSkipPresentatie.setSelection(c.get_skip_presentatie());

		butDamesHeren.setSelection(c.get_damesheren());
		butGroepsRun.setSelection(c.get_groepsrun());
		butVariabeleGroep.setSelection(c.get_variabelegroep());
		butEstafetteGroep.setSelection(c.get_estafettegroep());
		txtGroepsAantal.setText(c.get_groepsaantal());

		txtKosten.setText(c.getsql_kosten());
		txtExtraKosten.setText(c.getsql_extrakosten());
		txtShirtKleur.setText(c.get_shirt_kleur());

		// The category must carry a non-null compensation value, or getDescription throws. The
		// enabled states set last follow the checkbox selections just loaded above.
		cmbAgeCompensation.setText(c.get_leeftijdcompensatiecategorie().getDescription());
		cmbAgeCompensation.setEnabled(butEstafetteGroep.getSelection());

		txtGroepsAantal.setEnabled(butGroepsRun.getSelection());
	}

	@Override
	public void setContent(ISubject controler) {
		// Intended to run only after the checks pass. The cost parses below throw
		// NumberFormatException on any text that checkKosten would reject.
		final TCategorie c = (TCategorie) controler;

		c.set_cat_code(txtCatCode.getText());
		c.set_cat_oms(txtCatOms.getText());
		c.set_startvan(txtStartNummerVan.getText());
		c.set_starttm(txtStartNummerTM.getText());
		c.set_veteranen(butVeteranen.getSelection());
		c.set_open_nk(butOpenNK.getSelection());
		c.set_skip_presentatie(butSkipPresentatie.getSelection());

		c.set_damesheren(butDamesHeren.getSelection());
		c.set_groepsrun(butGroepsRun.getSelection());
		c.set_variabelegroep(butVariabeleGroep.getSelection());
		c.set_estafettegroep(butEstafetteGroep.getSelection());
		c.set_groepsaantal(txtGroepsAantal.getText());

		c.set_kosten(Double.parseDouble(txtKosten.getText()));
		c.set_extrakosten(Double.parseDouble(txtExtraKosten.getText()));
		c.set_shirt_kleur(txtShirtKleur.getText());

		final AgeCompensationCategorie ageCompensationCategorie = AgeCompensationCategorie
				.getByDescription(cmbAgeCompensation.getText());
		c.set_leeftijdcompensatiecategorie(ageCompensationCategorie);
	}

	@Override
	public void update(ISubject controler) {
		_logger.debug("update pagecategoriedetail");
		getContent(controler);
		// Must come after getContent, because the setText calls there fire the modify listeners
		// that set the changed flag.
		setChanged(false);
		txtCatCode.setFocus();
	}

	@Override
	public void applyChanges() {
		super.applyChanges();

		// Nothing is copied or saved unless every check passes. A failed check has already shown
		// its message and moved the focus.
		if (checkChanges()) {
			TCategorie cat = (TCategorie) getControler();

			// Widgets are copied into the controller only after validation, so a rejected entry
			// leaves the controller as it was.
			setContent(cat);

			// Only -1 and 16777225 can reach this point, because checkChanges returns false for
			// any other dialog state.
			switch (getDialogState()) {

			case -1:
				CategorieService.getinstance().saveUpdate(cat);
				break;

			case 16777225:
				CategorieService.getinstance().saveInsert(cat, false);
				// The page stays open for the next category, whose range checkD compares with
				// this one.
				TModel.getinstance().getCatmap().put(cat.get_cat_id(), cat);
				break;

			}

			TApplication.getInstance().getFooter()
					.setCaption("Categorie " + cat.get_cat_oms() + " is opgeslagen in de database");

			switch (getDialogState()) {

			// Als we de dialog in EDIT mode hadden dan moeten we de dialog
			// opheffen

			case -1:
				close();
				break;

			// Als we de dialog in INSERT mode hadden dan moeten we de dialog
			// legen

			case 16777225:

				// A fresh category for the same selected run replaces the saved one as controller.
				// initContent proposes its start range, and update shows it, clears the changed
				// flag and focuses the code, leaving the form ready for the next insert.
				TCategorie newControler = new TCategorie();
				newControler.set_run_id(TModel.getinstance().getSelRun().get_run_id());
				setControler(newControler);
				initContent();
				update(newControler);

				break;
			}

		}
	}

	/**
	 * The && chain stops at the first failing check, so only one message is shown at a time.
	 * checkB must come before checkC and checkD, because they parse the fields that checkB proves
	 * non-empty. checkE, which looks up the code in the database, runs only in insert mode and
	 * only after the other checks pass.
	 */
	public boolean checkChanges() {

		switch (getDialogState()) {

		// EDIT

		case -1:
			return checkA() && checkB() && checkC() && checkD() && checkKosten();

			// INSERT

		case 16777225:
			return checkA() && checkB() && checkC() && checkD() && checkKosten() && checkE();

		}
		// Any dialog state other than -1 and 16777225 fails validation, so applyChanges copies and
		// saves nothing.
		return false;
	}

	// Check

	public boolean checkA() {
		// Only an empty code is rejected here; a code made of spaces passes this check.
		if (txtCatCode.getText().equals("")) {
			TApplication.getInstance().toonMelding("Categorie code is verplicht.");
			txtCatCode.setFocus();
			return false;
		}

		return true;
	}

	public boolean checkB() {

		// The start field is checked before the end field, so the message and the focus point at
		// the first empty one.
		if (txtStartNummerVan.getText().equals("")) {
			TApplication.getInstance().toonMelding("Startvan is verplicht.");
			txtStartNummerVan.setFocus();
			return false;
		}

		if (txtStartNummerTM.getText().equals("")) {
			TApplication.getInstance().toonMelding("Starttm is verplicht.");
			txtStartNummerTM.setFocus();
			return false;
		}
		return true;
	}

	public boolean checkC() {

		final int v1 = Integer.parseInt(txtStartNummerVan.getText());
		final int t1 = Integer.parseInt(txtStartNummerTM.getText());

		// Equal ends are allowed: 150 to 150 is a one-number range, while 200 to 150 is rejected.
		if (v1 > t1) {
			TApplication.getInstance().toonMelding("Startvan is groter dan starttm.");
			txtStartNummerVan.setFocus();
			return false;
		}

		return true;
	}

	public boolean checkD() {

		TCategorie c2;

		// overlap check dit gaat ongeveer als volgt...
		// voor c1 van en tm
		// voor c2 van en tm

		// 1. c2_van tot tm valt volledig binnen c1 van tot tm
		// 2. c2_van valt binnen c1 van tot tm
		// 3. c2_tm valt binnen c1 van tot tm
		// 4. c1_van tot tm valt volledig binnen c2 van tot tm

		final TCategorie c1 = (TCategorie) getControler();

		// The range comes from the widgets, because setContent has not copied them yet; the
		// controller is used only for its ID.
		final int v1 = Integer.parseInt(txtStartNummerVan.getText());
		final int t1 = Integer.parseInt(txtStartNummerTM.getText());

		int v2;
		int t2;

		// Compared against every category in the model's map. The one with the same ID is skipped,
		// so an edited category does not clash with its own stored range.
		final Collection<TCategorie> catitems = TModel.getinstance().getCatmap().values();
		for (final TCategorie c1item : catitems) {

			// overslaan eigen ID

			c2 = c1item;

			if (!c1.get_cat_id().equals(c2.get_cat_id())) {
				// Stored start numbers of other categories are parsed as ints, so they must be
				// numeric strings.
				v2 = Integer.parseInt(c2.get_startvan());
				t2 = Integer.parseInt(c2.get_starttm());

				// Inclusive ranges [v1,t1] and [v2,t2] share a number exactly when each starts no
				// later than the other ends, and this single test covers all four cases listed
				// above. Example: 101–200 against 200–300 overlaps on 200, while against 201–300
				// it passes because 201 > 200.
				if (v2 <= t1 && t2 >= v1) {
					TApplication.getInstance()
							.toonMelding("Startnummers van deze categorie overlappen met die van een andere categorie");
					txtStartNummerVan.setFocus();
					return false;
				}
			}

		}

		return true;
	}

	public boolean checkE() {
		// check op unieke code

		final TRun selrun = TModel.getinstance().getSelRun();
		// Asks the service for a category with this code in the selected run, and any result means
		// the code is taken. This runs only in insert mode, so an edited category is never flagged
		// as a duplicate of itself.
		final TCategorie hulpcat = CategorieService.getinstance().loadCategorieByCode(selrun.get_run_id(),
				txtCatCode.getText());

		if (hulpcat != null) {
			TApplication.getInstance().toonMelding("Categorie " + txtCatCode.getText() + " komt al voor.");
			txtCatCode.setFocus();
			return false;
		}
		return true;
	}

	private boolean checkKosten() {
		// Both cost fields are tried in order, and the first one that fails to parse gets the
		// focus and the single message.
		for (final Text t : new Text[] { txtKosten, txtExtraKosten }) {
			try {
				Double.parseDouble(t.getText());
			} catch (NumberFormatException e) {
				TApplication.getInstance().toonMelding("Kosten moeten een geldig bedrag zijn.");
				t.setFocus();
				return false;
			}
		}
		return true;
	}

	// -------------------------------------------------------------------------------------

	public void initContent() {

		// Dit stukje geld alleen voor Insert mode bij edit mode zou dit niet
		// moeten kunnen
		if (getDialogState() == 16777225) {
			final TCategorie c = (TCategorie) getControler();

			// A null controller is skipped. The proposal starts right after the highest start
			// number the service reports for the run and spans 100 numbers: a max of 250 gives 251
			// to 350.
			if (c != null) {
				final TRun selrun = TModel.getinstance().getSelRun();
				final int max = CategorieService.getinstance().getMaxStartnummerBijCategorie(selrun);

				c.set_startvan(String.valueOf(max + 1));
				c.set_starttm(String.valueOf(max + 100));
			}
		}
	}

}
