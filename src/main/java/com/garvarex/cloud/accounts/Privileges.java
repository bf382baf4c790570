/*
 * Reads and edits which named privileges each user holds, joining the privileges catalogue with
 * the privilegesuser link table. FetchPrivileges caches one user's privilege names in this object
 * for HasPrivilege checks. The other methods query or change the database directly and return
 * fresh maps or a success flag. Each method borrows a database package, READ for queries and WRITE
 * for changes, and releases it with Delete on every path.
 */
package com.garvarex.cloud.accounts;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Privileges {

	
	/**
	 * Inner (non-static) class, so instances can only be built through a Privileges object.
	 */
	public class Privilege {
		public String name="";
		public String description="";
		public long   id_privilege;
	}

	/**
	 * Keyed by privilege name. It is never cleared, so fetching for a second user adds to the
	 * first user's entries.
	 */
	HashMap<String,Privilege> set=new HashMap<String,Privilege>();
	
	/**
	 * Returns true even when the user has no privileges. False means no connection or an SQL
	 * error. id_privilege stays 0 on cached entries because the query does not select it.
	 */
	public boolean FetchPrivileges(long id_user) {
		boolean retval=false;
		PreparedStatement stmt=null;
		ResultSet res=null;
		
		zDatabase.DatabasePackage dbpack=Context.database.CreatePackage(zDatabase.ServerType.READ);
		if(dbpack.connection!=null) {
			try {
				String sql="SELECT name, description ";
				sql+="   FROM privileges, privilegesuser ";
				sql+="   WHERE (privileges.id_privilege = privilegesuser.id_privilege) AND ";
				sql+="         (privilegesuser.id_user = ?) ";
				stmt=dbpack.connection.prepareStatement(sql);
				stmt.setLong(1, id_user);
				res=stmt.executeQuery();
				
				while(res.next()) {
					Privilege priv=new Privilege();
					priv.name=res.getString("name");
					priv.description=res.getString("description");
					set.put(priv.name, priv);
				}
				
				retval=true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		dbpack.Delete();
		
		return retval;
	}
	
	
	/**
	 * Exact, case-sensitive match on the name as stored in the database. It is only meaningful
	 * after FetchPrivileges.
	 */
	public boolean HasPrivilege(String name) {
		return set.containsKey(name);
	}
	
	/**
	 * Returns the live cache map, so callers' changes affect later HasPrivilege results.
	 */
	public Map<String,Privilege> GetPrivileges(){
		return set;
	}
	
	/**
	 * TreeMap keeps the result sorted by name. A failed connection or query yields an empty map,
	 * not null.
	 */
	public Map<String,Privilege> getAssignedPrivileges(long id_user) {
		Map<String,Privilege> map=new TreeMap<String,Privilege>();
		PreparedStatement stmt=null;
		ResultSet res=null;
		
		zDatabase.DatabasePackage dbpack=Context.database.CreatePackage(zDatabase.ServerType.READ);
		if(dbpack.connection!=null) {
			try {
				String sql="SELECT name, description, privileges.id_privilege ";
				sql+="   FROM privileges, privilegesuser ";
				sql+="   WHERE (privileges.id_privilege = privilegesuser.id_privilege) AND ";
				sql+="         (privilegesuser.id_user = ?) ";
				stmt=dbpack.connection.prepareStatement(sql);
				stmt.setLong(1, id_user);
				res=stmt.executeQuery();
				
				while(res.next()) {
					Privilege priv=new Privilege();
					priv.name=res.getString("name");
					priv.description=res.getString("description");
					priv.id_privilege=res.getLong("id_privilege");
					map.put(priv.name, priv);
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		dbpack.Delete();
		
		return map;		
	}

	/**
	 * Reports true whenever the statement runs, even if no matching row existed to delete.
	 */
	public boolean deletePrivileges(long id_user,long id_privilege) {
		boolean retval=false;
		PreparedStatement stmt=null;

		zDatabase.DatabasePackage dbpack=Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if(dbpack.connection!=null) {
			try {
				String sql="DELETE From privilegesuser ";
				sql+="   WHERE (privilegesuser.id_user = ?) AND ";
				sql+="   (privilegesuser.id_privilege = ?) ";
				stmt=dbpack.connection.prepareStatement(sql);
				stmt.setLong(1, id_user);
				stmt.setLong(2, id_privilege);
				stmt.executeUpdate();
				retval=true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		dbpack.Delete();

		return retval;			
		
	}

	/**
	 * Lists the whole catalogue with ids filled in, so entries can be passed to addPrivilege.
	 */
	public Map<String, Privilege> getAvaliablePrivileges() {
		Map<String,Privilege> map=new TreeMap<String,Privilege>();
		PreparedStatement stmt=null;
		ResultSet res=null;
		
		zDatabase.DatabasePackage dbpack=Context.database.CreatePackage(zDatabase.ServerType.READ);
		if(dbpack.connection!=null) {
			try {
				String sql="SELECT * FROM privileges ORDER BY name";
				stmt=dbpack.connection.prepareStatement(sql);
				res=stmt.executeQuery();
				
				while(res.next()) {
					Privilege priv=new Privilege();
					priv.name=res.getString("name");
					priv.description=res.getString("description");
					priv.id_privilege=res.getLong("id_privilege");
					map.put(priv.name, priv);
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		dbpack.Delete();
		
		return map;		
	}

	/**
	 * Only selectedPrivilege.id_privilege is used. It must be a real catalogue id, for example
	 * from getAvaliablePrivileges. An SQL error such as a constraint violation returns false.
	 */
	public boolean addPrivilege(long id_user, Privilege selectedPrivilege) {
		boolean retval=false;
		PreparedStatement stmt=null;

		zDatabase.DatabasePackage dbpack=Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if(dbpack.connection!=null) {
			try {
				String sql="INSERT INTO privilegesuser";
				sql+="(id_user, id_privilege) VALUES";
				sql+="(?,?)";
				stmt=dbpack.connection.prepareStatement(sql);
				stmt.setLong(1, id_user);
				stmt.setLong(2, selectedPrivilege.id_privilege);
				stmt.executeUpdate();
				retval=true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		dbpack.Delete();

		return retval;			
		
	}

	
}
