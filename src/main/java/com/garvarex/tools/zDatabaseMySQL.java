/*
 * Gives pooled MySQL access through two snaq ConnectionPools: one for writes on dbserver and one
 * for reads on dbreadserver, which falls back to dbserver when it is empty. Server, schema,
 * credentials and pool sizes come from Context.serverproperties when the object is built.
 * DatabasePackage borrows a connection from the pool that ServerType chooses, and Delete returns
 * everything. The execute helpers mirror the SQLite wrapper but send the SQL unchanged. The
 * self-contained Execute uses the write pool, the self-contained ExecuteQuery uses the read pool,
 * and GetMetrics reports on the write pool only.
 */
package com.garvarex.tools;

import com.mysql.jdbc.Driver;
import com.garvarex.cloud.Context;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import snaq.db.ConnectionPool;

public class zDatabaseMySQL {
	public enum ServerType { WRITE,READ }


	ConnectionPool pool;
	ConnectionPool pool_readonly;
	/**
	 * Field initialisers run before the constructor body, so these values are read from
	 * Context.serverproperties at construction.
	 */
	String dbserver =  Context.serverproperties.properties.optString("dbserver");
	String dbreadserver =  Context.serverproperties.properties.optString("dbreadserver");
	String dbuser =  Context.serverproperties.properties.optString("dbuser");
	String dbpassword =  Context.serverproperties.properties.optString("dbpassword");
	String dbschema =  Context.serverproperties.properties.optString("dbschema");

	String url;
	String url_readonly;
	String poolname;
	int min;
	int maxpool;
	int maxsize;
	int idletimeout;
	int defaulttimeout;

	public zDatabaseMySQL(){

		// With both defaults, maxpool 256 exceeds maxsize 100, so maxpool is clamped to 100 and an
		// error is logged.
		maxsize = Context.serverproperties.properties.optInt("maxsize",100);
		min = 5;
		maxpool = Context.serverproperties.properties.optInt("maxpool",256);

		//Protect against pool > size (wastes cpu and memory)
		if (maxpool > maxsize){
			Context.log.log(Level.SEVERE, "ERROR: Maxpool > Maxsize");
			maxpool = maxsize;
		}

		idletimeout = 600;
		// defaulttimeout is the wait passed to the pools by every GetConnection that has no
		// timeout of its own.
		defaulttimeout = 30000;


		// An empty read server makes both pools point at the same server.
		if (dbreadserver.isEmpty()){
			dbreadserver = dbserver;
		}
		try {
			@SuppressWarnings("rawtypes")
			Class driverClass = Class.forName("com.mysql.jdbc.Driver");
			Driver driver = (Driver) driverClass.newInstance();
			DriverManager.registerDriver(driver);
		} catch (ClassNotFoundException | SQLException | InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}

		// allowMultiQueries=true lets one statement string hold several queries separated by
		// semicolons.
		url = "jdbc:mysql://" + dbserver + "/" + dbschema + "?allowMultiQueries=true";
		url_readonly = "jdbc:mysql://" + dbreadserver + "/" + dbschema + "?allowMultiQueries=true";

		pool = new ConnectionPool("database", min, maxpool, maxsize, idletimeout,  url, dbuser, dbpassword);
		// Both pools share sizes and credentials; only their URLs differ.
		pool_readonly = new ConnectionPool("database", min, maxpool, maxsize, idletimeout,  url_readonly, dbuser, dbpassword);

		Logger logger = Logger.getLogger(ConnectionPool.class.getName(), null);
		// Limits the pool library's logger to SEVERE messages.
		logger.setLevel(Level.SEVERE);



	}
	public Connection GetConnection(){
		Connection retval = null;
		try {
			// Always uses the write pool; a failed or timed-out wait is logged and gives null.
			retval = pool.getConnection(defaulttimeout);
        } catch (SQLException e) {
        	Context.log.severe(e.toString());
        }

		return retval;
	}
	public Connection GetConnection(int timeout){
		Connection retval = null;
		try {
			retval = pool.getConnection(timeout);
        } catch (SQLException e) {
        	Context.log.severe(e.toString());

        }

		return retval;
	}

	/**
	 * A null type matches neither branch and returns null without touching a pool.
	 */
	public Connection GetConnection(ServerType type){
		Connection retval = null;
		try {
			if (type == ServerType.WRITE){
				retval = pool.getConnection(defaulttimeout);
			}
			else if (type == ServerType.READ){
				retval = pool_readonly.getConnection(defaulttimeout);
			}
        } catch (SQLException e) {
        	Context.log.severe(e.toString());

        }
		return retval;
	}

