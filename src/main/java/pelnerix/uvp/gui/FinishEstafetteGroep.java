package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.NumeriekListener;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.RunService;

public class FinishEstafetteGroep {

	//==========================================================================
	// Instellingen
	//--------------------------------------------------------------------------
	// 		- finishregels
	//==========================================================================
	private FinishRegelEstafetteGroep groepRegel;
	private final List<FinishRegelEstafetteTeamLid> teamlidRegels = new ArrayList<FinishRegelEstafetteTeamLid>(); 
	private boolean busy = false;
	
	public List<FinishRegelEstafetteTeamLid> getTeamlidRegels() {
		return teamlidRegels;
	}

	public FinishRegelEstafetteTeamLid getFinishRegel(int volgnummer) {
		return teamlidRegels.get(volgnummer);
	}

	public FinishRegelEstafetteGroep getGroepRegel() {
		return groepRegel;
	}

	public void createRegel(Composite parent) {
		
		// The group row is created before the member rows, so it appears above them in the parent.
		groepRegel = new FinishRegelEstafetteGroep();
		groepRegel.createRegel(parent);
		
		// Each call appends rows to teamlidRegels and the list is never cleared. After one call,
		// row index k belongs to volgnummer k+1.
		int size = RunService.getinstance().getEstafetteGroepsGrootte();
		for(int k=0; k<size; k++) {
			teamlidRegels.add(new FinishRegelEstafetteTeamLid());
		}
		// Rows are created in list order, so their on-screen order matches their index.
		for(FinishRegelEstafetteTeamLid regel :teamlidRegels) {
			regel.createRegel(parent);
		}

		// Luister wat er gebeurt als  ......
		// dat startnr geleegd wordt
		groepRegel.getStartNummer().addListener(SWT.Modify, new Listener(){
			@Override
			public void handleEvent(Event e) {
				// Both Modify listeners sit on the same field and SWT calls them in registration
				// order. This one empties the rows before the status listener below sets status 0.
				if (!busy) {
					if (groepRegel.getStartNummer().getText().equals("")) {
						// Raising busy first makes both Modify listeners ignore every text change
						// made while the rows are being emptied, so clearing cannot re-enter this
						// handler or trigger a group lookup.
						busy = true;
						groepRegel.doEmptyRegel();
						for(FinishRegelEstafetteTeamLid regel :teamlidRegels) {
							regel.doEmptyRegel();
						}
						busy = false;
						
					}
				}
			}
		});

		// Startnummer mag alleen cijfers bevatten
		groepRegel.getStartNummer().addListener(SWT.Verify, new NumeriekListener());

		// Luister wat er gebeurt na het ingeven van het startnummer .....
		// Is er wel een groep bij dit nummer ?
		groepRegel.getStartNummer().addListener(SWT.Modify, new Listener(){
			@Override
			public void handleEvent(Event e) {
				if (!busy) {
					if (groepRegel.getStartNummer().getText().equals("")) {
						setStatusStartNummer(0);
					} else {
						TRun selRun = TModel.getinstance().getSelRun();
						TGroep grp = GroepService.getinstance().loadGroepBijStartnummer(selRun, groepRegel.getStartNummer().getText());
						if (grp == null) {
							// Er is geen groep bekend bij dit startnummer
							setStatusStartNummer(1);  // groep onbekend
						} else {
							// Controleer of aantal deelnemers in groep overeenkomst met aantal regels
							if (GroepService.getinstance().isValidEstafetteGroup(grp)) {
								if (grp.isGefinished()) {
									setStatusStartNummer(4);  // groep bekend maar al gefinished
								} else {
									setStatusStartNummer(3);  // groep bekend
								}
							} else {
								setStatusStartNummer(5);  // groep bekend maar ongeldig
							}
						}
					}
				}
			}
		});
	}

