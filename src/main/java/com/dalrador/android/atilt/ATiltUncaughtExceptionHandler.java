/*
 * Installs a process-wide default handler that saves each crash's stack trace to a private file
 * named with a prefix plus the current millisecond time, then passes the exception on to the
 * handler that was in place before. The number of saved logs is held to five by deleting the
 * oldest before a write. Static helpers list, read and delete these files, and getSavedLogStrings
 * turns them into date and content pairs for display.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

public class ATiltUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Context m_activityContext;
	/**
	 * Captured at registration and called last in uncaughtException.
	 */
	private Thread.UncaughtExceptionHandler m_originalHandler;
	//
	public static final String ERROR_LOG_PREFIX = "aTiltErrorLog-";
	public static final int MAX_ERROR_LOGS = 5;
	//
	//////////
	
	
	
	
	
	
	
	
	public ATiltUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler originalHandler)
	{
		m_activityContext = context;
		m_originalHandler = originalHandler;
	}
	
	
	public static void registerHandler(Context activityContext)
	{
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Repeat calls, such as from each activity's onCreate, keep the first instance and its
		// context instead of wrapping it again.
		if (!(handler instanceof ATiltUncaughtExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new ATiltUncaughtExceptionHandler(activityContext, handler));
		}
	}
	
	
	
	
	
	
	
	
	//////////
	//////////		ERROR LOG FILE-I/O FUNCTIONS
	//////////
	//////////////////////////////////////////////////////
	
	private static FilenameFilter s_errorLogsFilter = new FilenameFilter() {
		public boolean accept(File dir, String filename) 
		{
			return filename.startsWith(ERROR_LOG_PREFIX);
		}	
	};
	
	
	public static FilenameFilter getErrorLogsFilter() { return s_errorLogsFilter; }
	
	
	public static int getNumErrorLogs(Context context)
	{
		String[] fileList = getErrorLogNames(context);
		// A null listing, such as an unreadable directory, counts as zero logs.
		return (fileList == null) ? 0 : fileList.length;
	}
	private static String[] getErrorLogNames(Context context)
	{
		return context.getFilesDir().list(getErrorLogsFilter());
	}
	
	
	private static String getLogDate(String logName)
	{
		String logDate = "Could not parse log date";
		//
		try
		{
			// The suffix after the prefix is parsed as epoch milliseconds; a non-numeric suffix
			// leaves the fallback text.
			String dateMillis = logName.substring(ERROR_LOG_PREFIX.length());
			long dateLong = Long.parseLong(dateMillis);
			logDate = new Date(dateLong).toString();
		}
		catch (Exception e) { }
		//
		return logDate;
	}
	
	private static String getLogContent(Context context, String logName)
	{
		String logContent = "Could not retrieve log content";
		//
		try
		{
			FileInputStream inputStream = context.openFileInput(logName);
			logContent = ATiltUtility.streamToString(inputStream);
		}
		catch (Exception e) { }
		//
		return logContent;
	}
	
	
	public static String[] getSavedLogStrings(Context context)
	{
		String[] logStrings = null;
		int numLogs = getNumErrorLogs(context);
		//
		if (numLogs != 0)
		{
			// Returns null when there are no logs; three logs give six entries, with log i's date
			// at index 2i and its content at 2i+1.
			logStrings = new String[numLogs * 2]; 
			String[] logNames = getErrorLogNames(context);
			for (int i = 0, k = 0; i < numLogs; i++)
			{
				// We use even-numbered indices for dates and odd-numbered indices for
				// log content.
				//
				logStrings[k++] = getLogDate(logNames[i]);
				logStrings[k++] = getLogContent(context, logNames[i]);
			}
		}
		//
		return logStrings;
	}
	
	
	public static void deleteErrorLog(Context context, String logName)
	{
		context.deleteFile(logName);
	}
	
	
	public static void deleteAllErrorLogs(Context context)
	{
		String[] logNames = context.getFilesDir().list(getErrorLogsFilter());
		//
		if (null != logNames)
		{
			for (int i = 0; i < logNames.length; i++)
			{
				deleteErrorLog(context, logNames[i]);
			}
		}
	}
	
	
	private static String getOldestErrorLogName(Context context)
	{
		String oldestLogName = null;
		//
		String[] logNames = context.getFilesDir().list(getErrorLogsFilter());
		//
		if ((null != logNames) && (logNames.length >= 1))
		{
			// All names share the prefix and end in millisecond times, so a lexical sort puts the
			// oldest first as long as those times have the same digit count.
			Arrays.sort(logNames);
			for (int i = 0; i < logNames.length; i++)
			{
				Log.i("aTilt", "Log #" + i + ": " + logNames[i]);
			}
			oldestLogName = logNames[0];
		}
		//
		return oldestLogName;
	}
	
	
	private static void writeErrorLog(
			Context context,
			String stackTrace
	)
	{
		// Deletion happens only at exactly five logs: with five saved, one is removed and the new
		// write brings the count back to five.
		if (MAX_ERROR_LOGS == getNumErrorLogs(context))
		{
			String oldestLog = getOldestErrorLogName(context);
			if (null != oldestLog)
			{
				deleteErrorLog(context, oldestLog);
			}
		}
		//
		FileOutputStream outputStream = null;
		// The current time both names the file and later supplies the date shown by getLogDate.
		String fileName = ERROR_LOG_PREFIX + System.currentTimeMillis();
		//
		try { outputStream = context.openFileOutput(fileName, Context.MODE_APPEND); }
		catch (FileNotFoundException e) { }
		//
		if (outputStream != null)
		{
			OutputStreamWriter outWriter = new OutputStreamWriter(outputStream);
			try
			{
				outWriter.write("" + stackTrace + "\n\n");
				outWriter.flush();
				outWriter.close();
			}
			catch (IOException e) { }
			
		}
	}
	
	
	
	
	
	
	
	//////////
	//////////		UncaughtExceptionHandler Override
	//////////
	//////////////////////////////////////////////////////
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// Save the stack trace to an error log file.
		//
		ByteArrayOutputStream outStream = new ByteArrayOutputStream( 1024 );
		// The trace is printed into memory so it can be written as one string.
		PrintStream printStream = new PrintStream( outStream );
		ex.printStackTrace( printStream);
		printStream.close();
		String stackTrace = outStream.toString();
		//
		writeErrorLog(m_activityContext, stackTrace);
		//
		// then invoke the original handler so the application still forcibly closes after this method returns.
		m_originalHandler.uncaughtException(thread, ex);
	}

}
