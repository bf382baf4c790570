/*
 * Handles session API calls. Create logs a user in through Context.sessions under a global rate
 * limit and can bind a websocket to the new token. Close, KeepAlive and Validate act on the token
 * that Create returns, and KeepAlive deletes a session whose keepalive fails. FindByID maps a
 * device id to a session token. Missing parameters read as empty strings, which Close, KeepAlive,
 * Validate and FindByID reject with an error.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.sessions.Sessions;
import com.garvarex.tools.zTime;

import java.io.IOException;

import javax.websocket.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class APISession {

    public static class Create implements zAPIFunction {
        /**
         * mutex and time_last are static, so one limit covers every Create call in the process,
         * whoever the caller is.
         */
        static Object mutex = new Object();
        /**
         * Because the limit starts from class load time, an attempt within the first interval
         * after loading is refused.
         */
        static long time_last = zTime.GetUnixTimems();

        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();

            long now = zTime.GetUnixTimems();
            boolean validattempt = false;
            synchronized (mutex) {
                // The gap is 1000 / connectionrate ms in integer maths. With a rate of 5 the gap
                // is 200 ms, so an attempt 150 ms after the last accepted one is refused. The
                // check and the update share one lock, so two concurrent calls cannot take the
                // same slot.
                validattempt = (time_last + (1000 / Context.serverproperties.connectionrate)) < now;
                if (validattempt) {
                    // The slot is taken before authentication, so a failed login also counts
                    // against the limit.
                    time_last = now;
                }
            }
            if (validattempt) {
                try {
                    String srcip = params.optString("srcip");
                    String domain = params.optString("domain");
                    String username = params.optString("username");
                    String password = params.optString("password");
                    String location = params.optString("location");
                    // The default is null, not "", so an absent websocketid skips the websocket
                    // step below.
                    String websocketid = params.optString("websocketid", null);
                    String token = Context.sessions.Create(domain, username, password, Context.serverproperties.server_name);
                    // A null or empty token means the credentials were not accepted.
                    if ((token != null) && !token.isEmpty()) {
                        if (websocketid != null) {
                            // The websocket is registered under the token first and then looked up
                            // by that token, so the greeting goes to whatever session the token
                            // maps to.
                            Context.api.AddWebSocketSession(websocketid, token);
                            Session wssession = Context.api.GetWebSocketSession(token);
                            if (wssession != null) {
                                JSONObject msg = new JSONObject();
                                JSONObject jparams = new JSONObject();
                                msg.put("method", "Log:Entry");
                                msg.put("params", jparams);
                                jparams.put("value", "* Websocket Stream Initiated *");
                                // The greeting is a JSON-RPC 2.0 notification with method
                                // Log:Entry and no id.
                                msg.put("jsonrpc", "2.0");
                                try {
                                    // The send holds the session object's lock, so it does not
                                    // overlap other senders that lock the same session. A failed
                                    // send is printed, and the login still succeeds.
                                    synchronized (wssession) {
                                        wssession.getBasicRemote().sendText(msg.toString());
                                    }
                                } catch (IOException e) {
                                    // Session is broke
                                    e.printStackTrace();
                                }
                            }
                        }
                        // This runs whether or not a websocket was given.
                        Context.sessions.SetEndpointSrcIP(token, username, srcip);
                        // Both periods are read from the dictionary on each login, not cached
                        // here.
                        int pollperiod = Context.dictionary.GetInt("session/defaultpollperiod");
                        int keepaliveperiod = Context.dictionary.GetInt("session/keepaliveperiod");
                        int maxpollperiod = pollperiod;
                        JSONObject result = new JSONObject();
                        result.put("location", location);
                        result.put("keepaliveperiod", keepaliveperiod);
                        result.put("pollperiod", pollperiod);
                        result.put("token", token);
                        retval.result = result;
                        if (domain.equals("telyHD")) {
                            JSONObject userdata = new JSONObject();
                            userdata.put("id", username);
                            userdata.put("domain", domain);
                            userdata.put("location", location);
                            userdata.put("sourceip", srcip);
                        }
                    } else {
                        retval.error = String.format("Could not authenticate");
                    }
                } catch (JSONException e) {
                    // can never happen
                }
            } else {
                // A refused attempt comes back as a normal result carrying an error key, not in
                // retval.error.
                try {
                    JSONObject result = new JSONObject();
                    result.put("error", "Too Many / Fast logins, Please try again later");
                    retval.result = result;
                } catch (JSONException e) {
                    // can never happen
                    retval.error = String.format("Error");
                }
            }
            return retval;
        }
    }

    public static class Close implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String token = params.optString("token");
                if (!token.isEmpty()) {
                    // The boolean from Delete is reported as success.
                    boolean success = Context.sessions.Delete(token);
                    JSONObject result = new JSONObject();
                    result.put("success", success);
                    retval.result = result;
                } else {
                    retval.error = String.format("Authentication Token is missing");
                }
            } catch (JSONException e) {
                // can never happen
            }
            return retval;
        }
    }

    public static class KeepAlive implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String token = params.optString("token");
                if (!token.isEmpty()) {
                    // if this returns false - the keepalive failed and the session should be cleaned up otherwise it is left hanging around
                    boolean success = Context.sessions.KeepAlive(token);
                    JSONObject result = new JSONObject();
                    result.put("success", success);
                    retval.result = result;
                    // The false success is still returned to the caller after the session is
                    // removed.
                    if (!success) {
                        Context.log.info(String.format("KeepAlive failed - Deleting Session"));
                        Context.sessions.Delete(token);
                    }
                } else {
                    retval.error = String.format("Authentication Token is mission");
                }
            } catch (JSONException e) {
                // can never happen
            }
            return retval;
        }
    }

    public static class Validate implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String token = params.optString("token");
                String desttoken = params.optString("destination");
                // Only the caller's token is checked for presence. The session that is validated
                // is the one named by destination, and an empty destination is passed on as it is.
                if (!token.isEmpty()) {
                    Sessions.RetValValidate returnValue = Context.sessions.SessionValidate(desttoken);
                    JSONObject result = new JSONObject();
                    // TRUE and FALSE become JSON booleans, while INDETERMINATE is answered as the
                    // string "true".
                    if (!returnValue.equals(Sessions.RetValValidate.INDETERMINATE)) {
                        result.put("success", (returnValue == Sessions.RetValValidate.TRUE) ? true : false);
                    } else {
                        result.put("success","true");
                    }
                    retval.result = result;
                } else {
                    retval.error = String.format("Authentication Token is mission");
                }
            } catch (JSONException e) {
                // can never happen
            }
            return retval;
        }
    }

    public static class FindByID implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String sid = params.optString("id");
                if (!sid.isEmpty()) {
                    // The id is looked up as a MAC address, and a user id of 0 or below means no
                    // match.
                    long id_user = Context.accounts.FindUserByMacAddress(sid);
                    if (id_user > 0) {
                        // If this returns null, org.json drops the key and the result is an empty
                        // object.
                        String sessiontoken = Context.sessiondb.findTokenForUserId(id_user);
                        JSONObject result = new JSONObject();
                        result.put("session",sessiontoken);
                        retval.result = result;
                    } else {
                        retval.error = String.format("No session found");
                    }
                } else {
                    retval.error = String.format("id is mission");
                }
            } catch (JSONException e) {
                // can never happen
            }
            return retval;
        }
    }

}
