/*
 * Builds the administration tab of the desktop SWT interface. The tab is one bordered composite
 * with a header, several titled button groups and a progress-bar group, and each control wires a
 * selection listener to a database, export, import, report or online-service action. Long work
 * runs either on export threads that get this page as their UvpLongRunningJob callback, or in a
 * PageLongRunningJob window opened on the main shell and bound to the selected run. Short actions
 * run on the UI thread between a wait cursor and its reset. Listeners read the selected run from
 * the TModel singleton at click time, so switching runs needs no rebuild of the tab.
 */
package pelnerix.uvp.gui;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.Linlyn;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TBatchMoveXLS;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.database.DBHandleMySql;
import pelnerix.uvp.database.DatabasePropertiesMySql;
import pelnerix.uvp.database.IDatabaseProperties;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.AbstractLongRunningPage;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.job.QuartzUploadSchedular;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.rest.Top3Service;
import pelnerix.uvp.rest.VersionService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.UvponlineConnectorService;
import pelnerix.uvp.threads.exports.ExportDatabaseThread;
import pelnerix.uvp.threads.exports.ExportStartLijstThread;
import pelnerix.uvp.threads.exports.ExportUitslagenThread;
import pelnerix.uvp.threads.exports.ExportVrijeStartTijdenLijstThread;
import pelnerix.uvp.threads.imports.UvpLongRunningJob;

/**
 * 
 *   Deze klasse is voor het Beheer tabblad. 
 *  
 */
