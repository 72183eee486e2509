/*
 * Copies bytes between files and streams, and joins a directory's files into one file. The copy
 * methods report failure by returning false rather than throwing. The string-path copy opens both
 * files and hands them to the stream-to-stream copy, which closes both. The File-based copies
 * first call isPathValid to create the target's missing parent directories. Every copy loop writes
 * each chunk it reads until read returns zero or less.
 */
package cn.gardario.common;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Description: copy file.
 */
public class FileTool {
	public static final String TAG = "FileUtil";
	
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED; a read-only mount reports a
	 * different state and gives false.
	 */
	public static boolean isSDCardExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Returns the external storage root path without checking that it is mounted.
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * copy single file
	 * 
	 * @param fileInName  source file path
	 * @param fileOutName target file path
	 */
	public static boolean copyFile(String fileInName, String fileOutName, boolean append) {
		// The source must be an existing regular file. A missing target is created, with its
		// parent directories.
		boolean bRet = true;
		// A null path becomes "", which names no file, so the copy below fails for it.
		fileInName  = (fileInName  == null) ? "" : fileInName ;
		fileOutName = (fileOutName == null) ? "" : fileOutName;
		File fileIn = new File(fileInName);
		File fileOut = new File(fileOutName);
		if (fileIn.isFile()) {
			try {
				// An empty target name has no parent, so getParentFile returns null here; the
				// resulting NullPointerException is caught by the generic catch and gives false.
				fileOut.getParentFile().mkdirs();
				InputStream in = new FileInputStream(fileIn);
				OutputStream out = new FileOutputStream(fileOut, append);
				// The stream overload closes both streams, so they are not closed again here.
				bRet = copyFile(in, out);
			} catch (FileNotFoundException e) {
				bRet = false;
				e.printStackTrace();
			} catch (Exception e) {
				bRet = false;
				e.printStackTrace();
			}
		} else
			bRet = false;
		return bRet;
	}
	
	/**
	 * Takes ownership of both streams and closes them in the finally block, output first, whether
	 * or not the copy succeeds. A null stream returns false at once, and the other stream is left
	 * open.
	 */
	public static boolean copyFile(InputStream in, OutputStream out) {
		boolean bRet = true;
		if (in != null && out != null) {
			int byteSize = 0;
			byte[] bytes = new byte[1024];
			try {
				// read returns -1 at end of stream, which ends the loop; a 2500-byte source is
				// written as chunks of 1024, 1024 and 452 bytes.
				while ((byteSize = in.read(bytes)) > 0) {
					out.write(bytes, 0, byteSize);
				}
			} catch (IOException e) {
				bRet = false;
				e.printStackTrace();
			} finally {
				try {
					out.close();
					in.close();
				} catch (IOException e1) {
					bRet = false;
					e1.printStackTrace();
				}
			}
		} else
			bRet = false;
		return bRet;
	}
	
	/**
	 * copy single file
	 * 
	 * @param fileIn  source file
	 * @param fileOut target file
	 */
	public static boolean copyFile(File fileIn, File fileOut, boolean append) 
	{
		boolean bRet = true;
		int byteSize = 0;
		// isPathValid also creates the target's missing parent directories. The target itself is
		// appended to when append is true, and truncated otherwise.
		if (fileIn.isFile() && isPathValid(fileOut.getAbsolutePath())) 
		{
			FileInputStream in = null;
			FileOutputStream out =null;
			try {
				
				in = new FileInputStream(fileIn);
				out = new FileOutputStream(fileOut, append);
				byte[] bytes = new byte[1024];
				while ((byteSize = in.read(bytes)) > 0) 
				{
					out.write(bytes, 0, byteSize);
				}

			} catch (FileNotFoundException e) {
				bRet = false;
				e.printStackTrace();
			} catch (IOException e) {
				bRet = false;
				e.printStackTrace();
			} finally{
				try 
				{
					// Either stream can still be null here when opening failed; output is closed
					// before input.
					if (null != out) {
						out.close();
					}
					if (null != in) {
						in.close();
					}
				} catch (IOException e1) 
				{
					bRet = false;
					e1.printStackTrace();
				}
				catch (Exception e2) {
					bRet = false;
					e2.printStackTrace();
				}
			}
		} else
			bRet = false;
		return bRet;
	}
	
