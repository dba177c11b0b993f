/*
 * Looks for a newer release of the program and offers a download. checkVersion compares a current
 * version string in the code with "latest_version", read from a JSON document fetched by HTTP GET.
 * getLatestVersion returns the string "false" on any failure, and checkVersion skips the
 * comparison in that case. When the online version is higher, the user is asked yes or no. On yes,
 * os.name selects a platform-specific installer address, which opens in the default browser.
 */
package pelnerix.uvp.rest;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.json.JSONObject;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;

public class VersionService {
	private static final Logger LOG = Logger.getLogger(VersionService.class);
	
	private static VersionService instance = null;
	
	public static VersionService getinstance(){
		if (instance != null)
			return instance;
		else {
			instance = new VersionService();
			return instance;
		}
	}

	private VersionService() {
	}
	
	
	public void checkVersion() throws IOException {
		// Kept as a dotted string so compareVersionParts can compare it part by part with the
		// fetched value.
		String currentVersion = "5.13";
		String latestVersion = getLatestVersion();
		if (latestVersion != "false") {
			compareVersions(currentVersion, latestVersion);
		}
		
	}
	
	/**
	 * Lines of the response are concatenated without separators before JSON parsing. Any
	 * exception, including a network error, a failing response stream, malformed JSON or a missing
	 * key, is logged and turned into "false". The finally block repeats the close and disconnect
	 * so they also run when an exception cuts the try short. Repeating them after a normal run is
	 * harmless.
	 */
	public String getLatestVersion() throws IOException {
		HttpURLConnection con = null;
		BufferedReader br = null;
		try 
		{
			URL url = new URL("https://updates.example/downloads/uvp4j_version.json");
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			
			br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			   StringBuilder sb = new StringBuilder();
			   String line;
			   while ((line = br.readLine()) != null) {
			     sb.append(line);
			   }
			
			br.close();
			con.disconnect();

			JSONObject json = new JSONObject(sb.toString());
			String latestVersion = json.getString("latest_version");
			return latestVersion;
		}
		catch (Exception e)
		{
			LOG.error("Het uvp programma kan de laatste versie niet ophalen. " + e);
			return "false";
		}
		finally
		{
			if (br != null) {
				try { br.close(); } catch (IOException ignored) { }
			}
			if (con != null) con.disconnect();
		}
		
	}
	
	/**
	 * Does nothing unless the current version is lower. With SWT.NO or any other answer than
	 * SWT.YES, nothing more happens.
	 */
	public void compareVersions (String currentVersion, String latestVersion)
	{
		// Versions compare part by part as whole numbers: "5.13" counts as newer than "5.2". A
		// non-numeric part throws NumberFormatException.
		if (compareVersionParts(currentVersion, latestVersion) < 0) {
			int rc = TApplication.getInstance().toonVraag("Er is een nieuwere versie beschikbaar: " + latestVersion + "\r\n(Huidige versie: " + currentVersion + ") \r\nNieuwe versie downloaden?");
			switch (rc) {
			      case SWT.YES:
						String stros = "";
						String os = System.getProperty("os.name");
						String melding = "Let op: Huidige versie wordt gestart.\r\nSluit huidige versie en start laatste versie.";
						String error = "Operating system wordt niet ondersteund(" + os + "). Laatste versie kan niet worden opgehaald.";
						// The checks run Windows, then Mac, then Linux, and the first match wins.
						// With no match, stros stays empty, no case below matches, and only the
						// error is logged.
						if(isWindows(os)){
							stros = "windows";
						}else if(isMac(os)){
							stros = "macos";
						}else if(isLinux(os)){
							stros = "linux";
						}else{
							LOG.error(error);
						}
						
						switch(stros){
							case "windows" : 
								// The installer file name embeds the fetched version, so "5.14"
								// gives "uvp4j_5.14-win64.exe".
								String urlwin = "https://updates.example/downloads/windows/uvp4j_"+latestVersion+"-win64.exe";
								browseURL(urlwin);
								break;
							case "macos" :
								String urlmac = "https://updates.example/downloads/mac/uvp4j_"+latestVersion+"_macos64.zip";
								browseURL(urlmac);
								break;
							case "linux" :
								String urllin = "https://updates.example/downloads/linux/uvp4j_"+latestVersion+"_linux64.zip";
								browseURL(urllin);
								break;
			            }
			         break;
			      case SWT.NO:
			         break;
			   }
		}
	}
	

	

	/**
	 * Missing trailing parts count as 0, so "5.13" and "5.13.0" are equal. "5.13" against "5.13.1"
	 * compares 0 with 1 and returns a negative value. Whitespace around the string and around each
	 * part is trimmed before parsing.
	 */
	private static int compareVersionParts(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int na = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
			int nb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
			if (na != nb) return Integer.compare(na, nb);
		}
		return 0;
	}

	/**
	 * Desktop.getDesktop throws UnsupportedOperationException on platforms without desktop
	 * support. That, like a malformed URI, is caught and its stack trace printed.
	 */
	private void browseURL(String url){
		try {
			Desktop desktop = Desktop.getDesktop();
			URI oURL = new URI(url);
			desktop.browse(oURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * These substring checks are case-sensitive: "Windows 10" matches "Win", but a lowercase
	 * "windows" would not.
	 */
	public static boolean isWindows(String OS) {
		return (OS.indexOf("Win") >= 0);
	}
	 
	public static boolean isMac(String OS) {
		return (OS.indexOf("mac") >= 0);
	}
 
	public static boolean isLinux(String OS) {
		return (OS.indexOf("nux") >= 0);
	}

	/**
	 * Opens a long-running job window for the software download on the main shell, with the
	 * selected run as its controller. Exceptions are printed rather than passed on.
	 */
	private void startDownloadWindow(){
		try{
		   
		   PageLongRunningJob job = new PageLongRunningJob(PageLongRunningJob.uvpjob.download_software);
		   job.createNewShell(UVP4j.getShell());
		   job.setControler( TModel.getinstance().getSelRun());
		   job.openShell(-1);
		}catch (Exception e){
		   e.printStackTrace();
		}
	}
	
}
