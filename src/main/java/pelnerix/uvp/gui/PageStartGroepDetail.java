/*
 * Edits one start group in a modal dialog: its category, description, start-number range and start
 * time. In insert mode the category combo is enabled, and picking a category fills in defaults
 * through initContent and then pushes them to the widgets with getContent. The _busy flag keeps
 * the combo listener from reacting while getContent sets the combo text itself. On OK,
 * applyChanges runs a chain of checks, copies the widgets into the controller with setContent,
 * saves it as an update or an insert according to the dialog state, and closes. Any text or time
 * edit marks the page as changed.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.Date;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.StartgroepService;

public class PageStartGroepDetail extends AbstractPage {

	private final Logger _logger = Logger.getLogger(PageStartGroepDetail.class);

	//detailvelden invulling
	private Text txtOmschrijving;
	private Text txtStartNummerVan;
	private Text txtStartNummerTM;
	private DateTime dtStartTijd;
	private Combo _cmbCat;
	
	/**
	 * Set to true only while getContent writes the widgets, so the combo listener can tell
	 * programmatic changes from user changes.
	 */
	private Boolean _busy;
	
	private Header _header;
	private IPage _pageDeelnemer;

	public static final String PAGENAME = "Startgroep detail";

	public PageStartGroepDetail(IPage parentPage) {
		super(parentPage);
		

		setName(PAGENAME);

	}

	@Override
	public Composite createWidgets_new() {

		Composite c = new Composite(getRootContainer1(), SWT.NULL);

		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 1;
		layout2.marginWidth = 10;
		layout2.marginHeight = 10;
		c.setLayout(layout2);
		
		_header = new Header("SBN: Detailgegevens bij startgroep.", c);
		
		Group detailgroup = new Group(c, SWT.NONE);
		detailgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		// Four columns: each label takes one cell and its field spans three, except the
		// start-number row, which puts two label/field pairs side by side.
		layout.numColumns = 4;
		detailgroup.setLayout(layout);

		createRegel1(detailgroup);
		createRegel2(detailgroup);
		createRegel3(detailgroup);
		createRegel4(detailgroup);


		OkCancelGroup ocg = new OkCancelGroup(c, null, this);
		ocg.createOkCancelGroup(c);
		setOkCancelGroup(ocg);

		setChanged(false);

		return c;

	}

	public void createRegel1(Composite regel) {
		// Categorie
		Label labCat = new Label(regel, SWT.RIGHT);
		labCat.setText("categorie");
		_cmbCat = new Combo(regel, SWT.READ_ONLY);
		_cmbCat.setVisibleItemCount(20);
		GridData gdCat = new GridData();
		gdCat.widthHint = 200;
		gdCat.horizontalSpan = 3;
		_cmbCat.setLayoutData(gdCat);
		// The category can be chosen only when inserting, so an existing group cannot move to
		// another category here.
		_cmbCat.setEnabled(getDialogState() == SWT.INSERT);

		ToonCatsOpCombo(_cmbCat);
		addComboListener(_cmbCat);
	}

	public void createRegel2(Composite regel) {
		// Omschrijving
		Label labCatOms = new Label(regel, SWT.RIGHT);
		labCatOms.setText("Omschrijving:");
		txtOmschrijving = new Text(regel, SWT.BORDER);
		GridData gdOmschrijving = new GridData();
		gdOmschrijving.widthHint = 200;
		gdOmschrijving.horizontalSpan = 3;
		txtOmschrijving.setLayoutData(gdOmschrijving);

		addTextListener(txtOmschrijving);
		
	}

	public void createRegel3(Composite regel) {
		// Startnummer van
		Label labStartVan = new Label(regel, SWT.RIGHT);
		labStartVan.setText("Startnummer van:");
		txtStartNummerVan = new Text(regel, SWT.BORDER);
		GridData gdStartNummerVan = new GridData();
		gdStartNummerVan.widthHint = 40;
		gdStartNummerVan.horizontalSpan = 1;
		txtStartNummerVan.setLayoutData(gdStartNummerVan);
		addTextListener(txtStartNummerVan);

		// tot.m. wedstrijdnummers
		Label labStartTM = new Label(regel, SWT.RIGHT);
		labStartTM.setText(" tm: ");
		txtStartNummerTM = new Text(regel, SWT.BORDER);
		GridData gdStartNummerTM = new GridData();
		gdStartNummerTM.widthHint = 40;
		gdStartNummerTM.horizontalSpan = 1;
		txtStartNummerTM.setLayoutData(gdStartNummerTM);
		addTextListener(txtStartNummerTM);
	}

	public void createRegel4(Composite regel) {
		// Tijd
		Label labStartTijd = new Label(regel, SWT.RIGHT);
		labStartTijd.setText("Starttijd:");
		GridData gdStartTijd = new GridData();
		gdStartTijd.widthHint = 100;
		gdStartTijd.horizontalSpan = 3;
		dtStartTijd = new DateTime (regel, SWT.TIME | SWT.SHORT | SWT.BORDER);
		dtStartTijd.setLayoutData(gdStartTijd);

		addDateTimeListener(dtStartTijd);
	}

	private void addTextListener(Text text) {
		// Add listener to new widget:
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setChanged(true);
			}
		});
	}

	
	private void addDateTimeListener(DateTime d) {
		// Add listener to new widget:
		d.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {   
						setChanged(true);
					}
				});
	}
	
	@Override
	public void getContent(ISubject controler) {
		// Raises _busy first, because _cmbCat.setText below fires the combo's modify listener,
		// which would otherwise run initContent again.
		_busy = true;
		
		TStartGroep sg = (TStartGroep) controler;
		
		TCategorie cat = sg.getCategorieBijStartgroep();
		
		// A group without a category leaves the combo as it is, which is the case for a fresh
		// insert.
		if (cat != null) {
			_cmbCat.setText(cat.get_cat_oms());
		}
		
		txtOmschrijving.setText(sg.get_omschrijving());
		txtStartNummerVan.setText(sg.get_startvan());
		txtStartNummerTM.setText(sg.get_starttm());
		
		Date d = sg.get_starttijd();
		
		// Only the hour and minute of the stored start time are shown; seconds are forced to 0.
		if (d != null) {
			dtStartTijd.setHours(DateFunctions.getHours(d));
			dtStartTijd.setMinutes(DateFunctions.getMinutes(d));
			dtStartTijd.setSeconds(0);
		}
		
		_busy = false;
	}

	@Override
	public void setContent(ISubject controler) {
		TStartGroep c = (TStartGroep) controler;

		c.set_omschrijving(txtOmschrijving.getText());
		c.set_startvan(txtStartNummerVan.getText());
		c.set_starttm(txtStartNummerTM.getText());
		
		// The combo text is the lookup key set in ToonCatsOpCombo; if nothing matches, the group
		// keeps its earlier category id.
		TCategorie cat = (TCategorie)_cmbCat.getData(_cmbCat.getText());
		
		if (cat != null) {
			c.set_cat_id(cat.get_cat_id());
		}
		
		// The start time is always overwritten from the widget, even when the user never touched
		// it.
		Date d = DateFunctions.getWidgetDate(dtStartTijd);
		c.set_starttijd(d);
		
	}

	@Override
	public void update(ISubject controler) {
		_logger.debug("update pagestartgroepdetail");
		// getContent calls setText on the text fields, which fires their modify listeners and
		// marks the page changed.
		getContent(controler);
		
		TStartGroep sg = (TStartGroep) getControler();
		_header.setCaption("SBN: Detailgegevens bij startgroep: "+sg.get_omschrijving());
		
		// So in edit mode the flag is cleared again, leaving the page unchanged until the user
		// really edits something.
		if (getDialogState() == -1)
			setChanged(false); //bij wijzigen mag er nog niks veranderd zijn
	
	}

	@Override
	public void applyChanges() {
		super.applyChanges();
		TStartGroep c = (TStartGroep) getControler();

		// Nothing is copied into the controller or saved unless every check passes; on failure the
		// dialog stays open with a message shown.
		if (checkChanges()) {
			setContent(c);

			// Edit mode (-1) saves an update and insert mode saves an insert; any other state
			// saves nothing but still closes.
			switch (getDialogState()) {
			case -1:
				StartgroepService.getinstance().saveUpdate(c);
				break;
			case SWT.INSERT:
				StartgroepService.getinstance().saveInsert(c,false);
				break;
			default:
				break;
			}

			close();
		}

	}

	/**
	 * Each description is both the shown item and the key under which its TCategorie is stored. If
	 * two categories share a description, the key maps to the later one.
	 */
	public void ToonCatsOpCombo(Combo combo1) {
		combo1.removeAll();
		Map<String, TCategorie> cats = TModel.getinstance().getCatmap();
		List<TCategorie> catlist = new ArrayList<TCategorie>(cats.values());
		for (TCategorie cat : catlist) {
			combo1.add(cat.get_cat_oms());
			combo1.setData(cat.get_cat_oms(), cat);
		}
		combo1.redraw();
	}
	
	public boolean checkChanges() {
		// The && chain stops at the first failure, and the order matters. checkA guarantees a
		// category and checkC guarantees numeric fields before checkD and checkE parse them
		// without a try.
		return checkA() && checkB() && checkC() && checkD() && checkE();
	}
	
	/*
	 * controleer inhoud detailscherm startgroep
	 */
	public boolean checkA() {
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		if (cat == null) {
			TApplication.getInstance().toonMelding("Categorie is verplicht.");
			return false;
		}
		
		return true;
	}
	
	public boolean checkB() {
		if (txtStartNummerVan.getText().equals("")) {
			TApplication.getInstance().toonMelding("Startvan is verplicht.");
			return false;
		}

		if (txtStartNummerTM.getText().equals("")) {
			TApplication.getInstance().toonMelding("Starttm is verplicht.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * For example, "abc" in either field gives the numeric message, and 50 to 20 is rejected
	 * because the start is greater than the end.
	 */
	public boolean checkC() {
		int v1;
		int t1;
		try {
			v1 = Integer.parseInt(txtStartNummerVan.getText());
			t1 = Integer.parseInt(txtStartNummerTM.getText());
		} catch (NumberFormatException e) {
			TApplication.getInstance().toonMelding("Startvan en starttm moeten numeriek zijn.");
			return false;
		}
		
		if (v1 > t1) {
			TApplication.getInstance().toonMelding("Startvan is groter dan starttm.");
			return false;
		}
		
		return true;
	}
	
	public boolean checkD() {
		TStartGroep c1 = (TStartGroep) getControler();
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		int v1 = Integer.parseInt(txtStartNummerVan.getText());
		int t1 = Integer.parseInt(txtStartNummerTM.getText());
		
		// Compares against all groups of the chosen category as the service loads them, skipping
		// the one being edited by id.
		List<TStartGroep> sglist = StartgroepService.getinstance().loadStartGroepenBijCat(cat);
		for (TStartGroep sg : sglist) {
			//controleer niet op eigen group
			if (!sg.get_startgroep_id().equals(c1.get_startgroep_id())) {
				//check of van / tm overlapt
				int v2 = Integer.parseInt(sg.get_startvan());
				int t2 = Integer.parseInt(sg.get_starttm());

				// Another group conflicts when the two ranges share a number. For example, new
				// 10-30 against existing 25-40 is rejected, and so is new 30-40 against 26-50.
				if (v2 <= t1 && t2 >= v1) {
					TApplication.getInstance().toonMelding("Startnummers van deze startgroep overlappen met die van een andere startgroep");
					return false;
				}
			}
		}

		//check op categorie bereik
		int v2 = Integer.parseInt(cat.get_startvan());
		int t2 = Integer.parseInt(cat.get_starttm());

		if (v1 < v2 || t1 > t2) {
			TApplication.getInstance().toonMelding("Startnummer range valt buiten de range van de categorie: "+cat.get_startvan()+" - "+cat.get_starttm());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Repeats the category bounds test from checkD with its own message; it passes only when both
	 * ends lie inside the category range.
	 */
	public boolean checkE() {
		TStartGroep sg = (TStartGroep) getControler();
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		int v1 = Integer.parseInt(txtStartNummerVan.getText());
		int t1 = Integer.parseInt(txtStartNummerTM.getText());

		//check op categorie bereik
		int v2 = Integer.parseInt(cat.get_startvan());
		int t2 = Integer.parseInt(cat.get_starttm());

		if (v1 >= v2 && t1 <= t2) {
			return true;
		}
		
		TApplication.getInstance().toonMelding("Startnummers van deze startgroep vallen buiten het bereik van de categorie");
		return false;
	}
	
	
	/**
	 * Writes default values into the controller for the chosen category. When the combo maps to no
	 * category, only the footer caption is cleared.
	 */
	public void initContent() {
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		TStartGroep sg = (TStartGroep) getControler();

		int startvan;
		int starttm;
		
		if (cat != null) {
			List<TStartGroep> sglist = StartgroepService.getinstance().loadStartGroepenBijCat(cat);
			// For example, with two existing groups, aantal is 3 and the description becomes the
			// category code followed by "-3".
			int aantal = sglist.size()+1;
			sg.set_omschrijving(cat.get_cat_code() +"-"+aantal);

			if (aantal > 1) {
				// The new range starts right after the end of the last group in the list order
				// returned by the service, so with a last group ending at 140 it starts at 141.
				// With no groups it starts at the category's own start.
				TStartGroep sg2 = sglist.get(aantal-2);
				startvan = Integer.parseInt(sg2.get_starttm())+1;
			} else {
				startvan = Integer.parseInt(cat.get_startvan());
			}

			// Each default range spans 20 numbers, so 141 gives 141–160.
			starttm = startvan + 19;

		TRun selRun = TModel.getinstance().getSelRun();	
        Date starttijd = FinishService.getinstance().getMaxStarttijdBijRun(selRun);     
        //1 uur en 10 minuten na de laatste starttijd van de run
        starttijd = DateFunctions.convertLongToTime(starttijd.getTime() + 600000 + 1 * 3600000);
			
			sg.set_startvan(Integer.toString(startvan));
			sg.set_starttm(Integer.toString(starttm));
			sg.set_starttijd(starttijd);
			
		}
		
		TApplication.getInstance().getFooter().setCaption("");
		
	}	
	// bij aanpassen categorie: nieuwe omschrijving, range en starttijd invullen
	
		private void addComboListener(Combo combo) {
			// Add listener to new widget:
			combo.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					if (_busy == false) { //event niet getriggerd door getcontent
						// initContent fills the controller, then getContent copies those values
						// back into the widgets under _busy, so the combo text it sets does not
						// re-enter this listener.
						initContent(); // default waarden
						getContent(getControler());
						setChanged(true);
					}
				}
			});
		}
	
}
