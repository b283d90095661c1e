package com.pelritec.android.cardmanageracr32;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Klasa obsługująca zdarzenia testowego loggera interfejsu komunikacji z czytnikiem.
 *
 */
public class Logger
{
	/**
	 * Metoda wykonywana na początku procedury logowania. Powoduje utworzenie lub podmiane pliu logu. 
	 */
	static void LogStart(){
		String logPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/CardManagerAcsReaderLog.txt";
		File fLog = new File(logPath);
		// Each start discards the previous file, so the log holds only the current session.
		if(fLog.exists())
			fLog.delete();
		try {
			fLog.createNewFile();
		} catch (IOException e) {
			// A failure here is only printed. Log opens with FileWriter, which creates the file if
			// it is missing.
			e.printStackTrace();
		}
	}
	
	/**
	 * Metoda odpowiedzialna za logowanie otrzymywanych informacji.
	 * @param txt {@link String} informacja do wpisania w plik logu
	 */
	static void Log(String txt){
		String logPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/CardManagerAcsReaderLog.txt";
		try {
		    /* Write file */
		    boolean append = true;
		    // The file is reopened in append mode and closed on every call, so each entry is
		    // written out at once, followed by a line separator.
		    FileWriter fileWriter = new FileWriter(new File(logPath), append);
		    BufferedWriter buf = new BufferedWriter(fileWriter);
		    buf.append(txt);
		    buf.newLine();
		    buf.close();

		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
}
