/*
 * Reads security privilege rows through the shared Context.database helper. Each method borrows a
 * read package, runs one query, maps each row into a SecurityPrivilege with id, name, description
 * and timestamps, then releases the package with Delete. One method returns all privilege types;
 * the other returns those a user holds through their roles, keyed by name. If no package is
 * available or an SQLException occurs, the caller gets an empty collection.
 */
package com.garvarex.cloud.security;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SecurityPrivilegeAPI {
	
	public  List<SecurityPrivilege> GetSecurityPrivilegeList()
	{
		List<SecurityPrivilege> retList = new ArrayList<SecurityPrivilege>();
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);

		if(dbpack != null)
		{
			String sql = "SELECT *   ";
			sql += "FROM securityprivilegetype";

			// ExecuteQuery leaves the result set in dbpack.rs, which the loop below reads.
			Context.database.ExecuteQuery(dbpack, sql);	
			try
			{
				while(dbpack.rs.next()) {
					SecurityPrivilege secPrivilege = new SecurityPrivilege();
					secPrivilege.setSecurityPrivilegeId(dbpack.rs.getLong("id_securityprivilege"));
					secPrivilege.setName(dbpack.rs.getString("name"));
					secPrivilege.setDescription(dbpack.rs.getString("description"));
					secPrivilege.setCreated(dbpack.rs.getString("created"));
					secPrivilege.setModified(dbpack.rs.getString("modified"));
					retList.add(secPrivilege);
				}
			}
			catch(SQLException ex)
			{
				ex.printStackTrace();
				// Clearing discards rows already read, so the caller never sees a partial list.
				retList.clear();
			}
			// Delete runs after the catch, so the package is released after an SQLException as
			// well.
			dbpack.Delete();
		}

		return retList;
	}

	public Map<String, SecurityPrivilege> getAssignedPrivileges(long id_user) {
		// A TreeMap keeps privileges sorted by name; a privilege reachable through several roles
		// appears once, with the last row winning.
		Map<String, SecurityPrivilege> map = new TreeMap<String, SecurityPrivilege>();

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);


		if(dbpack != null)
		{
			String sql = "SELECT * ";
			// The join chains privilege to role set, role set to user role, and user role to user.
			sql += "FROM securityprivilegetype,securityroleset, securityuserroles, users ";
			sql += "WHERE securityprivilegetype.id_securityprivilege = securityroleset.id_securityprivilege ";
			sql += "AND securityroleset.id_securityrole = securityuserroles.id_securityrole ";
			sql += "AND securityuserroles.id_user = users.id_user ";
			sql += "AND users.id_user = ? ";

			// The user id is bound to the "?" placeholder.
			Context.database.ExecuteQuery(dbpack, sql, Long.valueOf(id_user));	
			try
			{
				while(dbpack.rs.next()) {
					SecurityPrivilege secPrivilege = new SecurityPrivilege();
					secPrivilege.setSecurityPrivilegeId(dbpack.rs.getLong("id_securityprivilege"));
					secPrivilege.setName(dbpack.rs.getString("name"));
					secPrivilege.setDescription(dbpack.rs.getString("description"));
					secPrivilege.setCreated(dbpack.rs.getString("created"));
					secPrivilege.setModified(dbpack.rs.getString("modified"));
					map.put(secPrivilege.getName(), secPrivilege);
				}
			}
			catch(SQLException ex)
			{
				ex.printStackTrace();
				map.clear();
			}


			dbpack.Delete();
		}

		return map;
	}

}
