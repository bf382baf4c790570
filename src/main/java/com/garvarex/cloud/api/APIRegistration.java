/*
 * Maps registration and nag API calls onto Context.registration, Nagging and Email, with one
 * nested zAPIFunction per call. Each reads identity, and sometimes data or state, from params with
 * optString, so absent values reach the backends as empty strings. Boolean outcomes are answered
 * as value or success. A false from Create or SetState, or a null from Fetch or GetState, becomes
 * a fixed error message instead of a result. Fetch links the two halves: looking up an
 * unregistered identity adds it to the nag list.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.registration.Email;
import com.garvarex.cloud.registration.Nagging;

import org.json.JSONException;
import org.json.JSONObject;

public class APIRegistration {
    public static class Create implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            // jresult stays null unless the backend reports success, and that null is what selects
            // the error branch below.
            JSONObject jresult = null;
            try {
                String identity = params.optString("identity");
                String data = params.optString("data");
                String state = params.optString("state");
                boolean ret = Context.registration.Create(identity,data,state);
                if (ret) {
                    jresult = new JSONObject();
                    jresult.put("success", true);
                }
            } catch (JSONException e) {
                // do we need to handle this?
            }
            if (jresult != null) {
                retval.result = jresult;
            } else {
                // Any false from Create gives this message, and the cause is not passed on.
                retval.error = "Could not create identity";
            }
            return retval;
        }
    }

    public static class Fetch implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            String identity = params.optString("identity");
            // A null answer means no registration was found for the identity.
            JSONObject jresult = Context.registration.Fetch(identity);
            if (jresult != null) {
                retval.result = jresult;
            } else {
                retval.error = "Not a registered identity";
                // A failed lookup has a side effect: the identity is added to the nag list, and
                // the result of Add is ignored.
                Nagging znag = new Nagging();
                znag.Add(identity);
            }
            return retval;
        }
    }

    public static class GetState implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            String identity = params.optString("identity");
            // The returned object is sent as the result unchanged.
            JSONObject jresult = Context.registration.GetState(identity);
            if (jresult != null) {
                retval.result = jresult;
            } else {
                retval.error = "Not a registered identity";
            }
            return retval;
        }
    }

    public static class SetState implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            JSONObject jresult = null;
            try {
                String identity = params.optString("identity");
                String state = params.optString("state");
                // A false from SetState is reported as an unregistered identity, whatever the
                // cause.
                boolean ret = Context.registration.SetState(identity,state);
                if (ret) {
                    jresult = new JSONObject();
                    jresult.put("success", true);
                }
            } catch (JSONException e) {
                // do we need to handle this?
            }
            if (jresult != null) {
                retval.result = jresult;
            } else {
                retval.error = "Not a registered identity";
            }
            return retval;
        }
    }

    public static class NagExists implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            String identity = params.optString("identity");
            // Each call builds its own Nagging instance, so this class keeps nothing between
            // requests.
            Nagging znag = new Nagging();
            boolean exists = znag.Exists(identity);
            JSONObject jresult = new JSONObject();
            try {
                jresult.put("exists", exists);
            } catch (JSONException e) {
                // can never happen
            }
            retval.result = jresult;
            return retval;
        }
    }

    public static class ShouldNag implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            String identity = params.optString("identity");
            Nagging znag = new Nagging();
            // The answer is the boolean from ShouldNag, placed under value.
            boolean value = znag.ShouldNag(identity);
            JSONObject jresult = new JSONObject();
            try {
                jresult.put("value", value);
            } catch (JSONException e) {
                // can never happen
            }
            retval.result = jresult;
            return retval;
        }
    }

    public static class AddNag implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            String identity = params.optString("identity");
            Nagging znag = new Nagging();
            // value carries the boolean from Add, and the meaning of false is set by Nagging.
            boolean value = znag.Add(identity);
            JSONObject jresult = new JSONObject();
            try {
                jresult.put("value", value);
            } catch (JSONException e) {
                // can never happen
            }
            retval.result = jresult;
            return retval;
        }
    }

    public static class RemoveNag implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            String identity = params.optString("identity");
            Nagging znag = new Nagging();
            boolean value = znag.Remove(identity);
            JSONObject jresult = new JSONObject();
            try {
                jresult.put("value", value);
            } catch (JSONException e) {
                // can never happen
            }
            retval.result = jresult;
            return retval;
        }
    }

    public static class PushNag implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            String identity = params.optString("identity");
            Nagging znag = new Nagging();
            // The boolean from PushNag is passed through unchanged under value.
            boolean value = znag.PushNag(identity);
            JSONObject jresult = new JSONObject();
            try {
                jresult.put("value", value);
            } catch (JSONException e) {
                // can never happen
            }
            retval.result = jresult;
            return retval;
        }
    }

    public static class SendValidationEmail implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            String identity = params.optString("identity");
            JSONObject jresult = new JSONObject();
            try {
                boolean value = false;
                Email zmail = new Email();
                // The send outcome is the whole answer, and no error field is set when it is
                // false.
                value = zmail.SendEmailValidationEmail(identity);
                jresult.put("value", value);
            } catch (JSONException e) {
                // can never happen
            }
            retval.result = jresult;
            return retval;
        }
    }

    public static class ValidateEmail implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            // Always answers value false, without reading params or calling any backend.
            JSONObject jresult = new JSONObject();
            try {
                jresult.put("value", false);
            } catch (JSONException e) {
                // can never happen
            }
            retval.result = jresult;
            return retval;
        }
    }
}
