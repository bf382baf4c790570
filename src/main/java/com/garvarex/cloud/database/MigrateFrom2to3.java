/*
 * Step 2 to 3 stops the MySQL service, then disables it at boot, through systemctl, waiting for
 * each command to finish. A launch failure or an interrupted wait is only logged, exit codes are
 * not read, and the step returns SUCCESS in every case.
 */
package com.garvarex.cloud.database;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.database.zDatabaseEngine.MigrateResult;

import java.io.IOException;

public class MigrateFrom2to3 {

	public static MigrateResult Execute() {
		MigrateResult retval = MigrateResult.SUCCESS;
		
		Context.log.info("Migration Function From 2 to 3");

		// Stop mysqld
		try {
			Runtime.getRuntime().exec("systemctl stop mysql").waitFor();
		} catch (InterruptedException | IOException e2) {
			Context.log.info("Could not stop the MySQL Server");
		}

		// Disable mysqld
		try {
			Runtime.getRuntime().exec("systemctl disable mysql").waitFor();
		} catch (InterruptedException | IOException e1) {
			Context.log.info("Could not disable the MySQL Server");
		}
		
		return retval;
	}

}
