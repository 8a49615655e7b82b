package uk.co.jallafen.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installer for installing extracted (Jar'd) files into a directory
 * 
 */
public class Install {
	/**
	 * Path to Jar file
	 */
	private String jarPath;
	
	/**
	 * Name of Application to be installed
	 */
	private String name = "";
	
	/**
	 * Delete Jar file
	 */
	private Boolean delete;
	
	/**
	 * Print debug messages 
	 */
	private Boolean debug;
	
	/**
	 * Don't show GUI 
	 */
	private Boolean quiet;
	
	/**
	 * InstallWindow class object
 	 */
	private InstallWindow window;
	
	/**
	 * Main Function
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Taken as the jar path, which holds only when started with java -jar and a class path of
		// just this jar. Only the file name is kept, e.g. "/opt/setup.jar" becomes "setup.jar", so
		// the jar is then opened from the working directory.
		String class_path = System.getProperty("java.class.path");
		// Trim to just the jar name and not the whole path
		int x = class_path.lastIndexOf(System.getProperty("file.separator"));
		if(x != -1) {
			class_path = class_path.substring(x+1, class_path.length());
		}
		// Set the jarPath field in the Install class
		Install install = new Install(class_path);
		// Read in ini file and set the various settings 
		try {
			Properties properties = new Properties();
			// If install.ini is missing, readResource returns null and load throws; the catch
			// below then keeps the defaults and the empty name.
			InputStream ini = install.readResource("uk/co/jallafen/installer/", "install.ini");
			properties.load(ini);
			ini.close();
			if(properties.containsKey("Name")) install.name = properties.getProperty("Name");
			// A flag is set only by the word "true" in any letter case; any other value leaves it
			// false.
			if(properties.containsKey("Delete") && properties.getProperty("Delete").equalsIgnoreCase("true")) install.delete = true;
			if(properties.containsKey("Debug") && properties.getProperty("Debug").equalsIgnoreCase("true")) install.debug = true;
			if(properties.containsKey("Quiet") && properties.getProperty("Quiet").equalsIgnoreCase("true")) install.quiet = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The window exists only when not quiet, so every window call in this class checks quiet
		// first.
		if(!install.quiet) {
			install.window = new InstallWindow(install.name);
			install.window.show();
			install.window.setStatus("Installation Starting");
		}
		try {
			install.extractAll();
			if(!install.quiet) install.window.setStatus("Installation Complete");
		} catch (Exception e) {
			e.printStackTrace();
			if(!install.quiet) install.window.setStatus("Installation Failed");
		}
	}
	
	/**
	 * @param class_path
	 */
	private Install(String class_path) {
		this.jarPath = class_path;
		// Disable settings by default
		delete = false;
		debug = false;
		quiet = false;
	}
	
	/**
	 * Extract all files from the Jar file the Installer is embedded in
	 * 
	 * @throws IOException
	 */
	private void extractAll() throws IOException {
		// Entries under META-INF or the installer package are skipped; everything else is written
		// relative to the working directory.
		BufferedInputStream is = null;
    	BufferedOutputStream os = null;
		// Create a ZIP File Object from the Jar in the jarPath field
		ZipFile zipFile = new ZipFile(this.jarPath); 
		try {
			// The maximum counts every entry, skipped ones included, because progress moves before the
			// filter.
			if(!this.quiet) this.window.setMaxProgress(zipFile.size());
		    // Read through all the entries in the zip file
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if(!this.quiet) this.window.setProgress(this.window.getProgress()+1);
				// Don't extract the MANIFEST and Installer files
				if(entry.getName().indexOf("META-INF")          < 0 &&
				   entry.getName().indexOf("uk/co/jallafen/installer") < 0 ) {
				    // Write the bytes of this entry to a file
					if(this.debug) System.out.println("Extracting: " + entry.getName());
					if(!this.quiet) this.window.setStatus("Extracting: " + entry.getName());
					// The whole name is checked first: an entry such as "../x" throws and stops the
					// entire extraction, not just this entry.
					String path = entry.getName();
					String file = "";
					// Make sure the entry ends up inside the install directory
					resolveInsideInstallDir(path);
					// A forward slash is looked for first, a backslash only when there is none. With
					// "docs/readme.txt", path becomes "docs" and file "/readme.txt", keeping the
					// separator so path+file gives the name back.
					int i = path.lastIndexOf("/");
					if(i < 0) i = path.lastIndexOf("\\");
					// A separator at index 0, or none at all, leaves file empty and path as the whole
					// name.
					if(i > 0) {
				   		path = path.substring(0, i);
				   		file = entry.getName().substring(i);
				   		// create any missing directories if required
						resolveInsideInstallDir(path).mkdirs();
					}
					// Directory entries such as "docs/" leave file as just the separator, so they are
					// not written; their directories were made above.
					if(!file.equals("/") && !file.equals("\\")) {
						// Get input stream
						is = new BufferedInputStream(zipFile.getInputStream(entry));
						// Create output stream
						int    count;
					    byte[] buf = new byte[2048];
					    os = new BufferedOutputStream(new FileOutputStream(resolveInsideInstallDir(path+file)),2048);
					    try {
						    // Loop down the stream copying each input byte to the output
						    while ((count = is.read(buf,0,2048)) != -1) {
						        os.write(buf,0,count);
						    }
						    // Finished, tidy up by flushing the output
							os.flush();
					    } finally {
						    // Close the streams, also when the copy fails; if the output can't be
						    // opened, closing the ZIP file closes the input
					    	os.close();
							is.close();
					    }
					}
		       	}
			}
		} finally {
			// Make sure the ZIP file is closed, also when an entry fails
			zipFile.close();
		}
		// Remove installer if requested
		if(this.delete) {
			// Runs only after the zip file is closed; the result of delete is not checked.
			if(!this.quiet) this.window.setStatus("Deleting: " + this.jarPath);
			// Delete the file
			new File(this.jarPath).delete();
		}
	}
	
	/**
	 * Resolve an entry name against the install directory
	 * 
	 * @param name
	 * @return
	 * @throws IOException if the name points outside the install directory
	 */
	private static File resolveInsideInstallDir(String name) throws IOException {
		// Both paths are made canonical so ".." and symbolic links are resolved before comparing.
		// The base is the working directory. Path.startsWith matches whole name elements, so
		// "/a/bc" is not inside "/a/b".
		File base = new File("").getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if(!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Entry outside install directory: " + name);
		}
		return target;
	}
	
	/**
	 * Read the raw bytes of a file embedded in the Jar
	 * 
	 * @param dir 
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	private ByteArrayInputStream readResource(String dir, String filename) throws IOException {
		// Returns null when the entry is missing. The whole entry is read into memory and the zip
		// closed, so the returned stream does not depend on the zip file.
		BufferedInputStream is = null;
    	ByteArrayOutputStream os = null;
		ByteArrayInputStream returnValue = null;
		// Create a ZIP File Object from the Jar in the jarPath field
		ZipFile zipFile = new ZipFile(this.jarPath); 
		try {
		    // Look up the entry for the file we want
			ZipEntry entry = zipFile.getEntry(dir + filename);
			if(entry != null) {
				if(this.debug) System.out.println("File " + dir + filename + " found");
				// Found the entry we were after, read the bytes into memory
			    // Get input stream
				is = new BufferedInputStream(zipFile.getInputStream(entry)); 
				// Create output stream
				int    count;
			    byte[] buf = new byte[2048];
			    os = new ByteArrayOutputStream();
			    // Loop down the stream copying each input byte to the output
			    while ((count = is.read(buf,0,2048)) != -1) {
			        os.write(buf,0,count);
			    }
			    // Finished, tidy up by closing the streams
		    	os.close();
				is.close(); 
				returnValue = new ByteArrayInputStream(os.toByteArray());
			} else {
				if(this.debug) System.out.println("File "+dir+filename+" not found");
	       	}
		} finally {
			// Make sure the ZIP file is closed, also when the entry can't be read
			zipFile.close();
		}
		// Return the stream we found
		return returnValue;
	}
 }
