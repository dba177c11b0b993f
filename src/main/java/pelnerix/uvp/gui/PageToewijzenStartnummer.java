/*
 * Shows the start numbers of one participant's or group's category as a grid, one block per start
 * group, and lets the user pick a new number for it. toonStartNummersVanCategorie loads the start
 * groups and an occupancy map, then toonStartNummersVanStartGroep lays out one label per number
 * with colours for the current and occupied numbers. A single click highlights a label through
 * mouseDown, and a double click goes through selectEntry to applyChanges. applyChanges either
 * assigns a free number or, when the number is taken, swaps or inserts after the user confirms.
 * The fields selectedLabel and selectedColor are shared by both click handlers and applyChanges.
 */
package pelnerix.uvp.gui;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Widget;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.GenerateStartNummerStatus;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TFinishObject;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.StartgroepService;
import pelnerix.uvp.service.StartnummerService;

public class PageToewijzenStartnummer extends AbstractPage {
	/**
	 * Category of the controller, fixed at construction; the start groups, the occupancy map and
	 * every service call in applyChanges use it.
	 */
	private final TCategorie selcat;
	/**
	 * Label last pressed, and its background from before the white highlight, which mouseDown puts
	 * back when another label is pressed.
	 */
	private CLabel selectedLabel;
	private Color selectedColor;
	/**
	 * Chooses the title wording and, when the picked number is taken, whether applyChanges swaps
	 * numbers (true) or inserts (false).
	 */
	private final boolean omwisselen;

/**
 * The passed finishable becomes the controller through a cast to ISubject, so it must implement
 * both interfaces.
 */
public PageToewijzenStartnummer(IPage parentPage, IFinishable d, boolean omwisselen) {
	super(parentPage);
	setControler((ISubject) d);
	selcat = d.getCategorieBijDeelnemer();
	this.omwisselen = omwisselen;
}

/**
 * Picks one of four titles from the mode and whether the controller is a group, e.g. "Wijzig
 * startnummer van groep: <naam> [12]".
 */
public String getTitle() {
	IFinishable d = (IFinishable) getControler();
	if (omwisselen) {
		if (d instanceof TGroep){ 
			return "Omwisselen startnummer van groep: " + d.getNaam() + " ["+d.getStartnummer()+"]";
		}
		return "Omwisselen startnummer van deelnemer: " + d.getNaam() + " ["+d.getStartnummer()+"]";
	}
	else{
		if (d instanceof TGroep){ 
			return "Wijzig startnummer van groep: " + d.getNaam() + " ["+d.getStartnummer()+"]";
		}
		return "Wijzig startnummer van deelnemer: " + d.getNaam() + " ["+d.getStartnummer()+"]";
	}
}

public Composite createWidgets_new() {
	Composite compBase = new Composite(getRootContainer1(), SWT.NONE);
	compBase.setLayout(new GridLayout());
	Group detailgroup = new Group(compBase, SWT.NONE);
	detailgroup.setLayout(new FillLayout());
	GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
	// A fixed height of 600 keeps the group from growing with the grid, so the scrolled composite
	// inside it gets a scrollbar instead.
	gd1.heightHint = 600;
	detailgroup.setLayoutData(gd1);
	
	toonStartNummersVanCategorie(detailgroup);
	
	OkCancelGroup ocg = new OkCancelGroup(compBase, null, this);
	ocg.createOkCancelGroup(compBase);
	setOkCancelGroup(ocg);
	// Marks the page as changed right away, before any number is picked.
	setChanged(true);
	
	getShell().setDefaultButton(ocg.getOkButton());

	return compBase;
}

