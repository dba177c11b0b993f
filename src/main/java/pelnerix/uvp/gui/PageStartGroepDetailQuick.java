/*
 * Lets the user pick a category and generate its start groups in one go, showing a preview of the
 * groups before saving. createWidgets_new builds a category combo, a read-only first start number,
 * a first start time, the minutes between groups and the starter counts, then a preview table and
 * the OK/cancel buttons. Every edit goes through setChanged, which rebuilds the preview from the
 * current fields. applyChanges validates with checkChanges, deletes the category's existing start
 * groups and saves a new series computed the same way as the preview. The _busy flag stops
 * getContent's own combo update from re-running initContent.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.Numeriek2Listener;
import pelnerix.utils.NumeriekListener;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.StartgroepService;

public class PageStartGroepDetailQuick extends AbstractPage {

	private final Logger _logger = Logger.getLogger(PageStartGroepDetailQuick.class);
	private Text _txtStartNummerVan;
	private Text _txtMinuten;
	private Text _txtAantalStarters;
	private Table _tableResultaat;
	private DateTime dtStartTijd;
	private Combo _cmbCat;
	/**
	 * Set true while getContent fills the widgets, so the combo's modify listener ignores changes
	 * made by code rather than by the user.
	 */
	private Boolean _busy;
	private Button _ok;
	private Button _cancel;
	/**
	 * Column indices into _tableResultaat; they must match the order in which
	 * ToonColumnsOpListView creates its four columns.
	 */
	private static final int COL_OMS = 0;
	private static final int COL_STARTTIJD = 1;
	private static final int COL_STARTVAN = 2;
	private static final int COL_STARTTM = 3;
	public static final String PAGENAME = "Startgroep detail";


	PageStartGroepDetailQuick(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new() {

		Composite c = new Composite(getRootContainer1(), SWT.NONE);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 1;
		layout2.marginWidth = 10;
		layout2.marginHeight = 10;
		c.setLayout(layout2);

		Group detailgroup = new Group(c, SWT.NONE);
		detailgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.numColumns = 4;
		detailgroup.setLayout(layout);
		detailgroup.setText("Op te voeren gegevens");
		// Each row fills the four-column grid: a label plus a combo spanning three cells, then two
		// label and field pairs in each of the next two rows.
		createRegel1(detailgroup);
		createRegel2(detailgroup);
		createRegel3(detailgroup);

		Group resultaatgroup = new Group(c, SWT.NONE);
		resultaatgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout3 = new GridLayout();
		layout.marginWidth = 10;
		layout3.marginHeight = 10;
		layout3.numColumns = 1;
		resultaatgroup.setLayout(layout);
		GridData gdResultaat = new GridData();
		gdResultaat.heightHint = 200;
		resultaatgroup.setLayoutData(gdResultaat);
		resultaatgroup.setText("Resultaat");
		createRegel4(resultaatgroup);

		createOkCancelGroup(c);

		// The OK button stays disabled until setChanged(true) runs after the first edit.
		setEnabled(false);
		return c;
	}

	private void createRegel1(Composite regel) {
		Label labCat = new Label(regel, SWT.RIGHT);
		labCat.setText("categorie");
		_cmbCat = new Combo(regel, SWT.NONE);
		_cmbCat.setVisibleItemCount(20);
		_cmbCat.setToolTipText("Selecteer categorie waarbij startgroepen moeten worden toegevoegd");
		GridData gdCat = new GridData();
		gdCat.widthHint = 200;
		gdCat.horizontalSpan = 3;
		_cmbCat.setLayoutData(gdCat);
		ToonCatsOpCombo(_cmbCat);
		// The category can only be chosen when the page is in insert state; otherwise it keeps the
		// category that getContent shows.
		_cmbCat.setEnabled(getDialogState() == SWT.INSERT);
		// The listener is attached after ToonCatsOpCombo has filled the combo, so filling it does
		// not start initContent.
		addComboListener(_cmbCat);
	}

	private void createRegel2(Composite regel) {
		Label labStartVan = new Label(regel, SWT.RIGHT);
		labStartVan.setText("Startnummer begin:");
		// Read-only, filled by getContent from the controller; applyChanges and the preview take
		// the first number from the category instead.
		_txtStartNummerVan = new Text(regel, SWT.BORDER | SWT.READ_ONLY);
		_txtStartNummerVan.setToolTipText("Beginstartnummer van eerste startgroep van de categoire");
		GridData gdStartNummerVan = new GridData();
		gdStartNummerVan.widthHint = 30;
		gdStartNummerVan.horizontalSpan = 1;
		_txtStartNummerVan.setLayoutData(gdStartNummerVan);
		addTextListener(_txtStartNummerVan);

		Label labStartTijd = new Label(regel, SWT.RIGHT);
		labStartTijd.setText("Eerste starttijd:");
		GridData gdStartTijd = new GridData();
		gdStartTijd.widthHint = 100;
		gdStartTijd.horizontalSpan = 1;
		dtStartTijd = new DateTime(regel, SWT.TIME | SWT.SHORT | SWT.BORDER);
		dtStartTijd.setLayoutData(gdStartTijd);
		dtStartTijd.setToolTipText("Starttijd van de eerste startgroep van de categorie");
		addDateTimeListener(dtStartTijd);
}
	
	
	private void createRegel3(Composite regel) {
		Label lab1 = new Label(regel, SWT.RIGHT);
		lab1.setText("Minuten:");
		_txtMinuten = new Text(regel, SWT.BORDER);
		GridData gdMinuten = new GridData();
		gdMinuten.widthHint = 30;
		gdMinuten.horizontalSpan = 1;
		_txtMinuten.setLayoutData(gdMinuten);
		// Both fields start from the last used values, which applyChanges writes back through
		// InstellingService.
		_txtMinuten.setText(InstellingService.getinstance().getStartGroepenFrequentie());
		_txtMinuten.setToolTipText("Aantal minuten tussen opeenvolgende startgroepen");
		_txtMinuten.addListener(SWT.Verify, new NumeriekListener());
		addTextListener(_txtMinuten);
		
		Label lab2 = new Label(regel, SWT.RIGHT);
		lab2.setText("Aantal starters:");
		_txtAantalStarters = new Text(regel, SWT.BORDER);
		_txtAantalStarters.setText(InstellingService.getinstance().getStartGroepenAantal());
		_txtAantalStarters.setToolTipText("Aantal starters per startgroep");
		GridData gdAantalStarters = new GridData();
		gdAantalStarters.widthHint = 80;
		gdAantalStarters.horizontalSpan = 1;
		_txtAantalStarters.setLayoutData(gdAantalStarters);
		// The text is read elsewhere as counts split on ";", e.g. "20;15", used group after group
		// in a repeating cycle.
		_txtAantalStarters.addListener(SWT.Verify, new Numeriek2Listener());
		addTextListener(_txtAantalStarters);
	}

	private void createRegel4(Composite regel) {
		int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
		_tableResultaat = new Table(regel, style);
		_tableResultaat.setHeaderVisible(true);
		_tableResultaat.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		_tableResultaat.setLayoutData(data);
		ToonColumnsOpListView(_tableResultaat);
	}

	private void addTextListener(Text text) {
		// Any edit sets the page changed, which also rebuilds the preview table.
		text.addModifyListener(e -> setChanged(true));
	}

	private void addDateTimeListener(DateTime d) {

		d.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setChanged(true);
			}

		});
	}

	@Override
	public void getContent(ISubject controler) {

		// Guards the combo listener while _cmbCat.setText below fires a modify event.
		_busy = true;
		TStartGroep sg = (TStartGroep) controler;
		TCategorie cat = sg.getCategorieBijStartgroep();
		if (cat != null) {
			_cmbCat.setText(cat.get_cat_oms());
		}
		_txtStartNummerVan.setText(sg.get_startvan());

		Date d = sg.get_starttijd();

		if (d != null) {
			dtStartTijd.setHours(DateFunctions.getHours(d));
			dtStartTijd.setMinutes(DateFunctions.getMinutes(d));
			// Only hours and minutes come from the stored time; seconds are set to zero.
			dtStartTijd.setSeconds(0);
		}
		_busy = false;

	}

	@Override
	public void setContent(ISubject controler) {
		TStartGroep c = (TStartGroep) controler;

		// The description and the last number are fixed values here; applyChanges fills in the
		// real ones per generated group.
		c.set_omschrijving(" ");
		c.set_startvan(_txtStartNummerVan.getText());
		c.set_starttm("0");
		// Combo data is keyed by category description, so typed text that matches no description
		// gives null and leaves the category id as it was.
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		if (cat != null) {
			c.set_cat_id(cat.get_cat_id());
		}
		Date d = DateFunctions.getWidgetDate(dtStartTijd);
		c.set_starttijd(d);
	}

	@Override
	public void update(ISubject controler) {
		_logger.debug("update pagestartgroepdetail");
		getContent(controler);
		// In dialog state -1 the changed flag set by getContent's widget updates is cleared again.
		if (getDialogState() == -1)
			setChanged(false);
	}

	@Override
	public void applyChanges() {

		super.applyChanges();
		
		TStartGroep sg = (TStartGroep) getControler();
	
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		// Without a known category the method returns silently, before any validation message.
		if (cat == null)
			return;

		// On valid input all existing start groups of the category are deleted first, so the saved
		// series replaces them.
		if (checkChanges()) {

			StartgroepService.getinstance().deleteStartgroepenBijCategorie(cat);

			sg.set_cat_id(cat.get_cat_id());
			sg.set_run_id(cat.get_run_id());
			
			String[] groepsaantallen = this._txtAantalStarters.getText().split(";");
			Date starttijd = DateFunctions.getWidgetDate(dtStartTijd);
			// Minutes between groups converted to milliseconds, e.g. 5 minutes gives 300000.
			int aantalminiseconden = Integer.parseInt(this._txtMinuten.getText())*60000;
			
			// Example: category numbers 1 to 50 with counts "20;15" give groups 1-20, 21-35 and
			// 36-50, where the third group's 20 is cut off at kmax.
			int k1 = Integer.parseInt(cat.get_startvan());
			int startGroepVolgnummer = 0;
			int kmax = Integer.parseInt(cat.get_starttm());
			int currentIndex = 0;
			// kmax, the category's last number, is inclusive, so a group may start at kmax.
			while (k1 <= kmax) {
				startGroepVolgnummer++;
				int k2 = k1 + Integer.parseInt(groepsaantallen[currentIndex]) - 1;
				if (k2 > kmax)
					k2 = kmax;
				
				sg.set_omschrijving(cat.get_cat_code() + "-" + startGroepVolgnummer);
				sg.set_startvan(String.valueOf(k1));
				sg.set_starttm(String.valueOf(k2));
				sg.set_starttijd(starttijd);
					
				// k1 moves on by the full count, not by the clipped range, so after a clipped
				// group the loop ends.
				k1 += Integer.parseInt(groepsaantallen[currentIndex]);

				currentIndex++;
				if (currentIndex >= groepsaantallen.length) {
					currentIndex = 0;
				}
				starttijd =	DateFunctions.convertLongToTime(starttijd.getTime() + aantalminiseconden + 3600000L); // interval plus an extra hour
				
				// The same sg object is changed and saved once per group.
				StartgroepService.getinstance().saveInsert(sg, false);

				//save last used values
				InstellingService.getinstance().writeStartgroepenAantal(_txtAantalStarters.getText());
				InstellingService.getinstance().writeStartgroepenFrequentie(_txtMinuten.getText());

			}
			// After saving, the parent of the parent page is shown and this page closes.
			IPage _pageDeelnemer = getParentPage().getParentPage();
			_pageDeelnemer.show();
			close();
		}
	}

	private void ToonCatsOpCombo(Combo combo) {
		combo.removeAll();

		// The combo order follows the iteration order of the category map's values.
		Map<String, TCategorie> cats = TModel.getinstance().getCatmap();
		List<TCategorie> catlist = new ArrayList<TCategorie>(cats.values());

		for (TCategorie cat : catlist) {
			combo.add(cat.get_cat_oms());
			// Each entry is stored under its description, so two categories with the same
			// description leave only the last one reachable.
			combo.setData(cat.get_cat_oms(), cat);
		}
		combo.redraw();
	}

	public boolean checkChanges() {
		// The checks run in order and stop at the first failure; checkD is only reached once
		// checkB has found a non-empty count text.
		return checkA() && checkB() && checkC() && checkD();
	}

	private boolean checkA() {
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		if (cat == null) {
			TApplication.getInstance().toonMelding("Categorie is verplicht.");
			return false;
		}
		return true;
	}

	private boolean checkB() {
		if ((this._txtAantalStarters.getText().equals(""))) {
			TApplication.getInstance().toonMelding("Aantal starters is verplicht.");
			this._txtAantalStarters.setFocus();
			return false;
		}
		return true;
	}
	
	private boolean checkC() {
		if ((this._txtMinuten.getText().equals(""))) {
			TApplication.getInstance().toonMelding("Aantal minuten is verplicht.");
			this._txtMinuten.setFocus();
			return false;
		}
		return true;
	}
	
	private boolean checkD() {
		if (!alleAantallenPositief(this._txtAantalStarters.getText().split(";"))) {
			TApplication.getInstance().toonMelding("Aantal starters moet groter dan 0 zijn.");
			this._txtAantalStarters.setFocus();
			return false;
		}
		return true;
	}

	/**
	 * An empty or non-numeric piece, e.g. from "20;;15", makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private boolean alleAantallenPositief(String[] aantallen) {
		for (String aantal : aantallen) {
			if (Integer.parseInt(aantal) <= 0)
				return false;
		}
		return true;
	}

	private void initContent() {
		// Bij nieuwe startgroepen een automatische startgroepnummer,aan en
		// starttijd voorstellen
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		// Fills the controller with a proposed next group, which the combo listener then shows
		// through getContent.
		TStartGroep sg = (TStartGroep) getControler();

		if (cat != null) {
			List<TStartGroep> sglist = StartgroepService.getinstance().loadStartGroepenBijCat(cat);

			int aantal = sglist.size() + 1;
			sg.set_omschrijving(cat.get_cat_code() + "-" + aantal);
			int startvan = 0;

			if (aantal > 1) {
				// The last element of the loaded list is taken as the previous group, and the
				// proposal starts one number after its last number.
				TStartGroep sg2 = (TStartGroep) sglist.get(aantal - 2);
				startvan = Integer.parseInt((sg2.get_starttm())) + 1;
			} else {
				startvan = Integer.parseInt(cat.get_startvan());
			}
			// Proposes a range of 20 numbers, e.g. after a group ending at 40 the proposal is
			// "CODE-3" with 41 to 60.
			int starttm = startvan + 19;

			TRun selRun = TModel.getinstance().getSelRun();

			// The proposed time is based on the latest start time of the selected run, with ten
			// minutes added.
			Date starttijd = FinishService.getinstance().getMaxStarttijdBijRun(selRun);
			starttijd =	DateFunctions.convertLongToTime(starttijd.getTime() + 600000L + 3600000L); // ten minutes after the latest start time, plus an extra hour
			
			sg.set_startvan(Integer.toString(startvan));
			sg.set_starttm(Integer.toString(starttm));
			sg.set_starttijd(starttijd);

		}
		TApplication.getInstance().getFooter().setCaption("");
	}

	private void addComboListener(Combo combo) {
		combo.addModifyListener(e -> {
                // Only user changes reach here; changes made during getContent are skipped while
                // _busy is true.
                if (_busy == false) {
                        initContent();
                        // initContent writes into the controller, so getContent is needed to copy
                        // the proposal back into the widgets.
                        getContent(getControler());
                        setChanged(true);
                }
	    });
	}

	public void ToonColumnsOpListView(Table table) {
		// Existing columns are disposed first, so calling this again does not add duplicate
		// columns.
		final int iCols = 4;
		TableColumn[] cols = table.getColumns();
		for (final TableColumn element : cols) {
            element.dispose();
        }

		for (int m = 0; m < iCols; m++) {
			final TableColumn column = new TableColumn(table, SWT.NONE);
			column.setWidth(100);
			final int columnIndex = m;
			column.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Clicking a header sorts on that column, using the data types set below for
					// each column index.
					sort(columnIndex, getTableOverzicht(), getColDataTypes(), false);
				}
			});
		}

		table.getColumn(COL_OMS).setText("Omschrijving");
		table.getColumn(COL_OMS).setWidth(150);
		getColDataTypes()[COL_OMS] = 1;

		table.getColumn(COL_STARTTIJD).setText("starttijd");
		table.getColumn(COL_STARTTIJD).setWidth(100);
		getColDataTypes()[COL_STARTTIJD] = 1;

		table.getColumn(COL_STARTVAN).setText("startvan");
		table.getColumn(COL_STARTVAN).setWidth(70);
		getColDataTypes()[COL_STARTVAN] = 2;

		table.getColumn(COL_STARTTM).setText("start t/m");
		table.getColumn(COL_STARTTM).setWidth(70);
		getColDataTypes()[COL_STARTTM] = 2;

	}

	private void createOkCancelGroup(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		main.setLayoutData(gd);

		Composite left = new Composite(main, SWT.NONE);
		GridLayout layout_left = new GridLayout(3, true);
		left.setLayout(layout_left);
		GridData gridData = new GridData();
		gridData.widthHint = 300;
		left.setLayoutData(gridData);
		Composite right = new Composite(main, SWT.NONE);
		GridLayout layout_right = new GridLayout(1, true);
		right.setLayout(layout_right);
		GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
		right.setLayoutData(gd_right);

		// OK runs applyChanges; cancel reloads the controller's values and closes.
		_ok = new Button(left, SWT.PUSH);
		_ok.setText("Vastleggen");
		_ok.setToolTipText("Sla de startgroepen op");
		_ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		_cancel = new Button(left, SWT.PUSH);
		_cancel.setText("Annuleer");
		_cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		setEnabled(false);

		_ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyChanges();
			}
		});

		_cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelChanges();
			}
		});
	}

	@Override
	public void cancelChanges() {
		// Restores the widgets from the controller before closing, dropping unsaved edits.
		getContent(this.getControler());
		setEnabled(false);
		close();
	}

	public void setEnabled(Boolean b) {
		_ok.setEnabled(b);
	}

	@Override
	public void setChanged(boolean b) {

		// The preview is rebuilt from scratch on every call, starting with an empty table.
		TableItem[] items = this._tableResultaat.getItems();
		for (final TableItem element : items) {
			element.dispose();
		}
		
		// With any of the three inputs empty the method returns before setEnabled, leaving the OK
		// button as it was.
		if (_cmbCat.getText().equals("") 
				|| (_txtAantalStarters.getText().equals(""))
				|| this._txtMinuten.getText().equals("")) {
			return;
		}

		
		// May be null for typed text; the preview is then skipped, but the button is still enabled
		// below.
		TCategorie cat = (TCategorie) _cmbCat.getData(_cmbCat.getText());
		
		String[] groepsaantallen = this._txtAantalStarters.getText().split(";");
		int currentIndex = 0;
		
		// The preview is built only when every count is positive. The loop below mirrors
		// applyChanges; keep both in step so the preview matches what is saved.
		if (alleAantallenPositief(groepsaantallen)) {
			Date starttijd = DateFunctions.getWidgetDate(dtStartTijd);
			int aantalminiseconden = Integer.parseInt(this._txtMinuten.getText())*60000;
			
			if (cat != null) {
				int k1 = Integer.parseInt(cat.get_startvan());
				int p = 0;
				int kmax = Integer.parseInt(cat.get_starttm());
				while (k1 <= kmax) {
					p += 1;
					int k2 = k1 + Integer.parseInt(groepsaantallen[currentIndex]) - 1;
					if (k2 > kmax)
						k2 = kmax;
					TableItem item = new TableItem(_tableResultaat, SWT.NONE); 
					item.setText(COL_OMS, cat.get_cat_code() + "-" + p);
					item.setText(COL_STARTVAN, String.valueOf(k1));
					item.setText(COL_STARTTM, String.valueOf(k2));
					item.setText(COL_STARTTIJD, DateFunctions.formatDate3(starttijd, "HH:mm"));
					k1 += Integer.parseInt(groepsaantallen[currentIndex]);
					
					// increment starttijd
					starttijd =	DateFunctions.convertLongToTime(starttijd.getTime() + aantalminiseconden + 3600000L); // interval plus an extra hour
					currentIndex++;
					if (currentIndex >= groepsaantallen.length) {
						currentIndex = 0;
					}
				}
			}
		}
		// OK is enabled or disabled according to b, even when the preview is empty.
		setEnabled(b);
	}
}
