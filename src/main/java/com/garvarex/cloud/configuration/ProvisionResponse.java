/*
 * Reads and writes the provision_response table, keyed by id_inventory, and looks up an inventory
 * id from a hardware identifier in the inventory table. Each method opens its own database package
 * from Context.database on the read or write server, runs one parameterized statement and deletes
 * the package before returning. If no package can be created, the method returns its default of
 * -1, false or 0. isDuplicate reports whether a row exists, and that is the condition separating
 * the insert of setProvisionError from the update of updateProvisionErrorData.
 */
package com.garvarex.cloud.configuration;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase.DatabasePackage;
import com.garvarex.tools.zDatabase.ServerType;

import java.sql.SQLException;

public class ProvisionResponse {
	/**
	 * Returns the result column of the matching row, or -1 when there is no row, no package or an
	 * SQLException.
	 */
	public int getProvisionError(long id_inventory) {
		int retVal = -1;
		
		DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
		
		if(dbpack != null) {
			String sql = "SELECT * FROM provision_response WHERE id_inventory = ?";
			Context.database.ExecuteQuery(dbpack, sql, id_inventory);
			try {
				// Only the first row is read, so if several rows share an id_inventory, the order
				// they come back in decides the result.
				if(dbpack.rs.next()) {
					retVal = dbpack.rs.getInt("result");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Reached after both success and a caught exception, so the package is released on
			// either path.
			dbpack.Delete();
		}
		
		return retVal;
	}
	
	public boolean setProvisionError(long id_inventory, int value, String data) {
		boolean retVal = false;
		
		DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
		
		if(dbpack != null) {
			// NOW() stamps modified with the database's clock rather than the caller's.
			String sql = "INSERT INTO provision_response (id_inventory, result, data, modified) VALUES(?, ?, ?, NOW())";
			retVal = Context.database.Execute(dbpack, sql, id_inventory, value, data);
			dbpack.Delete();
		}
		
		return retVal;
	}
	
	public long findIdInventoryByIdentifier(String hardwareId) {
		// 0 is what comes back when no inventory row matches the identifier.
		long retVal = 0;
		
		DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
		
		if (dbpack != null) {
			String sql = "SELECT * FROM inventory WHERE identifier = ?";
			Context.database.ExecuteQuery(dbpack, sql, hardwareId);
			
			try {
				if (dbpack.rs.next()) {
					retVal = dbpack.rs.getLong("id_inventory");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dbpack.Delete();
		}
		
		return retVal;
	}
	
	public boolean deleteProvisionResponse(long id_inventory) {
		boolean retVal = false;
		
		DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
		
		if (dbpack != null) {
			String sql = "DELETE FROM provision_response WHERE id_inventory=?";
			// Returns the boolean that ExecuteQuery reports for the delete.
			retVal = Context.database.ExecuteQuery(dbpack, sql, id_inventory);
			dbpack.Delete();
		}
		
		return retVal;
	}
	
	public boolean isDuplicate(long id_inventory) {
		boolean retVal = false;
		
		DatabasePackage dbpack;
		long inventoryId = 0;
		
		dbpack = Context.database.CreatePackage(ServerType.READ);
		if(dbpack != null) {
			String sql = "SELECT id_inventory FROM provision_response WHERE id_inventory = ?";
			Context.database.ExecuteQuery(dbpack, sql, id_inventory);
			
			try {
				if(dbpack.rs.next())
					inventoryId = dbpack.rs.getLong("id_inventory");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dbpack.Delete();
		}
		
		// Only a positive id counts. For example, a stored row with id_inventory 0 reads back 0
		// and is reported as not a duplicate.
		if(inventoryId > 0)
			retVal = true;
		
		return retVal;
	}
	
	public boolean updateProvisionErrorData(long id_inventory, int value, String data) {
		boolean retVal = false;
		
		DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
		
		if(dbpack != null) {
			String sql = "UPDATE provision_response SET data = ?, result = ? WHERE id_inventory = ?";
			// Arguments follow placeholder order: data, then result, then the id in the WHERE
			// clause.
			retVal = Context.database.Execute(dbpack, sql, data, value, id_inventory);
			dbpack.Delete();
		}
		
		return retVal;
	}
}
