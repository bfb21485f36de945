package com.lorvotor.shareplus.reporter;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the device logs (logcat output) of the current process.
 */
public final class LogCatCollector
{
    private String[] arguments;
    private String logBuffer;
    private Context context;
    
    /**
     * Constructs a LogCatCollector.
     * @param context the context of the current app
     * @param arguments Array of strings that represents additional arguments that will 
     * 					be passed to the 'logcat' operation. For example, passing '-t' and
     * 					'100' as arguments causes the most recent 100 lines to be reported.
     * @param logBuffer A string that represents which log buffer to report. Expected
     * 					values are (main, events, radio) but the actual buffer that can be 
     * 					in any value.
     */
	public LogCatCollector(Context context, String[] arguments, String logBuffer)
	{
		this.arguments = arguments;
		this.logBuffer = logBuffer;
		this.context = context;
	}
	
    /**
     * Retrieves the most recently available device logs.
     * @return the most recently available device logs.
     */
	public String collect()
	{
		PackageManagerWrapper packageManagerWrapper = 
			new PackageManagerWrapper(context);
		// From API 16 an app reads its own process log without READ_LOGS, so the permission check
		// is skipped there.
		boolean hasReadAccessToLog = 
			packageManagerWrapper.hasPermission(Manifest.permission.READ_LOGS) || 
			Build.VERSION.SDK_INT >= 16;
		if ( !hasReadAccessToLog) return "READ_LOGS permission is NOT granted!";
		
		final int pid = android.os.Process.myPid();
		// For pid 1234 this gives "1234):", matching the pid part of a brief-format logcat line.
		// If pid is not positive, every line is kept.
		final String finalPID = pid > 0 ? Integer.toString(pid) + "):" : null;
		
		List<String> commandLine = new ArrayList<String>();
		commandLine.add("logcat");
		
		if ( logBuffer != null)
		{
			commandLine.add("-b");
			commandLine.add(logBuffer);
		}
		
		List<String> list = new ArrayList<String>(Arrays.asList(arguments));
		
		int maxNumberOfLinesToReturn = -1;
		// "-t" must be followed by a number, or parseInt throws. For example, {"-t", "200"} keeps
		// the last 200 matching lines; otherwise 100 are kept.
		int index = list.indexOf("-t");
		if ( index > -1 && index < list.size()) 
	    	maxNumberOfLinesToReturn = Integer.parseInt(list.get(index + 1));
		
		final BoundedLinkedList<String> boundedLinkedList = 
			new BoundedLinkedList<String>( maxNumberOfLinesToReturn > 0 ? 
					maxNumberOfLinesToReturn : 100);
		// Additional arguments follow the "-b" buffer option on the command line.
		commandLine.addAll(list); //add additional arguments

        BufferedReader bufferedReader = null;
		try
		{
			final Process process = 
				Runtime.getRuntime().exec(commandLine.toArray(
					new String[commandLine.size()]));	
			bufferedReader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), "UTF-8"), 8192);
			Log.e(LogCatCollector.class.getSimpleName(), "Retrieving logcat output...");
						
			//clear error stream in parallel
			new Thread(new Runnable()
			{ 
				@Override
				public void run()
				{
					try 
					{
						// stderr is drained so logcat cannot block on a full error pipe while
						// stdout is read on this thread.
						InputStream inputStream = process.getErrorStream();
						byte[] buf = new byte[8192];
						while (inputStream.read(buf) >= 0); 
					} 
					catch (IOException e) 
					{ 
						//no operation 
					}
				} 
			}).start();
			
			String line;
			// Reading continues until logcat closes its output, and only the newest lines survive
			// in the bounded list.
			while ( (line = bufferedReader.readLine()) != null)
			{
				if ( finalPID == null || line.contains(finalPID))
					boundedLinkedList.add(line + "\n");
			}
		}
		catch (IOException e)
		{
			Log.e(LogCatCollector.class.getSimpleName(),
				"LogCatCollector.collectLogCat could not retrieve data.");
		}
		finally
		{
			closeQuietly(bufferedReader);
		}
		
		// On a read failure, this returns whatever lines were collected before it, possibly none.
		return "LOGCAT=" + boundedLinkedList.toString();
	}

    private void closeQuietly(Reader reader)
    {
        if ( reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException ignored) { }
        }
    }
}
