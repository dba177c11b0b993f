/*
 * Builds and drives one row of an SWT finish-registration screen: createRegel puts the start
 * number, name, category, obstacle count, finish and start times with their corrections, run time,
 * DSK/DNS check boxes and action buttons into a composite the caller supplies. Typing a start
 * number runs a lookup through the group and participant services, which only colours the field
 * and may write a footer message. The participant that the actions work on is the IFinishable set
 * through setControler or doTraverseer, and getContent copies it into the widgets. The do-methods
 * check the row, update that participant, save through FinishService and report in the application
 * footer, while the _busy flag keeps the start-number Modify listeners quiet when code itself
 * rewrites that field.
 */
package pelnerix.uvp.gui;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.NumeriekListener;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.StartgroepService;

public class FinishRegel {
	private final Logger LOG = Logger.getLogger(FinishRegel.class);
	
	public static final String PAGENAME = "Finish scherm";
	/**
	 * Read only while createRegel lays out widgets, so a new value affects only rows built
	 * afterwards.
	 */
	public static int ROW_HEIGHT = 20;
	/**
	 * These colours and fonts are created once, at class load, from the current display;
	 * Display.getCurrent() returns null off the UI thread, so the class must first be used on the
	 * SWT display thread.
	 */
	private static final Color navy = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE);
	private static final Color color_disabled = new Color(Display.getCurrent(), 239,235,231); 
	public static Font FONT_ARABIC_14 = new Font(UVP4j.getDisplay(), "Arabic Transparent", 14, SWT.BOLD );
	public static Font FONT_ARABIC_12 = new Font(UVP4j.getDisplay(), "Arabic Transparent", 12, SWT.BOLD );
	public static Font FONT_HELVETICA = new Font(UVP4j.getDisplay(), "Helvetica", 9, SWT.BOLD );
	/**
	 * Finish-recognition mode, read once when the row is constructed. "1" identifies by start
	 * number; "2" also accepts a member number, as in the start-number listener and
	 * setTxtStartnummer. Any other value keeps the start-number lookup but makes setTxtStartnummer
	 * return an empty string.
	 */
	private String Finishherkenning = InstellingService.getinstance().readFinishherkenning();

	
	/**
	 * Colour states passed to setStatusStartNummer to mark the start-number field.
	 */
	public static final int CLEAR 				= 0;
	public static final int ONBEKEND 			= 1;
	public static final int STARTTIJD_ONBEKEND 	= 2;
	public static final int STAATKLAAR 			= 3;
	public static final int GEFINISHED 			= 4;
	public static final int INVALID 			= 5;

	private Composite _regel;
	private final int _regelnummer;
	private 	Text txtStartNummer;
	private 	Text txtStartTijd;
	private 	Text txtStartTijdCorrectie;
	private 	Text txtFinishTijd;
	private     Text txtFinishTijdCorrectie;
	private 	Text txtLoopTijd;
	private   	Text txtNaam;
	private 	Text txtCategorie;
	private 	Text txtHindernissen;	
	private 	Button _butPlus;
	private 	Button _butMin;
	private 	Button _butFinish;
	private 	Button _butFinishCorrectie;
	private 	Button _butStartTijdCorrectie;
	private 	Button _butBewaar;
	private 	Button _butDiskwalificatie;
	private 	Button _butDidNotStart;
	private 	Button _butMistake;
	/**
	 * While true, both start-number Modify listeners do nothing, so setText calls made by code on
	 * that field neither re-run the lookup nor clear the row.
	 */
	private  	boolean _busy;
	/**
	 * The participant or group that every do-method acts on; while it is null those methods only
	 * report an unknown number in the footer.
	 */
	private 	IFinishable _deelnemer;
	
	/**
	 * Only stores the row number; no widgets exist until createRegel runs, so every other method
	 * needs that call first.
	 */
	public FinishRegel(int regelnummer) {
		_regelnummer = regelnummer;
		_busy = false;
	}
	
	/**
	 * The getters return the widgets themselves, which stay null until createRegel has run.
	 */
	public Text getStartNummer() {
		return this.txtStartNummer;
	}
	
	public Text getNaam() {
		return this.txtNaam;
	}
	
	public Text getHindernissen() {
		return this.txtHindernissen;
	}
	
	public int getRegelNummer() {
		return this._regelnummer;
	}
	
	public Text getFinishTijdCorrectie() {
		return txtFinishTijdCorrectie;
	}
	
	public Text getStartTijdCorrectie() {
		return txtStartTijdCorrectie;
	}
	
	public Button getFinishButton() {
		return this._butFinish;
	}
	
	public Button getDiskwalificatie() {
		return _butDiskwalificatie;
	}

	
	public Button getDidNotStartButton() {
		return _butDidNotStart;
	}
	
	public Button getFinishTijdCorrectieButton() {
		return _butFinishCorrectie;
	}
	
	public Button getMinButton() {
		return _butMin;
	}
	
	public Button getPlusButton() {
		return _butPlus;
	}
	
	public Button getMistakeButton() {
		return _butMistake;
	}
	
	
	/**
	 * Sets the font on the row's direct children only; SWT does not pass a Composite's font on to
	 * its children, so the obstacle field, the plus/minus buttons and both correction fields
	 * inside the inner composites keep theirs. _regel is null until createRegel runs.
	 */
	public void setFont(Font font) {
		for ( int k = 0; k < _regel.getChildren().length; k++  ) {
			Control c = _regel.getChildren()[k];
			c.setFont(font);
		}
	}
	
	
	/**
	 * Callers set this around their own writes to the start-number field to keep its listeners
	 * quiet.
	 */
	public void setBusy(boolean busy) {
		_busy = busy;
	}
	
	
	/**
	 * Creates thirteen direct children, whose order of creation becomes the column order in the
	 * parent's layout: start number, name, category, Finish, obstacle group, finish time,
	 * finish-correction group, run time, DSK, DNS, start time, start-correction group and the undo
	 * button.
	 */
	public void createRegel(final Composite regel) {
		_regel = regel;
		
		txtStartNummer = new Text(regel, SWT.SINGLE | SWT.BORDER);
		GridData gdStartNummer = new GridData();
		gdStartNummer.widthHint = 50;
		gdStartNummer.heightHint = ROW_HEIGHT;
		gdStartNummer.horizontalSpan = 1;
		txtStartNummer.setLayoutData(gdStartNummer);
		txtStartNummer.addListener(SWT.Verify, new NumeriekListener());
		txtStartNummer.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Finish is re-enabled on every edit, because an earlier relay-group lookup may
				// have disabled it.
				if (_busy==false) {
					_butFinish.setEnabled(true);
					// An emptied field resets the colour and drops the controller; the second
					// Modify listener was added after this one and so runs after it, clearing the
					// rest of the row.
					if (txtStartNummer.getText().equals("")) {
						setStatusStartNummer(CLEAR);
						setControler( null );
					}
					else {
						String startnr = txtStartNummer.getText();
						// Accepts an optional leading R followed by digits. The R is stripped
						// before the lookup, so "R123" searches for "123" while prefix stays "R",
						// and "123" gives prefix "1". A lone "R" searches for an empty number.
						if (startnr.matches("^R?\\d*$")) {
							String prefix = startnr.substring(0,1);
							if (prefix.equals("R")) startnr = startnr.substring(1);
							
							// The number is first tried as a group in the selected run, and
							// participants are looked up only when no group matches. Neither
							// branch sets the controller; the lookup only colours the field and
							// may disable Finish.
							TRun selRun = TModel.getinstance().getSelRun();
							TGroep grp 		= GroepService.getinstance().loadGroepBijStartnummer(selRun, startnr);
							if (grp==null) {
								List<TDeelnemer> deelnemers = getDeelnemerService().loadDeelnemersBijStartNummer(selRun.get_run_id(), startnr );
								
								// In mode "2", input without the R prefix is treated as a member
								// number and replaces the start-number result; with the prefix the
								// start-number result stands.
								switch(Finishherkenning) {
								case "1": break;
								case "2":
									if (!prefix.equals("R")) deelnemers = getDeelnemerService().loadDeelnemerBijLidnummer(selRun.get_run_id(), startnr ); 
									break;
								default: break;
								}
								
								if (deelnemers.isEmpty()==true)  {
									setStatusStartNummer(ONBEKEND);
								}
								else {
									// Only the first match is used. A participant without a
									// category gets no status call, so the field keeps its
									// previous colour.
									TDeelnemer deelnemer = deelnemers.get(0);
									TCategorie cat = deelnemer.getCategorieBijDeelnemer();
									String startnummer = deelnemer.getStartnummer();
									if (cat!=null) {
										TStartGroep sg  = StartgroepService.getinstance().loadStartGroepByStartnummer( selRun, startnummer );
										String starttijd = DateFunctions.formatDate3(deelnemer.getStarttijd(), "HH:mm:ss");
										// The start time counts as unknown only when there is
										// neither a start group for this start number nor an own
										// start time. The footer text must come after
										// setStatusStartNummer, which blanks the footer.
										if (sg==null && starttijd==null) {
											setStatusStartNummer(STARTTIJD_ONBEKEND);
											TApplication.getInstance().getFooter().setCaption("Starttijd van deelnemer " + deelnemer.getNaam() + " is onbekend." );
										}
										else {
											if (deelnemer.isGefinished()==true) {
												setStatusStartNummer(GEFINISHED);		
											}
											else {
												setStatusStartNummer(STAATKLAAR);
											}
										}
									}
								}
							}
							else {
								// A group's status comes from its own finish flag; a relay-group
								// category disables Finish until the next edit enables it again.
								if (grp.isGefinished()==true) {
									setStatusStartNummer(GEFINISHED);		
								}
								else {
									setStatusStartNummer(STAATKLAAR);
								}
								TCategorie cat = grp.getCategorieBijGroep();
								if (cat!=null) {
									if (cat.get_estafettegroep() ==true ) {
										_butFinish.setEnabled(false);	// Estafettegroep: finish via deze regel uitgeschakeld
									}
								}
							}
						} else {
							// Reached for text such as "12A" or "1R2"; colour and controller stay
							// as they were.
							TApplication.getInstance().getFooter().setCaption("Startnummer mag geen letters bevatten." );
						}
					}
				}
			}
		});
		
		// Leeg startnummer: hele regel leegmaken
		txtStartNummer.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				// _busy is set around doEmptyRegel because that method clears this same field,
				// which would otherwise fire both Modify listeners again.
				if ( (_busy == false) && (txtStartNummer.getText().equals("")) ) {
					_busy=true;
					doEmptyRegel();
					_busy=false;
				}
			}});
		
		txtStartNummer.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event e) {
				// Selecting all on focus lets a newly typed number replace the old one in one go.
				txtStartNummer.selectAll();
			}
		});
		
		txtNaam = new Text(regel, SWT.SINGLE | SWT.BORDER);
		GridData gdNaam = new GridData();
		gdNaam.widthHint = 120;
		gdNaam.heightHint = ROW_HEIGHT;
		gdNaam.horizontalSpan = 1;
		txtNaam.setLayoutData(gdNaam);
		// Name, category, obstacle count, finish time, run time and start time are display-only:
		// disabled, greyed and filled by getContent or the do-methods.
		txtNaam.setEnabled(false);
		txtNaam.setBackground(color_disabled);
		txtNaam.setForeground(navy);
		
		txtCategorie = new Text(regel, SWT.SINGLE | SWT.BORDER);
		txtCategorie.setForeground(navy);
		GridData gdCat = new GridData();
		gdCat.widthHint = 80;
		gdCat.heightHint = ROW_HEIGHT;
		gdCat.horizontalSpan = 1;
		txtCategorie.setLayoutData(gdCat);
		txtCategorie.setEnabled(false);
		txtCategorie.setBackground(color_disabled);

		// Finish, plus, minus, DSK and DNS get no listener in this method; their actions are the
		// public do-methods, and the buttons are reachable through getters.
		_butFinish = new Button(regel, SWT.NONE);
		_butFinish.setText("Finish");
		_butFinish.setToolTipText("Sla de finish op");
		GridData gdFinish = new GridData();
		gdFinish.widthHint = 80;
		gdFinish.heightHint = ROW_HEIGHT;
		gdFinish.horizontalSpan = 1;
		_butFinish.setLayoutData(gdFinish);
		
		
