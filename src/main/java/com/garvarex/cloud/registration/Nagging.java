package com.garvarex.cloud.registration;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zTime;

import java.sql.SQLException;

/**
 * The identities still to be reminded to register (table registration_nag), each with the time
 * of its last reminder. A reminder is due at once after Add, then once per NAGPERIOD after each
 * PushNag.
 */
public class Nagging {

	// Seconds between two reminders of one identity
	static final long NAGPERIOD=24*60*60;

	/**
	 * Puts the identity on the list; false when it is already there.
	 */
	public boolean Add(String identity) {
		// A new entry has never been reminded
		return Context.database.Execute("INSERT INTO registration_nag (identity, lastnag) VALUES (?, 0)", identity);
	}

	public boolean Exists(String identity) {
		return GetLastNag(identity)>=0;
	}

	/**
	 * True when the identity is on the list and its last reminder is a NAGPERIOD old.
	 */
	public boolean ShouldNag(String identity) {
		boolean retval=false;

		// On the list and due
		long lastnag=GetLastNag(identity);
		if(lastnag>=0) {
			retval=zTime.GetUnixTime()-lastnag>=NAGPERIOD;
		}

		return retval;
	}

	/**
	 * Takes the identity off the list; false when it was not there.
	 */
	public boolean Remove(String identity) {
		return Exists(identity) && Context.database.Execute("DELETE FROM registration_nag WHERE identity=?", identity);
	}

	/**
	 * Records a reminder given now, which puts the next one a NAGPERIOD later; false when the
	 * identity is not on the list.
	 */
	public boolean PushNag(String identity) {
		return Exists(identity) && Context.database.Execute("UPDATE registration_nag SET lastnag=? WHERE identity=?", zTime.GetUnixTime(), identity);
	}

	/**
	 * The Unix time of the identity's last reminder (0 for never), or -1 when it is not on the
	 * list.
	 */
	long GetLastNag(String identity) {
		long retval=-1;

		// Read the entry
		zDatabase.DatabasePackage dbpack=Context.database.CreatePackage(zDatabase.ServerType.READ);
		if(dbpack!=null) {
			String sql="SELECT lastnag FROM registration_nag WHERE identity=?";
			if(Context.database.ExecuteQuery(dbpack, sql, identity)) {
				try {
					if(dbpack.rs.next()) {
						retval=dbpack.rs.getLong("lastnag");
					}
				} catch (SQLException e) {
					Context.log.warning(e.toString());
				}
			}
			dbpack.Delete();
		}

		return retval;
	}
}
