/*
 * Builds and fills one row of a finish screen for a relay group. createRegel places eleven cells,
 * in column order, into a composite supplied by the caller, and getContent copies a group's start
 * number, name, times, category, discount and obstacle count into them as text. Every text cell
 * except the start number is disabled, and the Finish, Correction, plus and minus buttons are
 * created hidden, so the start number is the only field a user can edit. createRegel must run
 * before any other method, because the others use the widgets it assigns; doEmptyRegel blanks all
 * nine text cells again.
 */
package pelnerix.uvp.gui;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.service.FinishService;

public class FinishRegelEstafetteGroep
{
	public static final String PAGENAME = "Finish scherm";

	public static final int timeButtonWidth = 80;
	/**
	 * Read only inside createRegel as the height hint for the obstacle box and the plus and minus
	 * buttons, so changing it affects only rows created afterwards.
	 */
	public static int ROW_HEIGHT  = 20;
	
	/**
	 * Both colours are built when the class is loaded, from Display.getCurrent(), so the class
	 * must first be used on the SWT UI thread, where a current display exists.
	 */
	private final static Color navy = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE);
    /**
     * Static, so this one RGB colour object is shared by every row of this class.
     */
    private final static Color color_disabled = new Color(Display.getCurrent(), 239, 235, 231);

	/**
	 * The composite given to createRegel; setFont walks its direct children.
	 */
	private Composite _regel;

	private Text txtHindernissen;
	private Text txtStartNummer;
	private Text txtStartTijd;
	private Text txtFinishTijd;
	private Text txtCorrectieTijd;
	private Text txtLoopTijd;
	private Text txtNaam;
	private Text txtCategorie;
	private Text txtDiscount;
	private Button _butPlus;
	private Button _butMin;

	/**
	 * Holds whatever participant the caller links to this row through setControler.
	 */
	private IFinishable _deelnemer;

	public FinishRegelEstafetteGroep() {
	}

	public Text getStartNummer() {
	    return txtStartNummer;
	}

	public Text getNaam() {
        return txtNaam;
    }

	public Text getHindernissen() {
	    return txtHindernissen;
	}

	/**
	 * Reads _regel, so createRegel must run first. Only direct children of the row composite get
	 * the font, so the obstacle box and plus and minus buttons inside the nested group keep
	 * theirs. Any other controls the caller put in the same composite are changed too.
	 */
	public void setFont(Font font) {
        for (int k = 0; k < _regel.getChildren().length; k++) {
            Control c1 = _regel.getChildren()[k];
            c1.setFont(font);
        }
    }

	/**
	 * Each control added to regel takes the next grid cell, so the order below fixes the column
	 * order. The GridData objects require regel to use a GridLayout. Hidden controls still hold
	 * their cell because no exclude flag is set, so the columns stay in the same place.
	 */
	public void createRegel(Composite regel) {
		_regel = regel;

		// Startnummer
		txtStartNummer = new Text(regel, SWT.BORDER | 1);
		GridData gdStartNummer = new GridData();
		gdStartNummer.widthHint = 40;
		gdStartNummer.horizontalSpan = 1;
		txtStartNummer.setLayoutData(gdStartNummer);
        // Selecting the whole text on focus means typing a new start number replaces the old one
        // instead of appending to it.
        txtStartNummer.addListener(SWT.FocusIn, new Listener() {
            @Override
            public void handleEvent(Event e) {
                txtStartNummer.selectAll();
            }
        });
		
        // Naam
        txtNaam = new Text(regel, SWT.BORDER | 1);
        GridData gdNaam = new GridData();
        gdNaam.widthHint = 200;
        gdNaam.horizontalSpan = 1;
        txtNaam.setLayoutData(gdNaam);
        // Name, category, times, discount and running time are all filled by getContent and
        // disabled so they can't be edited by hand.
        txtNaam.setEnabled(false);

		txtCategorie = new Text(regel, SWT.BORDER | 1);
		GridData gdCat = new GridData();
		gdCat.widthHint = 80;
		gdCat.horizontalSpan = 1;
		txtCategorie.setLayoutData(gdCat);
		txtCategorie.setEnabled(false);

        // Finish knop
        Button butFinish = new Button(regel, SWT.NONE);
        butFinish.setText("Finish");
        butFinish.setToolTipText("Sla de finish op");
        butFinish.setFont(null);
        GridData gdFinish = new GridData();
        gdFinish.widthHint = 70;
        gdFinish.horizontalSpan = 1;
        butFinish.setLayoutData(gdFinish);
        // Created hidden and never shown by this class; it still occupies its column.
        butFinish.setVisible(false);
        
        // Hindernissen en plus en min knop
		Composite hindernissen_group = new Composite(regel, SWT.NONE);
        GridLayout layout2 = new GridLayout();
        layout2.marginWidth = 10;
        layout2.marginHeight = 0;
        layout2.numColumns = 3;
        hindernissen_group.setLayout (layout2);

        // Hindernissen
        txtHindernissen = new Text(hindernissen_group, SWT.BORDER);
        GridData gdHindernissen = new GridData ();
        gdHindernissen.widthHint = 28;
        gdHindernissen.heightHint = ROW_HEIGHT;
        gdHindernissen.horizontalSpan = 1;
        txtHindernissen.setForeground(navy);
        txtHindernissen.setEnabled(false);
        txtHindernissen.setBackground(color_disabled);
        txtHindernissen.setLayoutData(gdHindernissen);

        // Plus knop
        _butPlus = new Button(hindernissen_group, SWT.NONE);
        GridData gdPlus = new GridData ();
        gdPlus.horizontalSpan = 1;
        gdPlus.widthHint = 36;
        gdPlus.heightHint = ROW_HEIGHT;
        _butPlus.setLayoutData(gdPlus);
        _butPlus.setText("+");
        _butPlus.setVisible(false);

        // Min knop
        _butMin = new Button(hindernissen_group, SWT.NONE);
        GridData gdMin = new GridData ();
        gdMin.horizontalSpan = 1;
        gdMin.widthHint = 36;
        gdMin.heightHint = ROW_HEIGHT;
        _butMin.setLayoutData(gdMin);
        _butMin.setText("-");
        _butMin.setVisible(false);

        // Starttijd
		txtStartTijd = new Text(regel, SWT.BORDER | 1);
		GridData gdStartTijd = new GridData();
		gdStartTijd.widthHint = 80;
		gdStartTijd.horizontalSpan = 1;
		txtStartTijd.setLayoutData(gdStartTijd);
		txtStartTijd.setEnabled(false);
		
		// Finishtijd
		txtFinishTijd = new Text(regel, SWT.BORDER);
		GridData gdFinishTijd = new GridData();
		gdFinishTijd.widthHint = 80;
		gdFinishTijd.horizontalSpan = 1;
		txtFinishTijd.setLayoutData(gdFinishTijd);
		txtFinishTijd.setEnabled(false);

		// Correctietijd
		txtCorrectieTijd = new Text(regel, SWT.BORDER);
		GridData gdCorrectieTijd = new GridData();
		gdCorrectieTijd.widthHint = 80;
		gdCorrectieTijd.horizontalSpan = 1;
		txtCorrectieTijd.setLayoutData(gdCorrectieTijd);
		txtCorrectieTijd.setEnabled(false);
        
        // Korting voor extra/eerdere eindtijd
        txtDiscount = new Text(regel, SWT.BORDER);
        GridData gdDiscount = new GridData();
        gdDiscount.widthHint = 80;
        gdCorrectieTijd.horizontalSpan = 1;
        txtDiscount.setLayoutData(gdDiscount);
        txtDiscount.setEnabled(false);
		
		// Correctie knop
        Button butCorrectie = new Button(regel, SWT.NONE);
        butCorrectie.setText("Correctie");
        butCorrectie.setToolTipText("Corrigeer de eindtijd");
        butCorrectie.setFont(null);
        GridData gdCorrectie = new GridData();
        gdCorrectie.widthHint = 70;
        gdCorrectie.horizontalSpan = 1;
        butCorrectie.setLayoutData(gdCorrectie);
        butCorrectie.setVisible(false);

		// Looptijd
		txtLoopTijd = new Text(regel, SWT.BORDER);
		GridData gdLoopTijd = new GridData();
		gdLoopTijd.widthHint = 80;
		gdLoopTijd.horizontalSpan = 1;
		txtLoopTijd.setLayoutData(gdLoopTijd);
		txtLoopTijd.setEnabled(false);
	}

	/**
	 * Maak een lege rij
	 */
	public void doEmptyRegel() {
		// Startnummer
		txtStartNummer.setText("");
		// Starttijd
		txtStartTijd.setText("");
		// Finishtijd
		txtFinishTijd.setText("");
		// Correctietijd
		txtCorrectieTijd.setText("");
        // Discount
		txtDiscount.setText("");
		// Looptijd
		txtLoopTijd.setText("");
		// Naam
		txtNaam.setText("");
		// Categorie
        txtCategorie.setText("");
		// Hindernissen
		txtHindernissen.setText("");
	}

	/**
	 * Only stores the reference; getControler hands it back.
	 */
	public void setControler(IFinishable d) {
		_deelnemer = d;
	}

	public IFinishable getControler() {
		return _deelnemer;
	}

	/**
	 * Toon de gegevens van de groep op het formulier
	 */
	public void getContent(IFinishable groep) {
		
        // Stays null when groep is null, which makes the start time show 00:00:00.
        TStartGroep sg = null;
        // With a null groep only the name is cleared; the start number keeps whatever it showed.
        if(groep != null) {
            txtStartNummer.setText(groep.getStartnummer());
            txtNaam.setText(groep.getNaam());
            sg = groep.getStartGroepBijDeelnemer();
        }
        else {
            txtNaam.setText("");
        }
        
        // Starttijd
        if (sg == null) {
            txtStartTijd.setText("00:00:00");
        }
        else {
            final String starttijd = DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm:ss");
            txtStartTijd.setText(starttijd);
        }

        // For a null groep this whole block is skipped, so finish, correction, running time,
        // category, discount and obstacles keep their previous text; doEmptyRegel clears them.
        if(groep != null) {
            // Finishtijd
            final String finishtijd = DateFunctions.formatDate3(groep.getFinishtijd(), "HH:mm:ss");
            txtFinishTijd.setText(finishtijd);
        
            // Correctietijd
            final String correctietijd = DateFunctions.formatDate3(groep.getFinishTijdCorrectie(), "HH:mm:ss");
            txtCorrectieTijd.setText(correctietijd);
        
            // Looptijd
            String sLooptijd = FinishService.getinstance().getLooptijdString(groep);
            txtLoopTijd.setText(sLooptijd);
        
            // Categorie
            TCategorie cat = groep.getCategorieBijDeelnemer();
            txtCategorie.setText(cat.get_cat_code());
        
    		// ExtraTijd
            TRun selrun = TModel.getinstance().getSelRun();
            // The cast needs the IFinishable to be a TGroep at runtime; any other implementation
            // throws ClassCastException here.
            int discountInMinutes = FinishService.getinstance().calculateDiscountInMinutes(selrun, (TGroep)groep);
            txtDiscount.setText(Integer.toString(discountInMinutes));
        
    		// Hindernissen
            txtHindernissen.setText(groep.getHindernissen());		    
		}
	}
}
