/*
 * Step 3 to 4 edits the boot script in place with sed, turning the mesontimer setting from "0" to
 * "1". Only a launch failure or an interrupted wait gives FAILURE; sed's exit code is not read.
 */
package com.garvarex.cloud.database;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.database.zDatabaseEngine.MigrateResult;

import java.io.IOException;

public class MigrateFrom3to4 {

	public static MigrateResult Execute() {
		MigrateResult retval = MigrateResult.SUCCESS;
		
		// Enable meson timer
		try {
			Runtime.getRuntime().exec(new String[] { "sed", "-i",
					"s/^setenv mesontimer \"0\"/setenv mesontimer \"1\"/", "/media/boot/boot.ini" }).waitFor();
		} catch (InterruptedException | IOException e2) {
			Context.log.info("Could not enable the meson timer");
			retval = MigrateResult.FAILURE;
		}
		
		return retval;
	}

}
