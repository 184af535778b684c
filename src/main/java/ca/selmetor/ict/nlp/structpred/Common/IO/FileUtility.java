package ca.selmetor.ict.nlp.structpred.Common.IO;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileUtility {

	/**
	 * Checks only that the name is non-null and non-empty, not that the file exists.
	 */
	public static boolean isFileNameValid(String fileName) {
		if (fileName != null && (!fileName.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isFileExist(String fileName) {
		if (isFileNameValid(fileName)) {
			return new File(fileName).exists();
		} else {
			return false;
		}
	}

	public static boolean isValidFile(String fileName) {
		if (isFileNameValid(fileName)) {
			File file = new File(fileName);
			if (file.exists()) {
				return file.isFile();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * A missing directory is created along with its parents and reported as true.
	 */
	public static boolean isValidDirectory(String dirName) {
		if (isFileNameValid(dirName)) {
			File file = new File(dirName);
			if (file.exists()) {
				return file.isDirectory();
			} else {
				file.mkdirs();
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Directories always pass the filter, so the recursion reaches nested files. The result holds
	 * only files. An empty extension accepts every file. If inputDir is a file, it is returned
	 * alone.
	 */
	public static List<File> listDirectory(File inputDir, final String fileNameExt) {
		
		final FilenameFilter filter = new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir,name);
				//do not filter out the dir
				if (file.isDirectory()) {
					return true;
				} else {
					return name.endsWith(fileNameExt);
				}
			}
		};
		
		List<File> fileList = new ArrayList<File>();
		listDirectory(inputDir, filter, fileList);
		return fileList;
	}
	
	private static List<File> listDirectory(File dir, FilenameFilter filter, List<File> fileList) {
		
		if (dir.isDirectory()) {
			File[] files = dir.listFiles(filter);			
			//process each file at current level
			for (File f : files) {
				if (f.isDirectory()) {
					//check next level directory
					listDirectory(f, filter, fileList);					
				} else {
					fileList.add(f);
				}
			}
		} else {
			fileList.add(dir);
		}
		
		return fileList;
	}

	/** attempts to present a string identifier as a file or resource
	 * 
	 * @param sFileName path to a file OR 'file:' or 'jar:' prefixed stringified URL to a resource
	 * @return if 'file:' or 'jar:' prefixed, the givenarg; otherwise, a string that can be converted to a 
	 * valid URL and opened on a java stream interface
	 */
	public static String findFileOrResource(String sFileName) {		
		// Resolution order: "file:"/"jar:" names, STDIN and existing paths are returned unchanged.
		// Otherwise the class loader is tried (classpath-root relative), then this class (package
		// relative unless the name starts with '/'). If none match, this throws.
		if (!sFileName.toLowerCase().trim().startsWith("file:")
				&& !sFileName.toLowerCase().trim().startsWith("jar:")
				&& !sFileName.toUpperCase().trim().equals("STDIN")
				&& !isFileExist(sFileName)) {
			//see if it's a resource
			String toRet = sFileName;
			//try the class loader first, then the class itself
			URL resource = FileUtility.class.getClassLoader().getResource( sFileName );
			if (resource == null) {
				resource = FileUtility.class.getResource( sFileName );
			}
			toRet = (resource == null) ? null : resource.toString();
			if (null != toRet) {
				//this should be a valid resource
				return toRet;
			} else {
				throw new IllegalStateException("Could not open as file or resource: " + sFileName);
			}
		} else {
			//nothing to do, it's already a resolved resource
			return sFileName;
		}
	}
	
	  /**
	   * Create a temporary directory with a random name.
	   * It is not deleted automatically. Remove it yourself.
	   */
	  public static File createTempDir() throws IOException {
	     // The unique name from createTempFile is reused: the file is deleted and a directory is
	     // made in its place.
	     File temp = File.createTempFile("tmp", "dir");
	
	     // Replace the temp file with a directory of the same name
	     if (!temp.delete()) { throw new IOException("Could not delete temp file: " + temp.getAbsolutePath()); }
	     if (!temp.mkdir()) { throw new IOException("Could not create temp directory: " + temp.getAbsolutePath()); }
	
	     return temp;
	  }
	  
	  /**
	   * Clean up a directory and all of it's contents.
	   *
	   */
	  public static void deleteDirAndContents(File dir, boolean bRecur) throws IOException {
	     if (!dir.exists()) {
	        throw new IllegalArgumentException("Argument does not exist: " + dir.getPath());
	     }
	     if (!dir.isDirectory()) {
	     	throw new IllegalArgumentException("Argument not a directory: " + dir.getPath());
	     }
	     for (String sFile : dir.list()) {
	     	File f = new File(dir, sFile);
	     	// With bRecur false, a subdirectory is passed to delete(), which fails if it is
	     	// non-empty and then throws IOException.
	     	if (f.isDirectory() && bRecur) {
	     		deleteDirAndContents(f, bRecur);
	     	} else {
		     	if (!f.delete()) {
		     		throw new IOException("Failed to delete file: " + f.getPath());
		     	}
	     	}
	     }
	     if (!dir.delete()) {
	     	throw new IOException("Tried to empty dir, but still could not delete it: " + dir.getPath());
	     }
	  }
	  /**
	   * The output directory is created if missing. Only files whose names end with sExtension are
	   * copied.
	   */
	  public static void copyDir(String sInDir, String sOutDir, String sExtension) throws IOException {
	  	File outDir = new File(sOutDir);
	  	if (!outDir.exists()) {
	  		outDir.mkdirs();
	  	}
	  	for (File f : FileUtility.listDirectory(new File(sInDir),sExtension)) {	  		
        if (f.isDirectory()) {
        	copyDir(f.getAbsolutePath(),new File(sOutDir,f.getName()).getAbsolutePath(),sExtension);        		
        } else {
        	String sName = f.getName();
        	String sRel = new File(sInDir).toURI().relativize(f.getParentFile().toURI()).getPath();
        	File subOutDir = new File(sOutDir, sRel);
        	if (!subOutDir.exists()) {
        		subOutDir.mkdirs();
        	}
        	FileEnum.cp(sName,f.getParent(),subOutDir.getPath());		          
        }		        
		  }
	  }
	  public static void copyDir(String sInDir, String sOutDir) throws IOException {
		  copyDir(sInDir,sOutDir,"");
	  }


}
