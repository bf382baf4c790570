/*
 * Opens and closes a single MySQL JDBC connection using the server, schema, user and password from
 * the node's properties.
 */
package com.garvarex.cloud;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnection {
    public Connection connection = null;
    /**
     * Field initialisers run before the constructor body, so Context.serverproperties must already
     * be loaded when a DBConnection is created.
     */
    String dbserver= Context.serverproperties.properties.optString("dbserver");
    String dbuser;
    String dbpassword;
    String dbschema = Context.serverproperties.properties.optString("dbschema");
    
    public DBConnection() {
    	// Obtain the database information
    	dbuser = Context.serverproperties.properties.optString("dbuser");
		dbpassword = Context.serverproperties.properties.optString("dbpassword");
    }
    
    /**
     * On a missing driver or a failed connect, the exception is dropped, false is returned and
     * connection keeps its previous value.
     */
    public boolean CreateConnection() {
    	boolean retval=false;
    	
		// Allotment of a new connection
		try {
		    // Load the MySQL driver
			Class.forName ("com.mysql.jdbc.Driver");
			
			// Establish a connection to the data source
		    connection = DriverManager.getConnection ("jdbc:mysql://"+dbserver+"/"+dbschema,dbuser,dbpassword);
		    retval=true;
		} 
		catch (ClassNotFoundException | SQLException e) {

		} 
		return retval;
    }
    
    /**
     * Returns false when there is no open connection or close throws. On success it nulls the
     * field so a later CreateConnection starts afresh.
     */
    public boolean CloseConnection() {
    	boolean retval=false;
		
		try {
			if(connection!=null) {
				connection.close();
				connection=null;
				retval=true;
			}

		} catch (SQLException e) {

		}
		return retval;
	}
}