	// Deze methode zet de juiste kleuren voor het statusveld startnummer
	public void setStatusStartNummer(int status) {
		// Display.getCurrent() returns null off the UI thread, so this must run on the UI thread.
		// System colors are not disposed.
		Color red = Display.getCurrent().getSystemColor(SWT.COLOR_RED);    	 
		Color black = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);    	 
		Color navy = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE);    	 
		Color white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);    	 
		Color green = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);    	 
		Color yellow = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_YELLOW);    	 

		// Each status starts from black on white, so no color is left over from an earlier status.
		groepRegel.getStartNummer().setForeground(black);    
		groepRegel.getStartNummer().setBackground(white);
		
		// Only statuses 1, 3 and 5 change the footer. Statuses 0, 2 and 4 leave the previous
		// caption in place. The status listener never sets status 2.
		switch(status) {
		case 0:  // Startnummer leeg
			groepRegel.getStartNummer().setForeground(black);    
			groepRegel.getStartNummer().setBackground(white);    
			break;
		case 1:  // Geen groep bekend bij startnummer
			groepRegel.getStartNummer().setForeground(black);    
			groepRegel.getStartNummer().setBackground(red);    
			TApplication.getInstance().getFooter().setCaption("Estafettegroep " + groepRegel.getStartNummer().getText() + " is onbekend.");
			break;
		case 2:
			groepRegel.getStartNummer().setForeground(black);    
			groepRegel.getStartNummer().setBackground(navy);    
			break;
		case 3:  // Groep bij startnummer is bekend
			groepRegel.getStartNummer().setForeground(white);    
			groepRegel.getStartNummer().setBackground(black);    
			TApplication.getInstance().getFooter().setCaption("");
			break;
		case 4:  // Groep bij startnummer is al gefinished
			groepRegel.getStartNummer().setForeground(black);    
			groepRegel.getStartNummer().setBackground(green);    
			break;
		case 5:  // Groep bekend maar is ongeldig
			groepRegel.getStartNummer().setForeground(black);    
			groepRegel.getStartNummer().setBackground(yellow);    
			TApplication.getInstance().getFooter().setCaption("Estafettegroep " + groepRegel.getStartNummer().getText() + " is ongeldig.");
			break;
		default:
			break;
		}
	}
	
	public void setFont(Font font) {
		groepRegel.setFont(font);
		for(FinishRegelEstafetteTeamLid regel :teamlidRegels) {
			regel.setFont(font);
		}
	}
	
	public Text getStartNummer() {
		return groepRegel.getStartNummer();
	}

	public void doTraverseer(TGroep groep) {
		if(groep != null) {
			groepRegel.setControler(groep);
			groepRegel.getContent(groep);
			int k = 0;
			// Rows are filled in the order of getDeelnemers(). A group with more members than rows
			// throws IndexOutOfBoundsException. Rows beyond the member count keep their earlier
			// content.
			for(TDeelnemer d: groep.getDeelnemers()) {
				teamlidRegels.get(k).setControler(d);
				teamlidRegels.get(k).getContent(d);
				k++;
			}
			// Focus moves to the first member's finish button. This needs at least one row.
			teamlidRegels.get(0).getFinishButton().setFocus();
		}
	}

	public Button getFinishButton() {
		// Needs at least one row, otherwise this throws IndexOutOfBoundsException.
		return teamlidRegels.get(0).getFinishButton();
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void doEmptyRegel() {
		groepRegel.doEmptyRegel();
		for(FinishRegelEstafetteTeamLid regel :teamlidRegels) {
			regel.doEmptyRegel();
		}
		// After emptying, the start number returns to the neutral status 0 colors.
		setStatusStartNummer(0);
	}
	
	//==========================================================================
	// Methodes
	//--------------------------------------------------------------------------
	// 		- doFinish
	//--------------------------------------------------------------------------
	//==========================================================================
		
	public boolean doFinish(int volgnummer) {
		FinishRegelEstafetteTeamLid frCurrent = getFinishRegel(volgnummer - 1);
		FinishRegelEstafetteTeamLid frNext = null;
		// volgnummer is 1-based: the current row is index volgnummer-1 and a next row exists only
		// below the last. With 4 rows, volgnummer 4 uses index 3 and has no next row. 0 or a value
		// above the row count throws IndexOutOfBoundsException.
		if (volgnummer < getTeamlidRegels().size() ) {
			frNext = getFinishRegel(volgnummer);
		}
		boolean res = doFinish(groepRegel, frCurrent, frNext);
		return res;
	}
	
	public boolean doCorrection(int volgnummer) {
		FinishRegelEstafetteTeamLid frCurrent = getFinishRegel(volgnummer - 1);
		FinishRegelEstafetteTeamLid frNext = null;
		if (volgnummer < getTeamlidRegels().size() ) {
			frNext = getFinishRegel(volgnummer);
		}
		boolean res = doCorrection(groepRegel, frCurrent, frNext);
		return res;
	}
	
	// ************ Finishen van het teamlid op de huidige regel *****************
	
	public boolean doFinish(FinishRegelEstafetteGroep grCurrent, FinishRegelEstafetteTeamLid frCurrent, FinishRegelEstafetteTeamLid frNext) {
		
		boolean res = false;
		TRun selRun = TModel.getinstance().getSelRun();
		
		// Doe nu de opdracht ....
		if (!getStartNummer().getText().equals("")) {
			
		    // Stap 1 ==> haal de deelnemer op uit de regel
			TDeelnemer currentDeelnemer = (TDeelnemer)frCurrent.getControler();
			if (currentDeelnemer == null ) {
				TApplication.getInstance().toonMelding("Startnummer " + getStartNummer().getText() + " is onbekend, de finish kan niet vastgelegd worden !");
				doEmptyRegel();
				getStartNummer().setFocus();
			} else if (currentDeelnemer.getCategorieBijDeelnemer() == null) {
				TApplication.getInstance().toonMelding("Categorie is onbekend bij deelnemer " + currentDeelnemer.getNaam() + ", de finish kan niet vastgelegd worden !");
			} else {
			
				// The finish time is taken before the confirmation dialog, so a re-finish records
				// the moment of the click, not the moment the user answers.
				String finishtijd = DateFunctions.formatDate3(DateFunctions.currentTime(), "HH:mm:ss");
				// Stap 2 Controleer nu of de deelnemer reeds gefinished is
				boolean needFinish = true;  // Default je doet finish, tenzij reeds gefinished en niet bevestigd

				if (currentDeelnemer.isGefinished()) {
					MessageBox box = new MessageBox(UVP4j.getShell(), SWT.YES | SWT.NO);
					box.setText(UVP4j.getShell().getText());
					box.setMessage("Deelnemer "  + currentDeelnemer.getNaam() + " is al gefinished, nog een keer laten finishen ?");
					int choice = box.open();  // return : values contained (YES, NO)
					if (choice != SWT.YES) {
						needFinish = false;
					}
				}
				if (needFinish) {
					// Ga nu de deelnemer op finished zetten en de finishtijd opslaan
					FinishService.getinstance().doFinishEstafetteRun(selRun, currentDeelnemer, finishtijd);
					
				    // Stap 4 ==> haal de groep op in de database
					TGroep groep = GroepService.getinstance().loadGroepBijStartnummer(selRun, currentDeelnemer.getStartnummer());
					
					// Stap 5 ==> Doorkomsttijden worden bij iedere deelnemer gezet in de groep
					//            Een aantal velden worden geactualiseerd
					FinishService.getinstance().doDoorkomstEstafetteRunGroep(selRun, groep, finishtijd);
					 
					// Only the current row and the next row are refreshed here. Other rows keep
					// what they showed.
					frCurrent.getContent(currentDeelnemer);
					
					if (frNext != null) {
						TDeelnemer nextDeelnemer = DeelnemerService.getinstance().getNextDeelnemer(currentDeelnemer);
						frNext.getContent(nextDeelnemer);
					}
					
				    // Stap 6 ==> Als het laatste teamlid finisht zet de groep ook op finished
					if (currentDeelnemer.get_estafettenummer().equals(Integer.toString(RunService.getinstance().getEstafetteGroepsGrootte()))) {
						// Haal de groep op in de database
						TGroep grp = GroepService.getinstance().loadGroepBijStartnummer(selRun, currentDeelnemer.getStartnummer());

						// Zet de groep op finished
						FinishService.getinstance().doFinishEstafetteRunGroep(selRun, grp, currentDeelnemer.getFinishtijd());
						
						grCurrent.getContent(grp);
					}
					TApplication.getInstance().getFooter().setCaption("Finish van " + currentDeelnemer.getNaam() + " is opgeslagen in de database");
				}
				// The result is true even when a re-finish was declined. It is false only for an
				// empty start number, an unknown member or an unknown category.
				res = true;
			}
		    
		}
		
		return res;
	}

	// ************ Correctie van de finishtijd van het teamlid op de huidige regel *****************
	
	public boolean doCorrection(FinishRegelEstafetteGroep grCurrent, FinishRegelEstafetteTeamLid frCurrent, FinishRegelEstafetteTeamLid frNext) {
		
		boolean needCorrection = true;
		
		// Doe nu de opdracht ....
		if (!getStartNummer().getText().equals("")) {
			
		    // Stap 1 ==> haal de deelnemer op uit de regel
			TDeelnemer currentDeelnemer = (TDeelnemer)frCurrent.getControler();
			if (currentDeelnemer == null ) {
				TApplication.getInstance().toonMelding("Startnummer " + getStartNummer().getText() + " is onbekend, de correctie kan niet vastgelegd worden !");
				doEmptyRegel();
				getStartNummer().setFocus();
				needCorrection = false;
			} 
			
			// Each check only runs while needCorrection is still true, so a null member from the
			// previous step is never dereferenced.
			if (needCorrection && currentDeelnemer.getCategorieBijDeelnemer() == null) {
				TApplication.getInstance().toonMelding("Categorie is onbekend bij deelnemer " + currentDeelnemer.getNaam() + ", de correctie kan niet vastgelegd worden !");
				needCorrection = false;
			} 
			
			if (needCorrection && !currentDeelnemer.isGefinished()) {
				MessageBox box = new MessageBox(UVP4j.getShell(), SWT.OK);
				box.setText(UVP4j.getShell().getText());
				box.setMessage("Deelnemer "  + currentDeelnemer.getNaam() + " is nog niet gefinished, dus correctie kan niet uitgevoerd worden.");
				box.open();
				needCorrection = false;
			} 
			
			String correctionTime = frCurrent.getCorrectieTijd().getText(); 
			// An invalid correction time only moves focus back to the field and shows no message.
			if (!DateFunctions.isValidTimeOrNull(correctionTime) && needCorrection) {
				frCurrent.getCorrectieTijd().setFocus();
				needCorrection = false;
			}
			
			if (needCorrection) {
				TRun selRun = TModel.getinstance().getSelRun();
				// Ga nu de deelnemer op finished zetten met de correctietijd 
				FinishService.getinstance().doFinishCorrectionEstafetteRun(selRun, currentDeelnemer, correctionTime);
				
			    // Stap 4 ==> haal de groep op in de database
				TGroep groep = GroepService.getinstance().loadGroepBijStartnummer(selRun, currentDeelnemer.getStartnummer());
				
				// Stap 5 ==> Doorkomsttijden worden bij iedere deelnemer gezet in de groep
				//            Een aantal velden worden geactualiseerd
				FinishService.getinstance().doDoorkomstEstafetteRunGroep(selRun, groep, correctionTime);
				 
				frCurrent.getContent(currentDeelnemer);
				
				if (frNext != null) {
					TDeelnemer nextDeelnemer = DeelnemerService.getinstance().getNextDeelnemer(currentDeelnemer);
					frNext.getContent(nextDeelnemer);
				}
				
			    // Stap 6 ==> Bij het laatste teamlid de groepregel opnieuw vullen
				if (currentDeelnemer.get_estafettenummer().equals(Integer.toString(RunService.getinstance().getEstafetteGroepsGrootte()))) {
					// Haal de groep op in de database
					TGroep grp = GroepService.getinstance().loadGroepBijStartnummer(selRun, currentDeelnemer.getStartnummer());

					grCurrent.getContent(grp);
				}
				TApplication.getInstance().getFooter().setCaption("Correctie van " + currentDeelnemer.getNaam() + " is opgeslagen in de database");
			}
		    
		}
		
		// With an empty start number nothing is checked or saved and the result stays true.
		return needCorrection;
	}
	
	public boolean doPlusHindernissen(int volgnummer) {
		
		FinishRegelEstafetteTeamLid frCurrent = getFinishRegel(volgnummer - 1);
		FinishRegelEstafetteTeamLid frNext = null;
		if (volgnummer < getTeamlidRegels().size() ) {
			frNext = getFinishRegel(volgnummer);
		}
		boolean res = doChangeHindernissen(groepRegel, frCurrent, frNext, 1);
		return res;
	}

	public boolean doMinHindernissen(int volgnummer) {
		
		FinishRegelEstafetteTeamLid frCurrent = getFinishRegel(volgnummer - 1);
		FinishRegelEstafetteTeamLid frNext = null;
		if (volgnummer < getTeamlidRegels().size() ) {
			frNext = getFinishRegel(volgnummer);
		}
		boolean res = doChangeHindernissen(groepRegel, frCurrent, frNext, -1);
		return res;
	}

	// ************ Veld hindernissen persoon en groep aanpassen *****************
	
	public boolean doChangeHindernissen(FinishRegelEstafetteGroep grCurrent, FinishRegelEstafetteTeamLid frCurrent, FinishRegelEstafetteTeamLid frNext, int counter) {
		
		// -1 bij minnen   +1 bij plusen
		boolean res = false;
		
		// Doe nu de opdracht ....
		if (!getStartNummer().getText().equals("")) {
			
		    // Stap 1 ==> haal de deelnemer en groep op uit de regels
			TDeelnemer currentDeelnemer = (TDeelnemer)frCurrent.getControler();
			// The group comes from the group row's controller and must be set whenever the member
			// is.
			TGroep currentGroep = (TGroep)grCurrent.getControler();
			if (currentDeelnemer == null ) {
				TApplication.getInstance().toonMelding("Startnummer " + getStartNummer().getText() + " is onbekend, aantal gemiste hindernissen is niet vastgelegd !");
				doEmptyRegel();
				getStartNummer().setFocus();
			} else {
				
				// Stap 3 Actualiseer nu het aantal hindernissen bij de 2 objecten,
				//        zijnde persoon en groep
				int countHindernissen = 0;
				int countHindernissenGroep = 0;
				// Each count is read only when its own text is non-empty. Otherwise that count
				// starts from 0. Non-numeric text makes parseInt throw
				// NumberFormatException.
				if (!currentDeelnemer.getHindernissen().equals("")) {
					countHindernissen = Integer.parseInt(currentDeelnemer.getHindernissen());
				}
				if (!currentGroep.getHindernissen().equals("")) {
					countHindernissenGroep = Integer.parseInt(currentGroep.getHindernissen());
				}
				countHindernissen += counter;
				countHindernissenGroep += counter;
				// Counts never go below zero: 0 with counter -1 stays 0.
				if (countHindernissen < 0 ) {
					countHindernissen = 0;
				}
				if (countHindernissenGroep < 0 ) {
					countHindernissenGroep = 0;
				}
				
				// The fields are updated before both objects are saved, and each object is saved
				// separately.
				frCurrent.getHindernissen().setText(Integer.toString(countHindernissen));
				grCurrent.getHindernissen().setText(Integer.toString(countHindernissenGroep));

				currentDeelnemer.setHindernissen(Integer.toString(countHindernissen));
				currentGroep.setHindernissen(Integer.toString(countHindernissenGroep));
				FinishService.getinstance().saveHindernissenActie(currentDeelnemer);
				FinishService.getinstance().saveHindernissenActie(currentGroep);
				
				TApplication.getInstance().getFooter().setCaption("Aantal gemiste hindernissen van " + currentDeelnemer.getNaam() + " is opgeslagen in de database");
			}
		    
		}

		// Always true, whatever happened above.
		return true;
	}

}
