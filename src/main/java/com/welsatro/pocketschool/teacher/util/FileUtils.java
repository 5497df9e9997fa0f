/*
 * Builds paths under the external storage root held in SDPATH and creates files and folders there.
 * Most helpers take a name relative to that root, but mkdir takes a full path. mkTreeDir calls
 * mkdir once for each path segment, and createAPKFile runs isSDExist, then mkTreeDir, then
 * createSDFile, so a file is made only after its folder tree exists. Failures are logged or
 * printed rather than thrown.
 */
package com.welsatro.pocketschool.teacher.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	private static final String TAG = "FileUtils";
	/**
	 * Read once when the class loads; since it is public and not final, reassigning it moves every
	 * relative path used below.
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory()+ "";
	
	public String getSDPATH()
	{
		return SDPATH;
	}
	public static File createSDFile(String FileName) 
	{ 
		File file = new File(SDPATH+"/"+FileName);
		try 
		{ 
			// createNewFile returns false, without error, when the file already exists; the File
			// is returned in every case, even after an IOException.
			file.createNewFile(); 
		} catch (IOException e) 
		{ 
			e.printStackTrace(); 
		}
		return file;
	} 

	public File createSDDir(String dirName)
	{ 
		File dir = new File(SDPATH + "/" + dirName );
		if( !dir.exists() || !dir.isDirectory() )
		{
			dir.mkdir();
		}
		return dir;
	} 

	public static boolean isFileExist(String FileName)
	{
		File file = new File(SDPATH+"/"+FileName);
		return file.exists();
	}

	//判断SD卡是否存在   
	public static boolean isSDExist() 
	{
		String status = Environment.getExternalStorageState();   
		if (Environment.MEDIA_MOUNTED.equals(status)) 
		{
			Log.e(TAG, "SDcard is exist!");
			return true;   
		} 
		else 
		{
			Log.e(TAG, "No SDcard!");
			return false;   
		}
	}
	/**
	 * @param mkdirName
	 * 在SD卡上创建文件夹 
	 */
	public static boolean mkdir(String mkdirName) 
	{
		boolean Flag = false;
		try 
		{
			File mkdir = new File(mkdirName);
			// An existing folder counts as success. A path that exists but is not a directory goes
			// on to mkdir(), which then fails and yields false.
			Flag = mkdir.exists();
			if (!Flag || !mkdir.isDirectory()) 
			{
				Log.v("creat", "The folder do not exist,now trying to create a one...");
				Flag = mkdir.mkdir();
				if (Flag == true) 
				{
					Log.v("creat", mkdirName + "Create successfully!");
				} 
				else if (Flag == false)
				{
					Log.v("creat","Disable to make the folder,please check the disk is full or not.");
				}
			} 
		} 
		catch (Exception err)
		{
			Log.v("creat", "ELS - Chart : 文件夹创建发生异常");
			err.printStackTrace();
		}
		return Flag;
	}

	/**
	 * @return
	 * 判断是否创建文件夹成功
	 */
	public static boolean mkTreeDir(String mkTreeDirName) 
	{
		boolean Flag = false;
		File mkTreeFile = new File(SDPATH + "/" + mkTreeDirName);
		Flag = mkTreeFile.exists();
		if (!Flag) 
		{
			String tempName = SDPATH;
			// For "a//b/", split gives a, an empty piece and b; the empty piece is skipped, so
			// SDPATH/a is made and then SDPATH/a/b, stopping at the first failure.
			String[] strs = mkTreeDirName.split("/");
			for ( int i=0; i<strs.length; i++) 
			{
				if (strs[i].length()!=0) 
				{
					tempName += "/" + strs[i];
					Flag = mkdir(tempName);
					if (!Flag) 
					{
						break;
					}
				}
			}
		}
		else
		{
			Log.v("creat folder", "folder is ready exists");
		}
		return Flag;
	}
	
	
	public static File createAPKFile(String filePath, String downloadFileName)
	{
		File myCaptureFile = null;
		if ( isSDExist() && mkTreeDir(filePath))
		{
			myCaptureFile = createSDFile(filePath + "/" + downloadFileName);
		}
		return myCaptureFile;
	}
	
	public static File createTime(String strTime)
	{
		File time = null;
		if(isSDExist())
		{
			time = createSDFile("exitime.txt");
			try
			{
				// Opening without append truncates earlier content, and getBytes uses the platform
				// default charset.
				FileOutputStream fos = new FileOutputStream(time);
				fos.write(strTime.getBytes());
				fos.close();
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return time;
	}
}