	/**
	 * Always truncates the target. The caller's stream is closed in the finally block once a copy
	 * is attempted, but is left open when isPathValid returns false.
	 */
	public static boolean copyFile(InputStream fileInputStream, File fileOut) 
	{
		boolean bRet = true;
		int byteSize = 0;
		if (null != fileInputStream && isPathValid(fileOut.getAbsolutePath())) 
		{
			FileOutputStream out =null;
			try {
				
				out = new FileOutputStream(fileOut, false);
				byte[] bytes = new byte[1024];
				while ((byteSize = fileInputStream.read(bytes)) > 0) 
				{
					out.write(bytes, 0, byteSize);
				}

			} catch (FileNotFoundException e) {
				bRet = false;
				e.printStackTrace();
			} catch (IOException e) {
				bRet = false;
				e.printStackTrace();
			} finally{
				try 
				{
					if (null != out) {
						out.flush();
						out.close();
					}
					fileInputStream.close();
				} catch (IOException e1) 
				{
					bRet = false;
					e1.printStackTrace();
				}
			}
		} else
			bRet = false;
		return bRet;
	}
	
	/**
	 * combine multiple files into a single file
	 * 
	 * @param srcDirName     source directory of files
	 * @param targetFileName the combined file
	 */
	public static void mergeFiles(String srcDirName, String targetFileName) 
	{
		// The target is truncated before the source directory is listed, so a missing source still
		// leaves an empty target. Files are appended in the order listFiles returns them, which is
		// not guaranteed to be sorted.
		File srcDir = new File(srcDirName);
		File fileOut = new File(targetFileName);
		fileOut.getParentFile().mkdirs();
		FileOutputStream out =null;
		try {
			out = new FileOutputStream(fileOut, false);
			byte[] bytes = new byte[4096];
			// listFiles returns null when the path is not a readable directory; the thrown
			// exception only reaches the catch that prints it.
			File[] files = srcDir.listFiles();
			if (files == null) {
				throw new FileNotFoundException(srcDirName + " is not a directory");
			}
			for(File file : files)
			{
				// A subdirectory cannot be opened as a stream, and the resulting exception stops
				// the merge with only the files copied so far.
				FileInputStream bin = new FileInputStream(file);
				int byteLeft = bin.available();
				System.out.println("file:"+file.getName()+" available:"+byteLeft);
				int byteSize = 0;
				while((byteSize=bin.read(bytes))>0)
				{
					byteLeft -= byteSize;
					System.out.println("available:"+byteLeft);
					out.write(bytes, 0, byteSize);
				}
				bin.close();
			}
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try 
			{
				if(out!=null)
					out.close();
			} catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true only when at least one directory prefix after the first slash exists or was
	 * created. The last path component is never created. For example, "/a/b/c.txt" handles "/a"
	 * and then "/a/b" and returns true, while "/x" or "abc" returns false.
	 */
	public static boolean isPathValid(String filePath) {
		filePath = (filePath == null) ? "" : filePath;
		boolean ret = false;
		File newFile = null;
		if(filePath != null) {
			int len = filePath.indexOf('/') + 1;
			if(len >= 0) {
				// create every missing parent directory along the path
				while(len < filePath.length() && (len = filePath.indexOf('/', len)) >= 0) {
					newFile = new File(filePath.substring(0,len++));	
					if(!newFile.exists() && !newFile.mkdir()) {
						ret = false;
						break;
					}
					ret = true;
				}
			}
		}
		return ret;
	}
}