//		Hindernissen
		Composite hindernissen_group = new Composite(regel, SWT.NONE);
		// A three-column inner grid keeps the obstacle count and its plus and minus buttons
		// together in one cell of the row.
		GridLayout layout2 = new GridLayout();
		layout2.marginWidth = 10;
		layout2.marginHeight = 0;
	    layout2.numColumns = 3;
	    hindernissen_group.setLayout(layout2);
		
		txtHindernissen = new Text(hindernissen_group, SWT.BORDER);
		GridData gdHindernissen = new GridData();
		gdHindernissen.widthHint = 28;
		gdHindernissen.heightHint = ROW_HEIGHT;
		gdHindernissen.horizontalSpan = 1;
		txtHindernissen.setForeground(navy);
		txtHindernissen.setEnabled(false);
		txtHindernissen.setBackground(color_disabled);
		txtHindernissen.setLayoutData(gdHindernissen);
		
		_butPlus = new Button(hindernissen_group, SWT.NONE);
		GridData gdPlus = new GridData();
		gdPlus.horizontalSpan = 1;
		gdPlus.widthHint = 36;
		gdPlus.heightHint = ROW_HEIGHT;
		_butPlus.setLayoutData(gdPlus);
		_butPlus.setText("+");
		
		_butMin = new Button(hindernissen_group, SWT.NONE);
		GridData gdMin = new GridData();
		gdMin.horizontalSpan = 1;
		gdMin.widthHint = 36;
		gdMin.heightHint = ROW_HEIGHT;
		_butMin.setLayoutData(gdMin);
		_butMin.setText("-");
		
