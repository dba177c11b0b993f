/*
 * Lets the user assign a start number to a participant or group by picking it from a grid of the
 * numbers of each start group in the participant's category. The constructor stores the
 * participant as the controller and keeps its category. createTextWidgets then builds a scrollable
 * area with one block per start group, each showing its numbers in rows of 20, coloured by whether
 * they are taken. A single click highlights a number through mouseDown. A double-click goes
 * through selectEntry to applyChanges, which writes the number to the participant only if it is
 * free or already theirs.
 */
package pelnerix.uvp.gui;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TFinishObject;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.StartgroepService;

public class SelectDialogStartNummer extends SelectDialog {
	
	private final TCategorie selcat;
	private CLabel _selectedLabel;
	
	
	public SelectDialogStartNummer(Shell parent, IFinishable d) {
		super(parent);
		
		// The same object must also be a TFinishObject, because toonStartNummersVanStartGroep
		// casts the controller to that type and would throw ClassCastException otherwise.
		this.setControler((ISubject) d);
		selcat = d.getCategorieBijDeelnemer();
	    
		if (d instanceof TGroep) {
			this.setTitle("Toewijzen startnummer voor groep: " + d.getNaam());
		} else {
			this.setTitle("Toewijzen startnummer voor deelnemer: " + d.getNaam());
		}
	}
	
	public void createTextWidgets() {
		
		Group _exampleGroup = new Group(getShell(), SWT.NONE);
		_exampleGroup.setLayout(new FillLayout());
		GridData d1 = new GridData(GridData.FILL_HORIZONTAL);
		d1.heightHint = 600;
	    _exampleGroup.setLayoutData(d1);
	    
	    toonStartNummersVanCategorie(_exampleGroup);
	    
		
	}
	
	
	/**
	 * Double-click handler: the label becomes the selection and is applied at once, without
	 * needing a prior single click.
	 */
	public void selectEntry(Widget item) {                                               
		_selectedLabel = (CLabel)item;
		
		
		applyChanges();
	}
	/**
	 * Single click: resets the previously highlighted label to gray and marks the new one dark
	 * blue, so at most one label is highlighted at a time.
	 */
	public void mouseDown(Widget item) { 
		Display disp = getShell().getDisplay();
		if (_selectedLabel != null) _selectedLabel.setBackground(disp.getSystemColor(SWT.COLOR_GRAY));
		_selectedLabel = (CLabel)item;
		_selectedLabel.setBackground(disp.getSystemColor(SWT.COLOR_DARK_BLUE));
	}
	
