/*
 * Builds an SWT entry screen for recording the finishes of relay teams, with three rows
 * (FinishEstafetteGroep) where a start number is typed. For that number the team and its members
 * are loaded through the services. Per-member buttons then record a finish, a corrected time or a
 * change in missed obstacles. Every such action is wired in makeFinishGroup and followed by
 * refreshFinishButtons, which reloads the team and shows the buttons only on the members whose
 * turn it is. createWidgets_new must run makeFinishGroup before setFinishFont, because the bold
 * font is derived from finishgroup.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.RunService;

/** Page for estafette deelnemers
 *  Editor.
 */
public class PageFinishEstafette extends AbstractPage {
	
	private final Logger _logger = Logger.getLogger(PageFinish.class);	
	public static final String PAGENAME = "FinishEstafette scherm";
	/**
	 * The input rows, filled in the constructor; their list order is the up/down navigation order
	 * used by selectNextRegel and selectPrevRegel.
	 */
	List<FinishEstafetteGroep> egroepen;
	/**
	 * Row count; selectNextRegel and selectPrevRegel wrap at the fixed indexes 0 and 2, so they
	 * assume exactly three rows.
	 */
	private final static int AANTAL_ESTAFETTE_GROEPEN = 3;
 	/**
 	 * Bold font made by setFinishFont; it is owned by this page and disposed together with
 	 * finishgroup.
 	 */
 	private Font font;
	private Group finishgroup;
	/**
	 * Popup page, replaced by a new instance on each call of showEstafetteRondePresentatie.
	 */
	private IPage PageEstafetteRondePresentatie;
	

	
	public PageFinishEstafette(IPage parentPage) {
		super(parentPage);
		this.setName(PAGENAME);
		// Only the row objects are made here; their widgets are created later, when
		// makeFinishGroup calls createRegel.
		this.egroepen = new ArrayList<FinishEstafetteGroep>();
		for (int k=0; k < AANTAL_ESTAFETTE_GROEPEN; k++)  {
			this.egroepen.add(new FinishEstafetteGroep());
		}
	}