	public Connection GetConnection(ServerType type, int timeout){
		Connection retval = null;
		try {
			if (type == ServerType.WRITE){
				retval = pool.getConnection(timeout);
			}
			else if (type == ServerType.READ){
				retval = pool_readonly.getConnection(timeout);
			}
        } catch (SQLException e) {
        	Context.log.severe(e.toString());
        }
		return retval;
	}

	public DatabasePackage CreatePackage(){
		return CreatePackage(ServerType.WRITE);
	}
	public DatabasePackage CreatePackage(ServerType type){
		DatabasePackage retval = null;
		
		int waitperiod = 100;
		
		// Makes up to 21 attempts, each of which can block inside the pool for up to its timeout,
		// with 100 ms between failures. An error is logged if none succeeds.
		for (int counter = 20; counter >= 0; counter--){
			DatabasePackage pack = new DatabasePackage();
			if (pack.Init(type)){
				// Records which pool the connection came from.
				pack.type = type;
				retval = pack;				
				break;
			}
			zThread.zSleep(waitperiod);
		}


		if (retval == null){
			Context.log.log(Level.SEVERE, "ERROR: DatabasePackage failed to create!");
		}

		return retval;
	}
	public static String OptString(ResultSet rs, String columnlabel, String defaultvalue){
		String retval = null;
		
		try {
			retval = rs.getString(columnlabel);
		} catch (SQLException e) {
		}
		if (retval == null){
			retval = defaultvalue;
		}
		return retval;
	}

	public static String OptString(ResultSet rs, String columnlabel){
		return OptString(rs, columnlabel, "");
	}

	public class DatabasePackage implements AutoCloseable {
		public ServerType type;
		public Connection connection = null;
		public PreparedStatement stmt = null;
		public ResultSet rs = null;

		DatabasePackage(){

		}
		protected boolean Init(ServerType type){
			boolean retval = false;
			connection = GetConnection(type);
			if (connection != null){
				retval = true;
			}

			return retval;
		}