	public void toonStartNummersVanCategorie(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		final ScrolledComposite scrollComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
		final Composite base = new Composite(scrollComposite, SWT.NONE);
		base.setLayout(gridLayout);
		scrollComposite.setContent(base);
		scrollComposite.setExpandVertical(true);
		scrollComposite.setExpandHorizontal(true);
		// Recomputing the minimum size on each resize at the current client width makes the
		// content fit the visible width and scroll only vertically.
		scrollComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrollComposite.getClientArea();
				scrollComposite.setMinSize(base.computeSize(r.width, SWT.DEFAULT));
			}
			});
		
		List<TStartGroep> startgroepen = StartgroepService.getinstance().loadStartGroepenBijCat(selcat);
		// Keys are start numbers as strings, which is why startnummerIsBezet converts the int with
		// Integer.toString before looking it up.
		Map<String, IFinishable> deelnemerMap = DeelnemerService.getinstance().loadStartNummerNaarDeelnemerMap(selcat);
		for (TStartGroep sg : startgroepen) {
			toonStartNummersVanStartGroep(base, sg, deelnemerMap);
		}
	}
	
	public void toonStartNummersVanStartGroep(Composite parent, TStartGroep sg, Map<String, IFinishable> deelnemerMap) {
		
		// The range bounds arrive as strings and are parsed here; a non-numeric value throws
		// NumberFormatException and no block is built.
		int startvan = Integer.parseInt(sg.get_startvan());
		int starttm = Integer.parseInt(sg.get_starttm());
		 
		// startnummers worden in rijen van 20 getoond, de rest in een laatste onvolledige rij
		int aantrows = (starttm - startvan + 1) / 20;
		// Example: range 101 to 145 holds 45 numbers, giving 2 full rows (101–120 and 121–140) and
		// a remainder of 5 (141–145). If starttm is below startvan, both values come out zero or
		// negative and no labels are drawn.
		int remainder = (starttm - startvan +1) % 20;
		// Used to tell the participant's own current number apart from numbers held by others when
		// colouring the labels.
		TFinishObject dln = (TFinishObject) this.getControler();
		
		GridLayout gdBase = new GridLayout();
		gdBase.numColumns = 2;
		gdBase.horizontalSpacing = 20;
		gdBase.verticalSpacing = 1;
		Composite cBase = new Composite(parent, SWT.NONE);
		cBase.setLayout(gdBase);

		
		GridLayout gdLabels = new GridLayout();
		gdLabels.numColumns = 1;
		Composite cLabels = new Composite(cBase, SWT.NONE);
		cLabels.setLayout(gdLabels);

		GridLayout gdStartNummers = new GridLayout();
		gdStartNummers.numColumns = 1;
		Composite cStartNummers = new Composite(cBase, SWT.NONE);
		cStartNummers.setLayout(gdStartNummers);
		
		Label lab = new Label(cLabels, SWT.NONE);
		lab.setText(sg.get_omschrijving() + "  " + DateFunctions.formatTime(sg.get_starttijd()));
		GridData d = new GridData();
		d.verticalAlignment =  SWT.TOP;
		lab.setLayoutData(d);
		
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 20;
		Composite c = new Composite(cStartNummers, SWT.NONE);
		c.setLayout(gridLayout2);
		Display disp = getShell().getDisplay();
		FontData fd = new FontData("Arial", 9, SWT.BOLD);
		// A font is created for each start group and disposed together with composite c, so it
		// lives exactly as long as the labels that use it.
		final Font f = new Font(disp,fd);
		c.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				f.dispose();
			}
		});
		
		for (int row=1; row<=aantrows;row++) {
			
			for (int col=1;col<=20;col++) {
				// Example: startvan 101, row 2, col 3 gives 101 + 20 + 3 - 1 = 123.
				int number = startvan + (row-1)*20 + col -1;
				String sNumber = Integer.toString(number);
				CLabel txt = new CLabel(c, SWT.CENTER);
				txt.setText(Integer.toString(number));
				txt.setBackground(disp.getSystemColor(SWT.COLOR_GRAY));
				txt.setFont(f);
				// Blue marks the number this participant already holds, red a number taken by
				// someone else, and black a free one.
				if (startnummerIsBezet(number, deelnemerMap)) 
					if (dln.getStartnummer().equals(sNumber))
					   txt.setForeground(disp.getSystemColor(SWT.COLOR_BLUE)); 
					else
						txt.setForeground(disp.getSystemColor(SWT.COLOR_RED));
					   
				else				
					txt.setForeground(disp.getSystemColor(SWT.COLOR_BLACK));
				
				
				txt.addListener(SWT.MouseDoubleClick, new Listener() {
	                      @Override
	                       public void handleEvent(Event event) {
	                         CLabel item = (CLabel) event.widget;
	                         selectEntry(item);
	                  }
	               });
				
				txt.addListener(SWT.MouseDown, new Listener() {
                    @Override
                     public void handleEvent(Event event) {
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
		
		// Adds the last, partial row directly after the full rows, continuing the numbering; with
		// a remainder of 0 nothing is added.
		for (int col=1;col<=remainder;col++) {
			int number = startvan + (aantrows)*20 + col -1;
			String sNumber = Integer.toString(number);
			CLabel txt = new CLabel(c, SWT.CENTER);
			txt.setText(Integer.toString(number));
			txt.setBackground(disp.getSystemColor(SWT.COLOR_GRAY));
			txt.setFont(f);
			if (startnummerIsBezet(number, deelnemerMap)) 
				if (dln.getStartnummer().equals(sNumber))
				   txt.setForeground(disp.getSystemColor(SWT.COLOR_BLUE)); 
				else
					  txt.setForeground(disp.getSystemColor(SWT.COLOR_RED));  
			else			
				txt.setForeground(disp.getSystemColor(SWT.COLOR_BLACK));
			
			
			txt.addListener(SWT.MouseDoubleClick, new Listener() {
                 @Override
                  public void handleEvent(Event event) {
                    CLabel item = (CLabel) event.widget;
                    selectEntry(item);
             }
          });
			
			txt.addListener(SWT.MouseDown, new Listener() {
                 @Override
                  public void handleEvent(Event event) {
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
	
	private boolean startnummerIsBezet(int number, Map<String, IFinishable> deelnemerMap) {
	  // This map only drives the colours; applyChanges does not use it and asks CategorieService
	  // again when a number is chosen.
	  IFinishable d = deelnemerMap.get(Integer.toString(number));
        return (d != null);
	}
	
	
	 public void applyChanges() {
		 
		 if (_selectedLabel != null) {
			
			IFinishable d = (IFinishable) this.getControler();
		
			// The label text was produced by Integer.toString, so parsing it back yields the same
			// start number.
			int selectedStartNumber= Integer.parseInt(_selectedLabel.getText());
			
			// The choice is allowed when the number is free in the category or equals the
			// participant's current number, so re-picking one's own number still applies. A number
			// held by someone else is ignored and nothing changes.
			if (!CategorieService.getinstance().startnummerIsBezet(selcat, selectedStartNumber)
				|| d.getStartnummer().equals(_selectedLabel.getText())	) {
				d.setStartnummer(_selectedLabel.getText());
				// Reached only after setStartnummer, so the parent's handling already sees the new
				// number.
				super.applyChanges();
			}
			
		}
	 }
	
	
	
}
