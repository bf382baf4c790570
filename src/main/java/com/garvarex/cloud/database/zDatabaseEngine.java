/*
 * Upgrades the database one version at a time. Each pass reads the current version N from the
 * versions table and looks for "upgrade N to N+1.sql" under WEB-INF/SQL in the servlet context. It
 * runs that script unless the script begins with "-- Placeholder", then runs the matching
 * MigrateFrom step, then stores N+1. The loop ends when the next file is missing, or returns false
 * when a script or a migration step fails. The version is stored only after both have succeeded,
 * so a failed step is retried from the same version on the next run.
 */
package com.garvarex.cloud.database;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase.DatabasePackage;
import com.garvarex.tools.zDatabase.ServerType;
import com.garvarex.tools.zFile;

import java.io.File;
import java.sql.SQLException;

import javax.servlet.ServletContext;

public class zDatabaseEngine {

	/**
	 * UpdateDatabase treats REBOOT like SUCCESS: the new version is stored and the loop goes on.
	 */
	public enum MigrateResult {
		SUCCESS,
		FAILURE,
		REBOOT
	}

	public boolean Init() {
		return UpdateDatabase();
	}

	public boolean UpdateDatabase() {
		boolean retval = true;

		boolean done = false;
		// The version is re-read from the database on each pass, so progress depends on SetVersion
		// having stored it. For example, from version 3 the passes run 3 to 4, then 4 to 5, and so
		// on, until the next file is missing.
		while(!done) {
			int currentversion = GetVersion();
			// When GetVersion returns -1, the first file sought is "upgrade -1 to 0.sql".
			int newversion = currentversion+1;
			Context.log.info(String.format("Database version = %d", currentversion));

			if(IsUpgradeExist(currentversion, newversion)) {
				Context.log.info(String.format("Upgrading to %s", newversion));

				String sql = GetUpgradeSQL(currentversion, newversion);
				boolean sqlsuccess = true;
				// A script starting with this marker counts as successful without being run, so
				// only the migration step is applied.
				if(!sql.startsWith("-- Placeholder")) {
					sqlsuccess = ExecuteSQLScript(sql);
				}
				if(sqlsuccess) {
					Context.log.info(String.format("Executed SQL Script : upgrade %d to %d.sql", currentversion, newversion));

					Context.log.info(String.format("Executing Migration Function : ExecuteMigrateTo(%d)", newversion));
					MigrateResult migrationresult = ExecuteMigrate(currentversion, newversion);

					if(migrationresult == MigrateResult.FAILURE) {
						Context.log.severe(String.format("Error executing Migration Function : ExecuteMigrateTo(%d)", newversion));
						retval = false;
						done = true;
					} else if(migrationresult == MigrateResult.SUCCESS) {
						SetVersion(newversion);
					} else if(migrationresult == MigrateResult.REBOOT) {
						SetVersion(newversion);
					}
				} else {
					Context.log.severe(String.format("Error executing SQL Script : upgrade %d to %d.sql", currentversion, newversion));
					retval = false;
					done = true;
				}
			} else {
				done = true;
			}
		}

		return retval;
	}

	/**
	 * Returns -1 when there is no package, the query fails or no row named database exists.
	 */
	public int GetVersion() {
		int retval = -1;

		DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
		if(dbpack!=null) {
			String sql = "SELECT value FROM versions WHERE name='database'";
			// An empty database has no versions table: the query fails and -1 stands
			boolean found = Context.database.ExecuteQuery(dbpack, sql);
			try {
				if(found && dbpack.rs != null && dbpack.rs.next()) {
					retval = dbpack.rs.getInt("value");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dbpack.Delete();
		}

		return retval;
	}

	/**
	 * UPDATE only changes an existing row named database; if there is none, nothing is stored. The
	 * result of Execute is not checked.
	 */
	void SetVersion(int version) {
		DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
		if(dbpack!=null) {
			String sql = "UPDATE versions SET value=? WHERE name='database'";
			Context.database.Execute(dbpack, sql, version);
			dbpack.Delete();
		}
	}

	String GetUpgradeSQLFilename(int currentversion, int newversion) {
		String retval;

		ServletContext sctx = Context.servletcontext;

		// The name contains spaces. For example, 3 and 4 give "SQL/upgrade 3 to 4.sql", which is
		// resolved under /WEB-INF/ to a path on disk.
		String filename = String.format("SQL/upgrade %d to %d.sql", currentversion, newversion);
		String filepath = sctx.getRealPath("/WEB-INF/"+filename);

		retval = filepath;

		return retval;
	}

	boolean IsUpgradeExist(int currentversion, int newversion) {
		boolean retval = false;

		String filepath = GetUpgradeSQLFilename(currentversion, newversion);
		File file = new File(filepath);
		retval = file.exists();

		return retval;
	}

	String GetUpgradeSQL(int currentversion, int newversion) {
		String retval = null;

		String filepath = GetUpgradeSQLFilename(currentversion, newversion);
		if(filepath!=null) {
			File file = new File(filepath);
			// Reads the whole file into one string, which is sent to the database as a single
			// script.
			retval = zFile.GetString(file);
		}

		return retval;
	}

	boolean ExecuteSQLScript(String sql) {
		boolean retval = false;
		
		DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
		if(dbpack!=null) {
			// A plain statement runs every statement of the script, where a prepared one runs the first
			try {
				// The script runs in one call on the write connection; an SQLException is logged
				// and gives false.
				dbpack.connection.createStatement().executeUpdate(sql);
				retval = true;
			} catch (SQLException e) {
				Context.log.severe(e.toString());
			}
			dbpack.Delete();
		}
		
		return retval;
	}

	/**
	 * Dispatches on the exact pair of versions. Any pair without its own step, such as 0 to 1 or 7
	 * to 8, returns SUCCESS, so its SQL file alone makes the upgrade.
	 */
	MigrateResult ExecuteMigrate(int currentversion, int newversion) {
		MigrateResult retval = MigrateResult.SUCCESS;
		
		if(currentversion == 1 && newversion == 2) {
			retval = MigrateFrom1to2.Execute();
		} else if(currentversion == 2 && newversion == 3) {
			retval = MigrateFrom2to3.Execute();
		} else if(currentversion == 3 && newversion == 4) {
			retval = MigrateFrom3to4.Execute();
		} else if(currentversion == 4 && newversion == 5) {
			retval = MigrateFrom4to5.Execute();
		} else if(currentversion == 5 && newversion == 6) {
			retval = MigrateFrom5to6.Execute();
		} else if(currentversion == 6 && newversion == 7) {
			retval = MigrateFrom6to7.Execute();
		}

		return retval;
	}
}
