/*
 * Step 6 to 7 only logs and returns SUCCESS, so its SQL script alone carries this upgrade.
 */
package com.garvarex.cloud.database;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.database.zDatabaseEngine.MigrateResult;

public class MigrateFrom6to7 {

	public static MigrateResult Execute() {
		MigrateResult retval = MigrateResult.SUCCESS;
		
		Context.log.info("Migration Function From 6 to 7");

		return retval;
	}

}
