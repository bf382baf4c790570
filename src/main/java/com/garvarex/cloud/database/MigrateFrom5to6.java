/*
 * Step 5 to 6 only logs and returns SUCCESS, so its SQL script alone carries this upgrade.
 */
package com.garvarex.cloud.database;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.database.zDatabaseEngine.MigrateResult;

public class MigrateFrom5to6 {

	public static MigrateResult Execute() {
		MigrateResult retval = MigrateResult.SUCCESS;
		
		Context.log.info("Migration Function From 5 to 6");

		return retval;
	}

}
