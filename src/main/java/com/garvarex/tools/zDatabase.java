/*
 * Wraps a SQLite database file so it can run SQL written in MySQL style. Each connection comes
 * straight from DriverManager and gets MySQL-like SQL functions registered on it, and every
 * statement has its INTERVAL date arithmetic rewritten into SQLite datetime calls before it is
 * prepared. DatabasePackage holds a connection, a statement and a result set, and Delete closes
 * them together. The Execute and ExecuteQuery variants that take a package leave their statement
 * and results in it for the caller to read and then close. The variants without one create and
 * delete their own package, and ExecuteQuery copies the rows into a CachedRowSet first.
 */
package com.garvarex.tools;

import com.garvarex.cloud.Context;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.codec.digest.DigestUtils;
import org.sqlite.Function;

public class zDatabase {
	
	public enum ServerType { WRITE,READ }
	
	String url;

	
	public zDatabase(String filename){

		// A failure to register the SQLite driver is only printed; GetConnection will then fail
		// and return null.
		try {
			@SuppressWarnings("rawtypes")
			Class driverClass = Class.forName("org.sqlite.JDBC");
			Driver driver = (Driver) driverClass.newInstance();
			DriverManager.registerDriver(driver);
		} catch (ClassNotFoundException | SQLException | InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
      

		url = "jdbc:sqlite:" + filename;

	}
	
	public Connection GetConnection(){
		Connection retval = null;
		// Connection errors are logged, and null is returned.
		try {
			retval = DriverManager.getConnection(url);
			// Functions belong to one connection, so every new connection needs them before any
			// MySQL-style SQL runs on it.
			RegisterFunctions(retval);
        } catch (SQLException e) {
        	Context.log.severe(e.toString());
        }
		
		return retval;
	}

	/**
	 * NOW writes this pattern and ParseDateTime reads it, so NOW() values can be fed back into
	 * UNIX_TIMESTAMP and DATE_FORMAT.
	 */
	static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The given SQL is written for MySQL: the MySQL functions it calls are defined on each
	 * connection, giving MySQL's results.
	 */
	static void RegisterFunctions(Connection connection) throws SQLException {
		// MD5(str): lower-case hex
		Function.create(connection, "MD5", new Function() {
			@Override
			protected void xFunc() throws SQLException {
				String value = value_text(0);
				// A NULL argument yields SQL NULL rather than a hash.
				if (value == null) result(); else result(DigestUtils.md5Hex(value));
			}
		});
		// NOW(): local date and time
		Function.create(connection, "NOW", new Function() {
			@Override
			protected void xFunc() throws SQLException {
				result(new SimpleDateFormat(DATETIME).format(new Date()));
			}
		});
		// UNIX_TIMESTAMP([datetime]): seconds since the epoch
		Function.create(connection, "UNIX_TIMESTAMP", new Function() {
			@Override
			protected void xFunc() throws SQLException {
				if (args() == 0) {
					// Dividing the milliseconds by 1000 drops the fraction: 5999 ms gives 5.
					result(System.currentTimeMillis() / 1000);
				} else {
					// An argument that does not parse as a date-time gives SQL NULL.
					Date date = ParseDateTime(value_text(0));
					if (date == null) result(); else result(date.getTime() / 1000);
				}
			}
		});
		// DATE_FORMAT(datetime, format) with MySQL's % specifiers
		Function.create(connection, "DATE_FORMAT", new Function() {
			@Override
			protected void xFunc() throws SQLException {
				Date date = ParseDateTime(value_text(0));
				String format = value_text(1);
				if (date == null || format == null) result(); else result(FormatDate(date, format));
			}
		});
		// SUBSTRING_INDEX(str, delim, count): before the count-th delimiter, or after it from the
		// right when count is negative
		Function.create(connection, "SUBSTRING_INDEX", new Function() {
			@Override
			protected void xFunc() throws SQLException {
				String str = value_text(0);
				String delim = value_text(1);
				int count = value_int(2);
				// A NULL string or delimiter gives NULL.
				if (str == null || delim == null) result(); else result(SubstringIndex(str, delim, count));
			}
		});
	}

	// MySQL's date arithmetic: expr + INTERVAL n UNIT, expr - INTERVAL n UNIT
	static final Pattern INTERVAL = Pattern.compile("(\\w+\\(\\)|[\\w.`]+)\\s*([+-])\\s*INTERVAL\\s+(\\?|\\d+)\\s+(SECOND|MINUTE|HOUR|DAY)\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * The given SQL's MySQL date arithmetic as SQLite's datetime(expr, modifier), n in place, so
	 * the parameters keep their order: NOW() - INTERVAL ? DAY gives datetime(NOW(), -(?) || ' day').
	 */
	static String RewriteIntervals(String sql) {
		// The buffer is a StringBuffer because Matcher.appendReplacement takes one.
		StringBuffer retval = new StringBuffer();

		// Each match becomes the modifier of its sign, number and unit
		Matcher m = INTERVAL.matcher(sql);
		while (m.find()) {
			// A plus leaves no sign, so the number is used as it is.
			String sign = m.group(2).equals("-") ? "-" : "";
			// quoteReplacement keeps any $ or backslash in the matched text from being read as a
			// group reference. Example: t.created + INTERVAL 5 MINUTE becomes datetime(t.created,
			// (5) || ' minute'). The parentheses let a minus negate a bound ? value.
			m.appendReplacement(retval, Matcher.quoteReplacement(String.format("datetime(%s, %s(%s) || ' %s')", m.group(1), sign, m.group(3), m.group(4).toLowerCase(Locale.ENGLISH))));
		}
		// Copies the SQL after the last match; forms outside INTERVAL's pattern, such as units
		// other than SECOND to DAY, pass through unchanged.
		m.appendTail(retval);

		return retval.toString();
	}

	static Date ParseDateTime(String value) {
		Date retval = null;

		// A date alone counts as its midnight
		if (value != null) {
			try {
				// A 10-character value in yyyy-MM-dd form gets ' 00:00:00' appended; anything the
				// pattern cannot parse leaves the result null.
				if (value.length() == 10) value = value + " 00:00:00";
				retval = new SimpleDateFormat(DATETIME).parse(value);
			} catch (ParseException e) {
			}
		}

		return retval;
	}

	static String FormatDate(Date date, String format) {
		StringBuilder sb = new StringBuilder();

		// Each %x becomes its Java pattern; other text is copied
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			// A % at the very end has no specifier, so the else branch copies it.
			if (c == '%' && i + 1 < format.length()) {
				char spec = format.charAt(++i);
				String pattern = null;
				switch (spec) {
				case 'Y': pattern = "yyyy"; break;
				case 'y': pattern = "yy"; break;
				case 'M': pattern = "MMMM"; break;
				case 'b': pattern = "MMM"; break;
				case 'm': pattern = "MM"; break;
				case 'c': pattern = "M"; break;
				case 'd': pattern = "dd"; break;
				case 'e': pattern = "d"; break;
				case 'H': pattern = "HH"; break;
				case 'k': pattern = "H"; break;
				case 'h': case 'I': pattern = "hh"; break;
				case 'l': pattern = "h"; break;
				case 'i': pattern = "mm"; break;
				case 's': case 'S': pattern = "ss"; break;
				case 'p': pattern = "a"; break;
				case 'W': pattern = "EEEE"; break;
				case 'a': pattern = "EEE"; break;
				case 'T': pattern = "HH:mm:ss"; break;
				// An unknown specifier emits the character itself, so %% gives % and %x gives x.
				default: sb.append(spec);
				}
				// Each specifier is formatted separately, with English names, in the default time
				// zone: %d/%m %H:%i yields day/month hour:minute with two digits each.
				if (pattern != null) sb.append(new SimpleDateFormat(pattern, Locale.ENGLISH).format(date));
			} else {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	static String SubstringIndex(String str, String delim, int count) {
		String retval = str;

		// Walk count delimiters from the left, or from the right when negative
		if (count == 0 || delim.isEmpty()) {
			retval = "";
		} else if (count > 0) {
			int pos = -1;
			// Example: a.b.c with . and count 2 finds dots at 1 and 3 and keeps a.b. When there
			// are fewer delimiters than count, the loop stops early and the whole string is
			// returned.
			for (int n = 0; n < count && (pos = str.indexOf(delim, pos + 1)) >= 0; n++) {
				if (n == count - 1) retval = str.substring(0, pos);
			}
		} else {
			int pos = str.length();
			// Each search starts just before the previous hit: a.b.c with -2 finds dots at 3 and
			// then 1 and keeps b.c. At pos 0 the search starts at -1, finds nothing and ends the
			// loop.
			for (int n = 0; n < -count && (pos = str.lastIndexOf(delim, pos - 1)) >= 0; n++) {
				if (n == -count - 1) retval = str.substring(pos + delim.length());
			}
		}

		return retval;
	}
	public DatabasePackage CreatePackage(ServerType type){
		// The server type is not used; every package opens the same file.
		return CreatePackage();
	}
	
	public DatabasePackage CreatePackage(){
		DatabasePackage retval = null;
		
		int waitperiod = 100;
		
		// Counting from 20 down to 0 makes 21 attempts, with a 100 ms sleep after each failed one
		// (about 2.1 s in all), before null is returned.
		for (int counter = 20; counter >= 0; counter--){
			DatabasePackage pack = new DatabasePackage();
			if (pack.Init()){
				retval = pack;				
				break;
			}
			zThread.zSleep(waitperiod);
		}
		
		return retval;
	}
	
	public static String OptString(ResultSet rs, String columnlabel, String defaultvalue){
		String retval = null;
		
		// A missing column (SQLException) and an SQL NULL both fall back to the default.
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

    //DatabasePackage - responsible for creating Connection, Statement, ResultSet and then guaranteeing closing on cleanup
	public class DatabasePackage implements AutoCloseable {

		/**
		 * Public so that callers can read rs after an ExecuteQuery or ExecuteGeneratedKeys on this
		 * package.
		 */
		public Connection connection = null;
		public PreparedStatement stmt = null;
		public ResultSet rs = null;

		DatabasePackage(){

		}
		/**
		 * Returns true only when GetConnection returned a connection; CreatePackage retries on
		 * false.
		 */
		protected boolean Init(){
			boolean retval = false;
			connection = GetConnection();
			if (connection != null){
				retval = true;
			}

			return retval;
		}

		/**
		 * Closes the result set, then the statement, then the connection, ignoring close errors.
		 * Each field is nulled, so a second call does nothing.
		 */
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
					connection.close();
				} catch (SQLException e) {
				}
				connection = null;
			}

		}
		/**
		 * Lets a package be used in try-with-resources.
		 */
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

		if ((dbpack == null) || (dbpack.connection == null) || (sql == null) || (params == null)){
			return false;
		}
	    try {
			// The statement stays in the package, and the caller's Delete or close releases it.
			dbpack.stmt = dbpack.connection.prepareStatement(RewriteIntervals(sql));

	        if (params != null) {
	            int paramIndex = 1;
	            for (Object param : params) {
	            	// Parameters bind 1-based in array order, which matches the ? order because
	            	// RewriteIntervals keeps each ? in place.
	            	dbpack.stmt.setObject(paramIndex++, param);
	            }
	        }
	        // retval starts true, so zero affected rows still returns true. Only an exception
	        // or an unusable package gives false.
	        if (dbpack.stmt.executeUpdate() > 0){
	        	retval = true;
	        }

	    }
	    catch (Exception e) {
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
		// This method owns its package and deletes it at the end, whatever the outcome.
		DatabasePackage dbpack = CreatePackage();
		if ((dbpack != null) && (dbpack.connection != null) && (sql != null) && (params != null)){
		    try {
				dbpack.stmt = dbpack.connection.prepareStatement(RewriteIntervals(sql));

		        if (params != null) {
		            int paramIndex = 1;
		            for (Object param : params) {
		            	dbpack.stmt.setObject(paramIndex++, param);
		            }
		        }
		        // Any update count, including zero, counts as success; only an exception gives
		        // false.
		        if (dbpack.stmt.executeUpdate() >= 0){
		        	retval = true;
		        }
		    }
		    catch (Exception e) {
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
			// RETURN_GENERATED_KEYS asks the driver for the inserted keys. They are left in
			// dbpack.rs for the caller to read before closing.
			dbpack.stmt = dbpack.connection.prepareStatement(RewriteIntervals(sql), Statement.RETURN_GENERATED_KEYS);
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
	    catch (Exception e) {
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
		
		// Null params is accepted here and binds nothing.
		if ((dbpack == null) || (dbpack.connection == null) || (sql == null)){
			return retval;
		}
	    try {
			dbpack.stmt = dbpack.connection.prepareStatement(RewriteIntervals(sql));
	        if (params != null) {
	            int paramIndex = 1;
	            for (Object param : params) {
	            	dbpack.stmt.setObject(paramIndex++, param);
	            }
	        }
	        // execute() is true only when the statement produced a result set. Otherwise dbpack.rs
	        // is left as it was, and true is still returned.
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
		
		// Deleting the package closes the live ResultSet, so the rows are copied into a
		// CachedRowSet first. The result is null on any failure, on null params, or when the
		// statement returns no result set.
		DatabasePackage dbpack = CreatePackage();
		if ((dbpack != null) && (dbpack.connection != null) && (sql != null) && (params != null)){
		    try {
				dbpack.stmt = dbpack.connection.prepareStatement(RewriteIntervals(sql));
		        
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

}
