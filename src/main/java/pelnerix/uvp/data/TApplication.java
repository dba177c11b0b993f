/*
 * Holds the shared state of an SWT desktop program: which run, category, start group and group is
 * selected, both as list indices and as tree node numbers, plus the current page, level and
 * footer, and shared colours, icons and a wait cursor. getInstance hands out one lazily built
 * instance, whose construction also reads the configuration file. initResources must run on the
 * display thread before getImage, getColor or WAITCURSOR are used. toonMelding and toonVraag show
 * warning dialogs titled after the main shell.
 */
package pelnerix.uvp.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

import pelnerix.uvp.gui.Footer;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.ConfigService;

	public class TApplication {
		/* application singleton */
	    private final Logger logger = Logger.getLogger(TApplication.class);
	    /**
	     * Footer registered by the GUI through setFooter; stays null until then.
	     */
	    private Footer _footer;
	    /**
	     * The four TreeNode fields hold node numbers set through their setters, kept apart from
	     * the plain list indices below so tree and list selections can differ.
	     */
	    private int _currentindexRunTreeNode;
	    private int _currentindexCatTreeNode;
	    private int _currentindexStartGroepTreeNode;
	    private int _currentindexGroepTreeNode;
	    private int _currentindexRun;
	    private int _currentindexRunVerkenner;
	    private int _currentindexCat = 0;
	    private int _currentindexStartGroep;
	    private int _currentindexGroep;
	    private IPage _currentpage;
	    /**
	     * Public, so it can be read or set directly as well as through getCurrentLevel and
	     * setCurrentLevel.
	     */
	    public int _currentLevel;
	    
	    /**
	     * Indexed by the icon numbers below; stays null until initResources has loaded every
	     * image.
	     */
	    private Image[] _images;
	    private Color[] _colors;
	    /**
	     * Static and null until initResources creates it on the current display.
	     */
	    public static Cursor WAITCURSOR = null;
	    // define supported graphics
	    public static final int 
	        COLOR_EVEN = 0,
	        COLOR_ODD = 1,
	        COLOR_TEAMCAPTAIN = 2,
	        COLOR_NOSBNLID = 3,
	        COLOR_ERROR = 4,
	        COLOR_MAN = 5,
	        COLOR_WOMAN = 6,
	        COLOR_GREEN = 7,
	        COLOR_EVEN2 = 8;
	    
	    /**
	     * Maps an icon number to a file name under img/, resolved relative to the UVP4j class;
	     * empty until initResources fills it.
	     */
	    private final Map<Integer, String> imageMap;

	    // define the supported icons
	    public static final int 
	        ciTables = 3,
	        ciTable = 4,
	        ciServer = 5,
	        ciView = 6,
	        ciViews = 7,
	        ciDatabases = 8,
	        ciDatabase = 9,
	        ciDeelnemers = 10,
	        ciDeelnemer = 11,
	        ciCatalog = 12,
	        ciRood = 13,
	        ciGroen = 14,
	        ciApp = 15,
	        ciDownload = 16,
	        ciSlides = 17,
	        ciLeden = 18,
	        ciClock = 19,
	    	ciDatabaseSave =20 ,
	    	ciOK = 21,
	    	ciCANCEL = 22,
	    	ciADD = 23,
	    	ciDELETE = 24,
			ciExcel = 25,
	    	ciXML = 26,
			ciHELP = 27;
	    
	    private static TApplication INSTANCE;
	    /**
	     * The first call builds the instance, which reads the configuration file; later calls
	     * return that same object.
	     */
	    public static final TApplication getInstance() {
	    	if ( INSTANCE != null)
	    		return INSTANCE;
	    	INSTANCE = new TApplication();
	    	return INSTANCE;
	    }
	    
	    public TApplication() {
	    	_currentindexCatTreeNode = 0;
	    	_currentindexRun = 0;
	    	_currentindexRunTreeNode = 0;
	    	_currentindexStartGroep = 0;
	    	_currentindexGroep = 0;
	    	_currentpage = null;
	    	// Configuration is loaded as a side effect of construction, before any resources
	    	// exist.
	    	ConfigService.getinstance().readFromFile();
	    	imageMap = new HashMap<>();
	    }
	    
	    public void setCurrentIndexRun(int index) {
	    	_currentindexRun = index;
	    }
	    public void setCurrentIndexCat(int index) {
	    	_currentindexCat = index;
	    }
	    public void setCurrentIndexStartGroep(int index) {
	    	_currentindexStartGroep = index;
	    }
	    public void setCurrentIndexGroep(int index) {
	    	_currentindexGroep = index;
	    }
	    public int getCurrentIndexRun() {
	    	return _currentindexRun;
	    }
	    public int getCurrentIndexCat(){
	    	return _currentindexCat;
	    } 
	    public int getCurrentLevel() {
		        return _currentLevel;
	    }
		public void setCurrentLevel(int level) {
			_currentLevel = level;
		}
	    public int getCurrentIndexStartGroep() {
	    	return _currentindexStartGroep;
	    }
	    public int getCurrentIndexGroep( ) {
	    	return _currentindexGroep;
	    }
	    public IPage getCurrentPage() {
	    	return _currentpage;
	    }
	    public void setCurrentPage(IPage page) {
	    	_currentpage = page;
	    }
	    public void setCurrentIndexRunTreeNode(int volgnr) {
	    	_currentindexRunTreeNode = volgnr;
	    }
	    public int getCurrentIndexRunTreeNode() {
	    	return _currentindexRunTreeNode;
	    }
	    public void setCurrentIndexCatTreeNode(int volgnr) {
	    	_currentindexCatTreeNode = volgnr;
	    }
	    public int getCurrentIndexCatTreeNode() {
	    	return _currentindexCatTreeNode;
	    }
	    public void setCurrentIndexStartGroepTreeNode(int volgnr) {
	    	_currentindexStartGroepTreeNode = volgnr;
	    }
	    public int getCurrentIndexStartGroepTreeNode() {
	    	return _currentindexStartGroepTreeNode;
	    }
	    public void setCurrentIndexGroepTreeNode(int volgnr) {
	    	_currentindexGroepTreeNode = volgnr;
	    }
	    public int getCurrentIndexGroepTreeNode() {
	    	return _currentindexGroepTreeNode;
	    }
	    /**
	     * Fails with a NullPointerException before initResources succeeds; valid indexes run from
	     * 0 to 27.
	     */
	    public Image getImage(int index) {
	        return _images[index];
	    }

	    public Color getColor(int index) {
	        return _colors[index];
	    }
	    
	    /**
	     * Fills the colours and the wait cursor, then loads the images; any failure during image
	     * loading releases what was built and ends in a RuntimeException.
	     */
	    public void initResources() {
	        logger.info("Begin laden resources");
	        // The array is kept if it already exists, but new Color objects are created on every
	        // call.
	        if(_colors == null)
	            _colors = new Color[8];
	        _colors[0] = new Color(Display.getCurrent(), 0xff, 0xff, 0xff);
	        _colors[1] = new Color(Display.getCurrent(), 0xe3, 0xe3, 0xe3);
	        _colors[2] = new Color(Display.getCurrent(), 0xe3, 0xe3, 0x64);
	        _colors[3] = new Color(Display.getCurrent(), 0xff, 0x80, 0x00);
	        _colors[4] = new Color(Display.getCurrent(), 0xff, 0x00, 0x00);
	        _colors[5] = new Color(Display.getCurrent(), 0x00, 0x00, 0x00);
	        _colors[6] = new Color(Display.getCurrent(), 0xc8, 0x32, 0xff);
	        _colors[7] = new Color(Display.getCurrent(),  0x00, 0x66, 0x00);
	        WAITCURSOR = new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);
	        // Keys 0 to 27 are filled without gaps, which the loading loop below relies on when it
	        // looks up each index.
	        imageMap.put(0, "closedFolder.gif");
	        imageMap.put(1, "openFolder.gif");
	        imageMap.put(2, "target.gif");
	        imageMap.put(ciTables, "tables.ico");
	        imageMap.put(ciTable, "table.ico");
	        imageMap.put(ciServer, "target.gif");
	        imageMap.put(ciView, "view.ico");
	        imageMap.put(ciViews, "views.ico");
	        imageMap.put(ciDatabases, "databases.ico");
	        imageMap.put(ciDatabase, "database.ico");
	        imageMap.put(ciDeelnemers, "deelnemers.ico");
	        imageMap.put(ciDeelnemer, "deelnemer.ico");
	        imageMap.put(ciCatalog, "catalog.ico");
	        imageMap.put(ciRood,"rood.gif");
	        imageMap.put(ciGroen, "groen.gif");
	        imageMap.put(ciApp, "uvp4j.ico");
	        imageMap.put(ciDownload, "download.png");
	        imageMap.put(ciSlides, "slides.gif");
	        imageMap.put(ciLeden, "user_gray.png");
	        imageMap.put(ciClock, "clock.png");
	        imageMap.put(ciDatabaseSave, "database_save.png");
	        imageMap.put(ciOK, "action_check.ico");
	        imageMap.put(ciCANCEL, "action_cancel.ico");
	        imageMap.put(ciADD, "action_add.ico");
	        imageMap.put(ciDELETE, "action_remove.ico");
	        imageMap.put(ciExcel, "excel.jpg");
	        imageMap.put(ciXML,"xml.jpg");
	        imageMap.put(ciHELP, "help.png");
	        
	        Class clazz = UVP4j.class;
	        try{
	            // Images are loaded only on the first successful call; later calls reuse the
	            // array.
	            if(_images == null){
	                // With 28 contiguous keys this gives 28 slots, so slot i holds the file mapped
	                // to icon number i.
	                _images = new Image[imageMap.size()];
	                for(int i = 0; i < imageMap.size(); i++){
	                    // For a missing file getResourceAsStream returns null, so the ImageData
	                    // constructor throws and the catch block below handles it.
	                    InputStream sourceStream =  clazz.getResourceAsStream("img/" + imageMap.get(i));
	                    
	                    ImageData source = new ImageData(sourceStream);
	                    // The transparency mask lets transparent pixels show the background behind
	                    // the icon.
	                    ImageData mask = source.getTransparencyMask();
	                    // A null device makes SWT use the current display.
	                    _images[i] = new Image(null, source, mask);
	                    // A failed close is only printed and does not stop loading the other
	                    // images.
	                    try {
							sourceStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
	                }

	            }
	            logger.info("Resources succesvol geladen");
	        }catch(Throwable t){
	            logger.info("Fout tijdens laden resources " + t.getMessage());
	            String error = "Unable to load resources";
	            System.out.println(error);
	            freeResources();
	            throw new RuntimeException(error);
	        }
	    }
	    
	    /**
	     * Disposes each non-null image and colour and nulls the arrays so initResources rebuilds
	     * them; WAITCURSOR is left untouched.
	     */
	    void freeResources(){
	        if(_images != null){
	            for(int i = 0; i < _images.length; i++){
	                Image image = _images[i];
	                if(image != null)
	                    image.dispose();
	            }

	            _images = null;
	        }
	        if(_colors != null){
	            for(int i = 0; i < _colors.length; i++){
	                Color c = _colors[i];
	                if(c != null)
	                    c.dispose();
	            }

	            _colors = null;
	        }
	    }

	    public void setFooter(Footer footer){
	        _footer = footer;
	    }
	    public Footer getFooter(){
	        return _footer;
	    }

	    /**
	     * Blocks until the user closes the warning box.
	     */
	    public void toonMelding(String melding) {
	    	MessageBox box = new MessageBox(UVP4j.getShell(), SWT.ICON_WARNING);
	    	box.setText(UVP4j.getShell().getText());
	    	box.setMessage(melding);
	    	box.open();
	    }
	    
	    /**
	     * Returns the value from MessageBox.open, SWT.YES or SWT.NO, so callers compare it to
	     * those constants.
	     */
	    public int toonVraag(String melding) {
	    	int rc;
	    	MessageBox box = new MessageBox(UVP4j.getShell(), SWT.YES | SWT.NO | SWT.ICON_WARNING);
	    	box.setText(UVP4j.getShell().getText());
	    	box.setMessage(melding);
	        rc = box.open();
	    	return(rc);
	    }

		/**
		 * Index kept apart from _currentindexRun, so it can hold a different run selection.
		 */
		public int get_currentindexRunVerkenner() {
			return _currentindexRunVerkenner;
		}

		public void set_currentindexRunVerkenner(int runVerkenner) {
			_currentindexRunVerkenner = runVerkenner;
		}
	
	}