//		Finishtijd
		txtFinishTijd = new Text(regel, SWT.BORDER);
		txtFinishTijd.setForeground(navy);
		GridData gdFinishTijd = new GridData();
		gdFinishTijd.widthHint = 80;
		gdFinishTijd.heightHint = ROW_HEIGHT;
		gdFinishTijd.horizontalSpan = 1;
		txtFinishTijd.setLayoutData(gdFinishTijd);
		txtFinishTijd.setEnabled(false);
		txtFinishTijd.setBackground(color_disabled);
		
		// The finish-time correction field and its button share one inner composite, so together
		// they fill a single column of the row.
		Composite finishtijd_correctie_group = new Composite(regel, SWT.NONE);
		GridLayout layout3 = new GridLayout();
		layout3.marginHeight = 0;
		layout3.numColumns = 2;
		finishtijd_correctie_group.setLayout(layout3);
		
		txtFinishTijdCorrectie = new Text(finishtijd_correctie_group, SWT.BORDER);
		GridData gdCorrectieTijd = new GridData();
		gdCorrectieTijd.widthHint = 80;
		gdCorrectieTijd.heightHint = ROW_HEIGHT;
		gdCorrectieTijd.horizontalSpan = 1;
		txtFinishTijdCorrectie.setLayoutData(gdCorrectieTijd);
		
		_butFinishCorrectie = new Button(finishtijd_correctie_group, SWT.NONE);
		_butFinishCorrectie.setText("Correctie");
		_butFinishCorrectie.setToolTipText("Corrigeer de eindtijd");
		GridData gdCorrectie = new GridData();
		gdCorrectie.widthHint = 100;
		gdCorrectie.heightHint = ROW_HEIGHT;
		gdCorrectie.horizontalSpan = 1;
		_butFinishCorrectie.setLayoutData(gdCorrectie);
		
		_butFinishCorrectie.addSelectionListener(new SelectionAdapter() {
			  public void widgetSelected(SelectionEvent e) {
				  // Both correction buttons call doCorrectie, which saves the start and finish
				  // corrections together; the mode string only changes the messages and which
				  // field gets focus.
				  doCorrectie("finishtijd");
			  }
			});
		_butFinishCorrectie.addFocusListener(new FocusAdapter() {
		    // When this button loses focus, focus is sent back to the finish-time correction
		    // field.
		    public void focusLost(FocusEvent evt) {
		    	txtFinishTijdCorrectie.setFocus();
		    }
		  });		
		
