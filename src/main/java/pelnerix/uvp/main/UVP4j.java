/*
 * Starts the desktop program and keeps its shared SWT and database objects. The static initializer
 * creates the display, the shell, the H2 database properties and the database handle, and other
 * classes reach them through the static getters. main builds the object and then calls Launch and
 * OnShow in that order. Launch sets up logging, resources, the database, the schema and the
 * selected run. OnShow builds the window and runs the event loop until the window is closed, then
 * shuts down the database, the network server and the upload job.
 */
package pelnerix.uvp.main;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.database.DBHandleH2;
import pelnerix.uvp.database.DatabasePropertiesH2;
import pelnerix.uvp.database.IDBHandle;
import pelnerix.uvp.database.IDatabaseProperties;
import pelnerix.uvp.database.NetworkServer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.PageMain;
import pelnerix.uvp.gui.SelectDialogRun;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.job.QuartzUploadSchedular;
import pelnerix.uvp.rest.VersionService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;

public class UVP4j {

	private static Display display;
	private static Shell shell;
	public static IDatabaseProperties dbprops;
	public static IDBHandle dbhandle;
	private IPage pageMain;
	private static Logger LOG =  Logger.getLogger(UVP4j.class);
	public static final String PAGENAME = "Main";
	private static final int SCREEN_HEIGHT = 800;
	private static final int SCREEN_WIDTH = 1200;
	
	static {
		// Runs at class load, before the constructor, so the shell already exists when the
		// constructor sets its title and when code such as ReportDeelnemers calls getShell.
		display = new Display();
		shell = new Shell(display);
		dbprops = new DatabasePropertiesH2();
		dbhandle =  DBHandleH2.getInstance();
	}

	public UVP4j() {
		super();
		shell.setText("SBN Uitslagen Verwerkings Programma");
	}

	/**
	 * Blocks until the shell is disposed, so the cleanup at the end runs only after the user
	 * closes the window.
	 */
	public void OnShow(){
		shell.setLayout(new FillLayout());
		shell.setImage(TApplication.getInstance().getImage(15));
		createGUI();
		setSize(SCREEN_WIDTH,SCREEN_HEIGHT);
		shell.open();
		// Standard SWT loop: it dispatches pending events and sleeps when none are queued.
		while (!shell.isDisposed()) {
			if ((display != null)){
				if (!display.readAndDispatch()) display.sleep();
			}
		}
	
		// Cleanup order is the database connection, then the network server, then the upload job,
		// which is stopped only if isActive reports it running.
		dbhandle.dbdisconnect();
		NetworkServer.getinstance().shutdown();
		if (QuartzUploadSchedular.isActive()){
			QuartzUploadSchedular.getInstance().stopJob();
		}
	}

	private void createGUI(){
		pageMain = new PageMain(null);
		pageMain.setRootContainer1(getShell());
		pageMain.createWidgets_new();
		pageMain.show();
	}

	public void setSize(int width, int height){
		shell.setSize(width, height);
	}

	public void Launch(){
		DOMConfigurator.configure("log4j.xml");
		TApplication.getInstance().initResources();
		// The network server is checked only when readHoofdcomputer returns true, and this happens
		// before the database connect below.
		if (InstellingService.getinstance().readHoofdcomputer()){
			NetworkServer.getinstance().checkUpAndRunning();
		}
		// If the connection fails, the process exits with status 1 before the schema check,
		// because every later step uses the database.
		try {
			dbhandle.dbconnect(dbprops);
		} catch (Exception e) {
			  System.out.println("Het uvp programma kan geen verbinding maken met de uvp database: " + e);
			  e.printStackTrace();
			  System.exit(1);
		}
		LOG.debug("checkAndCreateSchema");
		getCreateDatabaseService().checkAndCreateSchema();
		InstellingService.getinstance().voegDefaultWaardenToe();
		// A failed version check is only logged, and startup continues.
		try {
			VersionService.getinstance().checkVersion();
		} catch (Exception e) {
			LOG.error("Het uvp programma kan de laatste versie niet ophalen. " + e);
		}
		LOG.debug("loadModel");
		TModel model =  TModel.getinstance();
		model.loadRuns();
		int aantalruns = model.getRunmap().size();
		Collection<TRun> runitems = TModel.getinstance().getRunmap().values();
		TRun selrun = null; 
		// Picks the run by how many exist. With 0 runs a default run is added, the runs are
		// reloaded and the first is taken. With 1 run that run is used. With more, the stored last
		// run id is reused if it is still in the map; otherwise the dialog is shown. For example,
		// with 3 runs and a stored id that no longer exists, the dialog opens, and cancelling
		// exits with status 0.
		switch(aantalruns){
			case 0:
				RunService.getinstance().voegDefaultRunToe();
				model.loadRuns();
				runitems = TModel.getinstance().getRunmap().values();
				selrun = runitems.iterator().next();
				break;
			case 1:
				selrun = runitems.iterator().next();
				break;
			default:
				String lastRunId = getInstellingService().readLastRunId();
				if (model.getRunmap().containsKey(lastRunId)){
					selrun = model.getRunmap().get(lastRunId);
				} else {
					selrun = presenteerKeuzeDialoog();
					if (selrun == null){
						LOG.debug("Applicatie afgebroken door gebruiker.");
						System.exit(0);
					}
					// Stores the choice so the next start with several runs can skip the dialog.
					getInstellingService().writeLastRunId(selrun.get_run_id());
				}
				break;
			}
		model.setSelRun(selrun);
		model.refreshModel();
		model.refreshDeelnemers();
		model.refreshLeden();

		getShell().setText("SBN Uitslagen Verwerkings Programma [ " + selrun.get_run_naam() + " ]");
		LOG.debug("einde launch ");
	}
	
	private InstellingService getInstellingService(){
		return  InstellingService.getinstance();
	}

	private TCreateDatabase getCreateDatabaseService(){
		return  TCreateDatabase.getinstance();
	}

	/**
	 * Launch treats a null result as the user stopping the program.
	 */
	public TRun presenteerKeuzeDialoog(){
		TRun selRun = null;
		SelectDialogRun dialog = new SelectDialogRun();
		selRun = dialog.execute();
		return selRun;
	}

	public static final void main(String[] args) {
		UVP4j app = new UVP4j();
		app.Launch();
		app.OnShow();
	}

	public static IDBHandle getDbhandle() {
		return dbhandle;
	}

	public static Shell getShell() {
		return shell;
	}

	public static Display getDisplay() {
		return display;
	}

	public static IDatabaseProperties getDbprops() {
		return dbprops;
	}
}
