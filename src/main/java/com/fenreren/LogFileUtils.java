/*
 * Saves and loads a Properties file kept in the "Android" folder at the root of external storage.
 * Both methods create that folder if needed and ignore I/O errors.
 */
package com.fenreren;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

final class LogFileUtils {

	/**
	 * Adds a LastSaveTime stamp in milliseconds before writing, so each save records when it
	 * happened; failures leave the file unchanged and are not reported.
	 */
	static void saveProperties(Properties props, String filename) {
		String sdCardPath = getSdCardPath();
		props.put("LastSaveTime", String.valueOf(System.currentTimeMillis()));
		FileOutputStream fileOutputStream = null;
		try {
			File tmpFile = new File(sdCardPath + "/Android");
			if (!tmpFile.exists()) {
				tmpFile.mkdirs();
			}
			File file = new File(sdCardPath + "/Android", filename);
			fileOutputStream = new FileOutputStream(file);
			props.save(fileOutputStream, null);
			
		} catch (Exception e) {
		  
		} finally{
			if(fileOutputStream != null){
				try { fileOutputStream.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Returns null unless the state is exactly MEDIA_MOUNTED, so read-only storage also counts as
	 * absent.
	 */
	static String getSdCardPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			return null;
		}
	}

	static Properties loadProperties(String filename) {
		Properties logProps = new Properties();

		String sdCardPath = getSdCardPath();
		FileInputStream fileInputStream = null;
		try {
			File tmpFile = new File(sdCardPath + "/Android");
			if (!tmpFile.exists()) {
				tmpFile.mkdirs();
			}
			
			File file = new File(sdCardPath + "/Android", filename);
			fileInputStream = new FileInputStream(file);
			logProps.load(fileInputStream);
		} catch (Exception e) {
			// Any failure, including a missing file on first use, yields an empty Properties
			// object instead of an error.
			return new Properties();
		} finally{
			if(fileInputStream != null){
				try { fileInputStream.close(); } catch (IOException e) {}
			}
		}
		
		return logProps;
	}
}