public class PageBeheer extends AbstractLongRunningPage implements
    UvpLongRunningJob {

  /**
   * Name handed to setName in the constructor so the page identifies itself as the administration
   * tab.
   */
  public static final String PAGENAME = "Beheer";
  /**
   * Base folder for every file this page writes, such as the backup and the members export. It is
   * relative to the working directory and must end with a slash because file names are appended
   * directly: "./output/" + "leden.xls" gives "./output/leden.xls". It is read when a button is
   * clicked, so a later change to it affects only later clicks.
   */
  public static String outputMap = "./output/";
  /**
   * Written only by getAantalGefinished, so it holds the run that was last counted for finished
   * results, not a live selection.
   */
  private TRun _selRun; // de geselecteerde run
  private Group _progressBarGroup;
  private final Logger  _logger             = Logger.getLogger(PageBeheer.class);
   /**
    * Width hint shared by most buttons so the grid columns line up across groups.
    */
   private static final int BUTTON_WIDTH  =   200;
   /**
    * Width hint for groupA, groupE and the progress bar, which keeps them the same width.
    */
   private static final int GROUP_WIDTH =   1000;

  public PageBeheer(IPage parentPage) {
    super(parentPage);
    this.setName(PAGENAME);
    // mkdir creates only the last directory level and its result is ignored. It does nothing if
    // the folder already exists, and if creation fails the error only shows later when a file is
    // written there.
    final File f = new File(outputMap);
    f.mkdir();
  }

  @Override
  public Composite createWidgets_new() {
    // The root container comes from the base page, and one equal-width column stacks the header,
    // the action area and the progress group vertically.
    final Composite c = new Composite(getRootContainer1(), SWT.BORDER);
    c.setLayout(new GridLayout(1, true));
    new Header("SBN: Beheer scherm ", c);
    
    // The action groups are created before the progress group so that, in the single-column grid,
    // the progress bar ends up below all buttons.
    createActionGroup(c);
    
    // create placeholder for progressbar group
    _progressBarGroup = new Group(c, SWT.NONE);
    final GridLayout layoutProgressBar = new GridLayout(1, false);
    _progressBarGroup.setLayout(layoutProgressBar);
    // Fills horizontally and grabs spare space so the progress group stretches to the width of the
    // tab.
    final GridData _progressBarGroupGD = new GridData(SWT.FILL, SWT.NONE, true,
        true);
    _progressBarGroup.setLayoutData(_progressBarGroupGD);
    _progressBarGroup.setText("Voortgang");
    _progressBarGroup.setVisible(true);

    // create progress bar in group
    final ProgressBar progressBar = new ProgressBar(_progressBarGroup, 4);
    
    final GridData gridData = new GridData();
    gridData.widthHint = GROUP_WIDTH;
    progressBar.setLayoutData(gridData);
    // A maximum of 1 with selection 0 shows an empty bar until progress is reported.
    progressBar.setMaximum(1);
    progressBar.setSelection(0);
    // Registers the bar with the inherited setter so long-running work on this page has a bar to
    // update.
    this.setProgressBar(progressBar);
    return c;
  }
  
  
  
  public void createActionGroup(Composite parent) {
  
    // The left composite holds every action group. Its 1200 width hint is wider than GROUP_WIDTH,
    // which leaves room for the margins of the groups.
    final Composite left = new Composite (parent, SWT.NONE);
    final GridLayout layout_left = new GridLayout(1, true);
    left.setLayout (layout_left);
    final GridData gridData = new GridData();
    gridData.widthHint = 1200;
    left.setLayoutData(gridData); 
    
    
    final Composite right = new Composite (parent, SWT.NONE);
    final GridLayout layout_right = new GridLayout(1, true);
    right.setLayout (layout_right);
    final GridData gd_right = new GridData(GridData.FILL_HORIZONTAL);
    right.setLayoutData(gd_right);
    
    
    // Build groupA
    final Group groupA = new Group (left, SWT.NONE);
    // Four equal columns, filled row by row in creation order. The four buttons make row one. The
    // IP row is label, text and two radios. The database row is label, a text spanning two cells
    // and the backup button. The time row is label, a time field spanning two cells and its
    // button. Each row therefore uses exactly four cells.
    final GridLayout layoutA = new GridLayout (4, true);
    layoutA.marginWidth = 10;
    layoutA.marginHeight = 10;
    layoutA.verticalSpacing = 20;
    groupA.setLayout (layoutA);
    groupA.setText ("Systeem beheerder");
    final GridData gd3 = new GridData();
    gd3.widthHint = GROUP_WIDTH;
    groupA.setLayoutData(gd3);
    
    // The call order is the layout order. Moving one of these calls shifts every following control
    // by its cell count, and rows then wrap at different points.
    maakButtonImporteerLeden(groupA);
    maakButtonDownloadDeelnemers (groupA);
    maakButtonUploadStartLijst(groupA);
    maakButtonStartlijsten(groupA);
    maakIPAdres(groupA);
    maakDatabaseLokatie(groupA);
    maakSystemTime(groupA);
    
    // Add groupB
    final Group groupB = new Group (left, SWT.NONE);
    // Three columns for two buttons, so the export buttons share one row and the third cell stays
    // empty.
    final GridLayout layoutB = new GridLayout (3, true);
    layoutB.marginWidth = 10;
    layoutB.marginHeight = 10;
    groupB.setLayout (layoutB);
    groupB.setText ("Exporteer database");
    
    maakButtonExporteerXLS(groupB);
    maakButtonExporteerXML(groupB);

    // Add groupC
    final Group groupC = new Group (left, SWT.NONE);
    // Four columns for the three import buttons keeps their widths equal to the buttons in groupA.
    final GridLayout layoutC = new GridLayout (4, true);
    layoutC.marginWidth = 10;
    layoutC.marginHeight = 10;
    groupC.setLayout (layoutC);
    groupC.setText ("Importeer database");
    
    maakButtonImporteerXLS(groupC);
    maakButtonImporteerXML(groupC);
    maakButtonImporteerMylaps(groupC);


    // Add groupD
    final Group groupD = new Group (left, SWT.NONE);
    // The report buttons use the same four-column grid as the import group.
    final GridLayout layoutD = new GridLayout (4, true);
    layoutD.marginWidth = 10;
    layoutD.marginHeight = 10;
    groupD.setLayout (layoutD);
    groupD.setText ("Rapporten");
    
    maakButtonExporteerStartlijst(groupD);
    maakButtonVrijeStarttijdenlijst(groupD);
    maakButtonTop3(groupD);  

    // groupE voor uitslagen
    final Group groupE = new Group (left, SWT.NONE);
    
    final GridData gdgroupE = new GridData();
    gdgroupE.widthHint = GROUP_WIDTH;
    groupE.setLayoutData(gdgroupE);
    // Five columns match the five controls added below, so the two exports, the upload toggle, the
    // link and help sit on one row.
    final GridLayout layoutE = new GridLayout (5, true);
    layoutE.marginWidth = 10;
    layoutE.marginHeight = 10;
    groupE.setLayout (layoutE);
    groupE.setText ("Uitslagen");
    
    maakButtonExporteerUitslagenXML(groupE);
    maakButtonExporteerUitslagenHTML(groupE);
    maakButtonUploadUitslagenRealTime(groupE);
    maakLinkUitslagen(groupE);
    maakButtonHelp(groupE);

    
    
    
    //Add groupF
    final boolean isSecretaris = false;
    if (isSecretaris) {
        final Group groupF = new Group (left, SWT.NONE);
        final GridLayout layoutF = new GridLayout (1, true);
        layoutF.marginWidth = 10;
        layoutF.marginHeight = 10;
        groupF.setLayout (layoutF);
        groupF.setText ("Secretaris");
   
        maakButtonExporteerLedenXLS(groupF);
    }
    
  }
  
  
  
  public void maakButtonAdd(Composite parent) {
    final Button add = new Button(parent, SWT.PUSH);
    add.setText("Create Database");
    add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    add.setToolTipText("Creer een nieuwe database");
    
    add.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // YES, NO and CANCEL are offered, but only YES acts. The other two leave the database
        // untouched.
        final MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING
            | SWT.YES | SWT.NO | SWT.CANCEL);
        box.setText(UVP4j.getShell().getText());
        box.setMessage("Wilt u de database opnieuw aanmaken ?");
        final int choice = box.open();
        if (choice == SWT.YES) {
          // The drop must come before the create so that creation starts from an empty schema
          // rather than colliding with existing tables.
          TCreateDatabase.getinstance().dbdropall();
          TCreateDatabase.getinstance().dbcreate();

          // maak een nieuwe default run aan
          RunService.getinstance().voegDefaultRunToe();
          TModel.getinstance().refreshModel();
          TApplication
            .getInstance()
            .toonMelding(
                "De database is opnieuw aangemaakt, en er is een default run aangemaakt, u kunt "
                    + "nu opnieuw de gegevens bij de run gaan vullen.");
        }
      }
    });
  }

  public void maakButtonDel(Composite parent) {
    final Button del = new Button(parent, SWT.PUSH);
    del.setText("Drop Database");
  }

  public void maakIPAdres(Composite parent) {
    final Label lb1 = new Label(parent, SWT.NONE);
    lb1.setText("IP adres:");
    // Read-only, so the user can copy the address but not edit it.
    final Text ed1 = new Text(parent, SWT.READ_ONLY  | SWT.BORDER);
    final GridData gridData = new GridData();
    gridData.widthHint = 100 ;
    gridData.heightHint = 25;
    gridData.horizontalSpan = 2;
    ed1.setLayoutData(gridData);
    ed1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Filled once at build time. It shows an empty string when the local address lookup fails.
    ed1.setText(this.getIPadres());
    ed1.setToolTipText("Het IP-adres van de PC, deze kan gebruikt worden als meerdere computers in een netwerk verbonden zijn");
 

    
    final Button _butEmbedded = new Button (parent, SWT.RADIO);
    _butEmbedded.setText("Hoofd PC");
    // The two radios show the main/client setting as complementary values, so exactly one is
    // selected. They are disabled, so they display the setting but cannot change it.
    _butEmbedded.setSelection (InstellingService.getinstance().readHoofdcomputer());
    _butEmbedded.setEnabled(false); 
    final Button _butServer = new Button (parent, SWT.RADIO);
    _butServer.setText("Client PC");
    _butServer.setSelection (!InstellingService.getinstance().readHoofdcomputer());
    _butServer.setEnabled(false);
  }
  
  public void maakDatabaseLokatie(Composite parent) {
    final Label lb1 = new Label(parent, SWT.NONE);
    lb1.setText("Database lokatie:");
    final Image buttonImage = TApplication.getInstance().getImage(20);    
    final Text ed1 = new Text(parent, SWT.READ_ONLY  | SWT.BORDER);
    final GridData gridData = new GridData();
    gridData.widthHint = 350;
    gridData.horizontalSpan = 2;
    ed1.setLayoutData(gridData);    
    // Filled once from the database properties when the tab is built.
    ed1.setText(this.getDatabaseLokatie());
    ed1.setToolTipText("De lokatie van de uvp-database");
   
    
    final Button b1 = new Button(parent, SWT.PUSH);
    b1.setText("Maak backup     ");
    b1.setToolTipText("Maak een backup van de database");
    final GridData gd2 = new GridData();
    gd2.widthHint = BUTTON_WIDTH;
    gd2.horizontalSpan = 1; 
    b1.setLayoutData(gd2);
    b1.setImage(buttonImage);   
    // Backups are enabled only when the setting marks this PC as the main computer. The setting is
    // read at build time, so a later change is not reflected on this button.
    b1.setEnabled(InstellingService.getinstance().readHoofdcomputer());
    
    b1.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The target path is built at click time from outputMap, so it follows the current output
        // folder.
        final String bestand = outputMap + "dbuvp_backup.zip";
        // The statement embeds the path as a single-quoted SQL string literal and is executed on
        // the application's open connection.
        final String s1 = "BACKUP TO '" + bestand + "'";
        UVP4j.getShell().setCursor(TApplication.WAITCURSOR);
        // The finally block resets the cursor even if runSql throws. The confirmation message
        // appears only when runSql returns normally.
        try {
          TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), s1);
          TApplication.getInstance().toonMelding(
              "De database backup is gereed: " + bestand);
        } finally {
          UVP4j.getShell().setCursor(null);
        }
      }
    });
  }

  public void maakButtonStartlijsten(Composite parent) {
    final Button b1 = new Button(parent, SWT.PUSH);
    final Image buttonImage = TApplication.getInstance().getImage(18);
    b1.setText("Toon online startlijst");
    b1.setToolTipText("Toon online startlijst");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH;
    gridData.horizontalSpan = 1;
    b1.setLayoutData(gridData);
    b1.setImage(buttonImage);

    b1.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The selected run is read at click time, so the page always opens for the run chosen at
        // that moment.
        final TRun selrun = TModel.getinstance().getSelRun();
        final String runid = selrun.get_run_id();

        // open een web pagina
        final String url = InstellingService.getinstance()
            .readUvponlineHostName()
            + "/uvponlineU/index.php/startlijst/toon_startlijst/" + runid ;
        // Program.launch hands the URL to the operating system's default handler, normally the web
        // browser.
        Program.launch(url);
      }
    });
  }

  public void maakLinkUitslagen(Composite parent) {
    
    final GridData gdLink = new GridData();
    gdLink.widthHint = BUTTON_WIDTH;
    gdLink.horizontalSpan = 1;
    
    final Link link = new Link(parent, SWT.NONE);
    // In an SWT Link only the text inside the <a> tags is clickable, and clicking it fires the
    // selection listener below.
    final String message = "Toon <a>Voorlopige uitslagen</a>";
    link.setText(message);

    link.setLayoutData(gdLink);

    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
              
        // Same flow as the online start list, but it appends the run id to the provisional results
        // path instead.
        final TRun selrun = TModel.getinstance().getSelRun();
        final String runid = selrun.get_run_id();

        // open een web pagina
        final String url = InstellingService.getinstance()
            .readUvponlineHostName()
            + "/uvponlineU/index.php/uitslag_rt/toonuitslag/" + runid ;
        Program.launch(url);
      }
    });
  }
  
  
  public void maakSystemTime(Composite parent) {
      final Label lb1 = new Label(parent, SWT.NONE);
      lb1.setText("Te synchroniseren systeemtijd:");
      final Image buttonImage = TApplication.getInstance().getImage(19);
      
      final GridData gdSysteemTijd = new GridData();
      gdSysteemTijd.widthHint = 100;
      gdSysteemTijd.horizontalSpan = 2;
      // TIME with LONG shows hours, minutes and seconds. The field is preset to 10:00:00 so it
      // opens on a fixed value rather than the current time.
      final DateTime dtSysteemTijd = new DateTime(parent, SWT.TIME | SWT.LONG | SWT.BORDER);
      dtSysteemTijd.setLayoutData(gdSysteemTijd);
      dtSysteemTijd.setToolTipText("Synchroniseer de systeemtijd met de startklok");
      dtSysteemTijd.setHours(10);
      dtSysteemTijd.setMinutes(0);
      dtSysteemTijd.setSeconds(0);
      
      
      
      final Button b1 = new Button(parent, SWT.PUSH);
      b1.setText("Pas systeemtijd aan");
      b1.setToolTipText("Pas op: Deze functie past de interne systeemtijd van de PC aan");
      final GridData gridData2 = new GridData();
      gridData2.widthHint = BUTTON_WIDTH;
      b1.setLayoutData(gridData2);
      b1.setImage(buttonImage);

      b1.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // The parts are joined without zero padding. The preset 10, 0, 0 gives "10:0:0", and
            // 9, 5, 30 gives "9:5:30".
            final String timestr = dtSysteemTijd.getHours() + ":" + dtSysteemTijd.getMinutes() + ":" + dtSysteemTijd.getSeconds();
            changeSystemTime(timestr);
        }
      });
    
  }

  
  // opent het Windows datum/tijd configuratiescherm; de tijdstring wordt niet gebruikt
  private void changeSystemTime (final String timestr) {
     
    // The os.name system property decides between opening the control panel and showing a footer
    // notice.
    final String os = System.getProperty("os.name");
    Runtime rt = Runtime.getRuntime();
    try {
        if (isWindows(os)) {
            // cmd /C runs the command and exits, and exec returns without waiting for the control
            // panel to close. An IOException from starting the process is only printed.
            rt.exec ("cmd /C timedate.cpl"); 
        }
        else {
            // On other systems nothing is launched, and the footer shows the notice instead.
            TApplication.getInstance().getFooter().setCaption("Deze functie is alleen beschikbaar voor Windows. ");
        }
     } catch (IOException e) {
         e.printStackTrace();
     }
    
  }
  
  public static boolean isWindows(final String OS) {
    // The check is a case-sensitive substring test. "Windows 10" matches at index 0 and returns
    // true, while "Linux" gives -1 and returns false.
    return (OS.indexOf("Win") >= 0);
    } 
  
  
  public void maakButtonKopieer(Composite parent) {
    final Button kopie = new Button(parent, SWT.PUSH);
    kopie.setText("Kopieer run");
    final GridData gridData  = new GridData();
    gridData.widthHint = BUTTON_WIDTH;
    kopie.setLayoutData(gridData);
    // The button is hidden, but under GridLayout a hidden control still takes its grid cell unless
    // its layout data excludes it.
    kopie.setVisible(false);
    kopie
      .setToolTipText("Kopieer een run (deelnemers van de oude run worden niet meegenomen)");

    kopie.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The run is read before the refresh, so the message names the run that was selected when
        // the button was clicked.
        final TRun selrun = TModel.getinstance().getSelRun();

        // ververs de datamodel
        TModel.getinstance().refreshModel();

        TApplication.getInstance().toonMelding(
            "Er is een kopie aangemaakt van run: " + selrun.get_run_naam());

      }
    });
  }

  
  
  public void sendFTP(String filename, String content) {
    // The connection details are fixed in this call, so sending to another server means changing
    // this line.
    final Linlyn ftp = new Linlyn("ftp.site-host.example", "site-host.example",
        "<PASSWORD>");
    try {
      // The content string is uploaded as the file's data. The success caption is set only after
      // upload returns without an exception.
      ftp.upload("/site-host.example/wwwroot/upload", "uitslagen.xml", content);
      TApplication
        .getInstance()
        .getFooter()
        .setCaption(
            "De uitslagen zijn verzonden naar " + "ftp.site-host.example. ");
    } catch (final IOException e) {
      // An upload failure goes only to standard output, so the user sees no message and the footer
      // keeps its previous text.
      System.out.println("fout tijdens upload " + e);
    }

  }

  public void exportHandlerDatabaseXml() {
    // Each click starts a new thread with this page as its callback and the format name, and start
    // returns at once so the UI stays responsive. Two quick clicks therefore run two exports side
    // by side.
    final ExportDatabaseThread exportThread = new ExportDatabaseThread(this,
        "xml");
    exportThread.start();
  }

  public void exportHandlerDatabaseXls() {
    // Same thread class as the XML export; only the format string "xls" differs.
    final ExportDatabaseThread exportThread = new ExportDatabaseThread(this,
        "xls");
    exportThread.start();
  }

  public void exportHandlerUitslagenXml() {
    // Results are exported on their own thread class, with "xml" or "html" selecting the format.
    final ExportUitslagenThread exportThread = new ExportUitslagenThread(this,
        "xml");
    exportThread.start();
  }

  public void exportHandlerUitslagenHtml() {
    final ExportUitslagenThread exportThread = new ExportUitslagenThread(this,
        "html");
    exportThread.start();
  }

  public void exportHandlerStartLijst() {
    // The start-list export always uses the "xls" format.
    final ExportStartLijstThread exportThread = new ExportStartLijstThread(this,
        "xls");
    exportThread.start();
  }
  
  private void exportHandlerVrijeStartTijdenLijst() {
    // The free start-number list is exported in "xls" format on its own thread, like the other
    // list exports.
    final ExportVrijeStartTijdenLijstThread exportThread = new ExportVrijeStartTijdenLijstThread(this,
        "xls");
    exportThread.start();
  }
  
  
  private void exportHandlerTop3() {
    // Unlike the other exports, the top-3 export runs on the calling UI thread, and its boolean
    // result chooses which footer caption is shown.
    if(Top3Service.getinstance().export()){
      TApplication
      .getInstance()
      .getFooter()
       .setCaption(
        "De top3 is geexporteerd naar de outputmap.");  
    } else {
      TApplication
      .getInstance()
      .getFooter()
       .setCaption(
        "Er is een fout opgetreden bij het aanmaken van de top3.");  
    }
    
  }

  public void maakButtonExporteerLedenXLS(Composite parent) {
    final Button exp = new Button(parent, SWT.PUSH);
    exp.setText("Exporteer ledenbestand naar excel");
    exp.setToolTipText("Exporteer ledenbestand naar excel");
    exp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    final Image buttonImage = TApplication.getInstance().getImage(25);
    exp.setImage(buttonImage);

    exp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A wait cursor is shown because the members export runs synchronously on the UI thread.
        UVP4j.getShell().setCursor(TApplication.WAITCURSOR);
        try {
          final String bestand = outputMap + "leden.xls";
         
          // The confirmation appears only on a true result. On false this handler shows nothing.
          if( TBatchMoveXLS.getinstance().exportLedenXLS(bestand)) {
              TApplication.getInstance().toonMelding(
                  "Het excelbestand " + bestand + " is aangemaakt.");
          }
        } finally {
          UVP4j.getShell().setCursor(null);
        }
      }
    });
  }

  
  public void maakButtonExporteerStartlijst(Composite parent) {
    final Button exp = new Button(parent, SWT.PUSH);
    exp.setText("Startlijst");
    exp.setToolTipText("Exporteer startlijst naar excel bestand");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH;
    exp.setLayoutData(gridData);
    exp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The click only delegates, so the export thread does the work off the UI thread.
        exportHandlerStartLijst();
      }
    });
  }
  
  public void maakButtonVrijeStarttijdenlijst(Composite parent) {
      final Button exp = new Button(parent, SWT.PUSH);
      exp.setText("Vrije startnummers");
      exp.setToolTipText("Exporteer vrije startnummers naar excel bestand");
      final GridData gridData = new GridData();
      gridData.widthHint = BUTTON_WIDTH;
      exp.setLayoutData(gridData);
      exp.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Delegates to the private handler, which starts the free-numbers export thread.
          exportHandlerVrijeStartTijdenLijst();
        }
      });
    }
   
  public void maakButtonTop3(Composite parent) {
    final Button exp = new Button(parent, SWT.PUSH);
    exp.setText("Top 3 scenario");
    exp.setToolTipText("Maak top3 scenario");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH;
    exp.setLayoutData(gridData);
    exp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Delegates to the synchronous top-3 export, so the UI waits until it finishes.
        exportHandlerTop3();
      }
    });
  }    
  
  public void maakButtonExporteerUitslagenHTML(Composite parent) {
    final Button exp = new Button(parent, SWT.PUSH);
    exp.setText("Uitslagen HTML");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH ;
    gridData.horizontalSpan = 1;
    exp.setLayoutData(gridData);
    exp.setToolTipText("Exporteer de uitslagen naar html formaat");
    exp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Starts the HTML results export thread.
        exportHandlerUitslagenHtml();
      }
    });
  }

  public void maakButtonExporteerUitslagenXML(Composite parent) {
    final Button exp = new Button(parent, SWT.PUSH);
    exp.setText("Uitslagen XML");
    exp.setToolTipText("Exporteer uitslagen naar xml formaat");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH ;
    gridData.horizontalSpan = 1;
    exp.setLayoutData(gridData);
    exp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Starts the XML results export thread.
        exportHandlerUitslagenXml();
      }
    });
  }

  
  public void maakButtonUploadUitslagenRealTime(Composite parent) {
    final Button butUpload = new Button(parent, SWT.PUSH);

    butUpload.setText("Start uitslagen service");
    final Image buttonImage = TApplication.getInstance().getImage(17);
    butUpload.setImage(buttonImage);
    final GridData gridData2 = new GridData();
    gridData2.widthHint = BUTTON_WIDTH ;
    gridData2.horizontalSpan = 1; 
    butUpload.setLayoutData(gridData2);
    butUpload.setToolTipText("Start de automatische uitslagen upload service. "
       +"Deze service verzend de uitslagen om de zoveel minuten naar de sbn server in een achtergrond job");

    butUpload.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        
        // The button label doubles as the on/off state. "Start uitslagen service" means the
        // service is off, and any other label means it is running, so the label text and this
        // comparison must stay identical.
        if (butUpload.getText().equals("Start uitslagen service")) {
          // The service is pinged first. A reply containing "Welkom" counts as reachable, and any
          // other reply text is shown to the user as is.
          final String answer = UvponlineConnectorService.getinstance()
              .pingUploadService();
          if (!answer.contains("Welkom")) {
            TApplication.getInstance().toonMelding(answer);
              
          } else {
              final MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING
                  | SWT.YES | SWT.NO);
              box.setText(UVP4j.getShell().getText());
              box.setMessage("Wilt u de uitslagen upload service aanzetten ? " +
              		" Deze service verzend om de zoveel minuten de actuele uitslagen naar de SBN server. "
              		+ "Het interval van verzending en de hostname van de " +
              		"SBN uitslagen server kunt u instellen op tabblad Instellingen.");
              int choice = box.open();
              // Only after confirmation is the upload type set to "rt", the label switched to the
              // stop text and the scheduled job started. NO leaves everything unchanged.
              if (choice == SWT.YES) {
                  InstellingService.getinstance().writeUITSLAGENTYPE("rt");
                  butUpload.setText("Stop uitslagen service");   
                  QuartzUploadSchedular.getInstance().startJob();   
              }
          }   
        } else {
          // Stopping skips both the ping and the confirmation. It resets the label and puts the
          // job on standby.
          butUpload.setText("Start uitslagen service");  
          QuartzUploadSchedular.getInstance().standbyJob();
        }
      }
    });
  }

  public void maakButtonUploadEindUitslagen(Composite parent) {
    final Button exp = new Button(parent, SWT.PUSH);
    exp.setText("Upload eind uitslagen");
    exp.setToolTipText("Upload eind uitslagen naar SBN server");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH;
    gridData.horizontalSpan = 1; 
    exp.setLayoutData(gridData);
    
    exp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
          // start becomes true only when the selected run has at least one finished entry. With
          // zero finished entries a footer message is shown and no upload follows.
          boolean start = false;
          if (getAantalGefinished() == 0){
              TApplication
              .getInstance()
              .getFooter()
              .setCaption(
                      "Er zijn nog geen uitslagen om gedeeld te worden.");              
          }
          else {
              start = true;
          }
           // The ping runs whether or not there are results, so an unreachable service is reported
           // even when nothing would be uploaded.
           final String answer = UvponlineConnectorService.getinstance()
              .pingUploadService();
          if (!answer.contains("Welkom")) {
            TApplication.getInstance().toonMelding(answer);
          }else if (start) {
              // The upload type is switched to "final" before the upload call.
              InstellingService.getinstance().writeUITSLAGENTYPE("final");
              
              //upload eind uitslagen 
              String answer2 = UvponlineConnectorService.getinstance().uploadEindUitslagen();              
              // The reply is shown in the footer with a timestamp prefix, so repeated uploads can
              // be told apart.
              final String now = DateFunctions.now_withdate();
              TApplication.getInstance().getFooter()
              .setCaption(now + ": " + answer2);
          }
      }
    });
  }
  
  
  
  
  public void maakButtonHelp(Composite parent) {
      final Button butHelp = new Button(parent, SWT.PUSH);
      butHelp.setText("Help");        
      butHelp.setImage(TApplication.getInstance().getImage(27));
      final GridData gridData = new GridData();
      gridData.widthHint = 60;
      gridData.horizontalSpan = 1;
      butHelp.setLayoutData(gridData);
     
      butHelp.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
       
          // open een web pagina
          final String url = "http://wiki.results-help.example/index.php?title=Uvp_beheer";
          // Opens the fixed help page in the system browser through Program.launch.
          Program.launch(url);
        }
      });
    }

  
  
  
  
  public void maakButtonExporteerXML(Composite parent) {
    final Button exp = new Button(parent, SWT.PUSH);
    exp.setText("Exporteer naar XML");
    exp.setToolTipText("Exporteer database naar xml formaat");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH ;
    exp.setLayoutData(gridData);
    final Image buttonImage = TApplication.getInstance().getImage(26);
    exp.setImage(buttonImage);
    exp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Starts the XML database export thread.
        exportHandlerDatabaseXml();
      }
    });
  }

  public void maakButtonExporteerXLS(Composite parent) {
    final Button exp = new Button(parent, SWT.PUSH);
    exp.setText("Exporteer naar excel");
    exp.setToolTipText("Exporteer database naar excel bestand");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH ;
    exp.setLayoutData(gridData);
    final Image buttonImage = TApplication.getInstance().getImage(25);
    exp.setImage(buttonImage);

    exp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Starts the Excel database export thread.
        exportHandlerDatabaseXls();
      }
    });
  }

  public void maakButtonImporteerXLS(Composite parent) {
    final Button imp = new Button(parent, SWT.PUSH);
    imp.setText("Importeer vanuit excel");
    imp.setToolTipText("Importeer database vanuit excel bestand");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH ;
    imp.setLayoutData(gridData);
    final Image buttonImage = TApplication.getInstance().getImage(25);
    imp.setImage(buttonImage);

    imp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Imports use a PageLongRunningJob. It is told which job to run, given a shell on the main
        // window, bound to the selected run and then opened.
        final PageLongRunningJob job = new PageLongRunningJob(
            PageLongRunningJob.uvpjob.import_database_xls);
        job.createNewShell(UVP4j.getShell());
        job.setControler(TModel.getinstance().getSelRun());
        job.openShell(-1);
        // The selected run is read again after the job call, so the window title shows whichever
        // run is selected at that point, which may differ after an import.
        final TRun selrun = TModel.getinstance().getSelRun();
        UVP4j.getShell().setText(
            "SBN Uitslagen Verwerkings Programma [ " + selrun.get_run_naam()
                + " ]");
      }
    });
  }

  public void maakButtonImporteerXML(Composite parent) {
    final Button imp = new Button(parent, SWT.PUSH);
    imp.setText("Importeer vanuit XML");
    imp.setToolTipText("Importeer database vanuit xml bestand");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH ;
    imp.setLayoutData(gridData);
    final Image buttonImage = TApplication.getInstance().getImage(26);
    imp.setImage(buttonImage);

    imp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        // Same job pattern as the Excel import; only the job kind differs.
        final PageLongRunningJob job = new PageLongRunningJob(
            PageLongRunningJob.uvpjob.import_database_xml);
        job.createNewShell(UVP4j.getShell());
        job.setControler(TModel.getinstance().getSelRun());
        job.openShell(-1);
        // The title is refreshed from the run selected after the import.
        final TRun selrun = TModel.getinstance().getSelRun();
        UVP4j.getShell().setText(
            "SBN Uitslagen Verwerkings Programma [ " + selrun.get_run_naam()
                + " ]");
      }
    });
  }
  
  public void maakButtonImporteerMylaps(Composite parent) {
      final Button imp = new Button(parent, SWT.PUSH);
      imp.setText("Importeer vanuit mylaps");
      imp.setToolTipText("Importeer uitslagen bestand vanuit mylaps");
      final GridData gridData = new GridData();
      gridData.widthHint = BUTTON_WIDTH ;
      imp.setLayoutData(gridData);
      final Image buttonImage = TApplication.getInstance().getImage(25);
      imp.setImage(buttonImage);

      imp.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {

          // Imports a results file with the same long-running job pattern, bound to the selected
          // run.
          final PageLongRunningJob job = new PageLongRunningJob(
              PageLongRunningJob.uvpjob.import_uitslagen_mylaps);
          job.createNewShell(UVP4j.getShell());
          job.setControler(TModel.getinstance().getSelRun());
          job.openShell(-1);
          // Refreshes the window title with the run selected after the job call.
          final TRun selrun = TModel.getinstance().getSelRun();
          UVP4j.getShell().setText(
              "SBN Uitslagen Verwerkings Programma [ " + selrun.get_run_naam()
                  + " ]");
        }
      });
    }

  
  
  
  
  
  public void maakButtonImporteerLeden(Composite parent) {
    final Button b1 = new Button(parent, SWT.PUSH);
    final Image buttonImage = TApplication.getInstance().getImage(18);
    b1.setText("Download SBN-leden");
    b1.setToolTipText("Download het ledenbestand van de SBN");
    final GridData gridData = new GridData();
    gridData.widthHint = BUTTON_WIDTH ;
    gridData.horizontalSpan = 1;
    b1.setLayoutData(gridData);
    b1.setImage(buttonImage);

    b1.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        
          // The members download uses the job pattern, but unlike the imports it does not update
          // the window title afterwards.
          final PageLongRunningJob job = new PageLongRunningJob(
            PageLongRunningJob.uvpjob.download_leden); 
        job.createNewShell(UVP4j.getShell());
        job.setControler(TModel.getinstance().getSelRun());
        job.openShell(-1);
      }
    });
  }
  
  
  public void maakButtonDownloadDeelnemers(Composite parent) {
    final Button b2 = new Button(parent, SWT.PUSH);
    final Image buttonImage = TApplication.getInstance().getImage(17);
    b2.setText("Synchronisatie uvponline");
    b2.setToolTipText("Synchroniseer het online deelnemersbestand van de wedstrijd. \n"
       +"Deelnemers die al een keer eerder zijn ingelezen worden overgeslagen, de andere worden toegevoegd.");
    final GridData gridData2 = new GridData();
    gridData2.widthHint = BUTTON_WIDTH ;
    gridData2.horizontalSpan = 1;
    b2.setLayoutData(gridData2);
    b2.setVisible(true);
    b2.setImage(buttonImage);

    b2.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A failed version check is only logged, so the participant synchronisation below still
        // runs.
        try {
            VersionService.getinstance().checkVersion();
        } catch (Exception ex) {
            _logger.error("Het uvp programma kan de laatste versie niet ophalen. " + ex);    
        }

        
        // Synchronisation runs as a long-running job bound to the selected run. The tooltip states
        // that participants read in before are skipped.
        final PageLongRunningJob job = new PageLongRunningJob(
            PageLongRunningJob.uvpjob.download_deelnemers);
        job.createNewShell(UVP4j.getShell());
        job.setControler(TModel.getinstance().getSelRun());
        job.openShell(-1);
        final TRun selrun = TModel.getinstance().getSelRun();
        UVP4j.getShell().setText(
            "SBN Uitslagen Verwerkings Programma [ " + selrun.get_run_naam()
                + " ]");
      }
    });
  }
  
  
  public void maakButtonUploadStartLijst(Composite parent) {
      final Button b2 = new Button(parent, SWT.PUSH);
      final Image buttonImage = TApplication.getInstance().getImage(17);
      b2.setText("Publiceer startlijst");
      b2.setToolTipText("Publiceer de startlijst op de uvponline server");
      final GridData gridData2 = new GridData();
      gridData2.widthHint = BUTTON_WIDTH ;
      gridData2.horizontalSpan = 1;
      b2.setLayoutData(gridData2);
      b2.setVisible(true);
      b2.setImage(buttonImage);

      b2.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          
          
          // Publishing the start list uses the same job pattern, bound to the selected run, and
          // leaves the title unchanged.
          final PageLongRunningJob job = new PageLongRunningJob(
              PageLongRunningJob.uvpjob.publish_startlijst);
          job.createNewShell(UVP4j.getShell());
          job.setControler(TModel.getinstance().getSelRun());
          job.openShell(-1);
          
          
          
        }
      });
    }
  
  
  public void maakButtonTestMySql(Composite parent) {
    final Button b1 = new Button(parent, SWT.PUSH);
    b1.setText("test mysql verbinding");
    b1.setToolTipText("Test de mysql verbinding met de secretariaat database");
    b1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    b1.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        UVP4j.getShell().setCursor(TApplication.WAITCURSOR);
        try {

          // Connects with a newly created property set on each click rather than reusing the
          // application's own database properties.
          final DBHandleMySql dbSBN = DBHandleMySql.getInstance();
          final IDatabaseProperties dbprops1 = new DatabasePropertiesMySql();
          dbSBN.dbconnect(dbprops1);
          _logger.debug("connected to sbn");
          // Only an SQLException from the test query is caught here, and in that case disconnect
          // is still reached.
          try {
            dbSBN.doe_iets();
          } catch (final SQLException e1) {
            e1.printStackTrace();
          }
          dbSBN.dbdisconnect();
          _logger.debug("disconnected to sbn");
        } finally {
          // The cursor reset sits in finally, so it happens however the connection test ends.
          UVP4j.getShell().setCursor(null);
        }

      }
    });
  }

  public String getIPadres() {
    InetAddress i = null;
    try {
      // Asks the JVM for the local host and returns its address as text. Any exception is printed
      // and turns into an empty string.
      i = InetAddress.getLocalHost();
      return i.getHostAddress();
    } catch (final Exception e) {
      e.printStackTrace();
      return "";
    }

  }

  public String getDatabaseLokatie() {
    // Delegates to the application's database properties for the extended file name shown in the
    // location field.
    return UVP4j.getDbprops().getDatabaseFileNameExtended();
  }

  @Override
  public int getMaxAantal() {
    return 0;
  }

 

  @Override
  public void transferred(int length) {

  }

  @Override
  public void setMelding(String melding) {

  }
  
  
  private int getAantalGefinished() {
        // Besides returning the count, this stores the currently selected run in _selRun.
        _selRun = TModel.getinstance().getSelRun();
        // The count of finished entries for that run comes from FinishService. The final-results
        // upload treats zero as nothing to share.
        return FinishService.getinstance().getAantalGefinished(_selRun);
    }

  @Override
  public void execute() {
    
  }
}
