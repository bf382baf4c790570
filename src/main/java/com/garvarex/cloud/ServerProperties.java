package com.garvarex.cloud;

import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zFile;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class ServerProperties {
	public enum ServerRole {APISERVER, PORTALSERVER, CENTRALSERVER};
	
	// Target connection rate
	public long connectionrate=50;
	
	// Fields
	public String 		path;																					// Application Context path
	public String		dirpath;																				// zServer directory path
	public String		propertiespath;																			// zServer properties.json path
	public JSONObject 	properties;

	// zServer
	public String	server_name;	// Server name. If this is unset , then server uses default name
	/**
	 * Only true is ever stored, and an absent key means the role is off. Init never clears this
	 * map, so a repeat call only adds roles.
	 */
	public HashMap<ServerRole, Boolean> map_roles=new HashMap<ServerRole, Boolean>();
	
	/**
	 * A role that was never listed reads as false.
	 */
	public boolean isRole(ServerRole role) {
		boolean retval=false;
		
		if(map_roles.containsKey(role)) 
			retval=map_roles.get(role);
		return retval;
	}

	public boolean isPortalServer() {
		return isRole(ServerRole.PORTALSERVER);
	}
	
	public boolean isAPIServer() {
		return isRole(ServerRole.APISERVER);
	}
	
	public boolean isCentralServer() { 
		return isRole(ServerRole.CENTRALSERVER);
	}
	
	void Init() {
			String content=null;
			
			// Derive the properties file for the current node
			this.path=Context.contextpath;
			// The root context maps to /zNode, so its file is /opt/zNode/properties.json.
			if(path.equals("/") || path.equals("")) {
				path="/zNode";
			}
			
			dirpath="/opt"+path;
			// For example, the context path "/portal" gives /opt/portal/properties.json.
			String proppath="/opt"+path+"/properties.json";
			propertiespath=proppath;

			// Open the properties.json file for the current node
			File pfile=new File(proppath);
			// When the file is missing, built-in defaults are used in memory and nothing is
			// written to disk.
			if(pfile.exists()) {
				// Obtain current properties as string
				content=zFile.GetString(pfile);
			}
			else {
				// Create default JSOnobject
				JSONObject jprop=new JSONObject();
				
				try {
					jprop.put("dbserver", "localhost:3306");
					jprop.put("dbserver_alt", "database.example:3306");
					jprop.put("dbschema", "telycloud");
					jprop.put("dbuser", "appuser");
					jprop.put("dbpassword", "CHANGE_ME");
					jprop.put("id","Unknown");
					jprop.put("role", "Unknown");
					jprop.put("maxsize",100);
					jprop.put("globalredisserver", "localhost:6379");
					jprop.put("localredisserver",  "localhost:6379");
					jprop.put("roles","portalserver, apiserver, centralserver");
					jprop.put("model","");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Obtain current properties as string
				content=jprop.toString();
			}

			// Parse properties into jsonobject
			try {
				if(content==null)
					throw new JSONException("No content read from "+proppath);
				properties=new JSONObject(content);
			} catch (JSONException e) {
				throw new IllegalStateException("Cannot parse properties file "+proppath, e);
			}
			
			// Extract node name. If attribute does not exist then use default name
			this.server_name=properties.optString("server_name","solo_server");
			
			// When the key is absent, the current value (50 unless changed) is kept.
			this.connectionrate=properties.optLong("connectionrate", connectionrate);
			
			// Convert roles into enums
			String sroles=properties.optString("roles","");
			
			// Roles form a comma list. Entries are trimmed and matched against the enum names
			// ignoring case, so "portalserver, APISERVER" sets both. Any other entry is ignored.
			String[] roles=sroles.split(",");
			for(String role: roles) {
				String r=role.trim();
				if(r.equalsIgnoreCase(ServerRole.PORTALSERVER.toString())) 
					map_roles.put(ServerRole.PORTALSERVER, true);
				else if(r.equalsIgnoreCase(ServerRole.APISERVER.toString())) 
					map_roles.put(ServerRole.APISERVER,true);
				else if(r.equalsIgnoreCase(ServerRole.CENTRALSERVER.toString())) 
					map_roles.put(ServerRole.CENTRALSERVER, true);
			}
	}

	/**
	 * Posts this server's counts of portal web sessions and websocket sessions to the global Redis,
	 * where System Parameters sums them over the servers. Each expires after expiresecs, so a
	 * server that stops drops out of the sums.
	 */
	public void postStats(int expiresecs) {
		String key="global:serverstats:"+server_name;
		
		try(Jedis jedis=Context.subscriptions.GetResource(false)) {
			if(jedis!=null) {
				jedis.setex(key+":websessions", expiresecs, String.valueOf(zTelyCloudPortalUI.Servlet.websessions.get()));
				jedis.setex(key+":websocketsessions", expiresecs, String.valueOf(Context.api.GetWebSocketSessionCount()));
			}
		}
	}
}
