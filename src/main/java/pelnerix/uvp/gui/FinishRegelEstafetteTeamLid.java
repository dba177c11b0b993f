/*
 * Builds and fills one finish-screen row for a single member of a relay team, with the same
 * eleven-column layout as the group row. Here the start number and category cells are hidden and
 * the plus and minus buttons are shown. Getters hand out the Finish, Correction, plus, minus and
 * correction-time widgets so outside code can attach behaviour to them. createRegel must run
 * first. getContent fills the cells from a TDeelnemer, taking the start time from DeelnemerService
 * and the running time and discount from FinishService. doEmptyRegel blanks the text, hides both
 * action buttons and disables the correction field again.
 */
package pelnerix.uvp.gui;

import java.util.Date;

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
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;

public class FinishRegelEstafetteTeamLid
{
	public static final String PAGENAME = "Finish scherm";

	/**
	 * Read only in createRegel as the height hint for the obstacle box and the plus and minus
	 * buttons, so later changes affect only rows built afterwards.
	 */
	public static int ROW_HEIGHT  = 20;
	
	/**
	 * Built from Display.getCurrent() when the class loads, so the class must first be used on the
	 * SWT UI thread.
	 */
	private final static Color navy = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE);
    /**
     * Static, so one colour object is shared by every team-member row.
     */
    private final static Color color_disabled = new Color(Display.getCurrent(), 239, 235, 231);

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
	/**
	 * Kept as fields, unlike in the group row, so the getters and doEmptyRegel can reach the
	 * Finish and Correction buttons after construction.
	 */
	private Button butFinish;
	private Button butCorrectie;
	private Button _butPlus;
	private Button _butMin;
	

	private IFinishable _deelnemer;

	public FinishRegelEstafetteTeamLid() {
	}

	public Text getNaam() {
        return txtNaam;
    }

	/**
	 * Like the other widget getters, this returns null until createRegel has run.
	 */
	public Button getFinishButton() {
	    return butFinish;
	}

	public Text getHindernissen() {
	    return txtHindernissen;
	}

	public Button getPlusButton() {
	    return _butPlus;
	}

	public Button getMinButton() {
	    return _butMin;
	}

	public Text getCorrectieTijd() {
	    return txtCorrectieTijd;
	}

	public Button getCorrectionButton() {
        return butCorrectie;
    }

	/**
	 * Requires createRegel first. Only direct children of the row composite change font; the
	 * obstacle box and the plus and minus buttons in the nested group are left as they are.
	 */
	public void setFont(Font font) {
        for (int k = 0; k < _regel.getChildren().length; k++) {
            Control c1 = _regel.getChildren()[k];
            c1.setFont(font);
        }
    }

	/**
	 * Controls are added to regel in column order and need a GridLayout on it. Hidden cells keep
	 * their space, so this row lines up with the group row's eleven columns.
	 */
	public void createRegel(Composite regel) {
		_regel = regel;

		// Startnummer
		txtStartNummer = new Text(regel, SWT.BORDER | 1);
		GridData gdStartNummer = new GridData();
		gdStartNummer.widthHint = 40;
		gdStartNummer.horizontalSpan = 1;
		txtStartNummer.setLayoutData(gdStartNummer);
		// Hidden but still created; the Correction button's focus handler moves focus to it.
		txtStartNummer.setVisible(false);
		
        // Naam
        txtNaam = new Text(regel, SWT.BORDER | 1);
        GridData gdNaam = new GridData();
        gdNaam.widthHint = 200;
        gdNaam.horizontalSpan = 1;
        txtNaam.setLayoutData(gdNaam);
        txtNaam.setEnabled(false);

		txtCategorie = new Text(regel, SWT.BORDER | 1);
		GridData gdCat = new GridData();
		gdCat.widthHint = 60;
		gdCat.horizontalSpan = 1;
		txtCategorie.setLayoutData(gdCat);
		txtCategorie.setEnabled(false);
		// Hidden as well as disabled, though getContent still writes the category code into it.
		txtCategorie.setVisible(false);
		
        // Finish knop
        butFinish = new Button(regel, SWT.NONE);
        butFinish.setText("Finish");
        butFinish.setToolTipText("Sla de finish op");
        butFinish.setFont(null);
        GridData gdFinish = new GridData();
        gdFinish.widthHint = 70;
        gdFinish.horizontalSpan = 1;
        butFinish.setLayoutData(gdFinish);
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
        // Unlike the group row, the plus and minus buttons stay visible here; getPlusButton and
        // getMinButton expose them.
        _butPlus.setText("+");

        // Min knop
        _butMin = new Button(hindernissen_group, SWT.NONE);
        GridData gdMin = new GridData ();
        gdMin.horizontalSpan = 1;
        gdMin.widthHint = 36;
        gdMin.heightHint = ROW_HEIGHT;
        _butMin.setLayoutData(gdMin);
        _butMin.setText("-");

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
		// A disabled control can't take focus, so this selection behaviour only matters once a
		// caller enables the field, for example through getCorrectieTijd.
		addOnFocusListener2(txtCorrectieTijd);
		txtCorrectieTijd.setEnabled(false);
        
        // Korting voor extra/eerdere eindtijd
        txtDiscount = new Text(regel, SWT.BORDER);
        GridData gdDiscount = new GridData();
        gdDiscount.widthHint = 80;
        gdCorrectieTijd.horizontalSpan = 1;
        txtDiscount.setLayoutData(gdDiscount);
        txtDiscount.setEnabled(false);
		
		// Correctie knop
        butCorrectie = new Button(regel, SWT.NONE);
        butCorrectie.setText("Correctie");
        butCorrectie.setToolTipText("Corrigeer de eindtijd");
        butCorrectie.setFont(null);
        // Starts hidden; a caller can show it through getCorrectionButton, and doEmptyRegel hides
        // it again.
        butCorrectie.setVisible(false);
        GridData gdCorrectie = new GridData();
        gdCorrectie.widthHint = 70;
        gdCorrectie.horizontalSpan = 1;
        butCorrectie.setLayoutData(gdCorrectie);
        // Listener die wordt getriggerd als de button geselecteerd wordt
        butCorrectie.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            }
        });
        // Wat gaat er gebeuren als de focus verdwijnt
        butCorrectie.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txtStartNummer.setFocus();
            }
        });
		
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
		// Starttijd
		txtStartTijd.setText("");
		// Finishtijd
		txtFinishTijd.setText("");
		// Finish-correctie tijd
		txtCorrectieTijd.setText("");
		// Looptijd
		txtLoopTijd.setText("");
        // Discount
        txtDiscount.setText("");
		// Hindernissen
		txtHindernissen.setText("");
		// Naam
		txtNaam.setText("");
		// Categorie
        txtCategorie.setText("");
        // Finish knop
        butFinish.setVisible(false);
        // Confirm correction
        butCorrectie.setVisible(false);
        // Confirm correction disabled
        txtCorrectieTijd.setEnabled(false);
	}

	/**
	 * On focus, selects characters from offset 1 up to offset 8 of the field. For a time shown as
	 * 08:15:30 that selects 8:15:30.
	 */
	private void addOnFocusListener2(Text text) {
		text.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent evt) {
				try {
					// If the event source is not a Text, the cast throws, the exception is
					// swallowed, and nothing is selected.
					Text text = (Text) evt.getSource();
					// Tijd komt wel al gevuld in de betreffende tekstbox
					// dus altijd het eerste deel selection
					text.setSelection(1, 8);
				} catch (ClassCastException e) {

				}
			}
		});
	}
	
	/**
	 * Only stores the reference; getControler returns it.
	 */
	public void setControler(IFinishable d) {
		_deelnemer = d;
	}

	public IFinishable getControler() {
		return _deelnemer;
	}

	/**
	 * Toon de gegevens van het teamlid op het formulier
	 */
	public void getContent(TDeelnemer deelnemer) {
		
        // A null member only clears the name here.
        if(deelnemer != null) {
            txtNaam.setText(deelnemer.getNaam());
        }
        else {
            txtNaam.setText("");
        }
        
        
        // The start time is looked up even when deelnemer is null; a null result from
        // DeelnemerService shows as 00:00:00.
        Date startTijd = DeelnemerService.getinstance().getStartTijdOrNullVoorEstafetteTeamLid(deelnemer);
        // Starttijd
        if (startTijd == null) {
            txtStartTijd.setText("00:00:00");
        }
        else {
            final String startTijdAsString = DateFunctions.formatDate3(startTijd, "HH:mm:ss");
            txtStartTijd.setText(startTijdAsString);
        }

        // Skipped for a null member, so the remaining cells keep their previous text until
        // doEmptyRegel clears them.
        if(deelnemer != null) {
            // Finishtijd
            final String finishtijd = DateFunctions.formatDate3(deelnemer.getFinishtijd(), "HH:mm:ss");
            txtFinishTijd.setText(finishtijd);
        
            // Correctietijd
            final String correctietijd = DateFunctions.formatDate3(deelnemer.getFinishTijdCorrectie(), "HH:mm:ss");
            txtCorrectieTijd.setText(correctietijd);
        
            // Looptijd
            String sLooptijd = FinishService.getinstance().getLooptijdVoorEstafetteTeamLidString(deelnemer);
            txtLoopTijd.setText(sLooptijd);
        
    		// ExtraTijd
            TRun selrun = TModel.getinstance().getSelRun();
            int discount = FinishService.getinstance().calculateDiscountInMinutes(selrun, deelnemer);
            txtDiscount.setText(Integer.toString(discount));
        
            // Categorie
            TCategorie cat = deelnemer.getCategorieBijDeelnemer();
            txtCategorie.setText(cat.get_cat_code());
        
    		// Hindernissen
            txtHindernissen.setText(deelnemer.getHindernissen());		    
		}
	}
}