	public void toonStartNummersVanCategorie(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		
		final ScrolledComposite scrollComposite = 
			new ScrolledComposite(parent, SWT.V_SCROLL);
		final Composite base = new Composite(scrollComposite, SWT.NONE);
		base.setLayout(gridLayout);
		scrollComposite.setContent(base);
		scrollComposite.setExpandVertical(true);
		scrollComposite.setExpandHorizontal(true);
		
		// On each resize the minimum size is recomputed for the current client width, so the
		// vertical scrollbar reflects the grid's real height.
		scrollComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrollComposite.getClientArea();
				scrollComposite.setMinSize(base.computeSize(r.width, SWT.DEFAULT));
			}
		});

		List<TStartGroep> startgroepen = StartgroepService.getinstance().loadStartGroepenBijCat(selcat);
		// Keys are start numbers as decimal strings; the grid looks them up with
		// Integer.toString(number).
		Map<String, IFinishable> deelnemerMap = DeelnemerService.getinstance().loadStartNummerNaarDeelnemerMap(selcat);			

		for (TStartGroep sg : startgroepen) {
			toonStartNummersVanStartGroep(base, sg, deelnemerMap);
		}
	}
	
	public void toonStartNummersVanStartGroep(Composite parent, TStartGroep sg, Map<String, IFinishable> deelnemerMap) {
		// Both bounds are inclusive and parsed from strings, so a non-numeric bound throws
		// NumberFormatException.
		int startvan = Integer.parseInt(sg.get_startvan());
		int starttm = Integer.parseInt(sg.get_starttm());
		// Numbers are laid out in full rows of 20 plus a last partial row: start 101 to 145 gives
		// 45 numbers, so 2 full rows (101–140) and a remainder of 5 (141–145).
		int aantrows = (starttm-startvan+1) / 20;
		int remainder = (starttm-startvan+1) % 20;
		// The controller must be a TFinishObject here; only its current start number is used, to
		// mark its own label.
		TFinishObject dln = (TFinishObject)getControler();
		
		// (een) base composite vul ik (wellicht) op met meerdere StartNummer Groepen..
		GridLayout gdBase = new GridLayout();
		gdBase.numColumns = 2;
		gdBase.horizontalSpacing = 20;
		gdBase.verticalSpacing = 1;
		Composite cBase = new Composite(parent, SWT.NONE);
		cBase.setLayout(gdBase);

		// eerste kolom bevat de labels met de startnummer info
		GridLayout gdLabels = new GridLayout();
		gdLabels.numColumns = 1;
		Composite cLabels = new Composite(cBase, SWT.NONE);
		cLabels.setLayout(gdLabels);

		// tweede kolom bevat de labels met de startnummers
		GridLayout gdStartNummers = new GridLayout();
		gdStartNummers.numColumns = 1;
		Composite cStartNummers = new Composite(cBase, SWT.NONE);
		cStartNummers.setLayout(gdStartNummers);

		Label lab = new Label(cLabels, SWT.NONE);
		lab.setText(sg.get_omschrijving() + "  " + DateFunctions.formatTime(sg.get_starttijd()));
		GridData d = new GridData();
		d.verticalAlignment = SWT.TOP;
		lab.setLayoutData(d);
		
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 20;
		Composite c = new Composite(cStartNummers, SWT.NONE);
		c.setLayout(gridLayout2);
		
		Display disp = getShell().getDisplay();
		FontData fd = new FontData("Arial",9,SWT.BOLD);
		// One bold font per start group, disposed together with the composite c so it does not
		// outlive the labels that use it.
		final Font f = new Font(disp, fd);
		c.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				f.dispose();
			}
		});

		// vul labels met startnummers		
		for (int row = 1; row <= aantrows; row++) {
			for (int col = 1; col <= 20; col++) {
				// Row 2, column 3 with startvan 101 gives 101 + 20 + 2 = 123.
				final int number = startvan + (row-1)*20 + col - 1;
				final String sNumber = Integer.toString(number);
				CLabel txt = new CLabel(c, SWT.CENTER);
				txt.setText(Integer.toString(number));

				txt.setBackground(disp.getSystemColor(SWT.COLOR_GRAY));

				txt.setFont(f);

				// The controller's own number gets a darker background than the gray default.
				if (dln.getStartnummer().equals(sNumber)){
					txt.setBackground(disp.getSystemColor(SWT.COLOR_DARK_GRAY));
				}
				
				// Occupied numbers are dark red, or dark green when the occupant's geslacht is
				// "V"; free numbers are black.
				if (startnummerIsBezet(number, deelnemerMap)) {
					IFinishable current = deelnemerMap.get(Integer.toString(number));
					txt.setForeground(disp.getSystemColor(SWT.COLOR_DARK_RED));
					if (current.getGeslacht().equals("V")){
						txt.setForeground(disp.getSystemColor(SWT.COLOR_DARK_GREEN));
					}
				} else {
					txt.setForeground(disp.getSystemColor(SWT.COLOR_BLACK));
				}
		
				// A double click picks the number and applies it at once.
				txt.addListener (SWT.MouseDoubleClick, new Listener() {
					public void handleEvent(Event event) {
						// extract item from event
						CLabel item = (CLabel) event.widget;
						selectEntry(item);
					}
				});
	
				//selecteer de uitgelezen labels
				txt.addListener (SWT.MouseDown, new Listener() {
					public void handleEvent(Event event) {
						// extract item from event
						CLabel item = (CLabel) event.widget;
						mouseDown(item);
					}
				});

				
				// Each label asks for a 28 by 28 cell in the 20-column grid.
				GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
				labelData.widthHint = 28;
				labelData.heightHint = 28;
				txt.setLayoutData(labelData);
			}
		}
		
		//nu de remainder varianten
		for (int col = 1; col <= remainder; col++) {
			// The partial row continues after the full rows; in the 101–145 example col 1 to 5
			// give 141 to 145.
			final int number = startvan + aantrows*20 + col - 1;
			final String sNumber = Integer.toString(number);
			CLabel txt = new CLabel(c, SWT.CENTER);
			txt.setText(Integer.toString(number));

			txt.setBackground(disp.getSystemColor(SWT.COLOR_GRAY));

			txt.setFont(f);

			if (dln.getStartnummer().equals(sNumber)){
					txt.setBackground(disp.getSystemColor(SWT.COLOR_DARK_GRAY));
				}
			
			if (startnummerIsBezet(number, deelnemerMap)) {
				IFinishable current = deelnemerMap.get(Integer.toString(number));
				txt.setForeground(disp.getSystemColor(SWT.COLOR_DARK_RED));
				if (current.getGeslacht().equals("V")){
					txt.setForeground(disp.getSystemColor(SWT.COLOR_DARK_GREEN));
				}
			} else {
				txt.setForeground(disp.getSystemColor(SWT.COLOR_BLACK));
			}
		
			txt.addListener (SWT.MouseDoubleClick, new Listener() {
				public void handleEvent(Event event) {
					// extract item from event
					CLabel item = (CLabel) event.widget;
					selectEntry(item);
				}
			});
	
			//selecteer de uitgelezen labels
			txt.addListener (SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					// extract item from event
					CLabel item = (CLabel) event.widget;
					mouseDown(item);
				}
			});

			GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
			labelData.widthHint = 28;
			labelData.heightHint = 28;
			txt.setLayoutData(labelData);
		}
	}
	
	/**
	 * SWT sends a MouseDown before a double click, so item is normally already selectedLabel and
	 * the branch is skipped, keeping the background from before the white highlight.
	 */
	public void selectEntry(Widget item){
		if (item != selectedLabel) {
			this.selectedLabel = (CLabel)item;
			this.selectedColor = selectedLabel.getBackground();
		}
		applyChanges();
	}
	
	/**
	 * Restores the previous label's background, remembers the new label and its background, then
	 * highlights it white.
	 */
	public void mouseDown(Widget item){
		Display disp = getShell().getDisplay();
		if (selectedLabel != null) selectedLabel.setBackground(selectedColor);
		this.selectedLabel = (CLabel)item;
		this.selectedColor = selectedLabel.getBackground();
		// het geselecteerde label krijgt een witte achtergrond
		selectedLabel.setBackground(disp.getSystemColor(SWT.COLOR_WHITE));
	}
	
	/**
	 * A number counts as taken when the map holds a non-null entry under its decimal string.
	 */
	private boolean startnummerIsBezet(int number, Map<String, IFinishable> deelnemerMap){
		IFinishable d = deelnemerMap.get(Integer.toString(number));
		if (d == null) {
			return false;
		} else {
			return true;
		}
	}