//		Looptijd
		txtLoopTijd = new Text(regel, SWT.BORDER);
		txtLoopTijd.setForeground(navy);
		GridData gdLoopTijd = new GridData();
		gdLoopTijd.widthHint = 80;
		gdLoopTijd.heightHint = ROW_HEIGHT;
		gdLoopTijd.horizontalSpan = 1;
		txtLoopTijd.setLayoutData(gdLoopTijd);
		txtLoopTijd.setEnabled(false);
		txtLoopTijd.setBackground(color_disabled);
		
		// doDSK reads these check boxes. getContent ticks DSK for status 1 or 2 and DNS for status
		// 4.
		_butDiskwalificatie = new Button(regel, SWT.CHECK);
		_butDiskwalificatie.setToolTipText("Diskwalificeer deelnemer");
		GridData gdDiskwalificatie = new GridData();
		gdDiskwalificatie.horizontalSpan = 1;
		gdDiskwalificatie.widthHint = 40;
		gdDiskwalificatie.heightHint = ROW_HEIGHT;
		_butDiskwalificatie.setLayoutData(gdDiskwalificatie);
		
		_butDidNotStart = new Button(regel, SWT.CHECK);
		_butDidNotStart.setToolTipText("Zet status op 'Did Not Start ( 'DNS' )");
		GridData gdDidNotStart = new GridData();
		gdDidNotStart.horizontalSpan = 1;
		gdDidNotStart.widthHint = 40;
		gdDidNotStart.heightHint = ROW_HEIGHT;
		_butDidNotStart.setLayoutData(gdDidNotStart);

		txtStartTijd = new Text(regel, SWT.SINGLE | SWT.BORDER);
		txtStartTijd.setForeground(navy);
		GridData gdStartTijd = new GridData();
		gdStartTijd.widthHint = 80;
		gdStartTijd.heightHint = ROW_HEIGHT;
		gdStartTijd.horizontalSpan = 1;
		txtStartTijd.setLayoutData(gdStartTijd);
		txtStartTijd.setEnabled(false);
		txtStartTijd.setBackground(color_disabled);
		
		// The start-time correction is the only editable time input that doFinish reads; it is
		// checked there and passed along with the finish.
		Composite startijd_correctie_group = new Composite(regel, SWT.NONE);
		GridLayout layout4 = new GridLayout();
		layout4.numColumns = 2;
		layout4.marginHeight = 0;
		layout4.marginWidth = 0;
		startijd_correctie_group.setLayout(layout4);

		txtStartTijdCorrectie = new Text(startijd_correctie_group, SWT.SINGLE | SWT.BORDER);
		GridData gdStartTijdCorrectie = new GridData();
		gdStartTijdCorrectie.widthHint = 80;
		gdStartTijdCorrectie.heightHint = ROW_HEIGHT;
		gdStartTijdCorrectie.horizontalSpan = 1;
		gdStartTijdCorrectie.horizontalIndent = 0; 
		txtStartTijdCorrectie.setLayoutData(gdStartTijdCorrectie);
		txtStartTijdCorrectie.setEnabled(true);

		_butStartTijdCorrectie = new Button(startijd_correctie_group, SWT.NONE);
		_butStartTijdCorrectie.setText("Correctie");
		_butStartTijdCorrectie.setToolTipText("Corrigeer de starttijd");
		GridData gdCorrectie2 = new GridData();
		gdCorrectie2.widthHint = 100;   
		gdCorrectie2.heightHint = ROW_HEIGHT;
		gdCorrectie2.horizontalSpan = 1;
		gdCorrectie2.horizontalIndent = 0;
		_butStartTijdCorrectie.setLayoutData(gdCorrectie2);
		
		_butStartTijdCorrectie.addSelectionListener(new SelectionAdapter() {
			  public void widgetSelected(SelectionEvent e) {
				  doCorrectie("starttijd");
			  }
			});
		_butStartTijdCorrectie.addFocusListener(new FocusAdapter() {
		    // Leaving the start-time correction button sends focus to the start-number field,
		    // ready for the next entry.
		    public void focusLost(FocusEvent evt) {
		    	txtStartNummer.setFocus();
		    }
		  });		
		
		_butMistake = new Button(regel, SWT.NONE);
		_butMistake.setText("Ongedaan");
		_butMistake.setToolTipText("Finish ongedaan maken");
		GridData gdMistake = new GridData();
		gdMistake.widthHint = 100;
		gdMistake.heightHint = ROW_HEIGHT;
		gdMistake.horizontalSpan = 1;
		gdMistake.horizontalIndent = 0;
		_butMistake.setLayoutData(gdMistake);
		
		_butMistake.addSelectionListener(new SelectionAdapter() {
			  public void widgetSelected(SelectionEvent e) {
				  doMistake();
			  }
			});
	}

	/**
	 * Clears every field and both check boxes and re-enables Finish, but does not reset the
	 * controller itself. Called with _busy false while the start number holds text, clearing it
	 * fires both Modify listeners: the first drops the controller and the second runs this method
	 * once more under _busy.
	 */
	public void doEmptyRegel() {
		txtStartNummer.setText("");
		txtStartTijd.setText("");
		txtStartTijdCorrectie.setText("");
		txtFinishTijd.setText("");
		txtFinishTijdCorrectie.setText("");
		txtLoopTijd.setText("");
		txtNaam.setText("");
		txtCategorie.setText("");
		txtHindernissen.setText("");
		_butDiskwalificatie.setSelection(false);
		_butDidNotStart.setSelection(false);
		_butFinish.setEnabled(true);
		setStatusStartNummer(CLEAR);
	}
	
	public void setControler( IFinishable d ) {
		this._deelnemer = d;
	}
	
	public IFinishable getControler() {
		return this._deelnemer;
	}
	
	/**
	 * Makes dln the row's participant and shows it; with null only the controller is cleared and
	 * the fields stay as they are.
	 */
	public void doTraverseer(IFinishable dln) {
		setControler(dln);
		if (dln!=null) {
			getContent(dln);
		}
	}
	
	public void setContent(TDeelnemer d) {
		
		// Only the start number is written back into d.
		d.setStartnummer(txtStartNummer.getText());
	}
	
	
	/**
	 * Fills the row from the participant. Setting the start-number text fires its Modify listeners
	 * unless _busy is set, which re-runs the lookup and recolours the field, so doFinish and
	 * doCorrectie set the final status after calling this.
	 */
	public void getContent(IFinishable deelnemer) {

		TStartGroep sg=null;
		if (deelnemer!=null) {
			// setTxtStartnummer reads the field before it is replaced, so in mode "2" an R the
			// user typed carries over into the value shown.
			txtStartNummer.setText(setTxtStartnummer(deelnemer));
			txtNaam.setText( deelnemer.getNaam() );
			sg = deelnemer.getStartGroepBijDeelnemer();
			txtHindernissen.setText( deelnemer.getHindernissen() );
			// Status 1 and 2 tick DSK and status 4 ticks DNS; any other status leaves both clear.
			_butDiskwalificatie.setSelection(deelnemer.getStatus()==1 || deelnemer.getStatus()==2);
			_butDidNotStart.setSelection(deelnemer.getStatus()==4);
		}
		else {
			txtHindernissen.setText("0");
			txtNaam.setText( "" );
			_butDiskwalificatie.setSelection(false);
			_butDidNotStart.setSelection(false);
		}
		
		// The start time comes from the start group when there is one, otherwise from the
		// participant's own start time.
		if (sg==null) {
			txtStartTijd.setText("00:00:00");
			String starttijd = DateFunctions.formatDate3(deelnemer.getStarttijd(), "HH:mm:ss");
			txtStartTijd.setText(starttijd);
		}
		else {
			String starttijd = DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm:ss");
			txtStartTijd.setText(starttijd);
		}
		// The finish time shows milliseconds; the two corrections show whole seconds.
		String finishtijd = DateFunctions.formatDate3(deelnemer.getFinishtijd(), "HH:mm:ss.SSS");
		txtFinishTijd.setText(finishtijd);
		String finishtijdCorrectie = DateFunctions.formatDate3(deelnemer.getFinishTijdCorrectie(), "HH:mm:ss");
		txtFinishTijdCorrectie.setText(finishtijdCorrectie);
		String starttijdCorrectie = DateFunctions.formatDate3(deelnemer.getStartTijdCorrectie(), "HH:mm:ss");
		txtStartTijdCorrectie.setText(starttijdCorrectie);
		
		// The run time is worked out by FinishService from the participant, not from the texts in
		// this row.
		String sLooptijd = FinishService.getinstance().getLooptijdString(deelnemer);
		txtLoopTijd.setText(sLooptijd);
		TCategorie cat = deelnemer.getCategorieBijDeelnemer();
		txtCategorie.setText( cat!=null ? cat.get_cat_code() : "");
	}

	/*
	 * Diskwalificatie opslaan
	 */
	public boolean doDSK() {
		// Returns false only for an empty start number or an empty name; with no controller it
		// shows a message and still returns true without saving.
		boolean res = false;
		String statusTxt = "DSK";
		if (txtStartNummer.getText().equals("")) {
			TApplication.getInstance().toonMelding("Vul een startnummer in.");
			txtStartNummer.setFocus();
			return res;
		}
		// An empty name field means getContent never filled the row for this number, so nothing is
		// saved.
		if (txtNaam.getText().equals("")) { 
			TApplication.getInstance().getFooter().setCaption("Startnummer " + getStartNummer().getText() + " is onbekend, DSK/DNS is niet vastgelegd !");
			txtStartNummer.setFocus();
			return res;
		}
		IFinishable dln = getControler();
		if (dln==null) { 
			TApplication.getInstance().getFooter().setCaption("Startnummer " + getStartNummer().getText() + " is onbekend, DSK/DNS is niet vastgelegd !");
			txtStartNummer.setFocus();
		}
		else {
				// DSK
				if (_butDiskwalificatie.getSelection()) {
					// DSK takes precedence when both boxes are ticked. Ticking DSK turns 0, 1 and
					// 4 into 1, keeps 2 and turns 5 into 2; any status not listed stays unchanged.
					switch(dln.getStatus()) {
					case 0 :
						dln.setStatus(1);
						break;
					case 1 :
						dln.setStatus(1);
						break;
					case 2 :
						dln.setStatus(2);
						break;
					case 4 :
						dln.setStatus(1);
						break;
					case 5 :
						dln.setStatus(2);
						break;
					}
				}
				else
				// DNS	
					if (_butDidNotStart.getSelection()) {
						// DNS replaces whatever status was there with 4.
						dln.setStatus(4);
						statusTxt="DNS";
					}
					else {
						// DSK opheffen
						switch(dln.getStatus()) {
						// With neither box ticked, 1 and 4 fall back to 0 and 2 becomes 5, so 1
						// pairs with 0 and 2 with 5; for example 2 unticked gives 5, and ticking
						// DSK again gives 2.
						case 0 :
							dln.setStatus(0);
							break;
						case 1 :
							dln.setStatus(0);
							break;
						case 2 :
							dln.setStatus(5);
							break;
						case 4 :
							dln.setStatus(0);
							break;
						case 5 :
							dln.setStatus(5);
							break;
						}
					}
			// Saves the new status. The footer says DNS only when the DNS box decided the status,
			// otherwise DSK, also when DSK was removed.
			FinishService.getinstance().saveDiskwalificatieActie(dln);		
			TApplication.getInstance().getFooter().setCaption("Status " + statusTxt + " van deelnemer " + dln.getNaam() + " is opgeslagen in de database" );
		}
		res= true;
		return res;
				
	}
	
	/*
	 * event plus button indrukken
	 */
	public boolean doPlusHindernissen() {
		return doChangeHindernissen(1);
	}
	
	/*
	 * ev min button indrukken
	 */
	public boolean doMinHindernissen() {
		return doChangeHindernissen(-1);
	}
		
	/*
	 * Hindernissen opslaan
	 */
	public boolean doChangeHindernissen( int counter) {
		// Same checks as doDSK: false for an empty start number or name, otherwise true, even when
		// no controller is set and nothing is saved.
		boolean res = false;
		if (txtStartNummer.getText().equals("")) {
			TApplication.getInstance().toonMelding("Vul een startnummer in.");
			txtStartNummer.setFocus();
			return res;
		}
		if (txtNaam.getText().equals("")) { 
			TApplication.getInstance().getFooter().setCaption("Startnummer " + getStartNummer().getText() + " is onbekend, aantal gemiste hindernissen is niet vastgelegd !");
			txtStartNummer.setFocus();
			return res;
		}
		IFinishable dln = getControler();
		if (dln==null) { 
			TApplication.getInstance().getFooter().setCaption("Startnummer " + getStartNummer().getText() + " is onbekend, aantal gemiste hindernissen is niet vastgelegd !");
			txtStartNummer.setFocus();
		} 
		else {
			int countHindernissen = 0;
			// An empty count is taken as 0. The count is read back from the field, so its text
			// must be a whole number for parseInt.
			if (!txtHindernissen.getText().equals("")) countHindernissen = Integer.parseInt(txtHindernissen.getText());
			countHindernissen += counter;
			// The count never goes below zero: "0" with -1 gives -1 and is stored as "0", and "2"
			// with +1 gives "3".
			if (countHindernissen < 0) countHindernissen = 0; 
			txtHindernissen.setText(Integer.toString(countHindernissen));
			// The field and the participant get the same text before FinishService saves it.
			dln.setHindernissen(txtHindernissen.getText());

			FinishService.getinstance().saveHindernissenActie(dln);
			TApplication.getInstance().getFooter().setCaption("Aantal gemiste hindernissen van " + dln.getNaam() + " is opgeslagen in de database" );
		}
		return true;
		
	}

	
	/**
	 * Returns false for an empty start number or an unknown controller; otherwise true, also when
	 * the category is missing, the user declines a second finish or the correction is invalid.
	 */
	public boolean doFinish() {
		boolean res = false;
		if (!getStartNummer().getText().equals("")) {
			IFinishable dln = getControler();
			if (dln == null) {
				TApplication.getInstance().getFooter().setCaption("Startnummer " + getStartNummer().getText() + " is onbekend, de finish kan niet vastgelegd worden !");
				getStartNummer().setFocus();
			}
			else {
				TCategorie cat = dln.getCategorieBijDeelnemer();
				if (cat == null) {
					TApplication.getInstance().toonMelding("Categorie is onbekend bij deelnemer " + dln.getNaam() + ", de finish kan niet vastgelegd worden !");
				}
				else {
					// The finish time is the current clock as "yyyy-MM-dd HH:mm:ss.SSS", 23
					// characters. The first 20 run up to and including the dot, and appending
					// "000" zeroes the milliseconds, so a time part "12:34:56.789" is stored as
					// "12:34:56.000".
					String finishtijd = DateFunctions.formatDate3(DateFunctions.currentTime(), "yyyy-MM-dd HH:mm:ss.SSS");
					finishtijd = finishtijd.substring(0, 20)+"000"; 
					
					boolean doFinish = true;
					if (dln.isGefinished()==true ) {										// Finish is al uitgevoerd
						// A participant already finished asks before finishing again; only a No
						// answer cancels.
						MessageBox box = new MessageBox(UVP4j.getShell(), SWT.NO | SWT.YES ) ;
						box.setText(UVP4j.getShell().getText());
						box.setMessage("Startnummer " + getStartNummer().getText() + " is al gefinished, nog een keer laten finishen ?");
						
						int choice = box.open(); 
						if (choice == SWT.NO) { doFinish=false; }
					}
					
					if (doFinish==true) {
						// The start-time correction is checked before anything is saved; if it
						// fails, focus goes to that field and no finish is stored.
						if (DateFunctions.isValidTimeOrNull(getStartTijdCorrectie().getText())) {
							// The finish-time correction is passed as null; only the finish time
							// just taken and the start-time correction text go along.
							FinishService.getinstance().doFinish(dln, finishtijd, getStartTijdCorrectie().getText(), null);  
							getContent(dln);	// Verversen
							// The status is set after getContent because its setText on the start
							// number can re-run the lookup and recolour the field; the footer
							// caption comes last since setStatusStartNummer blanks it.
							setStatusStartNummer(GEFINISHED);
							TApplication.getInstance().getFooter().setCaption("Finish van " + dln.getNaam() + " is opgeslagen in de database" );
						}
						else {
							TApplication.getInstance().getFooter().setCaption("Ongeldige waarde voor starttijd_correctie" );
							getStartTijdCorrectie().setFocus();
						}
					}
				}
				res = true;
			}
		}
		return res ;
	}

	/*
	 * correctie van start- of finishtijd van een gefinishte deelnemer opslaan
	 */
	public boolean doCorrectie( String mode/* "finishtijd" of "starttijd" */) {
		// Only acts on a participant who has already finished; otherwise nothing happens and false
		// is returned. Both correction texts are checked and saved together in every mode, and the
		// mode only changes the wording and which field gets focus on an error.
		boolean res = false;
		if (!getStartNummer().getText().equals("")) {
			IFinishable dln = getControler();
			if (dln==null) {
				TApplication.getInstance().getFooter().setCaption("Startnummer " + getStartNummer().getText() + " is onbekend, de " + mode + " kan niet gecorrigeerd worden !");
				getStartNummer().setFocus();
			}
			else {
				if (dln.isGefinished()==true) {	// Correctie
					if (DateFunctions.isValidTimeOrNull(getFinishTijdCorrectie().getText()) & DateFunctions.isValidTimeOrNull(getStartTijdCorrectie().getText())) {
						FinishService.getinstance().doFinishCorrectie(dln, getStartTijdCorrectie().getText(), getFinishTijdCorrectie().getText() );
						getContent(dln);	// Verversen
						setStatusStartNummer(GEFINISHED);
						// A modal OK box confirms the correction, and the same text then goes to
						// the footer, after setStatusStartNummer has blanked it.
						MessageBox box = new MessageBox(UVP4j.getShell(), SWT.OK ) ;
						box.setText(UVP4j.getShell().getText());
						String message = "De " + mode + " van startnummer " + getStartNummer().getText() + " is gecorrigeerd."; 
						box.setMessage(message);
						box.open(); 
						TApplication.getInstance().getFooter().setCaption(message );
						res = true;
					}
					else {
						TApplication.getInstance().getFooter().setCaption("Ongeldige waarde voor " + mode + "_correctie" );
						if ("finishtijd".equals(mode)) getFinishTijdCorrectie().setFocus(); else getStartTijdCorrectie().setFocus();
					}
				}
			}
		}
		return res;
	}

	/*
	 * finish ongedaan maken
	 */
	public boolean doMistake() {
		// Passes the undo to FinishService and does not refresh the row, so its fields keep their
		// values until getContent runs again. Returns true only when a controller is set.
		boolean res = false;
		if (!getStartNummer().getText().equals("")) {
			IFinishable dln = getControler();
			if (dln==null) { 
				TApplication.getInstance().getFooter().setCaption("Startnummer " + getStartNummer().getText() + " is onbekend, de finish actie kan niet ongedaan gemaakt worden !");
				getStartNummer().setFocus();
			}
			else {
				FinishService.getinstance().doMistake(dln);
				String message = "De finish actie voor startnummer " + getStartNummer().getText() + " is ongedaan gemaakt.";
				TApplication.getInstance().getFooter().setCaption(message);
				res=true;
			}
		}
		return res;
	}
	

	// Finishherkenning "1": startnummer tonen; "2": lidnummer, of "R" + startnummer bij invoer met prefix R
	public String setTxtStartnummer(IFinishable deelnemer) {
		// In mode "2", field text starting with R gives "R" plus the participant's start number,
		// and any other first character gives the member number. substring(0,1) needs at least one
		// character in the field in that mode.
		String result="";
		switch(Finishherkenning) {
		case "1": result = deelnemer.getStartnummer();
											   break;
		case "2":
											   String prefix = txtStartNummer.getText().substring(0,1);
											   if (prefix.equals("R")) result="R" + deelnemer.getStartnummer();
																  else result = deelnemer.get_lid_sbnnr(); break;
		default: break;
		}
		return result;
	}
	
	/**
	 * Resets the field to black and blanks the footer before applying the status, so any caption a
	 * caller wants must be set after this call. A code outside the six constants leaves the field
	 * black with an empty footer.
	 */
	public void setStatusStartNummer(int status) {
	  	Color red = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		Color black = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	  	// This local navy is the bright system blue and shadows the dark-blue static field; only
	  	// STARTTIJD_ONBEKEND uses it.
	  	Color navy = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
	  	Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	  	Color green = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
	  	Color yellow = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_YELLOW);
	    
    	txtStartNummer.setForeground(black);
	    TApplication.getInstance().getFooter().setCaption("");
	    switch (status) {
		 	case CLEAR 					: txtStartNummer.setForeground(black);
		 								  break; 
		 								  
	    	case ONBEKEND				: txtStartNummer.setForeground(red);
										  // The unknown-number message speaks of a start number in
										  // mode "1" and a shirt number in mode "2"; other modes
										  // show none.
										  switch(Finishherkenning) {
										  case "1": 
											  TApplication.getInstance().getFooter().setCaption("Startnummer " + txtStartNummer.getText() + " is onbekend." );
											  break;
										  case "2":
											  TApplication.getInstance().getFooter().setCaption("Shirtnummer " + txtStartNummer.getText() + " is onbekend." );
											  break;
										  default: break;
										  }
										  break;
	    	case STARTTIJD_ONBEKEND 	: 
	    		txtStartNummer.setForeground(navy);
	    		break;
		 	case STAATKLAAR				: txtStartNummer.setForeground(black);
	    								  TApplication.getInstance().getFooter().setCaption("");
			   							  break;
		 	case GEFINISHED				: txtStartNummer.setForeground(green);
										  break;
		 	case INVALID 				: txtStartNummer.setForeground(yellow);
										  TApplication.getInstance().getFooter().setCaption("Estafettegroep " + txtStartNummer.getText() + " is ongeldig." );
		 								  break;
	    }
	}
	
	/**
	 * Singleton accessor used by the start-number lookup.
	 */
	private DeelnemerService getDeelnemerService() {
		return DeelnemerService.getinstance();
	}
}
