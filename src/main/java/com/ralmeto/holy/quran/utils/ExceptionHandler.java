/*
 * Handles uncaught exceptions by appending the message and stack trace to a crash file. It then
 * passes the exception on to the handler that was the default when this object was built.
 */
package com.ralmeto.holy.quran.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
	private static final String EXCEPTION_TAG = "exception";
	// The handler this one replaces, which ends the app after the exception is written.
	private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// The Log calls in this package have empty bodies, so the file is the only record kept
		// here.
		Log.e(EXCEPTION_TAG, "App Crashed in with exception " + e.getMessage());
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// The stack trace is printed into a string buffer so it can be joined to the message and
		// written in one go.
		e.printStackTrace(printWriter);
		String message = "App Crashed in with exception " + e.getMessage()
				+ "\n\n" + result.toString();
		printWriter.close();
		ExceptionHandler.writeToFile(message,Constants.UNHANDLED_EXCEPTION_FILE);
		// Delegating last keeps the platform's normal crash handling after the file is written. If
		// no default handler existed before, the method just returns.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, e);
	}



    public static void writeToFile(String content, String path){
    	try{
    		File f = new File(Constants.APP_DIR);
    						if(!f.exists()){
    							f.mkdirs();
    						}
            // Append mode keeps earlier crash reports in the file. Write errors are only printed
            // and are never thrown back into the crash handler.
            BufferedWriter buf = new BufferedWriter(new FileWriter(path, true)); 
            buf.write(content);
            buf.flush();
            buf.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
