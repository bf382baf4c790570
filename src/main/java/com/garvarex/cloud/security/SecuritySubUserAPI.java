/*
 * Manages sub-users: accounts in the users table that sit under a parent account through a
 * securityuserparent link row and carry roles in securityuserroles. Each method opens its own
 * database package from Context.database, runs parameterised statements, reads the result set
 * where there is one, and releases the package with Delete, so no transaction spans several calls.
 * Creation inserts the user, then the parent link, then the role, and undoes earlier inserts when
 * a later one fails. Deletion walks the same tables in reverse order, and lookups rebuild
 * SecuritySubUser objects from rows, grouping several role rows per user into one object.
 */
package com.garvarex.cloud.security;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.accounts.Accounts;
import com.garvarex.tools.zDatabase.DatabasePackage;
import com.garvarex.tools.zDatabase.ServerType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SecuritySubUserAPI  
{
    // -----------[Attributes] -----------
    Accounts accObj = new Accounts();
    /**
     * Role helper that GetSubUserList hands its sub-user map to, so roles can be added for all
     * collected users in one call.
     */
    SecurityRoleAPI roleAPI = new SecurityRoleAPI();
    
    // ----------[Methods] -----------
    
    //create subuser user
    public long createSubUser(long id_parentUser, String name, String email, 
                            String password, long id_securityrole)
    {
        // Both values stay -1 unless the insert yields a generated key, so a missing parent, no
        // write package or an empty key set all end with -1 returned.
        long retVal = -1;
        long id_user = -1;
        
        //get the parent user
        SecuritySubUser parentUser;
        // The parent row supplies the domain, and the new user is placed in that same domain; an
        // unknown or non-positive parent id stops creation here.
        parentUser = GetUser(id_parentUser);
        if(null != parentUser)
        {
            DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
            if (dbpack!=null) 
            {
                String sql = "";
                // The database's MD5 function hashes the password, so the plain value leaves Java
                // only as a bound parameter; the email fills both the name and email columns, and
                // the new user starts in state notvalidated.
                sql += "INSERT INTO users (id_domain, name, password, email, displayname, time_created, state) ";
                sql += "   VALUES(?, ?, MD5(?), ?, ?, NOW(), ?) ";

                Context.database.ExecuteGeneratedKeys(dbpack, sql, 
                                            parentUser.getId_domain(), /*Parent domain Id*/
                                            email,  /*email as name*/
                                            password,  
                                            email, /*name*/
                                            name, /*display name*/
                                            "notvalidated");       
                
                try {
                    // The generated-keys result holds the new id_user in column 1; with no row the
                    // method falls through and returns -1.
                    if(dbpack.rs.next())
                    {
                        // The link is made to getParentUserId(id_parentUser), not to id_parentUser
                        // itself: if sub-user 7 under parent 3 creates user 9, the lookup returns
                        // 3 and the link row becomes (3, 9), so a sub-user acting as creator
                        // attaches the new user to its own parent.
                        id_user = dbpack.rs.getInt(1);
                        
                        //Create securityUserParent entry
                        if(false == createSecurityParentUser(getParentUserId(id_parentUser), id_user))
                        {
                            //execution failure
                            dbpack.Delete();
                            // Only the users row exists at this point, so removing it undoes the
                            // creation.
                            deleteUser(id_user);
                            return retVal;
                        }
                            
                        //create SecurityUserRole, one parent can have multiple subuser, so I need to pass the userid
                        if(false == createSecurityUserRoles(id_user, id_securityrole))
                        {
                            //execution failure
                            dbpack.Delete();
                            // The undo runs in reverse insert order: the link row first, then the
                            // user row.
                            deleteSubUserSecurityParentUser(id_user);
                            deleteUser(id_user);
                            return retVal;
                        }
                            
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                // Releases the package after the key was read or an SQLException was caught; the
                // early returns above release it themselves before undoing.
                dbpack.Delete();
            }

        }
        
        //All went through 
        retVal = id_user;
        // id_user is the new key only when both follow-up inserts succeeded; every failure path
        // has either returned -1 already or never set it.
        return retVal;
    }
    
    /**
     * Returns the id_parentuser linked to id_user, or id_user itself when no link row exists or no
     * read package is available; for example, user 7 linked to 3 gives 3, while top-level user 3
     * also gives 3.
     */
    public long getParentUserId(long id_user)
    {
        long id_parentuser = id_user;
        DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
        if (dbpack!=null) 
        {
          String sql = "";
          sql += "SELECT id_parentuser ";
          sql += "   FROM securityuserparent ";
          sql += "   WHERE id_user = ? ";          

          Context.database.ExecuteQuery(dbpack, sql, id_user);

          try {
            if(dbpack.rs.next())
            {
                id_parentuser = dbpack.rs.getLong("id_parentuser");
            }
          } catch (SQLException ex){
              ex.printStackTrace();
          }
          dbpack.Delete();
        }
        return id_parentuser;
    }
    
    /**
     * Inserts one (id_user, id_securityrole) row and reports the Execute result; it also returns
     * false when no write package can be opened.
     */
    public boolean createSecurityUserRoles(long id_user, long id_securityrole)
    {
        boolean retVal = false;
        DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
        if (dbpack!=null) 
        {
            String sql = "";
            sql += "INSERT INTO securityuserroles (id_user, id_securityrole) ";
            sql += "   VALUES(?, ?) ";
            
            if(Context.database.Execute(dbpack, sql, id_user, id_securityrole))
            {
                retVal = true;
            }

            dbpack.Delete();
        }
        return retVal;
    }
    
    /**
     * Loads a users row by id and copies name, email, id_user and id_domain, leaving display name,
     * state and roles unset. It returns null for ids of zero or below, for a missing row, or when
     * no read package is available.
     */
    public SecuritySubUser GetUser(long id_parentUser)
    {
        SecuritySubUser retSubUser = null;
        if(id_parentUser > 0)
        {
            DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
            if (dbpack!=null) 
            {
                String sql = "";
                sql += "SELECT * ";
                sql += "   FROM users ";
                sql += "   WHERE id_user = ? ";          

                Context.database.ExecuteQuery(dbpack, sql, id_parentUser);

                try {
                    if(dbpack.rs.next()){
                       retSubUser = new SecuritySubUser();
                       retSubUser.setName(dbpack.rs.getString("name"));
                       retSubUser.setEmail(dbpack.rs.getString("email"));
                       retSubUser.setId_user(dbpack.rs.getLong("id_user"));
                       retSubUser.setId_domain(dbpack.rs.getLong("id_domain"));
                    }
                } catch (SQLException ex){
                    ex.printStackTrace();
                }
                dbpack.Delete();
            }
        }
        
        //if null - user not exist
        return retSubUser;
    }
    
    /**
     * Inserts the (id_parentuser, id_user) link row that marks id_user as a sub-user; it returns
     * false when no write package exists or the insert fails.
     */
    public boolean createSecurityParentUser(long id_parentuser, long id_user)
    {
        boolean retVal = false;
        DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
        if (dbpack!=null) 
        {
            String sql = "";
            sql += "INSERT INTO securityuserparent (id_parentuser, id_user) ";
            sql += "   VALUES(?, ?) ";

            if(Context.database.Execute(dbpack, sql, id_parentuser, id_user))
            {
                retVal = true;
            }

            dbpack.Delete();
        }
        return retVal;
    }
    
    /**
     * Removes a sub-user in the order roles, parent link, user row, stopping at the first step
     * that returns false, so later rows stay in place when an earlier delete fails.
     */
    public boolean DeleteSubUser(long id_subuser)
    {
        boolean retVal = false;
        //Delete in order - security roles -> subuserparent -> subuser
        if(false == deleteSecurityUserRole(id_subuser))
        {
            return retVal;
        }
        if(false == deleteSubUserSecurityParentUser(id_subuser))
        {
            return retVal;
        }
        if(false == deleteUser(id_subuser))
        {
            return retVal;
        }
        
        //reach this point success
        retVal = true;
        return retVal;
    }

    /**
     * Deletes the users row; ids of zero or below are rejected with false without touching the
     * database.
     */
    private boolean deleteUser(long id_subuser) {
        boolean retVal = false;
        if(id_subuser > 0){
            DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
            if (dbpack!=null) 
            {
                retVal = Context.database.Execute(dbpack, "DELETE FROM users WHERE id_user=?", id_subuser);
                dbpack.Delete();
            }
        }
        return retVal;
    }

    /**
     * Deletes the sub-user's link row, after which getParentUserId returns the id itself and
     * isParent reports true for it.
     */
    private boolean deleteSubUserSecurityParentUser(long id_subuser) {
        boolean retVal = false;
        if(id_subuser > 0){
            DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
            if (dbpack!=null) 
            {
                retVal = Context.database.Execute(dbpack, "DELETE FROM securityuserparent WHERE id_user=?", id_subuser);
                dbpack.Delete();
            }
        }
        return retVal;
    }

    //delete SecurityUserRole
    private boolean deleteSecurityUserRole(long id_subuser) {
        // Rejects non-positive ids; otherwise it removes every role row of the user and returns
        // the Execute result.
        boolean retVal = false;
        if(id_subuser > 0)
        {
            DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
            if (dbpack!=null) 
            {
                retVal = Context.database.Execute(dbpack, "DELETE FROM securityuserroles WHERE id_user=?", id_subuser);
                dbpack.Delete();
            }
        }
        return retVal;
    }
    
    /**
     * Gets the parent's sub-users through Context.securitySubUser and deletes each with the same
     * three steps as DeleteSubUser. Unlike DeleteSubUser, it keeps going after a failed step and
     * ANDs the results, so one failure makes the result false while the other users are still
     * processed. A null list gives false, and an empty list gives true.
     */
    public boolean DeleteAllSubUsers(long id_parentuser)
    {
        boolean retVal = false;
        
        //for all subusers do the overall deletion
        List<SecuritySubUser> subUserList;
        subUserList = Context.securitySubUser.GetSubUserList(id_parentuser);
        if(null == subUserList)
        {
            return retVal;
        }
        boolean allDeleted = true;
        for(SecuritySubUser tmpUser : subUserList)
        {
            long id_subuser = tmpUser.getId_user();
            // Entries with a non-positive id are skipped and do not affect the result.
            if(id_subuser > 0)
            {
                //delete securityUserRole
                allDeleted &= deleteSecurityUserRole(id_subuser);

                //delete securityParentUser
                allDeleted &= deleteSubUserSecurityParentUser(id_subuser);

                //delete SubUser
                allDeleted &= deleteUser(id_subuser);
            }
        }
        retVal = allDeleted;
        return retVal;
    }
    
    //delete SecurityUserRoles for a parent
    private boolean deleteParentUserSecurityParentUser(long id_parentuser) {
        boolean retVal = false;
        DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
        if (dbpack!=null) 
        {
            retVal = Context.database.Execute(dbpack, "DELETE FROM securityuserrole WHERE id_parentuser=?", id_parentuser);
            dbpack.Delete();
        }
        return retVal;
    }
    
    /**
     * Updates the sub-user's display name and email, and swaps its role id_oldsecurityrole for the
     * first entry of its role list. A null sub-user returns true with nothing changed, and a
     * missing write package returns false. The role list must hold at least one role, since get(0)
     * on an empty list throws.
     */
    public boolean UpdateSubUser(SecuritySubUser subuser, long id_oldsecurityrole)
    {
        boolean retVal = true;
        
        if(null != subuser)
        {
            //Get a database package
            DatabasePackage dbpack = Context.database.CreatePackage(ServerType.WRITE);
            retVal = (dbpack!=null);
            if (dbpack!=null) 
            {
                String userSQL = ""; 
                userSQL += "UPDATE users";
                userSQL += "   SET displayname = ?, email = ?";
                userSQL += "   WHERE id_user = ?";
                /* Execute update */
                retVal = Context.database.Execute(dbpack, userSQL, 
                                         subuser.getDisplayName(), 
                                         subuser.getEmail(), 
                                         subuser.getId_user());
                
                //Get the Rolelist of subuser and only update the first one... 
                String userRoleSQL = ""; 
                // The role update runs even when the user update failed; the &= makes the result
                // true only when both statements succeed.
                userRoleSQL += "UPDATE securityuserroles";
                userRoleSQL += "   SET id_securityrole = ?";
                // Matching both the user and the old role id limits the change to that one role
                // row; if the user does not hold id_oldsecurityrole, no row is touched.
                userRoleSQL += "   WHERE id_user = ? AND id_securityrole = ?";
                /* Execute update */
                retVal &= Context.database.Execute(dbpack, userRoleSQL, 
                                         subuser.getRoleList().get(0).getSecurityRoleId(), 
                                         subuser.getId_user(),
                                         id_oldsecurityrole);

                //cleanup
                dbpack.Delete();
            }
        }

        return retVal;
    }
    
    /**
     * Loads one sub-user with its parent id and roles through an inner join of the users, link,
     * role and role-type rows, which yields one row per role. A user with no link row or no role
     * yields no rows, so null is returned; the same happens when no read package is available.
     */
    public SecuritySubUser GetSecuritySubUser(long id_subuser)
    {
        SecuritySubUser retSubUser = null;
        
        HashMap<Long, SecuritySubUser> mapSubUser = new HashMap<Long, SecuritySubUser>();
       
        DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
        if (dbpack!=null) 
        {
            String sql = "";
            sql += "SELECT users.displayname, users.email, users.id_user, users.id_domain, ";
            sql += "users.name, users.state, securityuserparent.id_parentuser, ";
            sql += "securityuserroles.id_securityrole, securityroletype.name as rolename ";
            sql += "FROM users, securityuserparent, securityuserroles, securityroletype ";
            sql += "WHERE users.id_user = securityuserparent.id_user ";
            sql += "AND securityuserparent.id_user = securityuserroles.id_user ";
            sql += "AND securityuserroles.id_securityrole = securityroletype.id_securityrole ";
            sql += "AND users.id_user = ? ";          

            Context.database.ExecuteQuery(dbpack, sql, id_subuser);
            try {
                while(dbpack.rs.next())
                {
                    SecuritySubUser tmpSubUser = null;
                    long id_user = dbpack.rs.getLong("id_user");
                    // Example: a user with roles 2 and 5 produces two rows. The first row builds
                    // the object with a one-role list, and the second finds it in the map and
                    // appends role 5, leaving one object with two roles.
                    if(mapSubUser.containsKey(id_user))
                    {
                        //We have seen this user add the role to the role list
                        tmpSubUser = mapSubUser.get(id_user);
                        List<SecurityRole> roleList = tmpSubUser.getRoleList();
                        SecurityRole tmpRole = new SecurityRole();
                        tmpRole.setName(dbpack.rs.getString("rolename"));
                        tmpRole.setSecurityRoleId(dbpack.rs.getLong("id_securityRole"));
                        roleList.add(tmpRole);
                        tmpSubUser.setRoleList(roleList);
                        
                        //refresh the mapSubuser
                        mapSubUser.put(id_user, tmpSubUser);
                    }
                    else
                    {
                        // On the first row for this id, the user, state and parent fields are
                        // copied once; later rows for the same id only add roles.
                        tmpSubUser = new SecuritySubUser();
                        tmpSubUser.setName(dbpack.rs.getString("name"));
                        tmpSubUser.setEmail(dbpack.rs.getString("email"));
                        tmpSubUser.setId_domain(dbpack.rs.getLong("id_domain"));
                        tmpSubUser.setState(dbpack.rs.getString("state"));
                        tmpSubUser.setId_parentUser(dbpack.rs.getLong("id_parentuser"));
                        tmpSubUser.setId_user(id_user);
                        tmpSubUser.setDisplayName(dbpack.rs.getString("displayname"));

                        List<SecurityRole> roleList = new ArrayList<SecurityRole>();
                        SecurityRole tmpRole = new SecurityRole();
                        tmpRole.setName(dbpack.rs.getString("rolename"));
                        tmpRole.setSecurityRoleId(dbpack.rs.getLong("id_securityRole"));
                        roleList.add(tmpRole);
                        tmpSubUser.setRoleList(roleList);

                        //Add the subuser to mapusers
                        mapSubUser.put(id_user, tmpSubUser);
                    }
                    
                    //the requested subuser is the one returned
                    retSubUser = mapSubUser.get(id_subuser);
                }
            } catch (SQLException ex){
                ex.printStackTrace();
            }
            dbpack.Delete();
        }
        
        return retSubUser;
    }

    /**
     * Reads every users row whose id appears in a link row under id_parentuser and keys them by
     * id_user in a map. It then passes the map to roleAPI.GetSecurityRoleMapForAllUsers and copies
     * the map's values into a list. The list order follows HashMap iteration and is unspecified;
     * null comes back only when no read package is available, and a parent with no sub-users gives
     * an empty list.
     */
    public List<SecuritySubUser> GetSubUserList(long id_parentuser)
    {
        List<SecuritySubUser> retSubUserList = null;
        HashMap<Long, SecuritySubUser> subUserMap = new HashMap<Long, SecuritySubUser>();
        
        //get the list of subusers and display its roles for parent user
        DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
        if (dbpack!=null) 
        {
            String sql = "";
            sql += "SELECT * FROM users ";
            sql += "WHERE users.id_user IN ";
            sql += "(SELECT securityuserparent.id_user FROM securityuserparent where securityuserparent.id_parentuser = ?);";

            Context.database.ExecuteQuery(dbpack, sql, id_parentuser);
            try {
                while(dbpack.rs.next()) {
                    SecuritySubUser tmpSubUser = new SecuritySubUser();
                    long id_user = dbpack.rs.getLong("id_user");
                    tmpSubUser = new SecuritySubUser();
                    tmpSubUser.setDisplayName(dbpack.rs.getString("displayname"));
                    tmpSubUser.setName(dbpack.rs.getString("name"));
                    tmpSubUser.setEmail(dbpack.rs.getString("email"));
                    // The parent id comes from the argument rather than the row, since the query
                    // selects only users columns.
                    tmpSubUser.setId_parentUser(id_parentuser);
                    tmpSubUser.setId_user(id_user);
                    subUserMap.put(id_user, tmpSubUser);
                }
            } catch (SQLException ex){
                ex.printStackTrace();
            }
            dbpack.Delete();
            
            //get the list of subusers and display its role
            roleAPI.GetSecurityRoleMapForAllUsers(subUserMap);
            
            //Return the list
            retSubUserList = new ArrayList<SecuritySubUser>(subUserMap.values());

        }
        return retSubUserList;
    }
    
    //checks whether the user is a parent user
    public boolean isParent(long id_user)
    {
        // A user counts as a parent when it has no link row; with a row, the stored parent differs
        // from the user and the result is false. Without a read package the value stays -1 and the
        // result is false; for example, user 3 with no row gives true, while user 9 linked to 3
        // gives false.
        long id_parentUser = -1;
        
        DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
        if (dbpack!=null) 
        {
          String sql = "";
          sql += "SELECT * ";
          sql += "   FROM securityuserparent ";
          sql += "   WHERE id_user = ? ";          

          Context.database.ExecuteQuery(dbpack, sql, id_user);

          try {
            if(dbpack.rs.next()){
              id_parentUser = dbpack.rs.getLong("id_parentuser");
            }
            else
            {
                //no parent entry, so this user is a parent
                id_parentUser = id_user;
            }

          } catch (SQLException ex){
              ex.printStackTrace();
          }
          dbpack.Delete();
        }
        
        //return false if parentUser != id_user
        return id_user == id_parentUser;
    }
    
    /**
     * Reads the user's role rows and compares only the first returned row's role id with 1. A user
     * with no roles, or no read package, leaves 0 and gives false; with several roles, the answer
     * depends on which row the database returns first.
     */
    public boolean isAdmin(long id_parentUser)
    {
        long id_securityrole = 0;
        
        DatabasePackage dbpack = Context.database.CreatePackage(ServerType.READ);
        if (dbpack!=null) 
        {
            String sql = "";
            sql += "SELECT * ";
            sql += "   FROM securityuserroles ";
            sql += "   WHERE id_user = ? ";          

            Context.database.ExecuteQuery(dbpack, sql, id_parentUser);

            try {
                if(dbpack.rs.next()){
                    id_securityrole = dbpack.rs.getLong("id_securityrole");
                }

            } catch (SQLException ex){
                ex.printStackTrace();
            }
            dbpack.Delete();
        }
        
        if(1 == id_securityrole)
        {
            return true;
        }
        else
            return false;
    }
}
