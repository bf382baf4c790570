/*
 * Manages user accounts and domains stored in SQL tables reached through Context.database:
 * creating, finding, authenticating and deleting users, reading and updating their profile,
 * contact and state columns, and counting users for reports. Each method that touches the database
 * opens its own package from Context.database, READ for lookups and WRITE for changes, runs its
 * statements on it, and calls Delete on it before returning. Failures come back as sentinel values
 * rather than exceptions: -1 for a missing id, false, an empty string, an empty list, or an empty
 * or null JSON object. Domain lookups by name in the authentication path go through GetDomainInfo,
 * which caches found domains in domainMap. User creation and login build on FindDomain, FindUser
 * and Exists.
 */
package com.garvarex.cloud.accounts;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.User;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Accounts {

	static Context context = null;
	
	/**
	 * Turned on by Init, together with defaultdomain.
	 */
	boolean usedefaultdomain;
	/**
	 * Filled by Init from the dictionary node "domain/default".
	 */
	String defaultdomain;
	
	/**
	 * Cache of Domain records keyed by domain name, filled only by GetDomainInfo and only with
	 * domains whose id was found. Every access synchronizes on the map itself because HashMap is
	 * not thread-safe. Nothing in this class removes entries, so a cached domain keeps its flags
	 * for the life of this object.
	 */
	HashMap<String, Domain> domainMap = new HashMap<String,Domain>();
	
	public Accounts()
	{
	}

	/**
	 * Reads the default domain name from the shared Context.dictionary, so it must run before
	 * anything reads defaultdomain.
	 */
	public void Init()
	{
		usedefaultdomain = true;
		defaultdomain = Context.dictionary.GetNode("domain/default");
	}

	/**
	 * Only logs the call; it releases no packages and leaves domainMap as it is.
	 */
	public void Destroy()
	{
		System.out.println("Accounts::Destroy");
	}

	/**
	 * Inserts a user into an existing domain, using username as both the login name and the
	 * initial display name and storing the MD5 of the password, then adds an empty contact row for
	 * the new id. Returns the generated id_user, or -1 when no package could be made, the domain
	 * is unknown, the name is already taken in that domain, or the insert fails. Example: with
	 * domain d found and bob absent, CreateUser("d","bob","pw") inserts (id_d, bob, MD5(pw), bob,
	 * NOW()) and returns the new key.
	 */
	public long CreateUser(String domain, String username, String password)
	{
		long retval = -1;
		long id_user = -1;
		long id_domain = -1;

		// The write package is created before the domain and duplicate checks, so each early
		// return below must call Delete on it first.
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			// FindDomain and Exists each open their own read packages, and Exists resolves the
			// domain a second time through GetDomainInfo.
			id_domain = FindDomain(domain);
			if (id_domain < 0)
			{
				dbpack.Delete();
				return retval;
			}

			if (Exists(domain, username))
			{
				dbpack.Delete();
				return retval;
			}

			String sql = "";
			sql += "INSERT INTO users (id_domain, name, password, displayname, time_created) ";
			sql += "   VALUES(?, ?, MD5(?), ?, NOW()) ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				dbpack.stmt.setLong(1, id_domain);
				dbpack.stmt.setString(2, username);
				dbpack.stmt.setString(3, password);
				dbpack.stmt.setString(4, username);
				dbpack.stmt.executeUpdate();
				dbpack.rs = dbpack.stmt.getGeneratedKeys();
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getInt(1);
				}

				// CreateContactInformation uses its own write package, not this statement's. If no
				// key came back, it runs with id_user still at -1.
				CreateContactInformation(id_user);
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		// An SQLException in the try leaves id_user at -1, and that is what the caller receives.
		retval = id_user;

		return retval;
	}

	/**
	 * Deletes the user's rows from directory, inventory, mailmailbox and privilegesuser before the
	 * users row, all on one write package. Only the result of the final users delete decides the
	 * return value, so a failed earlier delete is not reported.
	 */
	public boolean DeleteUser(long id_user)
	{
		boolean retval = false;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			Context.database.Execute(dbpack, "DELETE FROM directory WHERE id_user=?", new Long(id_user) );
			Context.database.Execute(dbpack, "DELETE FROM inventory WHERE id_user=?", new Long(id_user) );
			Context.database.Execute(dbpack, "DELETE FROM mailmailbox WHERE id_user=?", new Long(id_user) );
			Context.database.Execute(dbpack, "DELETE FROM privilegesuser WHERE id_user=?", new Long(id_user) );
			retval = Context.database.Execute(dbpack, "DELETE FROM users WHERE id_user=?", new Long(id_user) );
			
			dbpack.Delete();
		}
		return retval;
	}
	
	
	
	/**
	 * Follows the same flow as CreateUser but also stores email in the new row. Returns the new
	 * id_user, or -1 in the same failure cases.
	 */
	public long CreateNewUser(String domain, String username, String password, String email)
	{
		long retval = -1;
		long id_user = -1;
		long id_domain = -1;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			id_domain = FindDomain(domain);
			if (id_domain < 0)
			{
				dbpack.Delete();
				return retval;
			}

			if (Exists(domain, username))
			{
				dbpack.Delete();
				return retval;
			}

			String sql = "";
			sql += "INSERT INTO users (id_domain, name, password, displayname, time_created, email) ";
			sql += "   VALUES(?, ?, MD5(?), ?, NOW(), ?) ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				dbpack.stmt.setLong(1, id_domain);
				dbpack.stmt.setString(2, username);
				dbpack.stmt.setString(3, password);
				dbpack.stmt.setString(4, username);
				dbpack.stmt.setString(5, email);
				dbpack.stmt.executeUpdate();
				dbpack.rs = dbpack.stmt.getGeneratedKeys();
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getInt(1);
				}

				CreateContactInformation(id_user);
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}
		retval = id_user;

		return retval;
	}

	
	/**
	 * Creates a user whose login name, email and display name are all the given email, and records
	 * the given state string. Unlike CreateUser, the domain and duplicate checks run before any
	 * write package exists, so its early returns need no cleanup. After the insert it adds a
	 * contact row and calls Context.securitySubUser.createSecurityParentUser, passing id_user as
	 * both arguments.
	 */
	public long CreateUserByEmail(String domain, String email, String password, String state)
	{
		long retval = -1;
		long id_user = -1;
		long id_domain = -1;

		id_domain = FindDomain(domain);
		if (id_domain < 0)
			return retval;

		// FindUserByEmail filters only on email, so an address already used in any domain blocks
		// creation here.
		if (ExistsEmail(email))
			return retval;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql = "";
			sql += "INSERT INTO users (id_domain, name, password, email, displayname, time_created, state) ";
			sql += "   VALUES(?, ?, MD5(?), ?, ?, NOW(), ?) ";
			
			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				dbpack.stmt.setLong(1, id_domain);
				dbpack.stmt.setString(2, email);
				dbpack.stmt.setString(3, password);
				dbpack.stmt.setString(4, email);
				dbpack.stmt.setString(5, email);
				dbpack.stmt.setString(6, state);
				dbpack.stmt.executeUpdate();
				dbpack.rs = dbpack.stmt.getGeneratedKeys();
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getInt(1);
				}
				// The result set, statement and connection are closed here, before
				// CreateContactInformation and createSecurityParentUser run on their own packages.
				dbpack.rs.close();

				dbpack.stmt.close();
				dbpack.connection.close();
				
				CreateContactInformation(id_user);
				
				Context.securitySubUser.createSecurityParentUser(id_user, id_user);
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		retval = id_user;

		return retval;
	}
	
	/**
	 * Discover the domain id if available, otherwise return -1
	 * @param domain
	 * @return 
	 */
	public long FindDomain(String domain)
	{
		// Queries the domains table on every call and never consults the domainMap cache used by
		// GetDomainInfo. The id is read with getInt, and the result stays -1 when no row matches
		// or the query fails.
		long retval = -1;
		long id_domain = -1;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT id_domain FROM domains WHERE name=? ";
			Context.database.ExecuteQuery(dbpack, sql, domain);

			try
			{
				if(dbpack.rs.next())
				{
					id_domain = dbpack.rs.getInt("id_domain");
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		retval = id_domain;

		return retval;
	}
	
	/**
	 * The result defaults to true, so an unknown domain id, a missing package or a query error are
	 * all treated as requiring a password.
	 */
	public boolean DomainRequiresPassword(long id_domain)
	{
		boolean retval = true;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT requirepassword FROM domains WHERE id_domain=? ";
			Context.database.ExecuteQuery(dbpack, sql, new Long(id_domain));

			try
			{
				if(dbpack.rs.next())
				{
					retval = dbpack.rs.getBoolean("requirepassword");
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		return retval;
	}
	
	/**
	 * The result defaults to true, as in DomainRequiresPassword, so an unknown id or a failed
	 * query reports auto-registration as on.
	 */
	public boolean DomainAutoRegister(long id_domain)
	{
		boolean retval = true;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT autoregister ";
			sql += "   FROM domains ";
			sql += "   WHERE id_domain=? ";

			Context.database.ExecuteQuery(dbpack, sql, new Long(id_domain));

			try
			{
				if(dbpack.rs.next())
				{
					retval = dbpack.rs.getBoolean("autoregister");
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		return retval;
	}
	
	/**
	 * Snapshot of one domains row, built by GetDomainInfo. A domainId of -1 marks a name that was
	 * not found; such objects are returned to the caller but never cached.
	 */
	public class Domain
	{
		long domainId;
		boolean requiredPass;
		boolean autoRegister;
		public long getDomainId() {
			return domainId;
		}
		public void setDomainId(long id_domain) {
			this.domainId = id_domain;
		}
		public boolean isRequiredPass() {
			return requiredPass;
		}
		public void setRequiredPass(boolean requiredPass) {
			this.requiredPass = requiredPass;
		}
		public boolean isAutoRegister() {
			return autoRegister;
		}
		public void setAutoRegister(boolean autoRegister) {
			this.autoRegister = autoRegister;
		}
	}
	
	/**
	 * Returns the cached Domain for the name, or loads it from the domains table when it is not
	 * cached. The lock is held only around the map get and put, not around the query, so two
	 * threads that miss at the same time may both query, and the later put replaces the earlier
	 * object with an equal one. An unknown name yields a fresh Domain with id -1 and both flags
	 * false, and it is queried again on every call.
	 */
	public Domain GetDomainInfo(String domainName)
	{
		Domain domain = null;
		
		synchronized(domainMap)
		{
			domain = domainMap.get(domainName);
		}
		
		if(domain == null)
		{
			domain = new Domain();
			domain.setDomainId(-1);
			
			zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
			if (dbpack != null)
			{
				String sql = "SELECT id_domain, requirepassword, autoregister FROM domains WHERE name=? ";
				Context.database.ExecuteQuery(dbpack, sql, domainName);

				try
				{
					if(dbpack.rs.next())
					{
						domain.setDomainId(dbpack.rs.getLong("id_domain"));
						domain.setAutoRegister(dbpack.rs.getBoolean("autoregister"));
						domain.setRequiredPass(dbpack.rs.getBoolean("requirepassword"));
					}
				}
				catch (SQLException e)
				{
				}

				dbpack.Delete();
			}
			// Only found domains are cached, so a domain added to the table later is picked up the
			// next time it is asked for.
			if(domain.getDomainId() >= 0)
			{
				synchronized(domainMap)
				{
					domainMap.put(domainName, domain);
				}
			}
		}
		
		return domain;
	}

	/**
	 * Discover the id_user of the username/password pair provided
	 * @param username
	 * @param password
	 * @return 
	 */
	public long Find(String username, String password)
	{
		// Matches name and MD5 password in every domain and returns the id of the first matching
		// row. If the same name and password exist in two domains, whichever row the database
		// returns first wins. Unlike most lookups here, it checks the boolean result of
		// ExecuteQuery before reading rs.
		long retval = -1;
		long id_user = -1;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT id_user ";
			sql += "   FROM users ";
			sql += "   WHERE name=? AND password=MD5(?) ";

			try
			{
				if(Context.database.ExecuteQuery(dbpack, sql, username, password))
				{
					if(dbpack.rs.next())
					{
						id_user = dbpack.rs.getInt("id_user");
					}
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		retval = id_user;

		return retval;
	}

	public List<User> getAllUsers()
	{
		List<User> users = new ArrayList<User>();
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT id_user, email ");
			sb.append("FROM users WHERE id_domain != 3 ");
			sb.append("ORDER BY SUBSTRING_INDEX(email, '@', -1), email");
			sb.append(";");
		
			String query = sb.toString();
			
			try 
			{
				dbpack.stmt = dbpack.connection.prepareStatement(query);
				dbpack.rs = dbpack.stmt.executeQuery();
				while (dbpack.rs.next())
				{
					User user = new User();
					user.setId_user(dbpack.rs.getInt("id_user"));
					user.setEmail(dbpack.rs.getString("email"));
					users.add(user);
				}
			} 
			catch (SQLException e) 
			{
			}
			
			dbpack.Delete();
		}
		return users;
	}
	
	/**
	 * Uses the same columns and order as getAllUsers, but also leaves out id_domain 5 and any user
	 * listed in securityuserparent with a parent other than themself. Users with no
	 * securityuserparent row, or with one that points to themselves, are kept. GROUP BY keeps one
	 * row per id_user.
	 */
	public List<User> getAllParentUsers()
	{
		List<User> users = new ArrayList<User>();
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT users.id_user, users.email ";
			sql += "FROM users ";
			sql += "WHERE users.id_domain != 3 AND users.id_domain != 5 ";
			sql += "AND users.id_user NOT IN ";
			sql += "(SELECT securityuserparent.id_user FROM securityuserparent WHERE securityuserparent.id_user != securityuserparent.id_parentuser) ";
			sql += "GROUP BY users.id_user ";
			sql += "ORDER BY SUBSTRING_INDEX(users.email, '@', -1), users.email";
			
			Context.database.ExecuteQuery(dbpack, sql);
			
			try
			{
				while(dbpack.rs.next())
				{
					User user = new User();
					user.setId_user(dbpack.rs.getInt("id_user"));
					user.setEmail(dbpack.rs.getString("email"));
					users.add(user);
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			
			dbpack.Delete();
		}
		return users;
	}
	
	/**
	 * Calls the stored procedure Accounts_GetAllNormalUsers and copies each row's id_user, email,
	 * id_parentuser and email_parent straight into the public User fields. A result set without
	 * those columns raises SQLException, and the list then ends at the rows already read.
	 */
	public List<User> getAllNormalUsers()
	{
		List<User> users = new LinkedList<User>();
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "CALL Accounts_GetAllNormalUsers()";
			Context.database.ExecuteQuery(dbpack, sql);
			
			try 
			{
				while (dbpack.rs.next())
				{
					User user = new User();
					user.id_user = dbpack.rs.getLong("id_user");
					user.email = dbpack.rs.getString("email");
					user.id_parentuser = dbpack.rs.getLong("id_parentuser");
					user.parent_email = dbpack.rs.getString("email_parent");
					users.add(user);
				}
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			
			dbpack.Delete();
		}
		return users;
	}
	
	
	/* Reporting */
	public long getTotalUsers()
	{
		// Counts users whose id_domain is neither 3 nor 5. The count stays 0 when no package is
		// made or the query fails.
		long retval = 0;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT COUNT(id_user) AS value FROM users WHERE ((id_domain != 3) AND (id_domain != 5))";
			
			Context.database.ExecuteQuery(dbpack, sql);
			
			try 
			{
				if (dbpack.rs.next())
				{
					retval = dbpack.rs.getLong("value");
				}
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			
			dbpack.Delete();
		}
		return retval;
	}
	
	/**
	 * Counts distinct users outside id_domain 3 and 5 that are either a parent in
	 * securityuserparent or have no row there as id_user. The inner join of users with
	 * securityuserparent repeats each user once per securityuserparent row, so GROUP BY collapses
	 * the repeats and the outer COUNT counts the grouped ids. Example: with users 7, 8 and 9 and
	 * the single row (9, 8), user 7 is counted because it has no row, 8 is counted because it is a
	 * parent, and 9 is left out, giving 2. With an empty securityuserparent table the join yields
	 * no rows, so the count is 0.
	 */
	public long getTotalPrimaryUsers()
	{
		long retval = 0;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT COUNT(*) AS value FROM ";
			       sql += "(  SELECT users.id_user FROM users, securityuserparent ";
			       sql += "  WHERE ((id_domain != 3) AND (id_domain != 5)) ";
			       sql += "AND (";
			       sql += "(users.id_user = securityuserparent.id_parentuser) ";
			       sql += "  OR (users.id_user NOT IN (SELECT id_user FROM securityuserparent))";
			       sql += ") GROUP BY users.id_user) AS userlist";
			
			Context.database.ExecuteQuery(dbpack, sql);
			
			try 
			{
				if (dbpack.rs.next())
				{
					retval = dbpack.rs.getLong("value");
				}
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			
			dbpack.Delete();
		}
		return retval;
	}
	
	/**
	 * Counts securityuserparent rows whose user exists in users and whose parent differs from that
	 * user. Unlike the other totals it applies no id_domain filter, and a user with several such
	 * rows is counted once per row.
	 */
	public long getTotalSubAccountUsers()
	{
		long retval = 0;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "select COUNT(*) AS value from users, securityuserparent where ((users.id_user = securityuserparent.id_user) and (securityuserparent.id_user != securityuserparent.id_parentuser))";
			
			Context.database.ExecuteQuery(dbpack, sql);
			
			try 
			{
				if (dbpack.rs.next())
				{
					retval = dbpack.rs.getLong("value");
				}
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			
			dbpack.Delete();
		}
		return retval;
	}
	
	/* Reporting End */
	
	/**
	 * Discover the id_user of the domain/username pair provided
	 * @param domain
	 * @param username
	 * @return 
	 */
	public long FindUser(String domain, String username)
	{
		// Resolves the domain through the GetDomainInfo cache rather than FindDomain, then looks
		// up the name within that domain. Returns -1 for an unknown domain or an unknown name.
		long retval = -1;
		long id_domain = -1;
		long id_user = -1;

		Domain domainInfo = GetDomainInfo(domain);
		if(domainInfo != null)
		{
			id_domain = domainInfo.domainId;
		}
		
		if (id_domain < 0)
			return retval;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT id_user ";
			sql += "   FROM users ";
			sql += "   WHERE id_domain=? AND name=? ";

			Context.database.ExecuteQuery(dbpack, sql, new Long(id_domain), username);

			try
			{
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getLong("id_user");
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		retval = id_user;

		return retval;
	}
	
	/**
	 * Discover the id_user of the domain id/username pair provided
	 * @param id_domain
	 * @param username
	 * @return 
	 */
	public long FindUser(long id_domain, String username)
	{
		// Skips the query entirely for a negative domain id; otherwise it runs the same lookup as
		// the name-based overload.
		long retval = -1;
		long id_user = -1;

		if (id_domain < 0)
			return retval;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT id_user ";
			sql += "   FROM users ";
			sql += "   WHERE id_domain=? AND name=? ";

			Context.database.ExecuteQuery(dbpack, sql, new Long(id_domain), username);
			try
			{
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getLong("id_user");
				}
			}
			catch (SQLException e)
			{
			}
			dbpack.Delete();
		}
		retval = id_user;
		return retval;
	}
	
	/**
	 * Matches on the email column alone, across every domain, and returns the first row's id or
	 * -1.
	 */
	public long FindUserByEmail(String email)
	{
		long retval = -1;
		long id_user = -1;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT id_user ";
			sql += "   FROM users ";
			sql += "   WHERE email=? ";

			Context.database.ExecuteQuery(dbpack, sql, email);
			try
			{
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getLong("id_user");
				}
			}
			catch (SQLException e)
			{
			}
			dbpack.Delete();
		}
		retval = id_user;
		return retval;
	}
	
	/**
	 * Returns the given id when a users row with that id exists, and -1 otherwise. verifyUser
	 * relies on this as an existence test.
	 */
	public long FindUserById(long id_usr)
	{
		long retval = -1;
		long id_user = -1;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT id_user ";
			sql += "   FROM users ";
			sql += "   WHERE id_user = ? ";

			Context.database.ExecuteQuery(dbpack, sql, id_usr);
			try
			{
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getLong("id_user");
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			dbpack.Delete();
		}
		retval = id_user;
		return retval;
	}
	
	/**
	 * Looks up a user whose name column equals hardwareId, in any domain. It prepares the
	 * statement directly on the package's connection.
	 */
	public long FindUserByMacAddress(String hardwareId)
	{
		long retval = -1;
		long id_user = -1;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT id_user ";
			sql += "   FROM users ";
			sql += "   WHERE name = ? ";

			try
      			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
		                dbpack.stmt.setString(1, hardwareId);
				dbpack.rs = dbpack.stmt.executeQuery();
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getLong("id_user");
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			dbpack.Delete();
		}
		retval = id_user;
		return retval;
	}
	
	
	/**
	 * Returns the id_user of the first inventory row whose identifier matches, or -1. Unlike
	 * FindUserByMacAddress, it reads inventory rather than users.
	 */
	public long FindOwnerIDByMacAddress(String identifier)
	{
		long retval = -1;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "select id_user from inventory where identifier=?";
			Context.database.ExecuteQuery(dbpack, sql, identifier);

			try
			{
				if(dbpack.rs.next())
				{
					retval = dbpack.rs.getLong("id_user");
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			dbpack.Delete();
		}
		return retval;
	}
	
	
	
	/**
	 * Returns the user's name only when that user's id_domain is 3. A user in any other domain, an
	 * unknown id or a failed query gives an empty string.
	 */
	public String GetHardwareId( long id_user )
	{
		String retval = "";
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT name ";
			sql += "   FROM users ";
			sql += "   WHERE id_user=? AND id_domain = ?";

			Context.database.ExecuteQuery(dbpack, sql, new Long(id_user), new Integer(3));

			try
			{
				if(dbpack.rs.next())
				{
					retval = dbpack.rs.getString("name");
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		return retval;
	}
	
	
	/**
	 * Returns the email in lower case. A missing row gives an empty string, while a row whose
	 * email column is NULL gives null, which is why the null check comes before toLowerCase.
	 */
	public String GetEmail( long id_user )
	{
		String retval = "";
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "SELECT email ";
			sql += "   FROM users ";
			sql += "   WHERE id_user=?";

			Context.database.ExecuteQuery(dbpack, sql, new Long(id_user));

			try
			{
				if(dbpack.rs.next())
				{
					retval = dbpack.rs.getString("email");
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}
		
		if( retval != null )
			retval = retval.toLowerCase();
		return retval;
	}
	
	/**
	 * Checks a login within a named domain and returns the id_user, -1 for an unknown domain, an
	 * unknown user or a wrong password, or -2 when the user holds the locked privilege. When the
	 * domain has autoregister on, an unknown name is first created with the given password through
	 * CreateUser, so the lookup below then finds it. When requirepassword is off, only the domain
	 * and name are matched and the password is ignored.
	 */
	public long AuthenticateUser(String domain, String username, String password)
	{
		long retval = -1;
		long id_domain = -1;
		long id_user = -1;

		Domain domainInfo = GetDomainInfo(domain);
		id_domain = domainInfo.getDomainId();
		if (id_domain < 0)
			return retval;

		if(domainInfo.isAutoRegister())
		{
			long userID = FindUser(domain, username);
			if(userID < 0)
			{	//No user found, create one
				// The return value of CreateUser is not checked. If creation fails, the SELECT
				// below finds nothing and the result stays -1.
				CreateUser(domain, username, password);
			}
		}
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			if(domainInfo.isRequiredPass())
			{
				sql = "";
				sql += "SELECT id_user ";
				sql += "   FROM users ";
				sql += "   WHERE id_domain=? AND name=? AND password=MD5(?) ";

				Context.database.ExecuteQuery(dbpack, sql, new Long(id_domain), username, password);

				try
				{
					if(dbpack.rs.next())
					{
						id_user = dbpack.rs.getInt("id_user");
					}
				}
				catch (SQLException e)
				{
				}
			}
			else
			{
				sql = "";
				sql += "SELECT id_user ";
				sql += "   FROM users ";
				sql += "   WHERE id_domain=? AND name=? ";

				Context.database.ExecuteQuery(dbpack, sql, new Long(id_domain), username);

				try
				{
					if(dbpack.rs.next())
					{
						id_user = dbpack.rs.getInt("id_user");
					}
				}
				catch (SQLException e)
				{
				}
			}
			dbpack.Delete();
		}
		
		// Privileges are fetched for each call. A locked user gets -2, so callers can tell a valid
		// but forbidden login apart from a failed one.
		if(id_user > 0)
		{
			Privileges privs = new Privileges();
			privs.FetchPrivileges(id_user);
		
			if(privs.HasPrivilege("locked") )
				id_user = -2; //Forbidden
		}

		retval = id_user;

		return retval;
	}
	
	/**
	 * Matches email and MD5 password in any domain, without the autoregister or requirepassword
	 * handling of AuthenticateUser. It then applies the same locked check, which gives -2.
	 */
	public long AuthenticateUserByEmail(String email, String password)
	{
		long retval = -1;
		long id_user = -1;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT id_user ";
			sql += "   FROM users ";
			sql += "   WHERE email=? AND password=MD5(?) ";

			Context.database.ExecuteQuery(dbpack, sql, email, password);

			try
			{
				if(dbpack.rs.next())
				{
					id_user = dbpack.rs.getInt("id_user");
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}
		
		if(id_user > 0)
		{
			Privileges privs = new Privileges();
			privs.FetchPrivileges(id_user);
		
			if(privs.HasPrivilege("locked") )
				id_user = -2; //Forbidden
		}

		retval = id_user;

		return retval;
	}
	
	/**
	 * Check to see if the username/domain pair exists in the DB
	 * @param domain
	 * @param username
	 * @return 
	 */
	public boolean Exists(String domain, String username)
	{
		// Returns true only for a positive id, so an unknown domain or name (-1) gives false.
		// CreateUser and CreateNewUser use this check to reject duplicate names within a domain.
		boolean retval = false;
		long id_user = -1;

		id_user = FindUser(domain, username);

		retval = (id_user > 0);

		return retval;
	}
	
	/**
	 * Applies the same positive-id test to FindUserByEmail, so it checks the email across every
	 * domain.
	 */
	public boolean ExistsEmail(String email)
	{
		boolean retval = false;
		long id_user = -1;

		id_user = FindUserByEmail(email);

		retval = (id_user > 0);

		return retval;
	}

	/**
	 * Returns the displayname column as stored, which may be empty. Unlike GetInformation, it does
	 * not fall back to the login name.
	 */
	public String GetUserDisplayName(long id_user)
	{

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		String displayName = "";
		if (dbpack != null)
		{
			String sql = "SELECT displayname FROM users WHERE id_user=? ";
			Context.database.ExecuteQuery(dbpack, sql, new Long(id_user));
			try
			{
				if (dbpack.rs.next())
					displayName = dbpack.rs.getString("displayname");
			}
			catch (SQLException e)
			{
			}
			dbpack.Delete();
		}
		return displayName;
	}

	/**
	 * Builds a JSON object with id_user, email, name and displayname for the user. A missing user
	 * or a failed query gives an empty object rather than null.
	 */
	public JSONObject GetInformation(long id_user)
	{
		JSONObject jsobj = new JSONObject();

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT id_user, email, name, displayname";
			sql += "   FROM users ";
			sql += "   WHERE id_user=? ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setLong(1, id_user);
				dbpack.rs = dbpack.stmt.executeQuery();
				if (dbpack.rs.next())
				{
					try
					{
						jsobj.put("id_user", dbpack.rs.getLong("id_user"));
						jsobj.put("email", dbpack.rs.getString("email"));
						jsobj.put("name", dbpack.rs.getString("name"));

						// An empty displayname is replaced by the login name. For example, a row
						// with displayname '' and name alice yields displayname alice.
						String sval = dbpack.rs.getString("displayname");
						if (sval.equals(""))
						{
							sval = dbpack.rs.getString("name");
						}
						jsobj.put("displayname", sval);
					}
					catch (JSONException e)
					{
					}
				}
			}
			catch (SQLException e)
			{
			}
			dbpack.Delete();
		}
		return jsobj;
	}

	/**
	 * Updates only displayname. It reads the current value, replaces it with params.displayname
	 * when that key is present, and writes the result back, so params without the key rewrite the
	 * stored value unchanged. Returns true when the UPDATE touched a row.
	 */
	public boolean SetInformation(long id_user, JSONObject params)
	{
		boolean retval = false;
		String displayname = "";

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT displayname ";
			sql += "   FROM users ";
			sql += "   WHERE id_user=? ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setLong(1, id_user);
				dbpack.rs = dbpack.stmt.executeQuery();
				if (dbpack.rs.next())
				{
					displayname = dbpack.rs.getString("displayname");
				}
				dbpack.stmt.close();
				dbpack.rs.close();
			}
			catch (SQLException e)
			{
			}

			try
			{
				// getString throws JSONException when the key is absent, and the empty catch then
				// keeps the value read from the table.
				displayname = params.getString("displayname");
			}
			catch (JSONException e)
			{
			}

			sql = "";
			sql += "UPDATE users ";
			sql += "   SET displayname=? ";
			sql += "   WHERE id_user=? ";
			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setString(1, displayname);
				dbpack.stmt.setLong(2, id_user);

				if (dbpack.stmt.executeUpdate() > 0)
					retval = true;
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}
		return retval;
	}

	/**
	 * Inserts a usercontactinfo row holding only id_user, so the other columns take their table
	 * defaults. All three create methods call it so that GetContactInformation and
	 * SetContactInformation have a row to read and update.
	 */
	public boolean CreateContactInformation(long id_user)
	{
		boolean retval = false;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql = "";
			sql = "";
			sql += "INSERT INTO usercontactinfo (id_user) ";
			sql += "   VALUES(?) ";

			retval = Context.database.Execute(dbpack, sql, new Long(id_user));

			dbpack.Delete();
		}
		return retval;
	}

	/**
	 * Returns null, not an empty object, when there is no contact row or the query fails.
	 * Otherwise it returns all ten columns, each read through zDatabase.OptString.
	 */
	public JSONObject GetContactInformation(long id_user)
	{
		JSONObject jsobj = null;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT firstname, lastname, company, phonenumber, address1, address2, city, state, zipcode, data ";
			sql += "   FROM usercontactinfo ";
			sql += "   WHERE id_user=? ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setLong(1, id_user);
				dbpack.rs = dbpack.stmt.executeQuery();
				if (dbpack.rs.next())
				{
					jsobj = new JSONObject();
					try
					{
						jsobj.put("firstname",		zDatabase.OptString(dbpack.rs, "firstname"));
						jsobj.put("lastname",		zDatabase.OptString(dbpack.rs, "lastname"));
						jsobj.put("company",		zDatabase.OptString(dbpack.rs, "company"));
						jsobj.put("phonenumber",	zDatabase.OptString(dbpack.rs, "phonenumber"));
						jsobj.put("address1",		zDatabase.OptString(dbpack.rs, "address1"));
						jsobj.put("address2",		zDatabase.OptString(dbpack.rs, "address2"));
						jsobj.put("city",			zDatabase.OptString(dbpack.rs, "city"));
						jsobj.put("state",			zDatabase.OptString(dbpack.rs, "state"));
						jsobj.put("zipcode",		zDatabase.OptString(dbpack.rs, "zipcode"));
						jsobj.put("data",			zDatabase.OptString(dbpack.rs, "data"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (SQLException e)
			{
			}
			dbpack.Delete();
		}
		return jsobj;
	}

	/**
	 * Merges params over the stored contact row. Each field starts as the stored value, or an
	 * empty string when there is no row, and optString replaces it only when params has that key;
	 * all ten columns are then written back. Example: a stored city of Lyon with params
	 * {"zipcode":"69001"} keeps Lyon and sets the new zipcode. The UPDATE never inserts, so
	 * without a usercontactinfo row it changes nothing and returns false.
	 */
	public boolean SetContactInformation(long id_user, JSONObject params)
	{
		boolean retval = false;

		String firstname = "";
		String lastname = "";
		String company = "";
		String phonenumber = "";
		String address1 = "";
		String address2 = "";
		String city = "";
		String state = "";
		String zipcode = "";
		String data = "";

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT firstname, lastname, company, phonenumber, address1, address2, city, state, zipcode, data ";
			sql += "   FROM usercontactinfo ";
			sql += "   WHERE id_user=? ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setLong(1, id_user);
				dbpack.rs = dbpack.stmt.executeQuery();
				if (dbpack.rs.next())
				{
					firstname = zDatabase.OptString(dbpack.rs, "firstname");
					lastname = zDatabase.OptString(dbpack.rs, "lastname");
					company = zDatabase.OptString(dbpack.rs, "company");
					phonenumber = zDatabase.OptString(dbpack.rs, "phonenumber");
					address1 = zDatabase.OptString(dbpack.rs, "address1");
					address2 = zDatabase.OptString(dbpack.rs, "address2");
					city = zDatabase.OptString(dbpack.rs, "city");
					state = zDatabase.OptString(dbpack.rs, "state");
					zipcode = zDatabase.OptString(dbpack.rs, "zipcode");
					data = zDatabase.OptString(dbpack.rs, "data");
				}
			}
			catch (SQLException e)
			{
			}

			firstname = params.optString("firstname",		firstname);
			lastname = params.optString("lastname",		lastname);
			company = params.optString("company",		company);
			phonenumber = params.optString("phonenumber",	phonenumber);
			address1 = params.optString("address1",		address1);
			address2 = params.optString("address2",		address2);
			city = params.optString("city",			city);
			state = params.optString("state",			state);
			zipcode = params.optString("zipcode",		zipcode);
			data = params.optString("data",			data);

			sql = "";
			sql += "UPDATE usercontactinfo ";
			sql += "   SET firstname=?, ";
			sql += "       lastname=?, ";
			sql += "       company=?, ";
			sql += "       phonenumber=?, ";
			sql += "       address1=?, ";
			sql += "       address2=?, ";
			sql += "       city=?, ";
			sql += "       state=?, ";
			sql += "       zipcode=?, ";
			sql += "       data=? ";
			sql += "   WHERE id_user=? ";

			try
			{
				// count walks placeholders 1 to 11 in the same order as the SET list and ends with
				// id_user in the WHERE clause. A new column must be added at the same position in
				// both places.
				int count = 1;

				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setString(count++, firstname);
				dbpack.stmt.setString(count++, lastname);
				dbpack.stmt.setString(count++, company);
				dbpack.stmt.setString(count++, phonenumber);
				dbpack.stmt.setString(count++, address1);
				dbpack.stmt.setString(count++, address2);
				dbpack.stmt.setString(count++, city);
				dbpack.stmt.setString(count++, state);
				dbpack.stmt.setString(count++, zipcode);
				dbpack.stmt.setString(count++, data);
				dbpack.stmt.setLong(count++, id_user);

				if (dbpack.stmt.executeUpdate() > 0)
					retval = true;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}

			dbpack.Delete();
		}

		return retval;
	}

	/**
	 * Stores the MD5 of the new password. Returns true only when a row with that id was updated.
	 */
	public boolean ChangePassword(long id_user, String password)
	{
		boolean retval = false;

		String sql = "";
		sql += "UPDATE users ";
		sql += "   SET password=MD5(?) ";
		sql += "   WHERE id_user=? ";

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setString(1, password);
				dbpack.stmt.setLong(2, id_user);
				if (dbpack.stmt.executeUpdate() > 0)
					retval = true;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			dbpack.Delete();
		}

		return retval;
	}

	/**
	 * Returns the state only when both email and password match, so a wrong password and an
	 * unknown email both give an empty string. A NULL state column gives null.
	 */
	public String GetStateByEmail(String email, String password)
	{
		String retval = "";
		String state = "";

		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql = "";
			sql += "SELECT state ";
			sql += "   FROM users ";
			sql += "   WHERE email=? AND password=MD5(?) ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setString(1, email);
				dbpack.stmt.setString(2, password);
				dbpack.rs = dbpack.stmt.executeQuery();
				if (dbpack.rs.next())
				{
					state = dbpack.rs.getString("state");
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		retval = state;

		return retval;
	}

	/**
	 * Writes the state string for the user. Returns true only when a row was updated.
	 */
	public boolean SetState(long id_user, String state)
	{
		boolean retval = false;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql = "";
			sql += "UPDATE users ";
			sql += "   SET state=? ";
			sql += "   WHERE id_user=? ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setString(1, state);
				dbpack.stmt.setLong(2, id_user);
				if (dbpack.stmt.executeUpdate() > 0)
				{
					retval = true;
				}
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}
		return retval;
	}


   /**
    * Adds a global_directory row named Default Directory for the user and returns the result of
    * Execute.
    */
   public boolean createDefaultDirectory(long id_user)
   {
      boolean retVal = false;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql = "INSERT INTO global_directory (id_user,directoryname,time_created) VALUES (?,?, NOW())";
         retVal = Context.database.Execute(dbpack, sql, new Long(id_user), "Default Directory");

			dbpack.Delete();
		}

      return retVal;
   }

   /**
    * Runs the same insert as createDefaultDirectory, with the directory name None.
    */
   public boolean createNoneDirectory(long id_user)
   {
      boolean retVal = false;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql = "INSERT INTO global_directory (id_user,directoryname,time_created) VALUES (?,?,NOW())";
         retVal = Context.database.Execute(dbpack, sql, new Long(id_user), "None");

			dbpack.Delete();
		}

      return retVal;
   }

      
   /**
    * Returns true when FindUserById finds the id. Because only ids above 0 count, id 0 gives false
    * even if such a row exists.
    */
   public boolean verifyUser(long id_user)
   {
      boolean retFlag = false;

      long retId = FindUserById(id_user);
      if(retId > 0)
      {
         retFlag = true;
      }
      
      return retFlag;
   }
   
   /**
    * Returns true only when the user's state column equals good, ignoring case, so GOOD and Good
    * also pass. Any other state, a missing user or a failed query gives false.
    */
   public boolean GetStateByUserId(long id_user)
   {
      boolean retval = false;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			String sql = "";
			sql += "SELECT state ";
			sql += "   FROM users ";
			sql += "   WHERE id_user=? ";

			try
			{
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
				dbpack.stmt.setLong(1, id_user);
				dbpack.rs = dbpack.stmt.executeQuery();
				if (dbpack.rs.next())
				   {
                  if(dbpack.rs.getString("state").equalsIgnoreCase("good"))
                  {
                     retval = true;
                  }
                  else
                     retval = false;
				   }
			}
			catch (SQLException e)
			{
			}

			dbpack.Delete();
		}

		return retval;
	}
   
}