	@Override
	public Composite createWidgets_new() {
		Composite c = new Composite(getRootContainer1(), SWT.NONE);

		GridLayout layout1 = new GridLayout();
		layout1.marginWidth = 0;
		c.setLayout(layout1);

		_logger.debug("in create widgets van pagefinishestafette");
		Header h = new Header("SBN: Finish Estafette invoer scherm", c);
		Composite detailgroup = new Composite(c, SWT.NONE);
		detailgroup.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true,
				false ) );		
		GridLayout layout = new GridLayout();
		detailgroup.setLayout(layout);
		makeFinishGroup(detailgroup);
		// Must follow makeFinishGroup, since setFinishFont reads the font of finishgroup and
		// passes the result to every row.
		setFinishFont();
		
		return c;
	}

	
	@Override
	public void update( ISubject controler ) {
		// De focus moet op het startnummer veld staan.
		egroepen.get(0).getStartNummer().setFocus();
	}

	/************************************************************************
	 ***	Start groep
	 ************************************************************************/
	
	public void makeFinishGroup(Composite parent) {

		this.finishgroup = new Group(parent, SWT.NONE);
		this.finishgroup.setText("Finish");
		GridLayout layout22 = new GridLayout();
		// Eleven columns match the eleven header labels of createRegelL1 and the spans 1+5+5 of
		// createRegelL2, so each header line fills exactly one grid row.
		layout22.numColumns = 11;
		this.finishgroup.setLayout(layout22);
		// Maak labels
		createRegelL1(this.finishgroup);
		// Maak tweede regel labels
		createRegelL2(this.finishgroup);
		/****************
		 * KeyAdapter voor de finish velden
		 ***************/

		KeyAdapter ka_f1 = new KeyAdapter() {    
			// F1 clears the screen; this adapter is shared by each row's start number field and
			// finish button.
			public void keyPressed(KeyEvent e) {      	
				switch (e.keyCode) {
				case SWT.F1:
					clearScreen();
					break;		
				}
			}
		};

		// Per finish groep een regel maken.
		for (final FinishEstafetteGroep egroep : this.egroepen) {
			// Position of this row, captured so the arrow-key handler below can look the row up
			// again.
			final int currentIndex = this.egroepen.indexOf(egroep);
			egroep.createRegel(this.finishgroup);
			egroep.getStartNummer().addListener( SWT.KeyDown, new Listener() {  
			      @Override
			      public void handleEvent( Event e ) {
			        switch( e.character )
			        {
			          case SWT.CR:
			              	// Enter on an empty field does nothing. Otherwise the team is loaded,
			              	// shown in the row, and focus moves to the finish button; leaving the
			              	// field in this way also fires the FocusOut listener below, which
			              	// refreshes the buttons.
			              	if ( !egroep.getStartNummer().getText().equals("")){
			            		TGroep d = getGroepMetDeelnemers(egroep.getStartNummer().getText());
			            		egroep.doTraverseer(d);
			            		egroep.getFinishButton().setFocus();			            		
			              	}
			            
			        	  break;
			          default:
			            break;
			        }
			      }
			    } );
			
			
			egroep.getStartNummer().addListener( SWT.FocusOut, new Listener() {  
			      @Override
			      public void handleEvent( Event e ) {
		        	// On leaving the field the team is reloaded and shown again; an unknown start
		        	// number gives null and leaves the row as it was.
		        	TGroep grp = getGroepMetDeelnemers(egroep.getStartNummer().getText());
					if (grp != null) {
		        		egroep.doTraverseer(grp);
						refreshFinishButtons(egroep);
					}
			    }
			} );
			

			// Hier wordt de aktie voor een finish geregeld.
			for (int k= 0; k < RunService.getinstance().getEstafetteGroepsGrootte(); k++) {
				// Button index k is zero-based while the row methods take a one-based member
				// position, e.g. k=0 gives m=1 for the first team member; one finish line per
				// member up to the relay group size is expected.
				final int m = (k+1);
				SelectionAdapter finishEvent = new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						egroep.doFinish(m);
						refreshFinishButtons(egroep);
					}
				};
				egroep.getFinishRegel(k).getFinishButton().addSelectionListener(finishEvent);
			}
	
			// Hier wordt de aktie voor een correctietijd geregeld
			for (int k= 0; k < RunService.getinstance().getEstafetteGroepsGrootte(); k++) {
				final int m = (k+1);
				SelectionAdapter correctionEvent = new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// doCorrection reports success as a boolean, and the buttons are refreshed
						// only when it returns true; the plus and min handlers below follow the
						// same rule.
						if ( egroep.doCorrection(m)) {
							refreshFinishButtons(egroep);
						}
					}
				};
				egroep.getFinishRegel(k).getCorrectionButton().addSelectionListener(correctionEvent);
			}
			

			/*************
			 * Aktie bij verhogen van het aantal gemiste hindernissen
			 *************/
			for (int k= 0; k < RunService.getinstance().getEstafetteGroepsGrootte(); k++) {
				final int m = (k+1);
				SelectionAdapter plusEvent = new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						if ( egroep.doPlusHindernissen(m)) {
							refreshFinishButtons(egroep);
						}
						
					}
				};
				egroep.getFinishRegel(k).getPlusButton().addSelectionListener(plusEvent);
			}
			

			/*************
			 * Aktie bij verlagen van het aantal gemiste hindernissen
			 *************/
			for (int k= 0; k < RunService.getinstance().getEstafetteGroepsGrootte(); k++) {
				final int m = (k+1);
				SelectionAdapter minEvent = new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						if ( egroep.doMinHindernissen(m)) {
							refreshFinishButtons(egroep);
						}
					}
				};
				egroep.getFinishRegel(k).getMinButton().addSelectionListener(minEvent);
			}
			

			/*********
			 * KeyAdapter op Startnummer.  Pijltjes schakelen tussen invoervelden
			 */

			KeyAdapter ka2 = new KeyAdapter() {    
				public void keyPressed(KeyEvent e) {      	
					switch (e.keyCode) {
					case SWT.ARROW_UP:
						_logger.debug("Startnummer: arrow up");
						selectPrevRegel(egroepen.get(currentIndex));
						break;		
					case SWT.ARROW_DOWN:
						_logger.debug("Startnummer: arrow down");
						selectNextRegel(egroepen.get(currentIndex));
						break;		
					}
				}
			};
			egroep.getStartNummer().addKeyListener(ka2);
			
			
			egroep.getStartNummer().addKeyListener(ka_f1);
			egroep.getFinishButton().addKeyListener(ka_f1);

		}
		
		
		// Added after all rows, so the footer buttons form the last grid lines of the group.
		createRegelL_footer(this.finishgroup);

	}
	
	/**
	 * Reloads the team for the typed start number, hides every finish and correction button and
	 * disables every correction field, then for a valid team shows them again only where the order
	 * of finishes allows it. With members A (finished), B and C (both unfinished), A matches the
	 * first-member case because B has no finish time, B matches the middle case, and C stays
	 * hidden because B has not finished; focus ends on B's finish button, the last one set.
	 */
	public void refreshFinishButtons(FinishEstafetteGroep egroep) {
		
		TGroep grp = getGroepMetDeelnemers(egroep.getStartNummer().getText());
		
		// eerst alle buttons op invisible zetten
		for(FinishRegelEstafetteTeamLid regel : egroep.getTeamlidRegels()) {
			regel.getFinishButton().setVisible(false);
			regel.getCorrectionButton().setVisible(false);
			regel.getCorrectieTijd().setEnabled(false);
		}		
		if (GroepService.getinstance().isValidEstafetteGroup(grp)) {
			// Daarna de buttons van de gewenste deelnemer op visible zetten
			for(FinishRegelEstafetteTeamLid regel : egroep.getTeamlidRegels()) {
				TDeelnemer deelnemer = (TDeelnemer) regel.getControler();
				if ( deelnemer == null){
					// A line without a member stops the whole refresh, so the lines after it stay
					// hidden.
					return;
				}
				// uitrekenen welke een correctieveld moet hebben
				TDeelnemer prev = DeelnemerService.getinstance().getPreviousDeelnemer(deelnemer);
				TDeelnemer next = DeelnemerService.getinstance().getNextDeelnemer(deelnemer);
				// The four conditions are mutually exclusive, so each line is shown by at most one
				// of them.
				if ( next == null && prev == null) {
					// er is maar 1 deelnemer; deze mag finishen
					regel.getFinishButton().setVisible(true);
					regel.getCorrectionButton().setVisible(true);
					regel.getCorrectieTijd().setEnabled(true);
					regel.getFinishButton().setFocus();
				}
				if ( prev == null && next != null && next.getFinishtijd() == null ) {
					// eerste deelnemer; volgende is nog niet gefinisht
					regel.getFinishButton().setVisible(true);
					regel.getCorrectionButton().setVisible(true);
					regel.getCorrectieTijd().setEnabled(true);
					regel.getFinishButton().setFocus();
				}
				if ( next == null && prev != null && prev.getFinishtijd() != null ) {
					// laatste deelnemer; vorige is al gefinisht
					regel.getFinishButton().setVisible(true);
					regel.getCorrectionButton().setVisible(true);
					regel.getCorrectieTijd().setEnabled(true);
					regel.getFinishButton().setFocus();
				}
				if ( next != null && prev != null && next.getFinishtijd() == null && prev.getFinishtijd() != null ) {
					// tussenliggende deelnemer; vorige gefinisht, volgende nog niet
					regel.getFinishButton().setVisible(true);
					regel.getCorrectionButton().setVisible(true);
					regel.getCorrectieTijd().setEnabled(true);
					regel.getFinishButton().setFocus();
				}
			}
		}
	}
	
	public void setFinishFont() {
		Font initialFont = finishgroup.getFont();
		// The font data is a copy made bold, and the new Font is built from it, so the group's
		// original font is left unchanged.
		FontData[] fontData1 = initialFont.getFontData();
		for( FontData element : fontData1 ) {
		  element.setStyle( SWT.BOLD );		  
		}
		this.font = new Font( Display.getCurrent(), fontData1 );
		final Font boldFont = this.font;
		// Ties the lifetime of the bold font to finishgroup, so it is released when the screen is
		// disposed.
		this.finishgroup.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		this.finishgroup.setFont(this.font);
		for (FinishEstafetteGroep egroep : this.egroepen) {
			egroep.setFont( this.font );
		}
	}

	public void createRegelL1(Composite regel) {
		Label labStartNummer = new Label(regel, SWT.NONE);
		labStartNummer.setText(" Start");

		Label labNaam = new Label(regel, SWT.NONE);
		labNaam.setText(" Naam");	
	    GridData gd2 = new GridData();
		// Fixed width for the name column.
		gd2.widthHint = 200;
		labNaam.setLayoutData(gd2);

		Label labCat = new Label(regel, SWT.NONE);
		labCat.setText(" Categorie");	

		Label labDummy2 = new Label(regel, SWT.NONE);
		labDummy2.setText("");	

		Label labHindernissen1 = new Label(regel, SWT.NONE);
		labHindernissen1.setText("   Gemiste hindernissen");	

		Label labStartTijd = new Label(regel, SWT.NONE);
		labStartTijd.setText(" Starttijd");	

		Label labFinishTijd = new Label(regel, SWT.NONE);
		labFinishTijd.setText(" Finishtijd");

		Label labCorrectieTijd = new Label(regel, SWT.NONE);
		// This label and " geerde tijd" in createRegelL2 together form the corrected-time header
		// over two lines.
		labCorrectieTijd.setText(" Gecorri-");	

		Label labDiscount = new Label(regel, SWT.NONE);
		labDiscount.setText(" Discount");	

		Label labDummy3 = new Label(regel, SWT.NONE);
		labDummy3.setText("");	

		Label labLoopTijd = new Label(regel, SWT.NONE);
		labLoopTijd.setText(" Looptijd");	


	}

	
	
