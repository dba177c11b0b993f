/*
 * Builds the finish-entry screen: a grid of finish lines (FinishRegel objects, as many as
 * configured but at most 18), with two header rows and a footer button that clears the screen.
 * When a line's number field gets Enter or loses focus, getDeelnemerGegevens turns its text into a
 * group or a participant, and the line shows the result through doTraverseer. Button and key
 * listeners on each line call that line's own actions. When an action reports success, focus moves
 * to the next line's number field, wrapping from the last line to the first. The Finishherkenning
 * setting decides both the first column header and how the typed text is looked up.
 */
package pelnerix.uvp.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.Text;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;

/**
 * <b>finish invoer pagina</b>
 */
public class PageFinish extends AbstractPage
{
	private final Logger					_logger	= Logger.getLogger(PageFinish.class);
	/**
	 * Name of the page
	 */
	public static final String				PAGENAME		= "Finish scherm";
	/**
	 * These static initialisers call Display.getCurrent(), so the class must first be loaded on
	 * the SWT UI thread, where a current Display exists.
	 */
	private final static Color				color_disabled	= Display.getCurrent().getSystemColor(19);
	@SuppressWarnings("unused")
	private final static Color				color_red		= Display.getCurrent().getSystemColor(29);
	private final static Color				color_blue		= Display.getCurrent().getSystemColor(15);

	/**
	 * Read once per page instance and switched on as a String in createRegelL1 and
	 * getDeelnemerGegevens; a null value would make those switches throw NullPointerException.
	 */
	private String							Finishherkenning	= InstellingService.getinstance().readFinishherkenning();
	/**
	 * One entry per screen line, indexed by the line number; the entries are only filled in by
	 * makeFinishGroup, so every other method that indexes it must run after that.
	 */
	private final FinishRegel[]				_fr;
	private int								_aantalfinishregels;
	/**
	 * Reassigned for each line in makeFinishGroup, so after the loop it holds the finish listener
	 * of the last line.
	 */
	private SelectionAdapter				_finishEvent, _correctieEvent;
	/**
	 * Bold copy of the finish group's font, created in setFinishFont and disposed together with
	 * the group.
	 */
	private Font							_font;
	private Composite						leftgroup;
	private Group							finishgroup;
	private Group							_hindernissengroup;
	private Text							_txtGroepNaam;

	/**
	 * constructor
	 * 
	 * @param parentPage
	 */
	public PageFinish(IPage parentPage)
	{
		super(parentPage);
		setName(PAGENAME);
		// Integer.parseInt throws NumberFormatException on a non-numeric setting; a negative value
		// would fail when the array is allocated below.
		_aantalfinishregels = Integer.parseInt(InstellingService.getinstance().readAantalFinishRegels());
		// Caps the line count, e.g. a setting of "25" gives 18 lines while "6" gives 6; update,
		// clearScreen and the focus helpers index _fr[0], so they assume at least one line.
		if (_aantalfinishregels > 18)
			_aantalfinishregels = 18;
		_fr = new FinishRegel[_aantalfinishregels];
	}

	/**
	 * @return aantal finishregels op het scherm
	 */
	public int getAantalFinishRegels()
	{
		return _aantalfinishregels;
	}

	/**
	 * create widgets for this page
	 * 
	 * @return widget structure for this page
	 */
	@Override
	public Composite createWidgets_new()
	{
		Composite c = new Composite(getRootContainer1(), SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		c.setLayout(layout);

		_logger.debug("in create widgets van pagefinish");
		new Header("SBN: Finish invoer scherm", c);

		Composite detailgroup = new Composite(c, SWT.NONE);
		GridData d1 = new GridData(GridData.FILL_HORIZONTAL);
		d1.widthHint = 1800;
		detailgroup.setLayoutData(d1);
		GridLayout layout1 = new GridLayout();
		layout1.marginLeft = 0;
		layout1.numColumns = 1;
		detailgroup.setLayout(layout1);

		leftgroup = new Composite(detailgroup, SWT.NONE);
		GridLayout layout2 = new GridLayout();
		layout2.marginHeight = 0;
		layout2.horizontalSpacing = 0;
		layout2.verticalSpacing = 0;
		layout2.numColumns = 1;
		leftgroup.setLayout(layout2);

		makeFinishGroup(leftgroup);
		// Must follow makeFinishGroup, because setFinishFont reads finishgroup and sets the font
		// on every entry of _fr.
		setFinishFont();
		return c;
	}

	@Override
	public void update(ISubject controler)
	{
		// Puts the cursor on the first line's number field whenever the subject notifies this
		// page.
		_fr[0].getStartNummer().setFocus();
	}

	/**
	 * hulpfunctie voor het aanmaken van de finishgroep
	 * 
	 * @param parent
	 */
	public void makeFinishGroup(Composite parent)
	{
		finishgroup = new Group(parent, SWT.NONE);
		GridLayout layout12 = new GridLayout();
		// Thirteen columns, matching the thirteen labels of createRegelL1; createRegelL2 fills one
		// row with a one-cell and a twelve-cell label.
		layout12.numColumns = 13;
		finishgroup.setLayout(layout12);

		createRegelL1(finishgroup);
		createRegelL2(finishgroup);

		// key adapter om het scherm leeg te maken
		KeyAdapter ka_f1 = new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				switch (e.keyCode)
				{
					case SWT.F1:
						clearScreen();
						break;
				}
			}
		};

