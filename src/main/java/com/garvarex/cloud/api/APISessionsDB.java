/*
 * Exposes the session store in Context.sessiondb as API functions. Each nested class reads any
 * arguments from the request JSON, makes one call on the store, and sets a JSONObject wrapping the
 * store's reply as the Result's result. Absent keys take org.json's opt defaults, an empty string
 * for text and 0 for numbers, so the store is still called with those values. No state is held
 * here beyond the shared store. A JSONException while building the reply is caught, and the Result
 * is returned without a result set.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.sessions.UserSession;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APISessionsDB {

    /**
     * Answers whether the store knows the token; with no "token" key, the store is asked about an
     * empty string.
     */
    public static class isSessionExists implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String token = params.optString("token");
                // Kept as a boxed Boolean, so put takes the Object overload and a null from the
                // store drops "value" from the reply instead of storing false.
                Boolean value = Context.sessiondb.isSessionExists(token);
                JSONObject result = new JSONObject();
                result.put("value", value);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Asks the store to delete the token's session and returns the store's Boolean outcome under
     * "value", with the same null handling as isSessionExists.
     */
    public static class deleteSession implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String token = params.optString("token");
                Boolean value = Context.sessiondb.deleteSession(token);
                JSONObject result = new JSONObject();
                result.put("value", value);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Opens a session for a user id, domain and server name; missing arguments become userId 0,
     * domain 0 and an empty server name before they reach the store.
     */
    public static class createUserSession implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                long userId = params.optLong("userId");
                int domain = params.optInt("domain");
                String servername = params.optString("servername");
                String token = Context.sessiondb.createUserSession(userId, domain, servername);
                JSONObject result = new JSONObject();
                // The new token is returned under "token"; a null token from the store leaves the
                // reply as an empty object.
                result.put("token", token);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Returns the serialized session for a token under "value".
     */
    public static class getUserSession implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {

                String token = params.optString("token");
                UserSession usession = Context.sessiondb.getUserSession(token);
                JSONObject result = new JSONObject();
                // An unknown token leaves "value" out, so the caller gets {} rather than an error.
                if (usession != null) result.put("value", usession.Serialize());
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Resolves a token to the user id the store holds for it.
     */
    public static class findUserId implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String token = params.optString("token");
                long userId = Context.sessiondb.findUserID(token);
                JSONObject result = new JSONObject();
                // userId is a primitive long, so "userId" is always present whenever this line
                // runs.
                result.put("userId", userId);
                retval.result = result;

            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Looks up a token for a user id and replies under "token"; a null token from the store leaves
     * that key out.
     */
    public static class findTokenForUserID implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                long userId = params.optLong("userId");
                String token = Context.sessiondb.findTokenForUserId(userId);
                JSONObject result = new JSONObject();
                result.put("token", token);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Lists every token the store reports for a user id, in list order, so a user with tokens "a"
     * and "b" gets {"tokens":["a","b"]}.
     */
    public static class findAllTokensForUserID implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                long userId = params.optLong("userId");
                List<String> list = Context.sessiondb.findAllTokensForUserId(userId);
                JSONObject result = new JSONObject();


                JSONArray tokens = new JSONArray();
                for (String session : list) {
                    tokens.put(session);
                }
                result.put("tokens", tokens);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Domain is read as a long here, while the count and id handlers below read it as an int.
     */
    public static class findAllTokensForDomain implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                long domain = params.optLong("domain");
                Map<Long, String> map = Context.sessiondb.findAllTokensForDomain(domain);
                JSONObject result = new JSONObject();
                JSONArray tokens = new JSONArray();
                // flat list of alternating user id and token
                for (Long id : map.keySet()) {
                    // Pairs follow the map's key iteration order; for {5→"a", 9→"b"} in that order
                    // the array becomes [5,"a",9,"b"], so readers take elements two at a time.
                    String session = map.get(id);
                    tokens.put(id);
                    tokens.put(session);
                }
                result.put("tokens", tokens);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Asks the store to change a session's expiry by offset; offset is passed first, then token,
     * and a missing offset becomes 0.
     */
    public static class updateExpiry implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                int offset = params.optInt("offset");
                String token = params.optString("token");
                Boolean success = Context.sessiondb.updateExpiry(offset, token);
                JSONObject result = new JSONObject();
                // success is boxed, so a null outcome from the store omits "success".
                result.put("success", success);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Takes no parameters and returns the store's expired tokens under "expired".
     */
    public static class getExpiredSessions implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                List<String> list = Context.sessiondb.getExpiredSessions();
                // JSONArray's collection constructor copies the list's elements in order.
                JSONArray jarry = new JSONArray(list);
                JSONObject result = new JSONObject();
                result.put("expired", jarry);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }



    /**
     * Records a source address for a token; either missing key is sent to the store as an empty
     * string.
     */
    public static class setSourceIP implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String token = params.optString("token");
                String sourceIp = params.optString("sourceIp");
                Boolean success = Context.sessiondb.setSourceIP(token, sourceIp);
                JSONObject result = new JSONObject();
                result.put("success", success);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Returns the address stored for a token under "ip"; a null address omits "ip".
     */
    public static class getSourceIP implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String token = params.optString("token");
                String ipaddress = Context.sessiondb.getSourceIP(token);
                JSONObject result = new JSONObject();
                result.put("ip", ipaddress);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }



    /**
     * Returns the store's getActiveUniqueUserSessions count for the domain under "value"; a
     * missing domain asks about domain 0.
     */
    public static class getActiveUniqueUserSessions implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                int domain = params.optInt("domain");
                int num = Context.sessiondb.getActiveUniqueUserSessions(domain);
                JSONObject result = new JSONObject();
                result.put("value", num);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Same shape as getActiveUniqueUserSessions, but calls the store's getActiveUserSessions
     * instead.
     */
    public static class getActiveUserSessions implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                int domain = params.optInt("domain");
                int num = Context.sessiondb.getActiveUserSessions(domain);
                JSONObject result = new JSONObject();
                result.put("value", num);
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }




    /**
     * The store's list of ids for the domain is copied into a JSONArray in list order under
     * "value".
     */
    public static class getActiveUserIDs implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                int domain = params.optInt("domain");
                List<Long> set_ids = Context.sessiondb.getActiveUserIDs(domain);
                JSONObject result = new JSONObject();
                result.put("value", new JSONArray(set_ids));
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Unlike getActiveUserIDs, takes no domain argument.
     */
    public static class getActiveWebUserIDs implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                List<Long> set_ids = Context.sessiondb.getActiveWebUserIDs();
                JSONObject result = new JSONObject();
                result.put("value", new JSONArray(set_ids));
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }


    /**
     * The set of ids is copied into the array in the set's iteration order, so the order is only
     * as stable as the store's Set type makes it.
     */
    public static class getUniqueActiveUserIDs implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                int domain = params.optInt("domain");
                Set<Long> set_ids = Context.sessiondb.getUniqueActiveUserIDs(domain);
                JSONObject result = new JSONObject();
                result.put("value", new JSONArray(set_ids));
                retval.result = result;
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    /**
     * Round-trip check of the session store. A mismatch is reported as success false, not as an
     * error. The store's reply comes back as payload, which the SessionsDB client reads.
     */
    public static class echo implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String spayload = params.optString("payload");
                String rpayload = Context.sessiondb.echo(spayload);
                boolean valid = false;
                // A null reply counts as a mismatch, so success stays false without a
                // NullPointerException.
                if ((rpayload != null) && rpayload.equals(spayload)) {
                    valid = true;
                }
                JSONObject result = new JSONObject();
                result.put("success", valid);
                // A null reply drops "payload" from the result, leaving only success false.
                result.put("payload", rpayload);
                retval.result = result;
            } catch (JSONException ex) {

            }
            return retval;
        }
    }
}