/*****************************
 * Vooraf
 *****************************/

	public void createRegelL2(Composite regel) {
			
		Label labDummy2 = new Label(regel, SWT.NONE);
		labDummy2.setText(" nr.");	
		GridData gdDummy2 = new GridData();
		gdDummy2.horizontalSpan = 1;
		labDummy2.setLayoutData(gdDummy2);

		Label labDummy3 = new Label(regel, SWT.NONE);
		labDummy3.setText("");	
		GridData gdDummy3 = new GridData();
		// This span and the one below, added to the single first column, fill all eleven columns
		// of the second header line.
		gdDummy3.horizontalSpan = 5;
		labDummy3.setLayoutData(gdDummy3);

		Label labDummy4 = new Label(regel, SWT.NONE);
		labDummy4.setText(" geerde tijd");	
		GridData gdDummy4 = new GridData();
		gdDummy4.horizontalSpan = 5;
		labDummy4.setLayoutData(gdDummy4);

	}
	
	

	/*****************************************
	 ** Footer
	 *****************************************/
	
	
	public void createRegelL_footer(Composite regel) {		
			Button butEmpty = new Button(regel, SWT.NONE);
			butEmpty.setText(" Scherm leegmaken --> F1 ");
			butEmpty.setToolTipText("Ga de gefinishte regels leegmaken");
			GridData gdDummy2 = new GridData();
			// Both footer buttons span four columns each, so together they use eight of the
			// eleven.
			gdDummy2.horizontalSpan = 4;
			gdDummy2.grabExcessHorizontalSpace = true;
			butEmpty.setLayoutData(gdDummy2);
			// Uses whatever the font field holds when the footer is built.
			butEmpty.setFont(font);

			butEmpty.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					clearScreen();
				}}

			);
			
			// F1 pressed while this button has focus clears the screen as well, just like a click.
			butEmpty.addListener(SWT.KeyDown,
					new Listener() {
				          public void handleEvent(Event e) {
	
				        	  switch(e.keyCode)
				        	  {
				        	  	case SWT.F1:
				        	  		clearScreen();
				        	  		break;
				        	  	default:
				        	  		break;
				        	  }
			 
				          }

					}		
			);
			
			
			Button butPresent = new Button(regel, SWT.NONE);
			butPresent.setText(" Doorkomst presentatie ");
			butPresent.setToolTipText("Toon een presentatie van de ronde doorkomsten.");
			GridData gdPresent2 = new GridData();
			gdPresent2.horizontalSpan = 4;
			gdPresent2.grabExcessHorizontalSpace = true;
			butPresent.setLayoutData(gdPresent2);
			butPresent.setFont(font);

			butPresent.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					showEstafetteRondePresentatie();
			}}

			);			
			
	}
	
	