/**
 * Always returns false.
 */
public boolean checkChanges() {
	Boolean res = new Boolean(false);
	TDeelnemer d = (TDeelnemer)getControler();
	return res.booleanValue();
}
/**
 * Does nothing without a pressed label or when the picked number equals the controller's own;
 * otherwise the page closes only after a change was made.
 */
public void applyChanges() {
	if (selectedLabel == null){
		return; // not more to do..
	}
	TDeelnemer d = (TDeelnemer)getControler();
	if (d.getStartnummer().equals(selectedLabel.getText())) return; //niet met zichzelf ruilen..

	TRun selRun = TModel.getinstance().getSelRun();
	int selectedStartNumber = Integer.parseInt(selectedLabel.getText());
	// Occupancy is asked of CategorieService here, not read from the map used to colour the grid.
	if (CategorieService.getinstance().startnummerIsBezet(selcat, selectedStartNumber)) {
		//selected startNumber is bezet, als omwisselen = true dan omruilen, anders invoegen
		final MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
		box.setText(UVP4j.getShell().getText());
		// Swap mode: on Yes the two holders exchange numbers and the page closes; on No nothing
		// changes and the page stays open.
		if (omwisselen){
			box.setMessage("Startnummer is al in gebruik, wilt u de startnummers omruilen ?");
			int choice = box.open();
			if (choice == SWT.YES) {
				StartnummerService.getinstance().omwisselen(selRun, selcat, d, selectedLabel.getText());
				super.applyChanges();
				close();
			} 
			//else doe niks..
		} else {
			//bestaand startnummer blijkt bezet, NIET ruilen met bezet nummer, maar gewoon invoegen
			//vraag eerst bevestiging op welke plaats ingevoegd moet worden
			box.setMessage("Startnummer is al in gebruik, wilt u de deelnemer invoegen op startnummer "+
				selectedLabel.getText() + " ?");
			int choice = box.open();
			if (choice == SWT.YES) {
				// Insert mode: the service reports a status; on failure its errors are shown and
				// the page stays open for another pick.
				GenerateStartNummerStatus status = 
					StartnummerService.getinstance().invoegen(selRun, selcat, d, selectedLabel.getText());
				if (status.isOk()) {
					super.applyChanges();
					close();
				} else {
					TApplication.getInstance().toonMelding(status.getErrors());
				} 
			} //else doe niks..
		}
		
	} else {
		//startnummer is geheel vrij, gewoon insteken
		StartnummerService.getinstance().toekennen(selcat, d, selectedLabel.getText());
		super.applyChanges();
		close();
	}
}
}
