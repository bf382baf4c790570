package com.garvarex.cloud.registration;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Registered identities, each with its data and its state, kept in the registration table.
 */
public class Registration {

	/**
	 * Registers an identity; false when it is already registered or the insert fails.
	 */
	public boolean Create(String identity, String data, String state) {
		// The identity is the key, so a second Create of it fails
		return Context.database.Execute("INSERT INTO registration (identity, data, state) VALUES (?, ?, ?)", identity, data, state);
	}

	/**
	 * The identity with its data and state, or null when it is not registered.
	 */
	public JSONObject Fetch(String identity) {
		JSONObject retval=null;

		// Read the row
		zDatabase.DatabasePackage dbpack=Context.database.CreatePackage(zDatabase.ServerType.READ);
		if(dbpack!=null) {
			String sql="SELECT data, state FROM registration WHERE identity=?";
			if(Context.database.ExecuteQuery(dbpack, sql, identity)) {
				try {
					if(dbpack.rs.next()) {
						retval=new JSONObject();
						retval.put("identity", identity);
						retval.put("data", zDatabase.OptString(dbpack.rs, "data"));
						retval.put("state", zDatabase.OptString(dbpack.rs, "state"));
					}
				} catch (SQLException e) {
					Context.log.warning(e.toString());
				}
			}
			dbpack.Delete();
		}

		return retval;
	}

	/**
	 * The identity's state as {"state"}, or null when it is not registered.
	 */
	public JSONObject GetState(String identity) {
		JSONObject retval=null;

		// The state of the fetched row
		JSONObject jregistration=Fetch(identity);
		if(jregistration!=null) {
			retval=new JSONObject();
			retval.put("state", jregistration.optString("state"));
		}

		return retval;
	}

	/**
	 * Changes the identity's state; false when it is not registered.
	 */
	public boolean SetState(String identity, String state) {
		return Fetch(identity)!=null && Context.database.Execute("UPDATE registration SET state=? WHERE identity=?", state, identity);
	}
}