private void clearScreen() {
	for (FinishEstafetteGroep egroep : this.egroepen) {
		// Only rows whose start number resolves to a team are emptied; the busy flag is set for
		// the duration of doEmptyRegel and reset afterwards.
		TGroep groep = getGroepMetDeelnemers(egroep.getStartNummer().getText());
		if (groep != null) {
			egroep.setBusy(true);
			egroep.doEmptyRegel();
			egroep.setBusy(false);
		}
	}		

	// Focus passes through the second row and ends on the first row's start number. If the first
	// field had focus already, it loses and regains it, which fires its FocusOut listener.
	egroepen.get(1).getStartNummer().setFocus();		
	egroepen.get(0).getStartNummer().setFocus();
}	


	

/***************************************************************
 **
 **	 Handlers voor de finish interactie
 **
 **/

	
	public void doCorrectie(FinishRegelEstafetteTeamLid fr) {
		
	}
	

	
/*******************
 * 
 * @param egroep
 * 		Huidige regel;
 * Zoek de volgende regel en selecteer de startnummer.
 */
	
	public void selectNextRegel(FinishEstafetteGroep egroep) {
		FinishEstafetteGroep egroep_new;
		int index = this.egroepen.indexOf(egroep);
		// Down from the last row wraps to the first: index 2 goes to 0, and index 0 goes to 1.
		if (index == 2) {
			egroep_new = this.egroepen.get(0);
		} else {
			egroep_new = this.egroepen.get(index+1);
		}
		egroep_new.getStartNummer().setFocus();

	}
	
	