		for (int k = 0; k < getAantalFinishRegels(); k++)
		{
			// Effectively final copy of the loop index, so each listener below acts on its own
			// line rather than the last one.
			final int n = k;
			_fr[k] = new FinishRegel(k);
			_fr[k].createRegel(finishgroup);
			// return bij startnummer, haal gegevens op uit database
			_fr[k].getStartNummer().addListener(SWT.KeyDown, new Listener()
			{
				@Override
				public void handleEvent(Event e)
				{
					switch (e.character)
					{
						case SWT.CR:
							// Only empty text is skipped here; a failed lookup still passes null
							// to doTraverseer, unlike the FocusOut handler below.
							if (!_fr[n].getStartNummer().getText().equals(""))
							{
								IFinishable d = getDeelnemerGegevens(_fr[n].getStartNummer().getText());
								_fr[n].doTraverseer(d);
								// Moving focus away also fires the FocusOut listener of this
								// field, so the lookup runs a second time.
								_fr[n].getFinishButton().setFocus();
							}
							break;
					}
				}
			});
			_fr[k].getDiskwalificatie().addListener(SWT.KeyDown, new Listener()
			{
				@Override
				public void handleEvent(Event e)
				{
					switch (e.character)
					{
						case SWT.CR:
							// Enter on the DSK control moves on to the next line's number field
							// without disqualifying anyone.
							selectNextRegel(_fr[n]);
							break;
					}
				}
			});
			// verlaten van startnummer, haal gegevens op uit database
			_fr[k].getStartNummer().addListener(SWT.FocusOut, new Listener()
			{
				@Override
				public void handleEvent(Event e)
				{
					// Leaving the field repeats the lookup, and the line is refreshed only when
					// something was found; in mode "2" a failed lookup still posts its footer
					// message.
					IFinishable d = getDeelnemerGegevens(_fr[n].getStartNummer().getText());
					if (d != null)
					{
						_fr[n].doTraverseer(d);
					}
				}
			});
			_finishEvent = new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					doFinish(_fr[n]);
				}
			};
			_fr[k].getFinishButton().addSelectionListener(_finishEvent);

			_fr[k].getPlusButton().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					doPlusHindernissen(_fr[n]);
				}
			});
			_fr[k].getMinButton().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					doMinHindernissen(_fr[n]);
				}
			});
			// Both the DSK control and the DNS button call doDSK, so both run the line's doDSK
			// action.
			_fr[k].getDiskwalificatie().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					doDSK(_fr[n]);
				}
			});
			_fr[k].getDidNotStartButton().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					doDSK(_fr[n]);
				}
			});
			_fr[k].getMistakeButton().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					doMistake(_fr[n]);
				}
			});
			// F1 clears the screen from these three controls of every line, as well as from the
			// footer button.
			_fr[k].getStartNummer().addKeyListener(ka_f1);
			_fr[k].getFinishButton().addKeyListener(ka_f1);
			_fr[k].getFinishTijdCorrectieButton().addKeyListener(ka_f1);
			// bij gebruik pijltjes toetsen tussen regels, zorg dat de cursor in het startnummer veld blijft staan
			KeyAdapter ka2 = new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					switch (e.keyCode)
					{
						case SWT.ARROW_UP:
							selectPrevRegel(_fr[n]);
							break;
						case SWT.ARROW_DOWN:
							_logger.debug("Startnummer: arrow down");
							selectNextRegel(_fr[n]);
							break;
					}
				}
			};
			// Arrow up and down move focus between number fields with wrap-around, through
			// selectPrevRegel and selectNextRegel.
			_fr[k].getStartNummer().addKeyListener(ka2);

		}
		// Placed after all lines, so it is the last row of the grid.
		createRegelL_footer(finishgroup);
	}

	/**
	 * groep aanmaken die overige regels bevat
	 * 
	 * @param parent
	 *            Composite waarin deze groep wordt geplaatst
	 */
	public void makeHindernissenGroup(Composite parent)
	{
		// Creates an empty two-column group that fills its parent's width; no widgets are added to
		// it here.
		_hindernissengroup = new Group(parent, SWT.NONE);
		_hindernissengroup.setText("Overige (F5)");
		_hindernissengroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		GridLayout layout4 = new GridLayout();
		layout4.numColumns = 2;
		_hindernissengroup.setLayout(layout4);

	}

	/**
	 * apply font to widgets
	 */
	public void setFinishFont()
	{
		// Turns the group's current font data bold, one entry at a time.
		Font initialFont = finishgroup.getFont();
		FontData[] fontData1 = initialFont.getFontData();
		for (FontData element : fontData1)
		{
			element.setStyle(SWT.BOLD);
		}
		_font = new Font(Display.getCurrent(), fontData1);
		final Font font = _font;
		// The font is owned by this page and disposed when finishgroup goes away, so widgets that
		// use it must not outlive the group.
		finishgroup.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				// Clears the field only if it still refers to this font, so a newer font set later
				// is not lost.
				if (_font == font)
					_font = null;
				font.dispose();
			}
		});
		finishgroup.setFont(_font);
		for (int k = 0; k < getAantalFinishRegels(); k++)
			_fr[k].setFont(_font);
	}

	/**
	 * create top row, containing button for finish all runners in a group
	 * 
	 * @param regel
	 */
	public void createRegelT1(Composite regel)
	{
		// Builds a row of twelve cells: a three-column composite with a disabled group-name field,
		// then a button spanning nine columns; it uses _font as it stands at call time.
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 3;
		GridLayout layout2 = new GridLayout();
		layout2.marginLeft = 0;
		layout2.numColumns = 3;
		Composite c = new Composite(regel, SWT.NONE);
		c.setLayoutData(gd1);
		c.setLayout(layout2);

		Label labDummy1 = new Label(c, SWT.RIGHT);
		labDummy1.setText("Groepnaam:");
		GridData gd2 = new GridData();
		gd2.widthHint = 200;
		gd2.horizontalSpan = 2;
		_txtGroepNaam = new Text(c, SWT.BORDER);
		_txtGroepNaam.setLayoutData(gd2);
		_txtGroepNaam.setEnabled(false);

		Button butFinishAll = new Button(regel, SWT.NONE);
		butFinishAll.setText(" Finish all --> F6 ");
		butFinishAll.setToolTipText("Finish alle groepsleden tegelijk");
		GridData gdDummy2 = new GridData();
		gdDummy2.horizontalSpan = 9;
		gdDummy2.grabExcessHorizontalSpace = true;
		butFinishAll.setLayoutData(gdDummy2);
		butFinishAll.setFont(_font);
		butFinishAll.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
			}
		});
	}

	/**
	 * kopregel met kolomnamen bovenaan het scherm
	 * 
	 * @param regel
	 *            het composite waarin dit komt
	 */
	public void createRegelL1(Composite regel)
	{
		Label labStartNummer = new Label(regel, SWT.NONE);
		// Any value other than "1" or "2" leaves the first header label blank.
		switch (Finishherkenning)
		{
			case "1":
				labStartNummer.setText(" Start");
				break;
			case "2":
				labStartNummer.setText(" Shirt");
				break;
		}
		Label labNaam = new Label(regel, SWT.NONE);
		labNaam.setText(" Naam");
		Label labCat = new Label(regel, SWT.NONE);
		labCat.setText(" Categorie");
		Label labDummy2 = new Label(regel, SWT.NONE);
		labDummy2.setText("");
		Label labHindernissen1 = new Label(regel, SWT.NONE);
		labHindernissen1.setText("   Gemiste hindernissen");
		Label labFinishTijd = new Label(regel, SWT.NONE);
		labFinishTijd.setText(" Finishtijd");
		Label labCorrectieTijd = new Label(regel, SWT.NONE);
		labCorrectieTijd.setText("    Finishtijd correctie");
		Label labLoopTijd = new Label(regel, SWT.NONE);
		labLoopTijd.setText(" Looptijd");
		Label labDiskwalificatie = new Label(regel, SWT.NONE);
		labDiskwalificatie.setText("DSK");
		Label labDSN = new Label(regel, SWT.NONE);
		labDSN.setText("DNS");
		Label labStartTijd = new Label(regel, SWT.NONE);
		labStartTijd.setText(" Starttijd");
		Label labStartTijdCorrectie = new Label(regel, SWT.NONE);
		labStartTijdCorrectie.setText("    Starttijd Correctie");
		Label labMistakeCorrectie = new Label(regel, SWT.NONE);
		labMistakeCorrectie.setText("  Ongedaan");
	}

	/**
	 * tweede kopregel bovenaan het scherm
	 * 
	 * @param regel
	 */
	public void createRegelL2(Composite regel)
	{
		// Fills one full row of the 13-column grid, one cell plus a twelve-cell span.
		Label labDummy2 = new Label(regel, SWT.NONE);
		labDummy2.setText(" nr.");
		GridData gdDummy2 = new GridData();
		gdDummy2.horizontalSpan = 1;
		labDummy2.setLayoutData(gdDummy2);
		Label labDummy3 = new Label(regel, SWT.NONE);
		labDummy3.setText("");
		GridData gdDummy3 = new GridData();
		gdDummy3.horizontalSpan = 12;
		labDummy3.setLayoutData(gdDummy3);

	}

	/**
	 * create last row, containing button for clearing the finish screen
	 * 
	 * @param regel
	 */
	public void createRegelL_footer(Composite regel)
	{
		// maak button aan om het scherm leeg te maken
		Button butEmpty = new Button(regel, SWT.NONE);
		butEmpty.setText(" Scherm leegmaken --> F1 ");
		butEmpty.setToolTipText("Ga de gefinishte regels leegmaken");
		GridData gdDummy2 = new GridData();
		gdDummy2.horizontalSpan = 12;
		gdDummy2.grabExcessHorizontalSpace = true;
		butEmpty.setLayoutData(gdDummy2);
		// When called from makeFinishGroup inside createWidgets_new, _font is still null here, so
		// SWT gives the button its default font.
		butEmpty.setFont(_font);
		butEmpty.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				clearScreen();
			}
		});
		// en maak een event handler aan
		butEmpty.addListener(SWT.KeyDown, new Listener()
			{
				@Override
				public void handleEvent(Event e)
				{
					// F1 pressed while the footer button has focus clears the screen, just as
					// clicking it does.
					switch (e.keyCode)
					{
						case SWT.F1:
							clearScreen();
							break;
					}
				}
			});

	}

	/**
	 * maak het finishscherm leeg. Regels met een 'in process' deelnemer worden bovenaan
	 * het scherm teruggezet, alle andere regels worden gewist.
	 */
	private void clearScreen()
	{
		// verzamel alle in-process deelnemers-IFinishables
		Collection<IFinishable> allDeelnemersOnScreen = new ArrayList<IFinishable>();
		// Each line's text is looked up again, so in mode "2" unrecognised entries post their
		// footer messages during clearing.
		for (int k = 0; k < getAantalFinishRegels(); k++)
		{
			IFinishable dln = getDeelnemerGegevens(_fr[k].getStartNummer().getText());
			// Keeps participants whose status is 0, which the method's Javadoc calls in process;
			// two lines holding the same number are both kept.
			if (dln != null && dln.getStatus() == 0)
				allDeelnemersOnScreen.add(dln);
		}
		// we hebben nu alle IFinishables als in-process in het scherm. Zet deze bovenaan terug
		int k = 0;
		for (IFinishable dln : allDeelnemersOnScreen)
		{
			// Each rewrite of a line is wrapped in setBusy(true) and setBusy(false).
			_fr[k].setBusy(true);
			_fr[k].doTraverseer(dln);
			_fr[k].setBusy(false);
			k++;
		}
		// wis alle andere regels
		for (int t = k; t < getAantalFinishRegels(); t++)
		{
			_fr[t].setBusy(true);
			_fr[t].doEmptyRegel();
			_fr[t].setBusy(false);
		}
		// en zet de focus op de eerste regel
		_fr[0].getStartNummer().setFocus();

	}

	/**
	 * finish de deelnemer op deze regel
	 * 
	 * @param fr
	 *            finishregel
	 */
	public void doFinish(FinishRegel fr)
	{
		// Focus advances only when the line's own doFinish returns true; the other do-methods
		// below follow the same pattern.
		if (fr.doFinish())
			selectNextRegel(fr);
	}

	/**
	 * corrigeer de finishtijd op deze regel
	 * 
	 * @param fr
	 *            finishregel
	 */
	public void doCorrectie(FinishRegel fr)
	{
		// Passes the literal "finishtijd" to the line's correction action.
		if (fr.doCorrectie("finishtijd"))
			selectNextRegel(fr);
	}

	/**
	 * 
	 * @param fr
	 *            finishregel
	 */
	public void doMinHindernissen(FinishRegel fr)
	{
		if (fr.doMinHindernissen())
			selectNextRegel(fr);

	}

	/**
	 * 
	 * @param fr
	 *            finishregel
	 */
	public void doPlusHindernissen(FinishRegel fr)
	{
		if (fr.doPlusHindernissen())
			selectNextRegel(fr);
	}

	/**
	 * 
	 * @param fr
	 *            finishregel
	 */
	public void doDSK(FinishRegel fr)
	{
		if (fr.doDSK())
			selectNextRegel(fr);
	}

	/**
	 * 
	 * @param fr
	 *            finishregel
	 */
	public void doDNS(FinishRegel fr)
	{
		if (fr.doDSK())
			selectNextRegel(fr);
	}

	/**
	 * 
	 * @param fr
	 *            finishregel
	 */
	public void doMistake(FinishRegel fr)
	{
		if (fr.doMistake())
			selectNextRegel(fr);
	}

	/**
	 * zet de focus op het startnummer van de volgende regel, na de laatste regel weer op de eerste
	 * 
	 * @param fr
	 *            huidige finishregel
	 */
	public void selectNextRegel(FinishRegel fr)
	{
		int p = 0;
		if (fr.getRegelNummer() < getAantalFinishRegels() - 1)
			p = fr.getRegelNummer() + 1;
		_fr[p].getStartNummer().setFocus();
	}

	/**
	 * zet de focus op het startnummer van de vorige regel, voor de eerste regel op de laatste
	 * 
	 * @param fr
	 *            huidige finishregel
	 */
	public void selectPrevRegel(FinishRegel fr)
	{
		int p = getAantalFinishRegels() - 1;
		if (fr.getRegelNummer() > 0)
			p = fr.getRegelNummer() - 1;
		_fr[p].getStartNummer().setFocus();
	}

	/**
	 * haal deelnnemergegevens op uit database
	 * 
	 * @param startnummer
	 *            deelnemer ID
	 * @return groep of deelnemer, of null indien niet gevonden
	 */
	public IFinishable getDeelnemerGegevens(String startnummer)
	{
		String prefix = "";
		TGroep grp = null;
		List<TDeelnemer> deelnemers;
		TCategorie cat;
		// All lookups use the run currently selected in the model.
		TRun selRun = TModel.getinstance().getSelRun();
		switch (Finishherkenning)
		{
			case "1":
				// Mode "1": a group with this start number wins; if there is none, the first
				// participant with that start number is used; otherwise the method falls through
				// to null.
				grp = GroepService.getinstance().loadGroepBijStartnummer(selRun, startnummer);
				if (grp == null)
				{
					// neem de eerste deelnemer
					deelnemers = getDeelnemerService().loadDeelnemersBijStartNummer(selRun.get_run_id(), startnummer);
					if (!deelnemers.isEmpty())
					{
						return deelnemers.get(0);
					}
				}
				else
					return grp;
				break;
			case "2":
				if (startnummer != null && !startnummer.isEmpty())
				{
					// Everything after the first character must be digits. "R123" becomes prefix
					// "R" with number "123". "4567" keeps its first digit and is looked up as
					// member number "4567". A single character such as "5" leaves an empty
					// remainder, which fails the match.
					if (startnummer.substring(1).matches("[0-9]+"))
					{
						prefix = startnummer.substring(0, 1);
						if (prefix.equals("R"))
						{
							startnummer = startnummer.substring(1);
							// "R0" is rejected with a footer message and returns null.
							if (startnummer.equals("0"))
							{
								TApplication.getInstance().getFooter().setCaption("Startnummer 0 wordt niet gebruikt.");
							}
							else
							{
								grp = GroepService.getinstance().loadGroepBijStartnummer(selRun, startnummer);
								if (grp == null)
								{
									// neem de eerste deelnemer met dit startnummer
									deelnemers = getDeelnemerService().loadDeelnemersBijStartNummer(selRun.get_run_id(), startnummer);
									if (!deelnemers.isEmpty())
									{
										// Only the first participant with this start number is
										// checked; without a category code it shows a dialog and
										// returns null.
										if (!deelnemers.get(0).get_cat_code().isEmpty())
										{
											cat = CategorieService.getinstance().loadCategorieByCode(selRun.get_run_id(),
												deelnemers.get(0).get_cat_code());
											// A participant counts as recreational, and is
											// returned, when its category is unknown or not a
											// competition category; a competition runner typed
											// with "R" gets a footer message instead.
											if (cat == null || !cat.isWedstrijd())
											{
												return deelnemers.get(0);
											}
											else
											{
												TApplication.getInstance().getFooter().setCaption(
													"Deelnemer is wedstrijdloper. Verwacht geen R voor shirtnummer en SBN-lidnummer.");
											}
										}
										else
										{
											TApplication
												.getInstance()
												.toonMelding(
													"Kan deelnemer niet vinden omdat categorie code bij deelnemer ( SBN lidnr: " + deelnemers.get(0).get_lid_sbnnr() + " | Startnr: " + deelnemers.get(0).getStartnummer() + ") onbekend is. Exporteer database naar Excel en corrigeer deelnemer.");
										}
									}
								}
								else
									return grp;
							}
						}
						else
						{
							// neem de eerste wedstrijddeelnemer met dit SBN-lidnummer
							deelnemers = getDeelnemerService().loadDeelnemerBijLidnummer(selRun.get_run_id(), startnummer);
							// Without the "R" prefix, the text is treated as an SBN member number
							// and only a competition participant is accepted.
							if (!deelnemers.isEmpty())
							{
								boolean catFound = false;
								// Returns the first participant whose category code resolves to a
								// competition category; participants without a code or with an
								// unresolved category are skipped.
								for (TDeelnemer deelnemer : deelnemers)
								{
									if (deelnemer.get_cat_code() != null && !deelnemer.get_cat_code().isEmpty())
									{
										catFound = true;
										cat = CategorieService.getinstance().loadCategorieByCode(selRun.get_run_id(), deelnemer.get_cat_code());
										if (cat != null)
										{
											if (cat.isWedstrijd())
											{
												return deelnemer;
											}
										}
									}
								}
								// A dialog appears only if no participant had a category code.
								// Otherwise the participant is reported as recreational, even when
								// its categories could not be resolved.
								if (!catFound)
								{
									TApplication
											.getInstance()
											.toonMelding(
													"Kan deelnemer niet vinden omdat categorie code bij deelnemer ( SBN lidnr: " + deelnemers.get(0).get_lid_sbnnr() + " | Startnr: " + deelnemers.get(0).getStartnummer() + ") onbekend is. Exporteer database naar Excel en corrigeer deelnemer.");
								}
								else
								{
									TApplication.getInstance().getFooter().setCaption("Deelnemer is recreant. Verwacht R voor shirtnummer.");
								}
							}
							else
							{
								TApplication.getInstance().getFooter().setCaption("Er is geen deelnemer met dit SBN-nummer.");
							}
						}
					}
					else
					{
						// Also shown for any text whose remainder after the first character is
						// empty or not all digits, e.g. "R" or "12a".
						TApplication.getInstance().getFooter().setCaption("Startnummer mag geen letters bevatten.");
					}
				}
				break;
		}

		// Reached for every case that finds nothing, including empty text in mode "2" and
		// Finishherkenning values other than "1" and "2".
		return null;
	}

	private DeelnemerService getDeelnemerService()
	{
		return DeelnemerService.getinstance();
	}

}
