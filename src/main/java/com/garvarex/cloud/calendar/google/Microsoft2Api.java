/*
 * Plugs Microsoft's OAuth 2.0 login into the Scribe library for a normal user sign-in.
 * getAuthorizationUrl builds the authorize URL with the state and a random nonce. createService
 * returns an inner service that trades the callback's code for a token, and the extractor parses
 * the JSON reply and copies the token into the static access_token. The service constructor also
 * stores its api and config in static fields that getRefreshToken reads, so createService must run
 * before any refresh.
 */
package com.garvarex.cloud.calendar.google;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.exceptions.OAuthException;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;
import org.scribe.utils.Preconditions;

public class Microsoft2Api extends DefaultApi20 {
	private static final String AUTHORIZE_URL = "https://login.windows.net/common/oauth2/authorize?response_type=code&resource=https://outlook.office365.com/&client_id=%s&redirect_uri=%s&state=%s&nonce=%s";
	
	/**
	 * Sent as OAuth state; it is encoded twice, so "x/y" becomes "x%2Fy" and then "x%252Fy" in the
	 * URL.
	 */
	private String state = "";
	/**
	 * Static: holds the token from the latest successful extract by any instance, and each success
	 * overwrites it.
	 */
	public static String access_token = "";
	/**
	 * Set by each MicrosoftOAuth2Service constructor, so the most recently created service wins;
	 * null before that, which makes getRefreshToken fail.
	 */
	static DefaultApi20 dApi;
	static OAuthConfig OAuthconfig;
	public Microsoft2Api(String state) {
		this.state = state;
	}

	@Override
	public String getAccessTokenEndpoint() {
		return "https://login.windows.net/common/oauth2/token";
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new AccessTokenExtractor() {
			
			// Fails on an empty body, on non-JSON input or on a missing access_token. On success
			// it returns a Token with an empty secret and the full reply as raw response.
			@Override
			public Token extract(String response) 
			{
				// An empty body throws here. Non-JSON input and JSON without access_token
				// throw OAuthException.
				Preconditions.checkEmptyString(response, "Response body is incorrect. Can't extract a token from an empty string");
				JSONObject jObj = null;
				String token = null;
				try {
					jObj = new JSONObject(response);
					if (jObj.has("access_token")) { // Normal case
						token = jObj.getString("access_token");
						access_token = token;
					} else {
						throw new OAuthException("Response body is incorrect. Can't extract a token from this: '" + response + "'", null);
					}
				} catch (JSONException e) {
					throw new OAuthException("Response body is incorrect. Can't extract a token from this: '" + response + "'", e);
				}
				return new Token(token, "", response);
			}
		};
	}

	/**
	 * Fills four placeholders in order: client id, encoded callback, double-encoded state and a
	 * new random nonce. This URL carries no prompt and no scope parameter.
	 */
	public String getAuthorizationUrl(OAuthConfig config) {
		UUID nonce = UUID.randomUUID();
		return String.format(AUTHORIZE_URL, config.getApiKey(), OAuthEncoder.encode(config.getCallback()), OAuthEncoder.encode(OAuthEncoder.encode(state)),OAuthEncoder.encode(String.valueOf(nonce)));
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public OAuthService createService(OAuthConfig config) {
		return new MicrosoftOAuth2Service(this, config);
	}

	// Builds the access token request with the parameters Azure expects.
	private class MicrosoftOAuth2Service extends OAuth20ServiceImpl 
	{
		private static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
		private static final String GRANT_TYPE = "grant_type";
		private final DefaultApi20 api;
		private final OAuthConfig config;
		public MicrosoftOAuth2Service(DefaultApi20 api, OAuthConfig config) 
		{
			super(api, config);
			this.api = api;
			this.config = config;
			dApi = api;
			OAuthconfig = config;
		}

		@Override
		public Token getAccessToken(Token requestToken, Verifier verifier) 
		{
			// These locals shadow the static fields so the exchange uses this service's own api
			// and config.
			DefaultApi20 dApi = this.api;
			OAuthConfig OAuthconfig = this.config;
			OAuthRequest request = new OAuthRequest(dApi.getAccessTokenVerb(),dApi.getAccessTokenEndpoint());
			switch (dApi.getAccessTokenVerb()) {
			// Parameters go in the form body because getAccessTokenVerb returns POST; no resource
			// parameter is added here.
			case POST:
				request.addBodyParameter("client_id", OAuthconfig.getApiKey());
				request.addBodyParameter("client_secret", OAuthconfig.getApiSecret());
				request.addBodyParameter("code", verifier.getValue());
				request.addBodyParameter("redirect_uri", OAuthconfig.getCallback());
				request.addBodyParameter(GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE);
				break;
			default:
				request.addQuerystringParameter("client_id", OAuthconfig.getApiKey());
				request.addQuerystringParameter("client_secret", OAuthconfig.getApiSecret());
				request.addQuerystringParameter("code", verifier.getValue());
				request.addQuerystringParameter("redirect_uri", OAuthconfig.getCallback());
				if (OAuthconfig.hasScope())
					request.addQuerystringParameter("scope", OAuthconfig.getScope());
			}
			// Stays null if the connection fails or no token can be extracted; both are only
			// printed, so callers must check for null.
			Token token = null;
			try{
				Response response = request.send();
				try {
					token = dApi.getAccessTokenExtractor().extract(response.getBody());
				} catch (OAuthException e) {
					e.printStackTrace();
				}				
			}catch(OAuthConnectionException oce)
			{
				oce.printStackTrace();
			}
			return token;
		}
	}

	/**
	 * Uses the static api and config from the last created service. A connection failure is not
	 * caught and reaches the caller, while a reply without a token gives null.
	 */
	public Token getRefreshToken(String refreshToken)
	{
		OAuthRequest request = new OAuthRequest(dApi.getAccessTokenVerb(),dApi.getAccessTokenEndpoint());
		Token token = null;
		request.addBodyParameter("client_id", OAuthconfig.getApiKey());
		request.addBodyParameter("client_secret", OAuthconfig.getApiSecret());
		request.addBodyParameter("refresh_token", refreshToken);
		request.addBodyParameter("redirect_uri", OAuthconfig.getCallback());
		request.addBodyParameter("grant_type", "refresh_token");
		Response response = request.send();
		try {
			token = dApi.getAccessTokenExtractor().extract(response.getBody());
		} catch (OAuthException e) {
			e.printStackTrace();
		}				
		return token;
	}
}
