/*
 * Wraps a java.util.logging Logger for a named class and, on construction, looks for the log file
 * written by a root handler whose prefix is catalina, then logs its path or a no-file notice.
 * LocateLogFile reads each root handler's private directory and prefix fields by reflection, so
 * only handler classes that declare both fields are considered.
 */
package com.garvarex.tools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class zLogging_tomcat {
	Logger logger;
	File file_log;
	public zLogging_tomcat(String classname) {
		logger = Logger.getLogger(classname);
		file_log = LocateLogFile("catalina");
		if (file_log == null)
		{
			logger.info("*** No Log File ***");
		}
		else
		{
			try {
				logger.info(String.format("LogFile = %s", file_log.getCanonicalPath()));
			} catch (IOException e) {
			}
		}
	}
	public void SetSeverity(Level severity)
	{
		logger.setLevel(severity);
	}
	// finds the newest file written by the root handler whose "prefix" field matches
    public File LocateLogFile(final String prefixToMatch) { 
           File    result = null;
           Handler handlers[] = LogManager.getLogManager().getLogger( "" ).getHandlers();
 
           try { 
                  for (Handler handler : handlers) { 
                         System.out.println("handler = " + handler.toString());
                 Field directoryField, prefixField;
                  try { 
                                directoryField = handler.getClass().getDeclaredField("directory");
                                prefixField    = handler.getClass().getDeclaredField("prefix");
                         }
                         catch ( NoSuchFieldException e ) { 
                                 continue;
                         }
                         directoryField .setAccessible(true);
                   prefixField    .setAccessible(true);
                         String directory = (String)directoryField.get(handler);
                 if ( prefixToMatch.equals(prefixField.get(handler)) ) { 
                                File     logDirectory = new File(directory);
                         File[]   logFiles     = logDirectory.listFiles(new FileFilter() { 
                                public boolean accept(File pathname){ 
                                        return pathname.getName().startsWith(prefixToMatch);} } );     
            if ( logFiles.length != 0 ) { 
                                   // Files sort by name and the last is chosen, so with names that
                                   // embed a year-month-day date this is the latest day's file.
                                   Arrays.sort(logFiles);
                   result = logFiles[logFiles.length-1];
                                   break;
                         }
               } 
          }
        }
        catch ( IllegalAccessException e ) { 
                // An access failure is logged as a warning and ends the scan; result is still null
                // then, because it is set only just before the break.
                logger.log(Level.WARNING, "Couldn't get log file", e);
        }
 
        return result;
	}
	public void Log(Level level, String msg) {
		logger.log(level, msg);
	}
}
