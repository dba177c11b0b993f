/*
 * Downloads the latest program release from an FTP server into a local folder, reports progress to
 * a long-running-job page, and on Windows then creates a desktop shortcut. run picks a remote
 * folder by operating system, resets the page's progress bar on the UI thread, connects and logs
 * in, and hands the tree walk to downloadDirectory. downloadDirectory recurses through subfolders
 * and calls downloadSingleFile for each file. The progress counter is passed down the recursion
 * and handed back through the voortgang field. The shortcut step writes a batch file, runs it with
 * cmd.exe and deletes it, in that order.
 */
package pelnerix.uvp.ftp;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;

import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.threads.imports.AbstractUvpLongRunningJob;

public class softwareDownloadService extends AbstractUvpLongRunningJob{
		
	/**
	 * Page that supplies the target folder and the progress bar; it also serves as the job's
	 * parent in the superclass.
	 */
	private  final PageLongRunningJob parentpage;
	private static final Logger	LOG			= Logger.getLogger(softwareDownloadService.class);
	/**
	 * Counter value left by the most recent downloadDirectory call; a caller reads it after each
	 * recursive call so numbering continues where the subfolder stopped.
	 */
	private int voortgang;
	public softwareDownloadService(PageLongRunningJob page) {
		super(page);
		this.parentpage = page;
		}
	@Override
	public void run()
		{
			String os= System.getProperty("os.name"); 	
			String remotePath="";
			String server = "";
	        int port = 21;
	        String user= "";
	        String pw= "";
	        String latestversion = InstellingService.getinstance().getLATESTVERSION();
	        // Local target is the page's chosen folder plus "UVP4j_" and the version; for example,
	        // folder C:\apps and version 2.1 give C:\apps\UVP4j_2.1.
	        String saveDirPath= parentpage.getXmlBestand() +  File.separator + "UVP4j_" + latestversion;
	        FTPClient ftpClient = new FTPClient();
	        // Progress step, raised by one for each created folder or downloaded file.
	        int curAantal =1;
	        // If the OS name matches neither test, remotePath stays empty and the listing starts
	        // at the empty path.
	        if (isWindows(os))
	        	{
	        		remotePath= "windows/"+ latestversion;
	        	}
	        else if (isLinux(os))
	        	{
    				remotePath= "linux/"+ latestversion; 
	        	}

	        // syncExec runs the block on the SWT UI thread and waits for it, so the bar is reset
	        // before any transfer; its maximum of 50 matches the final transferred(50).
	        UVP4j.getDisplay().syncExec(new Runnable()
				{
					@Override
					public void run() 
					{
						// The page may already be closed, and touching a disposed widget throws.
						if(parentpage.getProgressBar().isDisposed()){
							return;
						}
						parentpage.getProgressBar().setSelection(1);
						parentpage.getProgressBar().setMaximum(50);
						parentpage.getProgressBar().update();
					}
				});
	        
	        try {
	            ftpClient.connect(server, port);
	            if (!ftpClient.login(user, pw)) {
	                throw new IOException("Inloggen mislukt: " + ftpClient.getReplyString());
	            }
	            // Passive mode is set after login so that listing and retrieval data connections
	            // are opened from the client side.
	            ftpClient.enterLocalPassiveMode();
	         	setMelding("Verbinding gemaakt voor software download.");
	        	// Starts at the OS folder with an empty currentDir, so top-level files land
	        	// directly in saveDirPath.
	        	downloadDirectory(ftpClient, remotePath, "", saveDirPath, curAantal);
	 	        ftpClient.logout();
	            ftpClient.disconnect();
	            transferred(50);
				setMelding("Klaar!");
	        	setMelding("Verbinding verbroken.");
	        } catch (IOException ex) {
	            ex.printStackTrace();
	            LOG.info(ex);
	            // Any connect, login or transfer IOException is wrapped with code "300" and
	            // rethrown, so the shortcut step below is skipped.
	            throw new UvpSysteemException("300", ex);
	        } finally {
	            // Runs on both paths; it disconnects only if the normal path has not already done
	            // so.
	            if (ftpClient.isConnected()) {
	                try {
	                    ftpClient.disconnect();
	                } catch (IOException e) {
	                    LOG.info(e);
	                }
	            }
	        }
	     
	       

    
	    	// Same substring test as isWindows; only Windows gets a shortcut.
	    	if (os.indexOf("Win") >= 0){
	    		createShortcut(saveDirPath, latestversion);
	    	}
	    	
		}
	/**
	 * Mirrors one remote folder locally. parentDir is the folder the caller listed and currentDir
	 * is the child to list (empty at the top). The recursion passes dirToList as the new
	 * parentDir, so the remote path grows one segment per level.
	 */
	public  void downloadDirectory(FTPClient ftpClient, String parentDir, String currentDir, String saveDir,int curAantal)
	        throws IOException {
	        String dirToList = parentDir;
	        // For example, parentDir "windows/2.1" and currentDir "lib" list "windows/2.1/lib".
	        if (!currentDir.equals("")) {
	            dirToList += "/" + currentDir;
	        }
	        FTPFile[] subFiles = ftpClient.listFiles(dirToList);
	        if (subFiles != null && subFiles.length > 0) {
	            for (FTPFile aFile : subFiles) {
	                String currentFileName = aFile.getName();
	                if (currentFileName.equals(".") || currentFileName.equals("..")) {
	                    // skip parent directory and current directory
	                    continue;
	                }
	                // Only names that join as a single path segment are used, so every local path
	                // stays one level below the folder it is joined to.
	                if (!isPlainFileName(currentFileName)) {
	                    LOG.warn("Bestandsnaam overgeslagen: " + currentFileName);
	                    continue;
	                }
	                // With an empty currentDir the middle segment is dropped, which avoids a
	                // double slash in the remote path.
	                String filePath = parentDir + "/" + currentDir + "/"
	                        + currentFileName;
	                if (currentDir.equals("")) {
	                    filePath = parentDir + "/" + currentFileName;
	                }
	                // The default local path mirrors parentDir and currentDir under saveDir. The
	                // switch overrides it for the top level and for bin, conf, lib and schemas,
	                // and conf goes under bin: file "app.xml" in "conf" becomes
	                // saveDir\bin\conf\app.xml.
	                String newDirPath = saveDir + File.separator + parentDir + File.separator
	                        + currentDir + File.separator + currentFileName;
	                switch (currentDir) {
					case "":
						newDirPath = saveDir + File.separator + currentFileName;
						break;
					case "bin":  
						newDirPath = saveDir + File.separator + "bin" + File.separator + currentFileName;
						break;
					case "conf":
						newDirPath = saveDir + File.separator + "bin" + File.separator + "conf" + File.separator + currentFileName;
						break;
					case "lib":
						newDirPath = saveDir + File.separator + "lib" + File.separator + currentFileName;
						break;
					case "schemas":
						newDirPath = saveDir + File.separator + "schemas" + File.separator + currentFileName;
						break;	
				}

	                if (aFile.isDirectory()) {
	                    // create the directory in saveDir
	                    File newDir = new File(newDirPath);
	                    // mkdirs also returns false when the folder already exists, so a rerun
	                    // reports a failure here but still recurses into the folder.
	                    boolean created = newDir.mkdirs();
	                    if (created) {
	                    	transferred(curAantal++);
	                    	setMelding("Map aangemaakt: "+ newDirPath);
	                        
	                    } else {
	                       setMelding("Map aanmaken mislukt." + newDirPath);
	                    }

	                    // download the sub directory
	                    downloadDirectory(ftpClient, dirToList, currentFileName,
	                            saveDir, curAantal);
	                    // Picks up the counter the subfolder call stored. For example, at 4
	                    // entering a folder with two files, the subcall ends at 6 and this level
	                    // continues from 6.
	                    curAantal = voortgang;
	                } else {
	                    // download the file
	                    boolean success = downloadSingleFile(ftpClient,
	                            filePath, newDirPath);
	                    if (success) {
	                    	transferred(curAantal++);
	                    	setMelding("bestand gedownload: "+ currentFileName);
	                    } 
	                    else {
	                    	setMelding("Bestand downloaden mislukt."+ currentFileName);
	                    }
	                }
	            }
	        }
	        // Hands the final count to the caller's recursion step; an empty or failed listing
	        // returns the incoming value unchanged.
	        voortgang = curAantal;
	    }
	    /**
	     * Retrieves one remote file in binary mode into savePath and returns the FTP client's
	     * success flag. The output stream is closed in finally, whether retrieval succeeds, fails
	     * or throws.
	     */
	    public static boolean downloadSingleFile(FTPClient ftpClient,
	            String remoteFilePath, String savePath) throws IOException {
	        File downloadFile = new File(savePath);
	        File parentDir = downloadFile.getParentFile();

	        // mkdir creates only the last level, so the grandparent folder must already exist.
	        if (!parentDir.exists()) {
	            parentDir.mkdir();
	        }

	        OutputStream outputStream = new BufferedOutputStream(
	                new FileOutputStream(downloadFile));
	        try {
	            // Binary type keeps jars and executables byte for byte; ASCII mode may convert
	            // line endings.
	            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	            return ftpClient.retrieveFile(remoteFilePath, outputStream);
	        } catch (IOException ex) {
	            throw ex;
	        } finally {
	            if (outputStream != null) {
	                outputStream.close();
	            }
	        }
	    }
	    /**
	     * Rejects empty, dot and absolute names, and names holding a slash, backslash, platform
	     * separator or NUL character.
	     */
	    private static boolean isPlainFileName(String name)
	    {
	    	return name != null && !name.isEmpty()
	    			&& !name.equals(".") && !name.equals("..")
	    			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
	    			&& name.indexOf(File.separatorChar) < 0
	    			&& name.indexOf('\0') < 0
	    			&& !new File(name).isAbsolute();
	    }
	    
