/*
 * Serves a JSON-RPC style API at /API over both HTTP and WebSocket, routing each call by its
 * method name through a table, built in the constructor, that maps names to zAPIFunction handlers.
 * HTTP GET and POST turn request parameters into a JSONObject, add the caller's source IP and URI,
 * refresh the session named by any token, run the handler, and write either a JSON-RPC 2.0
 * envelope or a raw body. WebSocket text frames must be JSON-RPC 2.0 objects; the socket's bound
 * auth token is put into params before dispatch, and the reply goes back on the same socket.
 * Static maps index open sockets by container id and by token, both guarded by one lock, while a
 * separate mutex guards the open-socket counter that onOpen, onClose and error adjust.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same class is both the servlet and the WebSocket endpoint for /API, so per-connection state
 * lives in static fields that every instance sees.
 */
@WebServlet("/API")
@ServerEndpoint("/API")
public class zTelyCloudAPI extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static Context context;
	/**
	 * Dispatch table from colon-separated method names such as "Audio:Volume:Get" to handlers; a
	 * name that is not a key gets the "Function Not Found!" error.
	 */
	public HashMap<String, zAPIFunction> functions;

	/**
	 * Prefix used to rebuild the request URI when the request came through a proxy that set
	 * X-Real-IP; loaded from the dictionary node "api/baseuri".
	 */
	public String baseuri = "";

	/**
	 * Per-socket record shared by both static maps, so a token lookup and an id lookup reach the
	 * same object and a token set through one is seen through the other.
	 */
	public class WebsocketObject
	{
		public Session session;
		public String sessionid;
		/**
		 * Null until AddWebSocketSession binds the socket to a token; onClose and error use a
		 * non-null token to also delete the server session.
		 */
		public String token;
		public List<String> partials;
	}

	/**
	 * Guards only the websocketsessions counter; the two maps use map_wssessionbytoken as their
	 * lock instead.
	 */
	static Object mutex_websocketsessions = new Object();
	public volatile static int websocketsessions = 0;
	/**
	 * Holds only sockets that have a token; the map by id below holds every open socket, so a
	 * socket is in this map only while it is also in the id map.
	 */
	static HashMap<String, WebsocketObject> map_wssessionbytoken = new HashMap<String, WebsocketObject>();
	static HashMap<String, WebsocketObject> map_wssessionbyid = new HashMap<String, WebsocketObject>();
	
	public zPropertyValidatorEngine propertyvalidatorengine = new zPropertyValidatorEngine();

	/**
	 * Each instance rebuilds the whole table and rereads baseuri, so Context.dictionary must be
	 * ready before the container creates the servlet or an endpoint.
	 */
	public zTelyCloudAPI() {
		baseuri = Context.dictionary.GetNode("api/baseuri");
		functions = new HashMap<String, zAPIFunction>();
		functions.put("Misc:Model:Get", new APIMisc.GetModel());
		functions.put("Misc:Version:Get", new APIMisc.GetVersion());
		functions.put("Misc:Versions:Get", new APIMisc.GetAllVersions());
		functions.put("Misc:Dictionary:Get", new APIMisc.GetDictionary());
		functions.put("Misc:Dictionary:Set", new APIMisc.SetDictionary());
		functions.put("Platform:Restart", new APISystem.Restart());
		functions.put("Platform:Shutdown", new APISystem.Shutdown());
		functions.put("Platform:Reset", new APISystem.Reset());
		functions.put("Display:Get", new APIDisplay.Get());
		functions.put("Display:Set", new APIDisplay.Set());
		functions.put("Display:Input:Get", new APIDisplay.InputGet());
		functions.put("Display:Input:Set", new APIDisplay.InputSet());
		functions.put("Display:Input:HDCP:State:Get", new APIDisplay.HDCPGet());
		functions.put("Display:Input:HDCP:State:Set", new APIDisplay.HDCPSet());
		functions.put("Display:Input:Status:Get", new APIDisplay.InputStatusGet());
		functions.put("Display:Input:Status:All:Get", new APIDisplay.InputStatusSetGet());
		functions.put("Display:BYOD:Kick", new APIDisplay.BYODKick());
		functions.put("Display:Control:IP:Get", new APIDisplay.ControlIPGet());
		functions.put("Display:Control:IP:Set", new APIDisplay.ControlIPSet());
		functions.put("Display:Matrix:Mode:Get", new APIMatrixMode.GetMode());
		functions.put("Display:Matrix:Mode:Set", new APIMatrixMode.SetMode());
		functions.put("Display:Matrix:Set", new APIMatrixMode.Set());
		functions.put("Display:Matrix:Get", new APIMatrixMode.Get());
		functions.put("OSD:State:Get", new APIDisplay.OSDGet());
		functions.put("OSD:State:Set", new APIDisplay.OSDSet());
		functions.put("Moderator:Enable:Get", new APIModeratorMode.EnableGet());
		functions.put("Moderator:Enable:Set", new APIModeratorMode.EnableSet());
		functions.put("Moderator:Show", new APIModeratorMode.Show());
		functions.put("Moderator:Kick", new APIModeratorMode.Kick());
		functions.put("Moderator:Status:Get", new APIModeratorMode.StatusGet());
		functions.put("CPUStress:Set", new APICPUStress.Set());
		functions.put("CPUStress:Get", new APICPUStress.Get());
		functions.put("LED:Set", new APILED.Set());
		functions.put("LED:Get", new APILED.Get());
		functions.put("Image:Show", new APIShowImage.Show());
		functions.put("Instruments:Temperature:Get", new APIInstruments.Temperature());
		functions.put("Audio:Volume:Get", new APIAudio.GetVolume());
		functions.put("Audio:Volume:Set", new APIAudio.SetVolume());
		functions.put("Audio:Volume:Increase", new APIAudio.IncreaseVolume());
		functions.put("Audio:Volume:Decrease", new APIAudio.DecreaseVolume());
		functions.put("Audio:Mute:Get", new APIAudio.GetMute());
		functions.put("Audio:Mute:Set", new APIAudio.SetMute());
		functions.put("Relay:State:Get", new APIRelay.Get());
		functions.put("Relay:State:Set", new APIRelay.Set());
		functions.put("Net:GetInfo", new APIMisc.NetGetInfo());
		functions.put("Lighthouse:WhatIsMyIPAddress", new APILighthouse.WhatIsMyIPAddress());
		functions.put("Lighthouse:RegisterNode", new APILighthouse.RegisterNode());
		functions.put("Lighthouse:RegisterGroup", new APILighthouse.RegisterGroup());
		functions.put("Lighthouse:FindHome", new APILighthouse.FindHome());
		functions.put("Lighthouse:RequestConnection", new APILighthouse.RequestConnection());
		functions.put("Lighthouse:RequestConnectionClear", new APILighthouse.RequestConnectionClear());
		functions.put("Mail:GetBody", new APIMailBox.GetBody());
		functions.put("Session:Create", new APISession.Create());
		functions.put("Session:Close", new APISession.Close());
		functions.put("Session:KeepAlive", new APISession.KeepAlive());
		functions.put("Session:Validate", new APISession.Validate());
		functions.put("Session:FindByID", new APISession.FindByID());
		functions.put("SessionsDB:isSessionExists", new APISessionsDB.isSessionExists());
		functions.put("SessionsDB:deleteSession", new APISessionsDB.deleteSession());
		functions.put("SessionsDB:createUserSession", new APISessionsDB.createUserSession());
		functions.put("SessionsDB:getUserSession", new APISessionsDB.getUserSession());
		functions.put("SessionsDB:findUserId", new APISessionsDB.findUserId());
		functions.put("SessionsDB:findTokenForUserId", new APISessionsDB.findTokenForUserID());
		functions.put("SessionsDB:findAllTokensForUserId", new APISessionsDB.findAllTokensForUserID());
		functions.put("SessionsDB:findAllTokensForDomain", new APISessionsDB.findAllTokensForDomain());
		functions.put("SessionsDB:updateExpiry", new APISessionsDB.updateExpiry());
		functions.put("SessionsDB:getExpiredSessions", new APISessionsDB.getExpiredSessions());
		functions.put("SessionsDB:setSourceIP", new APISessionsDB.setSourceIP());
		functions.put("SessionsDB:getSourceIP", new APISessionsDB.getSourceIP());
		functions.put("SessionsDB:getActiveUniqueUserSessions", new APISessionsDB.getActiveUniqueUserSessions());
		functions.put("SessionsDB:getActiveUserSessions", new APISessionsDB.getActiveUserSessions());
		functions.put("SessionsDB:getActiveUserIDs", new APISessionsDB.getActiveUserIDs());
		functions.put("SessionsDB:getActiveWebUserIDs", new APISessionsDB.getActiveWebUserIDs());
		functions.put("SessionsDB:getUnqiueActiveUserIDs", new APISessionsDB.getUniqueActiveUserIDs());
		functions.put("SessionsDB:echo", new APISessionsDB.echo());
		functions.put("Message:PostNotification", new APIMessage.PostNotification());
		functions.put("Message:PostRequest", new APIMessage.PostRequest());
		functions.put("Message:PostResponse", new APIMessage.PostResponse());
		functions.put("Message:Fetch", new APIMessage.Fetch());
		functions.put("Registration:Create", new APIRegistration.Create());
		functions.put("Registration:Fetch", new APIRegistration.Fetch());
		functions.put("Registration:GetState", new APIRegistration.GetState());
		functions.put("Registration:SetState", new APIRegistration.SetState());
		functions.put("Registration:NagExists", new APIRegistration.NagExists());
		functions.put("Registration:ShouldNag", new APIRegistration.ShouldNag());
		functions.put("Registration:AddNag", new APIRegistration.AddNag());
		functions.put("Registration:RemoveNag", new APIRegistration.RemoveNag());
		functions.put("Registration:PushNag", new APIRegistration.PushNag());
		functions.put("Registration:SendValidationEmail", new APIRegistration.SendValidationEmail());
		functions.put("Registration:ValidateEmail", new APIRegistration.ValidateEmail());
		functions.put("Discovery:EndpointRegister", new APIDiscovery.EndpointRegister());
		functions.put("Discovery:ClientResolve", new APIDiscovery.ClientResolve());
		functions.put("Information:GetEndpoint", new APIInformation.GetEndpoint());
		functions.put("Monitor:GetThreads", new APIMonitor.GetThreads());
		functions.put("Monitor:GetGlobalCache", new APIMonitor.GetGlobalCache());
		functions.put("Monitor:MonitorEventsNumberInTime", new APIMonitor.MonitorEventsNumberInTime());
		functions.put("Monitor:GetActiveEndpoints", new APIMonitor.GetActiveEndpoints());
		functions.put("Debug:Report", new APIDebug.Report());
		functions.put("VCaaS:GetProvider", new APIVCaaS.GetProvider());
		functions.put("VCaaS:GetAll", new APIVCaaS.GetAll());
		functions.put("VCaaS:Get", new APIVCaaS.Get());
		functions.put("Metrics:GetUserInfo", new APIMetrics.GetUserInfo());
		functions.put("DeviceParameters:Get", new APIDeviceParameters.Get());
		functions.put("DeviceParameters:GetAll", new APIDeviceParameters.GetAll());
		functions.put("ErrorJournal:ReportError", new APIErrorJournal.ReportError());
		functions.put("OAuth:Google:Complete", new APIGoogleOAuthRendezvous.CompleteOAuth());
		functions.put("OAuth:Microsoft:Complete", new APIMicrosoftOAuthRendezvous.CompleteOAuth());
	}
	
	/**
	 * Adds "srcip" and "uri" to the parameters, overwriting any values the client sent under those
	 * names.
	 */
	void InsertDefaultParameters(JSONObject jparams, HttpServletRequest request)
	{
		String uri = "";
		
		// X-Real-IP present means a proxy forwarded the call, so its value is the client address
		// and baseuri replaces the local scheme, host and port.
		String srcip = request.getHeader("X-Real-IP");
		if(srcip == null) {
			srcip = request.getRemoteAddr();
			
			if(request.isSecure())
				uri += "https://";
			else
				uri += "http://";
			uri += request.getServerName()+":";
			uri += request.getServerPort();
		}
		else
			uri = baseuri;
		
		uri += request.getRequestURI();
		
		try {
			jparams.put("srcip", srcip);
			jparams.put("uri", uri);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every query parameter except "method" into the handler's params and echoes any "id"
	 * back in the JSON-RPC reply; a missing method becomes "" and so falls to the not-found error.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean found = false;
		String method = request.getParameter("method");
		if(method == null)
			method = "";
		
		zAPIFunction ifunc = functions.get(method);
		if(ifunc != null) {
			
			JSONObject jparams = new JSONObject();
					
			try
			{
				Enumeration<String> params = request.getParameterNames();
				while(params.hasMoreElements())
				{
					String k = params.nextElement();
					if(!k.equalsIgnoreCase("method"))
					{
						String v = request.getParameter(k);
						jparams.put(k, v);
					}

				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			} 

			// A token parameter keeps that server session alive before the handler runs, whatever
			// the method.
			if(jparams.has("token"))
			{
				Context.sessions.KeepAlive(jparams.optString("token"));
			}
			
			// Runs after the parameter copy so the server-derived srcip and uri win over
			// client-supplied ones.
			InsertDefaultParameters(jparams, request);
			zAPIFunction.Result result = ifunc.Execute(jparams);
			String id = null;
			if(jparams.has("id"))
			{
				id = jparams.optString("id");
			}

			// A null Result means the handler failed outright, so a 500 is sent instead of a
			// JSON-RPC error body.
			if(result == null)
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server Error");
			}
			else if(result.style == zAPIFunction.Style.JSONRPC)
			{
				// A JSONRPC result with a null result object is treated as a failure and its error
				// text is sent; the id is dropped on that path.
				if(result.result != null)
				{
					JSONRPCResponse(response, id, result.result);
				}
				else
				{
					JSONRPCError(response, result.error);	
				}
			}
			else if(result.style == zAPIFunction.Style.HTTP)
			{
				HTMLResponse(response, result.httpbody, result.httpmimetype);
			}
			// Set for any known method, so a Result whose style is neither JSONRPC nor HTTP writes
			// nothing and also skips the not-found error.
			found = true;
		}

		if(found == false) {
			JSONRPCError(response, "Function Not Found!");
		}
	}

	/**
	 * Unlike doGet, every parameter including "method" is copied into the handler params, the
	 * default parameters are added before the keep-alive, and no "id" is ever echoed; a missing
	 * method is looked up as a null key, finds nothing and yields "Function Not Found!".
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		String method = request.getParameter("method");
		
		JSONObject jparams = new JSONObject();
		
		Enumeration<String> params = request.getParameterNames();
		while(params.hasMoreElements())
		{
			try
			{
				// A JSONException from one parameter is swallowed so the rest of the parameters
				// are still copied.
				String k = params.nextElement();
				String v = request.getParameter(k);
				jparams.put(k, v);
			}
			catch (JSONException e) {
				
			}
		}
		
		boolean found = false;
		zAPIFunction ifunc = functions.get(method);

		if(ifunc != null) {
			InsertDefaultParameters(jparams, request);
			
			if(jparams.has("token"))
			{
				Context.sessions.KeepAlive(jparams.optString("token"));
			}
			
			zAPIFunction.Result result = ifunc.Execute(jparams);
			if(result == null)
			{
				// sendError can throw once the response is committed; doPost declares no
				// exceptions, so it is caught here.
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server Error");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if(result.style == zAPIFunction.Style.JSONRPC)
			{
				if(result.result != null)
				{
					JSONRPCResponse(response, result.result);
				}
				else
				{
					JSONRPCError(response, result.error);
				}
			}
			else if(result.style == zAPIFunction.Style.HTTP)
			{
				HTMLResponse(response, result.httpbody, result.httpmimetype);
			}
			found = true;
		}
		
		if(found == false) {
			JSONRPCError(response, "Function Not Found!");
		}
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}


	public static void JSONRPCResponse(HttpServletResponse response, String id, JSONObject result)
	{
		JSONRPCResponse(response, id, result, null);
	}

	public static void JSONRPCResponse(HttpServletResponse response, JSONObject result)
	{
		JSONRPCResponse(response, null, result, null);
	}

	public static void JSONRPCError(HttpServletResponse response, String error)
	{
		JSONRPCResponse(response, null, JSONObject.NULL, error);
	}
	
	/**
	 * Builds {"jsonrpc":"2.0", optional "id", then "result" or "error"} and writes it as one UTF-8
	 * JSON line; callers pass the JSONObject.NULL sentinel as result to select the error branch.
	 */
	public static void JSONRPCResponse(HttpServletResponse response, String id, Object result, String error)
	{
		try {
			response.setContentType("application/json; charset=UTF-8");
			PrintWriter out = response.getWriter();
			JSONObject jsresponse = new JSONObject();
			try {
				jsresponse.put("jsonrpc", "2.0");
				if(id != null)
					jsresponse.put("id", id);
				// Reference comparison against the JSONObject.NULL sentinel, which is exactly what
				// both JSONRPCError overloads pass in.
				if(result != JSONObject.NULL)
					jsresponse.put("result", result);
				else
					jsresponse.put("error", error);
			} catch (JSONException e) {
	
			}
			// Write failures are swallowed, so the client may receive nothing and the caller is
			// never told.
			out.println(jsresponse);
			out.flush();
		} catch (IOException e) {
	
		}
	}

	/**
	 * Writes the handler's body unchanged with the handler's MIME type; unlike the JSON path no
	 * charset is added and no trailing newline is written.
	 */
	public static void HTMLResponse(HttpServletResponse response, String result, String mimetype)
	{
		try {
			response.setContentType(mimetype);
			PrintWriter out = response.getWriter();
			out.print(result);
			out.flush();
		} catch (IOException e) {
		}
	}
	
	
	/**
	 * JSON RPC Websocket Response
	 */
	public static void JSONRPCResponse(Session response, String sid, JSONObject result)
	{
		JSONRPCResponse(response, sid, result, null);
	}

	public static void JSONRPCError(Session response, String sid, String error)
	{
		JSONRPCResponse(response, sid, JSONObject.NULL, error);
	}
	
	/**
	 * WebSocket counterpart of the HTTP envelope builder; "sid" is the request id from the
	 * incoming frame and is only included when non-null.
	 */
	public static void JSONRPCResponse(Session response, String sid, Object result, String error)
	{
		try {
			JSONObject jsresponse = new JSONObject();
			try {
				jsresponse.put("jsonrpc", "2.0");
				if(sid != null)
					jsresponse.put("id", sid);
				if(result != JSONObject.NULL)
					jsresponse.put("result", result);
				else
					jsresponse.put("error", error);
			} catch (JSONException e) {
	
			}
			// Locking the Session lets only one thread at a time send on its basic remote, which
			// rejects a second send while one is in progress.
			synchronized(response)
			{
				response.getBasicRemote().sendText(jsresponse.toString());
			}
		} catch (IOException e) {
	
		}
	}
	
	/*
	 * Websocket Support section
	 */
	public int GetWebSocketSessionCount() {
		// Reads the counter under its mutex; it counts opens minus closes and errors, not the
		// sockets in the maps.
		int retval = 0;
		
		synchronized(mutex_websocketsessions)
		{
			retval = websocketsessions;
		}
		
		return retval;
	}

	/**
	 * Binds a token to an already open socket; an unknown websocketid is ignored. A second call
	 * with a new token leaves the old token's map entry pointing at the same socket.
	 */
	public void AddWebSocketSession(String websocketid, String token) {
		synchronized(map_wssessionbytoken)
		{
			WebsocketObject wso = map_wssessionbyid.get(websocketid);
			if(wso != null) {
				wso.token = token;
				map_wssessionbytoken.put(token, wso);
			}
		}
	}

	/**
	 * Returns null when no socket holds this token, for example before AddWebSocketSession or
	 * after the socket closed.
	 */
	public Session GetWebSocketSession(String token) {
		Session retval = null;
		
		synchronized(map_wssessionbytoken)
		{
			WebsocketObject wso = map_wssessionbytoken.get(token);
			if(wso != null)
				retval = wso.session;
		}
		
		return retval;
	}

	/**
	 * Looks up by container socket id, so null means either no such socket or a socket not yet
	 * bound to a token.
	 */
	public String GetWebSocketAuthToken(String websocketid) {
		String retval = null;
		
		synchronized(map_wssessionbytoken)
		{
			WebsocketObject wso = map_wssessionbyid.get(websocketid);
			if(wso != null)
			{
				retval = wso.token;
			}
		}
		
		return retval;
	}
	
	/**
	 * Removes the socket from both maps before closing it, so onClose for this socket finds no
	 * record and does not delete the server session again.
	 */
	public void RemoveWebSocketSession(String token) {
		synchronized(map_wssessionbytoken)
		{
			WebsocketObject wso = map_wssessionbytoken.remove(token);
			if(wso != null)
			{
				map_wssessionbyid.remove(wso.sessionid);
				final Session mysession = wso.session;
				final String mysessionid = wso.sessionid;
				// Close errors such as an already closed session are printed and dropped so the
				// map cleanup above still stands.
				zEvent.Action myclose = new zEvent.Action()
				{
					@Override
					public void Work() {
						try {
							Context.log.info(String.format("WebSocket Closed for [%s]", mysessionid));
							mysession.close();
						} catch (IOException | IllegalStateException e) {
							e.printStackTrace();
						}
					}
					
				};
				myclose.Execute();
			}
		}
	}

	/**
	 * Returns a snapshot copy taken under the lock, so callers can iterate it while sockets open
	 * and close; only token-bound sockets are listed.
	 */
	public List<WebsocketObject> GetListWebSocketSessions() {
		List<WebsocketObject> list = new LinkedList<WebsocketObject>();
		synchronized(map_wssessionbytoken)
		{
			for(WebsocketObject wso : map_wssessionbytoken.values())
			{
				list.add(wso);
			}
			return list;
			
		}
	}
	
	/**
	 * Allows text frames up to 512*1024 = 524288 bytes and sets a 30000 blocking-send timeout in
	 * the container's user properties before the socket is registered.
	 */
	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		session.setMaxTextMessageBufferSize(512*1024);
		Map<String, Object> map = session.getUserProperties();
		map.put("org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT", new Long(30000));
		// Every new socket is indexed by id with no token; it only joins the token map through
		// AddWebSocketSession.
		synchronized(map_wssessionbytoken)
		{
			WebsocketObject wso = new WebsocketObject();
			wso.session = session;
			wso.sessionid = session.getId();
			wso.token = null;
			map_wssessionbyid.put(session.getId(), wso);
		}
		
		synchronized(mutex_websocketsessions)
		{
			websocketsessions++;
		}
	}

	/**
	 * Drops both map entries and, for a token-bound socket, deletes the server session so the
	 * token stops working once its socket is gone.
	 */
	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		if(session != null)
		{
			WebsocketObject wso = null;
			synchronized(map_wssessionbytoken)
			{
				String sessionid = session.getId();
				wso = map_wssessionbyid.get(sessionid);
				
				map_wssessionbyid.remove(sessionid);
				if(wso != null) {
					if(wso.token != null) {
						Context.sessions.Delete(wso.token);
						map_wssessionbytoken.remove(wso.token);
					}
				}
			}
			synchronized(mutex_websocketsessions)
			{
				// The "wsclosecounted" marker is set by error when it has already decremented for
				// this socket; removing it here prevents a second decrement, and the > 0 check
				// keeps the count from going negative.
				if(websocketsessions > 0 && session.getUserProperties().remove("wsclosecounted") == null)
					websocketsessions--;
			}
		}
	}
	
	@OnError
	public void error(Session session, Throwable t)
	{
		// Drop the session's containers and close it if still open
		try {
			if(session != null) {
				// Cleanup runs only for sockets still open; for a closed one this handler does
				// nothing and leaves it to onClose.
				if(session.isOpen()) {
					WebsocketObject wso = null;
					synchronized(map_wssessionbytoken)
					{
						String sessionid = session.getId();
						wso = map_wssessionbyid.get(sessionid);
						
						map_wssessionbyid.remove(sessionid);
						if(wso != null) {
							if(wso.token != null) {
								Context.sessions.Delete(wso.token);
								map_wssessionbytoken.remove(wso.token);
							}
						}
					}
					synchronized(mutex_websocketsessions)
					{
						if(websocketsessions > 0)
							websocketsessions--;
						// Marks this socket as counted so the onClose that follows session.close()
						// skips its own decrement.
						session.getUserProperties().put("wsclosecounted", Boolean.TRUE);
					}
					session.close();
				}
			}
		} catch (IOException | IllegalStateException e) {
		}
	}

	/**
	 * Expects a JSON object with "jsonrpc":"2.0", "method", optional "id" and optional object
	 * "params"; unparsable JSON or another version closes the socket, and a frame without "id" is
	 * run but gets no reply.
	 */
	@OnMessage
	public void onMessage(Session session, String msg) {
		String method = null;
		JSONObject jparams = null;
		String sid = null;
		String jsonrpcversion    = null;
		boolean valid = true;
		JSONObject jrequest = null;
		try {
			jrequest = new JSONObject(msg);
			sid = jrequest.optString("id", null);
			method = jrequest.optString("method", null);
			jparams = jrequest.optJSONObject("params");
			// optString without a default yields "" for a missing field, so a frame with no
			// "jsonrpc" key fails the version check below.
			jsonrpcversion = jrequest.optString("jsonrpc");
		} catch (JSONException e) {

			Context.log.severe(String.format("Websocket Rx: Could not parse '%s'", msg));
			closeSession(session);
			valid = false;
			return;
		}
		
		if(jsonrpcversion.equals("2.0") == false) {
			JSONRPCError(session, sid, "Not JSONRPC 2.0");
			Context.log.log(Level.SEVERE, String.format("Protocal Violation - Not JSONRPC 2.0: [%s]", msg));
			
			closeSession(session);
			
			return;
		}

		if(jparams == null)
			jparams = new JSONObject();

		try {
			String websocketid = session.getId();
			
			// Null means this socket is not bound to a token yet.
			String authtoken = GetWebSocketAuthToken(websocketid);
			
			// An authenticated websocket must not submit its own token
			if(jparams.has("token") && authtoken != null) {
				Context.log.log(Level.SEVERE, String.format("Security Violation - Websocket authtoken submitted: [%s]", websocketid));
				
				closeSession(session);
				return;
			}
			
			// Handlers receive the container socket id, which lets them link this socket to a
			// token through AddWebSocketSession.
			jparams.put("websocketid", session.getId());

			// For a bound socket the stored token is placed in params; an unbound socket's own
			// "token" param passes through unchanged.
			if(authtoken != null)
				jparams.put("token", authtoken);
			
		} catch (JSONException e) {
		}
		

		boolean found = false;
		zAPIFunction ifunc = functions.get(method);
		if(ifunc != null) {
			// The keep-alive is skipped for Session:KeepAlive itself, so that call is left to its
			// handler.
			if(jparams.has("token") && method.equals("Session:KeepAlive") == false)
			{
				Context.sessions.KeepAlive(jparams.optString("token"));
			}
			
			zAPIFunction.Result result = ifunc.Execute(jparams);
			// With an id, a null Result sends "Server Error" rather than failing silently; without
			// an id even failures send nothing.
			if(sid != null)
			{
				if(result != null)
				{
					if(result.result != null)
					{
						JSONRPCResponse(session, sid, result.result);
					}
					else
					{
						JSONRPCError(session, sid, result.error);
					}
					found = true;
				}
				else
				{
					JSONRPCError(session, sid, "Server Error");
					found = true;
				}
			}
			else
			{
				//Response was not expected. Nothing to do.
				found = true;
			}
		}

		// An unknown or missing method is only reported when the frame carried an id.
		if(!found && sid != null) {
			JSONRPCError(session, sid, "Function Not Found!");
		}
	}

	/**
	 * Binary frames are returned as the reply, so the sender gets back the same bytes it sent.
	 */
	@OnMessage
	public byte[] onMessage(Session session, byte[] buffer)
	{
		return buffer;
	}
	
	/**
	 * Close errors are printed and not rethrown, so callers can return right after calling this.
	 */
	public void closeSession(Session session)
	{
		if(session != null)
		{
			try {
				session.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