/*******************
 * 
 * @param egroep
 * 		Huidige regel;
 * Zoek de vorige regel en selecteer de startnummer.
 */
	
	public void selectPrevRegel(FinishEstafetteGroep egroep) {
		FinishEstafetteGroep egroep_new;
		int index = this.egroepen.indexOf(egroep);
		// Up from the first row wraps to the last: index 0 goes to 2, and index 1 goes to 0.
		if (index == 0) {
			egroep_new = this.egroepen.get(2);
		} else {
			egroep_new = this.egroepen.get(index-1);
		}
		egroep_new.getStartNummer().setFocus();
	}
	

	/**
	 * Looks the team up by start number in the run currently selected in the model and, when
	 * found, attaches its member list. It returns null for an unknown number, which callers check.
	 * Because it is called on each key, focus and button event, the data is reloaded from the
	 * services every time instead of cached.
	 */
	public TGroep getGroepMetDeelnemers(String startnummer) {
		TRun selRun = TModel.getinstance().getSelRun();
		TGroep groep = GroepService.getinstance()
				.loadGroepBijStartnummer(selRun, startnummer);
		if (groep != null){
			final List<TDeelnemer> groepsdeelnemers = getDeelnemerService().loadDeelnemersBijGroep(groep);
			groep.setDeelnemers(groepsdeelnemers);
		}
		return groep;
	}
	
	private DeelnemerService getDeelnemerService() {
		return DeelnemerService.getinstance();
	}

	private void showEstafetteRondePresentatie()  {
		TRun selRun = TModel.getinstance().getSelRun();
		// Each call makes a fresh page with the selected run as controller and opens it in its own
		// popup shell.
		PageEstafetteRondePresentatie = new PageEstafetteRondePresentatie( null );
		PageEstafetteRondePresentatie.setControler( selRun );
		PageEstafetteRondePresentatie.createNewShellPopup( null);
		PageEstafetteRondePresentatie.openShell( SWT.NONE );
	}

}
