/*
 * Builds an SWT page that runs one background job, picked by the uvpjob value given to the
 * constructor: downloading members, syncing participants, importing a database from XML or Excel,
 * importing Mylaps results, publishing a start list, or downloading software. createWidgets_new
 * lays out a header, a file or folder chooser row for some modes, a button row, a scrolling status
 * list and a progress bar footer. Pressing Start creates a job object for the current mode through
 * getUvpLongRunningJob and passes this page to it. The job can then report through setMelding and
 * read paths through getXmlBestand or getOutputmap. statusLine exists only after createWidgets_new
 * has run, so setMelding must not be called before that.
 */
package pelnerix.uvp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.StringFunctions;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.ftp.softwareDownloadService;
import pelnerix.uvp.gui.interfaces.AbstractLongRunningPage;
import pelnerix.uvp.gui.interfaces.ILongRunningPage;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.threads.imports.CsvImportMylapsUvpLongRunningJob;
import pelnerix.uvp.threads.imports.DownloadLedenUvpLongRunningJob;
import pelnerix.uvp.threads.imports.SyncDeelnemersViaRestService;
import pelnerix.uvp.threads.imports.UploadStartlijstUvpLongRunningJob;
import pelnerix.uvp.threads.imports.UvpLongRunningJob;
import pelnerix.uvp.threads.imports.XlsImportDatabaseUvpLongRunningJob;
import pelnerix.uvp.threads.imports.XmlImportDatabaseUvpLongRunningJob;

public class PageLongRunningJob extends AbstractLongRunningPage implements ILongRunningPage {

	public static final String PAGENAME = "Long running job";

	private Text txtXmlBestand;

	/**
	 * Each constant's description text becomes the page title through getTitle, so changing a
	 * description also changes the header shown.
	 */
	public static enum uvpjob {
		download_leden("Download SBN ledenbestand."), download_deelnemers(
				"SBN synchroniseer deelnemers vanuit uvponline."), import_database_xml(
						"Importeer database vanuit xml bestand."), import_database_xls(
								"Importeer database vanuit excel bestand."), import_uitslagen_mylaps(
										"Importeer uitslagen vanuit mylaps."), publish_startlijst(
												"Publiceer startlijst op de uvponline server."), download_software(
                        "Download laatste UVP4j software versie.");

		private String description;