	    public static boolean isWindows(String osName)
	    {
	    	// Plain substring test on os.name; for example, "Windows 10" matches.
	    	return (osName.indexOf("Win") >= 0);
	    	
	    }
	    
	    public static boolean isLinux(String osName)
	    {
	    	// "nux" matches "Linux".
	    	return (osName.indexOf("nux") >= 0);
	    	
	    }
	    
	    /**
	     * Each step logs its own failure instead of throwing, so a failed write still leads to a
	     * run attempt and a delete attempt.
	     */
	    public static void createShortcut(String targetPath, String latestVersion)
	    {
	    	String batchFileName = "createShortcut.bat";
	    	LOG.info("shortcut aanmaken...");
	    	writeToFile(targetPath, latestVersion, batchFileName);
	    	runBatch(targetPath, batchFileName);
	    	delFile(targetPath, batchFileName);
	    	
	    }
	    public static void writeToFile(String targetPath,String latestVersion,String batchFileName)
	    {
	    	 // The path is joined with a backslash, so this only suits Windows. The batch writes a
	    	 // randomly named VBScript to %TEMP% that creates the desktop link uvp4j_<version>.lnk
	    	 // pointing at uvp4j.exe in targetPath, runs it with cscript and then deletes the
	    	 // script.
	    	 try (FileWriter myWriter = new FileWriter(targetPath + "\\" + batchFileName);
	 	          BufferedWriter output = new BufferedWriter(myWriter)) {
	 	        output.write("set SCRIPT=\"%TEMP%\\%RANDOM%-%RANDOM%-%RANDOM%-%RANDOM%.vbs\"");
	 	        output.newLine();
	 	        output.write("echo Set oWS = WScript.CreateObject(\"WScript.Shell\") >> %SCRIPT%");
	 	        output.newLine();
	 	        output.write("echo sLinkFile = \"%USERPROFILE%\\Desktop\\uvp4j_" + latestVersion  +".lnk\" >> %SCRIPT%");
	 	        output.newLine();
	 	        output.write("echo Set oLink = oWS.CreateShortcut(sLinkFile) >> %SCRIPT%");
	 	        output.newLine();
	 	        output.write("echo oLink.TargetPath = \"" + targetPath + "\\uvp4j.exe\" >> %SCRIPT%" );
	 	        output.newLine();
	 	        output.write("echo oLink.Save >> %SCRIPT%");
	 	        output.newLine();
	 	        output.write("cscript /nologo %SCRIPT%");
	 	        output.newLine();
	 	        output.write("del %SCRIPT%");
	 	        output.newLine();
	 	        output.close();
	 	        LOG.info("shortcut batch file aangemaakt.");
	 			} 
	    	 	catch (IOException e) {
	    	 		LOG.error(e);
	    		}
	    }
	    public static void runBatch(String targetPath, String fileName)
	    {
	    	 try {
				 File dir = new File(targetPath);

				   // The batch is given by bare file name, which resolves because the working
				   // directory is set to targetPath.
				   ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", fileName );

				   pb.directory(dir);

				   Process process = pb.start();

				   // Blocks until the batch ends, so delFile runs only after cmd has finished with
				   // the file.
				   int exitCode = process.waitFor();
				   LOG.error("\nwaitFor exit code : " + exitCode);
				 } 
	    	 	catch (IOException e) {
	    	 		LOG.error(e);
				} 
				catch (InterruptedException e) {
					LOG.error(e);
				}
	    }
	    public static void delFile(String targetPath, String fileName)
	    {
	    	// delete returns false if the file is absent, for example when writing it failed.
	    	File file = new File(targetPath + "\\" +  fileName);
	    	if (file.delete())
	    	{
	    			LOG.info("shortcut batch file is verwijdert.");
	    		}
	    		else
	    		{
	    			LOG.info("shortcut batch file niet kunnen verwijderen."); 
	    		}
	    }
	}
