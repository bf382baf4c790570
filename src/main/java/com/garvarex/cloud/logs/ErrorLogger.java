/*
 * Writes one error record, holding its type and timestamp, to the error journal through a
 * write-server package. It returns false when no package is available or the insert fails.
 */
package com.garvarex.cloud.logs;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.ErrorLog;
import com.garvarex.tools.zDatabase;

public class ErrorLogger
{
	public boolean insertError(ErrorLog errorLog)
	{
		boolean retVal = false;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		
		if(dbpack != null)
		{
			String query = "INSERT INTO errorjournal (errortype, timestamp) VALUES (? , ?)";
			retVal = Context.database.Execute(dbpack, query, errorLog.getErrorType(), errorLog.getTimeStamp());
			dbpack.Delete();
		}
		
		return retVal;
	}
}
