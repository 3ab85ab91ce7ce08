/*
 * Offers the usual log levels as methods that do nothing. writeToFile appends text to a file,
 * first deleting the file once it has grown to 100 megabytes.
 */
package com.ralmeto.holy.quran.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * A logging facade; the log calls are disabled.
 */
public class Log {



    public static void v(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }
    
    

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }
    
    public static void writeToFile(String content, String path){
    	try{
            File f = new File(path);
            if(f.exists()){
                // Size check example: 104857600 bytes divides to 102400 KB and then to exactly 100
                // MB. That is enough to delete the file, so the new text starts a fresh one.
                double bytes = f.length();
                double kilobytes = (bytes / 1024);
                double megabytes = (kilobytes / 1024);

                if(megabytes >= 100){
                    // These messages go to i, which is empty, so the outcome of the delete is not
                    // recorded anywhere.
                    if(f.delete())
                    	i("error", f.getName() + " is deleted!");
                    else 
                    	i("error", "Delete operation is failed.");
                }
            }
            BufferedWriter buf = new BufferedWriter(new FileWriter(path, true)); 
            buf.write(content);
            buf.flush();
            buf.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
