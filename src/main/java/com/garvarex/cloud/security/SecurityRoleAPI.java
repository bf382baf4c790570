/*
 * Loads security roles through Context.database read packages. One method lists all role types,
 * another adds roles to the sub users in a map the caller supplies, and a third returns one user's
 * roles keyed by name. Each method borrows one package, reuses it for all its queries and releases
 * it with Delete at the end.
 */
package com.garvarex.cloud.security;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SecurityRoleAPI {

	public  List<SecurityRole> GetSecurityRoleList()
	{
		List<SecurityRole> retList = new ArrayList<SecurityRole>();
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);

		if(dbpack != null)
		{
			String sql = "SELECT *   ";
			sql += "FROM securityroletype";

			Context.database.ExecuteQuery(dbpack, sql);	
			try
			{
				while(dbpack.rs.next()) {
					SecurityRole secRole = new SecurityRole();
					secRole.setSecurityRoleId(dbpack.rs.getLong("id_securityrole"));
					secRole.setName(dbpack.rs.getString("name"));
					secRole.setDescription(dbpack.rs.getString("description"));
					secRole.setCreated(dbpack.rs.getString("created"));
					secRole.setModified(dbpack.rs.getString("modified"));
					retList.add(secRole);
				}
			}
			catch(SQLException ex)
			{
				ex.printStackTrace();
				// Clearing discards rows already read, so an error yields an empty list.
				retList.clear();
			}
			dbpack.Delete();
		}

		return retList;
	}

	//Keep query points to minimum
	public void GetSecurityRoleMapForAllUsers(HashMap<Long, SecuritySubUser> subUserMap) {

		// One package serves every user in the map, with one query per entry.
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack == null)
			return;


		String sql = "";
		sql += "SELECT users.id_user, securityroletype.name, securityroletype.description, securityroletype.id_securityrole ";
		sql += "FROM users, securityuserroles, securityroletype ";
		sql += "WHERE users.id_user = securityuserroles.id_user ";
		sql += "AND securityuserroles.id_securityrole = securityroletype.id_securityrole ";
		sql += "AND users.id_user = ?;";

		// Putting values back under existing keys does not restructure the HashMap, so iterating
		// keySet while doing it is allowed.
		for(Long id_user: subUserMap.keySet()) {
			Context.database.ExecuteQuery(dbpack, sql, id_user);

			try {

				SecuritySubUser tmpSubUser = subUserMap.get(id_user);
				// Roles are appended to the list getRoleList returns, not to a new list.
				List<SecurityRole> roleList = tmpSubUser.getRoleList();
				while (dbpack.rs.next()) {
					SecurityRole tmpRole = new SecurityRole();
					// Only id, name and description are selected, so created and modified stay
					// unset on these roles.
					tmpRole.setSecurityRoleId(dbpack.rs.getLong("id_securityrole"));
					tmpRole.setName(dbpack.rs.getString("name"));
					tmpRole.setDescription(dbpack.rs.getString("description"));

					roleList.add(tmpRole);

				}
				tmpSubUser.setRoleList(roleList);

				subUserMap.put(id_user, tmpSubUser);
			} catch (SQLException e) {
				// An SQLException for one user is printed and the loop moves on; roles already
				// added for that user remain.
				e.printStackTrace();
			}
		}
		dbpack.Delete();
	}
	///THIS FUNCTION SHOULD BE AVOIDED AS IT CAN USE LOT OF QUERIES
	public HashMap<String, SecurityRole> GetSecurityRoleMapForUser(SecuritySubUser subUser) {

		// Keyed by role name, so if two rows share a name the later one replaces the earlier.
		HashMap<String, SecurityRole> roleMap = new HashMap<String, SecurityRole>();

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);

		if (dbpack == null)
			return roleMap;

		String sql = "";
		sql += "SELECT * ";
		sql += "FROM securityuserroles, securityroletype ";
		sql += "WHERE securityuserroles.id_user = ? ";
		sql += "AND securityuserroles.id_securityrole = securityroletype.id_securityrole ";

		Context.database.ExecuteQuery(dbpack, sql, subUser.getId_user());

		try {
			while (dbpack.rs.next()) {
				SecurityRole tmpRole = new SecurityRole();
				tmpRole.setSecurityRoleId(dbpack.rs.getLong("id_securityrole"));
				tmpRole.setName(dbpack.rs.getString("name"));
				tmpRole.setDescription(dbpack.rs.getString("description"));

				roleMap.put(dbpack.rs.getString("name"), tmpRole);

			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Clearing discards partly read rows, so an error yields an empty map.
			roleMap.clear();
		}
		
		
		dbpack.Delete();

		return roleMap;
	}


}