		uvpjob(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Fixed at construction; it decides which chooser row is built, which job class Start creates
	 * and whether the sync notes are prefilled.
	 */
	private uvpjob mode;
	private List statusLine;
	/**
	 * Holds a file path for the three import modes and a folder for download_software. It stays ""
	 * for the other modes, or until the user picks something or the Windows default is applied.
	 */
	private String xmlBestand;

	public PageLongRunningJob(uvpjob job) {
		super(null);
		mode = job;
		xmlBestand = "";
		this.setName(PAGENAME);
	}
	/**
	 * Appends one line to the visible status list; statusLine is null until createWidgets_new has
	 * built it.
	 */
	public void setMelding(String boodschap) {
            statusLine.add(boodschap);
        }
	public String getTitle() {
            return mode.getDescription();
        }

	/**
	 * Returns a new job instance on every call, so no job object is reused between presses of
	 * Start. All seven constants have a case; a constant added to uvpjob without one makes Start
	 * end in IllegalArgumentException.
	 */
	private UvpLongRunningJob getUvpLongRunningJob() {
		switch (mode) {
		case download_leden:
			return new DownloadLedenUvpLongRunningJob(this);
		case download_deelnemers:
			return new SyncDeelnemersViaRestService(this);
		case import_database_xml:
			return new XmlImportDatabaseUvpLongRunningJob(this);
		case import_uitslagen_mylaps:
			return new CsvImportMylapsUvpLongRunningJob(this);
		case import_database_xls:
			return new XlsImportDatabaseUvpLongRunningJob(this);
		case publish_startlijst:
			return new UploadStartlijstUvpLongRunningJob(this);
		case download_software:
			return new softwareDownloadService(this);
		}
		throw new IllegalArgumentException("onbekende job");
	}

	public Composite createWidgets_new() {
		Composite c = new Composite(this.getRootContainer1(), SWT.BORDER);
		GridLayout layout = new GridLayout(1, true);
		c.setLayout(layout);
		new Header(this.getTitle(), c);

		// The three import modes get the file chooser row and download_software gets the folder
		// row. The two remaining modes get no chooser, so xmlBestand stays "" for them.
		if (mode.equals(uvpjob.import_database_xml) ||
                    mode.equals(uvpjob.import_database_xls) ||
                    mode.equals(uvpjob.import_uitslagen_mylaps))
                {
			Group groupC = new Group(c, SWT.NONE);
			// Three columns, matching the label, text field and "..." button that each chooser row
			// adds.
			GridLayout layoutC = new GridLayout(3, false);
			groupC.setLayout(layoutC);
			this.maakRegelChooseImportFile(groupC);
		}
		if (mode.equals(uvpjob.download_software) )
                {
			Group groupC = new Group(c, SWT.NONE);
			GridLayout layoutC = new GridLayout(3, false);
			groupC.setLayout(layoutC);
			this.maakRegelChooseImportFolder (groupC);
		}
		Group groupA = new Group(c, SWT.NONE);
		// Four equal columns hold, in order, Start, Abort, Close and the image label added below.
		GridLayout layoutA = new GridLayout(4, true);
		layoutA.marginWidth = 10;
		layoutA.marginHeight = 10;
		groupA.setLayout(layoutA);
		groupA.setText("Import");

		this.maakButtonDownload(groupA);
		this.maakButtonAbortDownload(groupA);
		this.maakButtonSluit(groupA);
		this.maakButtonImage(groupA);

		Group groupB = new Group(c, SWT.NONE);
		GridLayout layoutB = new GridLayout(1, true);
		layoutB.marginWidth = 10;
		layoutB.marginHeight = 10;
		groupB.setLayout(layoutB);
		groupB.setText("Voortgang");

		// Only from this assignment on can jobs report through setMelding.
		statusLine = new List(groupB, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);

		GridData gridData = new GridData();
		gridData.widthHint = 600;
		gridData.heightHint = 200;
		statusLine.setLayoutData(gridData);

                // For participant sync, the list is prefilled with a notice. Participants imported
                // before are skipped, so someone changed online must be deleted locally before
                // syncing again.
                if (this.mode.equals(PageLongRunningJob.uvpjob.download_deelnemers))
                {
                   statusLine.add("Let op:");
                   statusLine.add("Deelnemers die al een keer eerder zijn ingelezen worden overgeslagen,");
                   statusLine.add("de anderen worden toegevoegd.");
                   statusLine.add("Heb je online wijzigingen doorgevoerd verwijder dan eerst die deelnemer");
                   statusLine.add("in UVP4j. Daarna opnieuw deelnemers synchroniseren.");
               }

		makeFooter(c);
		return c;
	}

	private void maakButtonDownload(Composite parent) {
		// butStart, butAbort and butClose are not declared in this class and come from the base
		// page.
		butStart = new Button(parent, SWT.PUSH);
		butStart.setText("Start");
		butStart.setToolTipText("Start uvp job");
		butStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butStart.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each click builds a fresh job for the current mode and calls execute on it.
				PageLongRunningJob.this.getUvpLongRunningJob().execute();
			}
		});
	}

	private void maakRegelChooseImportFile(Composite parent) {
		Label labFileChooser = new Label(parent, SWT.NONE);
		labFileChooser.setText("Selecteer bestand: ");

		txtXmlBestand = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint = 400;
		txtXmlBestand.setLayoutData(gridData);

		Button butFileChosser = new Button(parent, SWT.NONE);
		butFileChosser.setText("...");
		butFileChosser.setToolTipText("Kies xml / xsl bestand");
		butFileChosser.setFont(null);
		final GridData gdFileChooser = new GridData();
		gdFileChooser.widthHint = 40;
		gdFileChooser.horizontalSpan = 1;
		butFileChosser.setLayoutData(gdFileChooser);

		butFileChosser.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only one branch can match, and this row is built only for these three modes, so
				// xml always gets a dialog result. The result goes both to the text field and to
				// xmlBestand. xmlBestand changes only here; the text field just displays it.
				String xml = "";
                                if (mode.equals(uvpjob.import_database_xml))
                                {
					xml = StringFunctions.openXMLBestand();
                                }                                
                                if (mode.equals(uvpjob.import_database_xls))
                                {
					xml = StringFunctions.openXLSBestand();
                                }
                                 if (mode.equals(uvpjob.import_uitslagen_mylaps))
                                {
					xml = StringFunctions.openCSVBestand();
                                }
				 txtXmlBestand.setText(xml);
				PageLongRunningJob.this.setXmlBestand(xml);
			}
		});
	}
        
        
        private void maakRegelChooseImportFolder(Composite parent) {
                
                String os = System.getProperty("os.name");
		Label labFileChooser = new Label(parent, SWT.NONE);
		labFileChooser.setText("Selecteer download map: ");

		// Reuses the txtXmlBestand field of the file row; the modes are exclusive, so a page
		// builds at most one of the two rows.
		txtXmlBestand = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint = 400;
		txtXmlBestand.setLayoutData(gridData);
                
                // default download folder on Windows
                if (os.indexOf("Win")>=0)
                {
                        txtXmlBestand.setText("c:\\uvp");
			PageLongRunningJob.this.setXmlBestand("c:\\uvp");
                }

		Button butFileChosser = new Button(parent, SWT.NONE);
		butFileChosser.setText("...");
		butFileChosser.setToolTipText("Kies map");
		butFileChosser.setFont(null);
		final GridData gdFileChooser = new GridData();
		gdFileChooser.widthHint = 40;
		gdFileChooser.horizontalSpan = 1;
		butFileChosser.setLayoutData(gdFileChooser);

		butFileChosser.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String xml = "";
                                // The chosen folder replaces the whole value, in both the field
                                // and xmlBestand.
                                xml = StringFunctions.openFolder();
				txtXmlBestand.setText(xml);
				PageLongRunningJob.this.setXmlBestand(xml);
			}
		});
	}
        
        
	private void maakButtonImage(Composite parent) {
		// The image from TApplication fills the fourth cell of the four-column button row.
		Image imageBuffer = TApplication.getInstance().getImage(16);
		Label labImage = new Label(parent, SWT.NONE);
		labImage.setImage(imageBuffer);
	}

	private void maakButtonAbortDownload(Composite parent) {
		butAbort = new Button(parent, SWT.PUSH);
		butAbort.setText("Breek af");
		butAbort.setToolTipText("Breek de import job af");
		butAbort.setEnabled(false);
		butAbort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butAbort.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
	}

	private void maakButtonSluit(Composite parent) {
		butClose = new Button(parent, SWT.PUSH);
		butClose.setText("Sluiten");
		butClose.setToolTipText("Sluit download scherm");
		butClose.setEnabled(true);
		butClose.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		butClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Delegates to close from the base page.
				PageLongRunningJob.this.close();
			}
		});
	}

	private void makeFooter(Composite parent) {
		// The two-column composite stays empty. The bar below is parented to parent, not comp, so
		// it takes its own row of the one-column page layout.
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		comp.setLayout(layout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gridData);

		ProgressBar bar = new ProgressBar(parent, 4);
		GridData gridData2 = new GridData(GridData.FILL_HORIZONTAL);
		bar.setLayoutData(gridData2);
                Color _red;
                _red = UVP4j.getDisplay().getSystemColor(SWT.COLOR_RED);
                bar.setForeground(_red);
		// Hands the bar to the base page through setProgressBar.
		setProgressBar(bar);
	}
	private void setXmlBestand(String xmlBestand) {
		this.xmlBestand = xmlBestand;
	}

	public String getXmlBestand() {
		return xmlBestand;
	}

	/**
	 * The output folder comes from the static PageBeheer.outputMap, read at each call, not from
	 * this page's chooser.
	 */
	public String getOutputmap() {
		return PageBeheer.outputMap;
	}

}
