/*
 * An editing page for one group (team) in the selected run, with its category, team name, gender,
 * start number and status. update fills the widgets from the TGroep controller, and the buttons
 * and listeners then edit the fields, mostly on screen only. applyChanges checks the input through
 * checkA to checkF, copies the widgets back into the group with setContent and saves it through
 * GroepService. The _busy flag is set while vulGroepContent fills the widgets, so that filling in
 * the category does not trigger the combo's recalculation of the start number.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TFinishObject;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.StartgroepService;

public class PageGroepNaamDetail extends AbstractPage {
	private final Logger _logger = Logger.getLogger(PageGroepNaamDetail.class);
	private Label _labCategorie;
	private Text txtOmschrijving;
	private Text txtStartNummer;
	private Combo cmbCat;
	private Boolean _busy;
	private Button maleButton;
	private Button femaleButton;
	private Button totalButton;
	private Button butStartNummer;
	private Button butAfmelden;
	private Button butVrijgeven;
	private Label labStartTijd;
	private boolean _groepIsUpdated = false;

	private Text txtStatus;

	private Header _header;

	private IPage _pageDeelnemer;

	public final static String PAGENAME = "Groepnaam detail";

	/**
	 * These values are stored under the "fieldindex" key on the gender radio buttons;
	 * addButtonListener switches on them to pick the gender code.
	 */
	private static final int GRP_GESLACHTM = 1;
	private static final int GRP_GESLACHTV = 2;
	private static final int GRP_GESLACHTT = 3;
	private static final int GRP_VETERANEN = 4;
	private static final int GRP_DNF = 5;

	public PageGroepNaamDetail(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new() {
		// basis container
		Composite container = new Composite(getRootContainer1(), SWT.NULL);
		// The grid here has one column, so the header, the detail group and the OK/Cancel group
		// stack vertically.
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1;
		mainLayout.marginWidth = 10;
		mainLayout.marginHeight = 10;
		container.setLayout(mainLayout);

		_header = new Header("SBN: Detailgegevens bij groep.", container);

		// container voor groepsgegvens
		Group detailgroup = new Group(container, SWT.NULL);
		detailgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		// Each createRegel method fills exactly six cells, so each one forms one row. For example,
		// row 3 is its label plus the M and V buttons (one cell each) plus T spanning three:
		// 1+1+1+3 = 6.
		layout.numColumns = 6;
		detailgroup.setLayout(layout);

		createRegel1(detailgroup);
		createRegel2(detailgroup);
		createRegel3(detailgroup);
		createRegel4(detailgroup);
		createRegel5(detailgroup);

		// groep t.b.v. de ok/Cancel knoppen
		OkCancelGroup ocg = new OkCancelGroup(container, null, this);
		ocg.createOkCancelGroup(container);
		setOkCancelGroup(ocg);

		setChanged(false);
		return container;
	}

	public void createRegel1(Composite regel) {
		// Categorie
		Label labCat = new Label(regel, SWT.RIGHT);
		labCat.setText("categorie");

		cmbCat = new Combo(regel, SWT.READ_ONLY);
		cmbCat.setVisibleItemCount(20);
		// The combo is filled and the first entry is selected before addComboListener is attached.
		ToonCatsOpCombo(cmbCat);
		cmbCat.select(0);

		GridData gdCat = new GridData();
		gdCat.widthHint = 200;
		gdCat.horizontalSpan = 5;
		cmbCat.setLayoutData(gdCat);

		addComboListener(cmbCat);
	}

	public void createRegel2(Composite regel) {
		// Omschrijving
		Label labCatOms = new Label(regel, SWT.RIGHT);
		labCatOms.setText("Team naam:");

		txtOmschrijving = new Text(regel, SWT.BORDER);
		txtOmschrijving.setTextLimit(50);
		GridData gdOmschrijving = new GridData();
		gdOmschrijving.widthHint = 200;
		gdOmschrijving.horizontalSpan = 5;
		txtOmschrijving.setLayoutData(gdOmschrijving);
		addTextListener(txtOmschrijving);
	}

	public void createRegel3(Composite regel) {
		// Geslacht
		Label labGeslacht = new Label(regel, SWT.RIGHT);
		labGeslacht.setText("Geslacht:");

		maleButton = new Button(regel, SWT.RADIO);
		femaleButton = new Button(regel, SWT.RADIO);
		totalButton = new Button(regel, SWT.RADIO);
		maleButton.setText("M");
		maleButton.setData("fieldindex", Integer.valueOf(GRP_GESLACHTM));
		maleButton.setToolTipText("De groep is een mannengroep");
		femaleButton.setText("V");
		femaleButton.setData("fieldindex", Integer.valueOf(GRP_GESLACHTV));
		femaleButton.setToolTipText("De groep is een vrouwengroep");
		totalButton.setText("T");
		totalButton.setData("fieldindex", Integer.valueOf(GRP_GESLACHTT));
		// The T button spans three cells, which completes the six-column row.
		totalButton
				.setToolTipText("Maak geen onderscheid tussen dames en heren groepen");

		GridData gdTotal = new GridData();
		gdTotal.widthHint = 100;
		gdTotal.horizontalSpan = 3;
		totalButton.setLayoutData(gdTotal);

		addButtonListener(maleButton);
		addButtonListener(femaleButton);
		addButtonListener(totalButton);
	}

	public void createRegel4(Composite regel) {
		// Startnummer
		Label labStartVan = new Label(regel, SWT.RIGHT);
		labStartVan.setText("Startnummer van:");
		txtStartNummer = new Text(regel, SWT.BORDER);
		GridData gdStartNummer = new GridData();
		gdStartNummer.widthHint = 30;
		gdStartNummer.horizontalSpan = 1;
		txtStartNummer.setLayoutData(gdStartNummer);
		addTextListener(txtStartNummer);

		this.butStartNummer = new Button(regel, SWT.NONE);
		butStartNummer.setText("...");
		butStartNummer.setToolTipText("Toewijzen startnummer");
		butStartNummer.setFont(null);
		GridData gdToewijzenStartNummer = new GridData();
		gdToewijzenStartNummer.widthHint = 40;
		gdToewijzenStartNummer.horizontalSpan = 1;
		butStartNummer.setLayoutData(gdToewijzenStartNummer);
		butStartNummer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				toewijzenStartNummer();
			}
		});

		this.labStartTijd = new Label(regel, SWT.RIGHT);
		GridData gdStartTijd = new GridData();
		// The start-time label spans the last three cells of the row, after the label, the text
		// field and the "..." button.
		gdStartTijd.horizontalSpan = 3;
		labStartTijd.setLayoutData(gdStartTijd);

	}

	public void createRegel5(Composite regel) {
		// Status
		Label labStatus = new Label(regel, SWT.RIGHT);
		labStatus.setText("Status groep:");
		GridData gdStatus = new GridData();
		gdStatus.widthHint = 100;
		// This GridData is assigned to txtStatus, so the status field spans three cells; with the
		// label and two buttons the row totals six.
		gdStatus.horizontalSpan = 3;
		txtStatus = new Text(regel, SWT.BORDER);
		txtStatus.setLayoutData(gdStatus);
		// The status is never typed in. It changes only through the Afmelden, Uitschrijven and
		// start-number buttons, and setContent maps its text back to a code.
		txtStatus.setEnabled(false);

		// button Afmelden
		butAfmelden = new Button(regel, SWT.NONE);
		butAfmelden.setText("Afmelden");
		butAfmelden.setToolTipText("Meld groep af voor de wedstrijd.");
		butAfmelden.setFont(null);
		GridData gdAfmelden = new GridData();
		gdAfmelden.widthHint = 100;
		gdAfmelden.horizontalSpan = 1;
		butAfmelden
				.setEnabled(getDialogState() != 16777225);
		butAfmelden.setLayoutData(gdAfmelden);
		butAfmelden.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				afmeldenGroep();
			}
		});

		// button Vrijgeven startnummer
		butVrijgeven = new Button(regel, SWT.NONE);
		butVrijgeven.setText("Uitschrijven");
		butVrijgeven
				.setToolTipText("Schrijf groep uit voor wedstrijd en geef het startnummer weer vrij.");
		butVrijgeven.setFont(null);
		GridData gdVrijgeven = new GridData();
		gdVrijgeven.widthHint = 100;
		gdVrijgeven.horizontalSpan = 1;
		butVrijgeven.setLayoutData(gdVrijgeven);
		butVrijgeven.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				uitschrijvenGroep();
			}
		});

	}

	public void uitschrijvenGroep() {
		// Only the text fields change here: start number "0" and the status text for code 0. The
		// group itself is updated when applyChanges calls setContent.
		TGroep g = (TGroep) getControler();
		// zet startnummer op 0 en de status op 0

		MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING
				| SWT.YES | SWT.NO);
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Wilt u groep " + g.getNaam()
				+ " uitschrijven voor de wedsrijd ?");
		int choice = box.open();
		if (choice == SWT.YES) {
			txtStartNummer.setText("0");
			txtStatus.setText(TDeelnemer.getStatusOms(0));
		}
	}

	public void afmeldenGroep() {
		// zet status op 3 (afgemeld)
		TGroep g = (TGroep) getControler();
		// The group can be withdrawn only while its status is 0 and it holds a start number other
		// than "0". Otherwise the button does nothing.
		if (g.getStatus() == 0) {
			if (!g.getStartnummer().equals("0")) {
				MessageBox box = new MessageBox(UVP4j.getShell(),
						SWT.ICON_WARNING | SWT.YES | SWT.NO);
				box.setText(UVP4j.getShell().getText());
				box.setMessage("Wilt u groep " + g.getNaam() + " afmelden ?");
				int choice = box.open();
				if (choice == SWT.YES) {
					// The start number is kept and only the status text changes, to the
					// description of code 3. As with the other buttons, this is saved only by
					// applyChanges.
					txtStartNummer.setText(g.getStartnummer());
					txtStatus.setText(TDeelnemer.getStatusOms(3));
				}
			}
		}
	}

	private void addTextListener(Text text) {
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Any edit marks the page as changed, including edits made by code during
				// vulGroepContent. This is why update resets the flag afterwards.
				setChanged(true);

			}
		});
	}

	public void vulGroepContent(TGroep groep) {
		// Setting _busy stops the combo listener from recalculating the start number and setting
		// the changed flag while cmbCat.setText runs.
		_busy = true;
		labStartTijd.setText("");
		TCategorie cat = groep.getCategorieBijGroep();
		TRun selRun = TModel.getinstance().getSelRun();

		if (cat != null) {
			cmbCat.setText(cat.get_cat_oms());
			// The category's get_damesheren flag decides the gender choice: when it is true, M and
			// V are available and T is not; when it is false, only T is. Without a category, only
			// T is enabled.
			maleButton.setEnabled(cat.get_damesheren());
			femaleButton.setEnabled(cat.get_damesheren());
			totalButton.setEnabled(!cat.get_damesheren());

			if (groep.isIngeschreven()) {
				if (cat != null) {
					StartgroepService svc = StartgroepService.getinstance();
					TStartGroep sg = svc.loadStartGroepByStartnummer(selRun,
							groep.getStartnummer());
					// The start time is shown only when a start group exists for this start number
					// in the selected run. Otherwise the label stays empty, because it was cleared
					// above.
					if (sg != null) {
						labStartTijd.setText("starttijd: "
								+ DateFunctions.formatDate3(sg.get_starttijd(),
										"HH:mm"));
					}
				}
			}
		} else {
			maleButton.setEnabled(false);
			femaleButton.setEnabled(false);
			totalButton.setEnabled(true);
		}

		txtOmschrijving.setText(groep.get_groep_oms());
		txtStartNummer.setText(groep.getStartnummer());
		txtStatus.setText(TDeelnemer.getStatusOms(groep.getStatus()));

		String geslacht = groep.getGeslacht();
		// The radio buttons are selected by exact match on "M", "V" or "T". Any other value leaves
		// all three unselected.
		maleButton.setSelection(geslacht.equals("M"));
		femaleButton.setSelection(geslacht.equals("V"));
		totalButton.setSelection(geslacht.equals("T"));

		butAfmelden.setEnabled(groep.getStatus() == 0
				&& !groep.getStartnummer().equals("0"));
		butVrijgeven.setEnabled(!groep.getStartnummer().equals("0"));
		// The start number, the number picker and the category can be edited only while the status
		// is 0.
		txtStartNummer.setEnabled(groep.getStatus() == 0);
		butStartNummer.setEnabled(groep.getStatus() == 0);
		cmbCat.setEnabled(groep.getStatus() == 0);
		_busy = false;
	}

	@Override
	public void setContent(ISubject controler) {
		TGroep grp = (TGroep) controler;
		grp.set_groep_oms(txtOmschrijving.getText());
		grp.setStartnummer(txtStartNummer.getText());
		// The status code is derived back from the displayed description, so the status buttons
		// only have to change the text.
		grp.setStatus(TDeelnemer.getStatusCode(txtStatus.getText()));
		if (grp.getStatus() == 0) {
			// als groep vrijgegeven wordt dan moeten alle deelnemers opnieuw
			// gefinished kunnen worden deze moet dus opnieuw naar status 0
			// vrijgegeven worden
			grp.setFinishtijd(null);
			// Clearing the finish time, run time and correction resets the group's result. The
			// members of the group are loaded from the model and reset the same way.
			grp.setLooptijd(null);
			grp.setFinishTijdCorrectie(null);

			List<TDeelnemer> deelnemersInGroep = TModel.getinstance()
					.getDeelnemerListBijGroep(grp);
			grp.setDeelnemers(deelnemersInGroep);
			for (TDeelnemer d : deelnemersInGroep) {
				d.setFinishtijd(null);
				d.setLooptijd(null);
				d.setFinishTijdCorrectie(null);
			}
		}

		// The category is looked up through the combo data keyed by its description. When nothing
		// matches, the group keeps its current category id.
		TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
		if (cat != null)
			grp.setCatid(cat.get_cat_id());
	}

	@Override
	public void update(ISubject controler) {
		_logger.debug("update pagegroepnaamdetail");
		TGroep grp = (TGroep) controler;
		vulGroepContent(grp);
		// vulStartNummer runs after vulGroepContent. In the state 16777225, or when the category
		// differs from the stored one, it replaces the loaded number with a new proposal.
		vulStartNummer();

		// Only in state -1 is the changed flag reset, clearing the flag that the text listeners
		// set while the fields were filled.
		if (getDialogState() == -1)
			setChanged(false);

		txtOmschrijving.setFocus();
		_header.setCaption("SBN: Detailgegevens bij startgroep: "
				+ grp.get_groep_oms());
	}

	@Override
	public void applyChanges() {
		super.applyChanges();
		TGroep grp = (TGroep) getControler();
		// Nothing is copied or saved unless every check passes. The first failing check shows its
		// message and stops the rest.
		if (checkChanges()) {
			setContent(grp);

			switch (getDialogState()) {
			case -1:
				GroepService.getinstance().saveUpdate(grp);
				// In state -1, the group's finish data is saved as well, so the times cleared by
				// setContent for status 0 are also stored.
				GroepService.getinstance().saveUpdateFinishInfo(grp);
				_groepIsUpdated = true;
				break;
			case 16777225:
				GroepService.getinstance().saveInsert(grp, false);
				break;
			}

			TApplication
					.getInstance()
					.getFooter()
					.setCaption(
							"Groepnaam " + grp.get_groep_oms()
									+ " is opgeslagen in de database");

			switch (getDialogState()) {
			case -1:
				// Terug naar de vorige page
				_pageDeelnemer = getParentPage().getParentPage();
				_pageDeelnemer.show();
				this.close();
				break;
			case 16777225:
				TRun selrun = TModel.getinstance().getSelRun();
				// After an insert, a fresh group is attached to the selected run and the form is
				// refilled, ready for the next entry.
				TGroep newControler = new TGroep();
				newControler.set_run_id(selrun.get_run_id());
				setControler(newControler);
				update(newControler);
				break;
			}
		}
	}

	public boolean checkChanges() {
		// The short-circuit order matters: checkD and checkF read the category without a null
		// check, so they rely on checkA having confirmed that a category is chosen.
		return (checkA() && checkB() && checkC() && checkD() && checkE() && checkF());
	}

	public boolean checkA() {
		TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
		if (cat == null) {
			TApplication.getInstance().toonMelding("Categorie is verplicht.");
			cmbCat.setFocus();
			return false;
		}
		return true;
	}

	public boolean checkB() {
		if (txtOmschrijving.getText().equals("")) {
			TApplication.getInstance().toonMelding("Teamnaam is verplicht.");
			txtOmschrijving.setFocus();
			return false;
		}
		return true;
	}

	public boolean checkC() {
		if (txtStartNummer.getText().equals("")
				&& !txtStartNummer.getText().equals("0")) {
			TApplication.getInstance()
					.toonMelding("Startnummer is verplicht.");
			txtStartNummer.setFocus();
			return false;
		}
		return true;
	}

	public boolean checkD() {
		// check of het startnummer binnen het bereik van de categorie valt
		TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
		int startnummer;
		try {
			// The number must parse as an integer; an empty or non-numeric text fails here with a
			// message.
			startnummer = Integer.parseInt(txtStartNummer.getText());
		} catch (NumberFormatException e) {
			TApplication.getInstance().toonMelding(
					"Startnummer moet een getal zijn.");
			txtStartNummer.setFocus();
			return false;
		}

		if (startnummer == 0)
			return true; // op 0 wordt niet gechecked

		// The category bounds are stored as strings and parsed here. For example, a range of "100"
		// to "199" accepts 150 and rejects 200 with a message showing "[ 100 - 199 ]".
		int startVan = Integer.parseInt(cat.get_startvan());
		int startTm = Integer.parseInt(cat.get_starttm());

		if (startnummer >= startVan && startnummer <= startTm)
			return true;

		TApplication.getInstance().toonMelding(
				"Startnummer van de groep valt buiten het bereik van de categorie: [ "
						+ cat.get_startvan() + " - " + cat.get_starttm() + " ]");
		txtStartNummer.setFocus();
		return false;
	}

	public boolean checkE() {
		boolean res = true;

		TRun selrun = TModel.getinstance().getSelRun();
		TGroep groepNew = new TGroep();
		groepNew.set_groep_oms(txtOmschrijving.getText());

		TGroep groepOud = (TGroep) getControler();
		// The name is checked for uniqueness only when it differs from the controller's current
		// name, so saving an unchanged group does not find itself.
		if (!groepOud.get_groep_oms().equals(txtOmschrijving.getText()))
			try {
				if (GroepService.getinstance().groepBestaat(selrun, groepNew)) {
					TApplication
							.getInstance()
							.toonMelding(
									"Teamnaam " + groepNew.get_groep_oms()
											+ " bestaat al.");
					res = false;
				}
			} catch (IllegalStateException e) {
				TApplication.getInstance().toonMelding(e.getMessage());
				res = false;
			}

		return res;
	}

	public boolean checkF() {
		// als de startnummer 0 bevat dan mag die altijd gebruikt worden.
		if (!txtStartNummer.getText().equals("0")) {
			TRun selrun = TModel.getinstance().getSelRun();

			TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
			TGroep groepOud = (TGroep) getControler();

			if (cat.get_groepsrun()) {
				// check of het startnummer bezet is.
				TGroep groepBezet = GroepService.getinstance()
						.loadGroepBijStartnummer(selrun, txtStartNummer.getText());
				if (groepBezet != null) {
					// A start number already held by a group passes only when that group has the
					// same id as the one being edited.
					if (!groepBezet.get_groep_id().equals(
							groepOud.get_groep_id())) {
						TApplication.getInstance().toonMelding(
								"Startnummer is al bezet.");
						txtStartNummer.setFocus();
						return false;
					}
				}
			}
		}
		return true;
	}

	public void vulStartNummer() {
		// vul de default vrije start nummer
		TGroep groepOud = (TGroep) getControler();
		TRun selrun = TModel.getinstance().getSelRun();

		if (cmbCat.getItemCount() > 0) {
			TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());

			// haal het max startnummer bij de categorie.
			if (getDialogState() == 16777225
					|| !cat.get_cat_id().equals(groepOud.getCatid())) {
				int startnummer = GroepService.getinstance()
						.getMaxStartnummerBijCategorie(selrun, cat);
				txtStartNummer.setText(Integer.toString(startnummer + 1));
			} else {
				txtStartNummer.setText(groepOud.getStartnummer());
			}
		}
	}

	public void ToonCatsOpCombo(Combo combo) {
		combo.removeAll();
		Map<String, TCategorie> cats = TModel.getinstance().getCatmap();
		List<TCategorie> catlist = new ArrayList<TCategorie>(cats.values());

		for (TCategorie cat : catlist) {
			// toon alleen de groepscategorieen op het scherm
			if (cat.get_groepsrun()) {
				combo.add(cat.get_cat_oms());
				// Each category is stored as combo data under its description, and every lookup on
				// this page uses cmbCat.getData(cmbCat.getText()). If two categories share a
				// description, the later one replaces the earlier one under that key.
				combo.setData(cat.get_cat_oms(), cat);
			}
		}
		combo.redraw();
	}

	private void addComboListener(Combo combo) {
		combo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Changes made by code while _busy is true are ignored; a category chosen by the
				// user triggers a new proposed start number.
				if (!_busy) {
					vulStartNummer();
					setChanged(true);
				}
			}
		});
	}

	private void addButtonListener(final Button button) {
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Unlike the other fields, the gender is written straight into the controller
				// group when a radio button is selected, not through setContent.
				TGroep g = (TGroep) getControler();
				Integer fieldindex = (Integer) button.getData("fieldindex");
				switch (fieldindex.intValue()) {
				case GRP_GESLACHTM:
					g.setGeslacht("M");
					break;
				case GRP_GESLACHTV:
					g.setGeslacht("V");
					break;
				case GRP_GESLACHTT:
					g.setGeslacht("T");
					break;
				}
				setChanged(true);

			}
		});
	}

	public void toewijzenStartNummer() {
		TGroep groep = (TGroep) getControler();
		// filter de startnummers naar categorie
		TCategorie cat = (TCategorie) cmbCat.getData(cmbCat.getText());
		if (cat == null) {
			TApplication
					.getInstance()
					.toonMelding(
							"Vul eerst de categorie in alvorens een startnummer toe te kennen.");
		} else {

			// The helper group carries only the category and run ids, which
			// SelectDialogStartNummer receives to filter its list of start numbers.
			TGroep hulpGroep = new TGroep();
			hulpGroep.setCatid(cat.get_cat_id());
			hulpGroep.set_run_id(groep.get_run_id());

			// open de popup
			SelectDialogStartNummer dialog = new SelectDialogStartNummer(
					getShell(), hulpGroep);
			TFinishObject gekozen = (TFinishObject) dialog.open();
			if (gekozen != null) {
				// A chosen number is applied only when the chosen object reports itself as
				// registered. Its status text is then set to code 0, and the start time comes from
				// the matching start group, if one exists.
				if (gekozen.isIngeschreven()) {
					txtStartNummer.setText(gekozen.getStartnummer());
					txtStatus.setText(TDeelnemer.getStatusOms(0));

					TRun selRun = TModel.getinstance().getSelRun();
					StartgroepService svc = StartgroepService.getinstance();
					TStartGroep sg = svc.loadStartGroepByStartnummer(selRun,
							gekozen.getStartnummer());
					if (sg != null) {
						labStartTijd.setText("starttijd: "
								+ DateFunctions
										.formatDate3(sg.get_starttijd(), "HH:mm"));
					}
				}
			}
		}
	}
}