		public void Delete(){
			if (rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
				}
				rs = null;
			}
			if (stmt != null){
				try {
					stmt.close();
				} catch (SQLException e) {
				}
				stmt = null;
			}
			if (this.connection != null){
				try {
					// Closing a pooled connection hands it back to its pool.
					connection.close();
				} catch (SQLException e) {
				}
				connection = null;
			}

		}
		@Override
		public void close(){
			Delete();
		}

	}
	public boolean Execute(DatabasePackage dbpack, String sql){
		return Execute(dbpack, sql, new Object[]{});
	}
	public boolean Execute(DatabasePackage dbpack, String sql, Object... params){
		boolean retval = true;

		// A null package, connection, SQL or params gives false before anything runs.
		if ((dbpack == null) || (dbpack.connection == null) || (sql == null) || (params == null)){
			return false;
		}
	    try {
			dbpack.stmt = dbpack.connection.prepareStatement(sql);

	        if (params != null) {
	            int paramIndex = 1;
	            for (Object param : params) {
	            	dbpack.stmt.setObject(paramIndex++, param);
	            }
	        }
	        // The number of rows affected does not decide the result; only an SQLException turns
	        // it false.
	        if (dbpack.stmt.executeUpdate() > 0){
	        	retval = true;
	        }

	    }
	    catch (SQLException e) {
	    	Context.log.severe(e.toString());
	    	retval = false;
	    }

		return retval;
	}
	public boolean Execute(String sql){
		return Execute(sql, new Object[]{});
	}
	public boolean Execute(String sql, Object... params){

		boolean retval = false;
		// Writes go to the write pool, and the package is deleted afterwards in every case.
		DatabasePackage dbpack = CreatePackage(ServerType.WRITE);
		if ((dbpack != null) && (dbpack.connection != null) && (sql != null) && (params != null)){
		    try {
				dbpack.stmt = dbpack.connection.prepareStatement(sql);

		        if (params != null) {
		            int paramIndex = 1;
		            for (Object param : params) {
		            	dbpack.stmt.setObject(paramIndex++, param);
		            }
		        }
		        if (dbpack.stmt.executeUpdate() >= 0){
			        retval = true;
		        }
		    }
		    catch (SQLException e) {
		    	e.printStackTrace();
		    	retval = false;
		    }
		}
	    if (dbpack != null){
	    	dbpack.Delete();
	    }

		return retval;
	}
	public boolean ExecuteGeneratedKeys(DatabasePackage dbpack, String sql){
		return ExecuteGeneratedKeys(dbpack, sql, new Object[]{});
	}
	public boolean ExecuteGeneratedKeys(DatabasePackage dbpack, String sql, Object... params){
		boolean retval = false;
		
		if ((dbpack == null) || (dbpack.connection == null) || (sql == null) || (params == null)){
			return retval;
		}
	    try {
			// Generated keys are left in dbpack.rs; read them before closing the package.
			dbpack.stmt = dbpack.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	        if (params != null) {
	            int paramIndex = 1;
	            for (Object param : params) {
	            	dbpack.stmt.setObject(paramIndex++, param);
	            }
	        }
	        dbpack.stmt.execute();
	        dbpack.rs = dbpack.stmt.getGeneratedKeys();
        	retval = true;
	    }
	    catch (SQLException e) {
	    	e.printStackTrace();
	    	retval = false;
	    }
		
		return retval;
	}

	public boolean ExecuteQuery(DatabasePackage dbpack, String sql){
		return ExecuteQuery(dbpack, sql, new Object[]{});
	}
	public boolean ExecuteQuery(DatabasePackage dbpack, String sql, Object... params){
		boolean retval = false;
		
		if ((dbpack == null) || (dbpack.connection == null) || (sql == null)){
			return retval;
		}
	    try {
			dbpack.stmt = dbpack.connection.prepareStatement(sql);
	        if (params != null) {
	            int paramIndex = 1;
	            for (Object param : params) {
	            	dbpack.stmt.setObject(paramIndex++, param);
	            }
	        }
	        // Only a statement that produces a result set fills dbpack.rs. An update leaves it
	        // untouched but still returns true.
	        if (dbpack.stmt.execute()){
	        	dbpack.rs = dbpack.stmt.getResultSet();
	        }
        	retval = true;
	    }
	    catch (SQLException e) {
	    	e.printStackTrace();
	    }
		return retval;
	}

	public ResultSet ExecuteQuery(String sql, Object... params){
		ResultSet rs = null;
		
		// Reads go to the read pool. Rows are copied into a CachedRowSet because Delete closes the
		// live ResultSet, and null comes back on failure or when no result set is produced.
		DatabasePackage dbpack = CreatePackage(ServerType.READ);
		if ((dbpack != null) && (dbpack.connection != null) && (sql != null) && (params != null)){
		    try {
				dbpack.stmt = dbpack.connection.prepareStatement(sql);
		        
		        int paramIndex = 1;
		        for (Object param : params) {
		        	dbpack.stmt.setObject(paramIndex++, param);
		        }
		        
		        if (dbpack.stmt.execute()){
		        	CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
		        	crs.populate(dbpack.stmt.getResultSet());
		        	rs = crs;
		        }
		    }
		    catch (SQLException e) {
		    	e.printStackTrace();
		    	rs = null;
		    }
		}
	    if (dbpack != null){
	    	dbpack.Delete();
	    }
		return rs;
	}

    //getMinPool/getMaxPool/getMaxSize/getPoolHitRate/getPoolMissRate/getCheckedOut/getFreeCount
    public class PoolMetrics {
		 public int checkedout;
	     public int freecount;
	     public int maxpool;
	     public int minpool;
	     public int maxsize;
	     public float poolhitrate;
	     public float poolmissrate;
	     public String dbserver;
	     public String dbschema;

    }
	/**
	 * Fills a snapshot from the write pool only; the read pool's counts are not included, and
	 * dbserver names the write server.
	 */
	public PoolMetrics GetMetrics(){
		PoolMetrics retval = new PoolMetrics();
		retval.checkedout = pool.getCheckedOut();
		retval.freecount = pool.getFreeCount();
		retval.maxpool = pool.getMaxPool();
		retval.minpool = pool.getMinPool();
		retval.maxsize = pool.getMaxSize();
		retval.poolhitrate = pool.getPoolHitRate();
		retval.poolmissrate = pool.getPoolMissRate();
		retval.dbserver = dbserver;
		retval.dbschema = dbschema;

		return retval;
	}

}
