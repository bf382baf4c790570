/*
 * Plugs Microsoft's OAuth 2.0 login into the Scribe library for an admin-consent flow.
 * getAuthorizationUrl builds the consent URL with prompt=admin_consent and a random nonce.
 * createService returns an inner service whose getAccessToken trades the returned code for a
 * token, and the shared extractor parses the JSON reply into the static access_token. Creating
 * that service also stores the api and config in static fields, so getRefreshToken and
 * getRefreshTokenForRoomAddress depend on createService having run first. The tenant call proves
 * the app's identity with a JWT signed by an RSA key read from the web application's directory.
 */
package com.garvarex.cloud.calendar.google;

import com.google.gson.Gson;
import com.vaadin.server.VaadinService;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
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

public class Microsoft2AdminApi extends DefaultApi20 {
	PrivateKey pk = null;
	private static final String AUTHORIZE_URL = "https://login.windows.net/common/oauth2/authorize?response_type=code&resource=https://outlook.office365.com/&client_id=%s&scope=openid&redirect_uri=%s&state=%s";
	private static final String SCOPED_AUTHORIZE_URL_WITH_PROMPT = "https://login.windows.net/common/oauth2/authorize?response_type=code&resource=https://outlook.office365.com/&client_id=%s&scope=openid&redirect_uri=%s&state=%s&prompt=%s&nonce=%s";
	/**
	 * Sent as the OAuth state parameter and returned by the server with the callback.
	 */
	private String state = "";
	/**
	 * Static, so it holds the token from the most recent successful extract by any instance; each
	 * success overwrites it.
	 */
	public static String access_token = "";
	/**
	 * Null until the first createService call; the refresh methods, getAssertion and the extractor
	 * path through them dereference these.
	 */
	static DefaultApi20 dApi;
	static OAuthConfig OAuthconfig;
	public Microsoft2AdminApi(String state) {
		this.state = state;
	}

	@Override
	public String getAccessTokenEndpoint() {
		return "https://login.windows.net/common/oauth2/token";
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new AccessTokenExtractor() {
			
			// Returns a Token with an empty secret and the whole reply as raw response, so other
			// fields of the reply stay readable from it.
			@Override
			public Token extract(String response) 
			{
				// An empty body throws here. A body that is not JSON, or JSON without access_token,
				// throws OAuthException.
				Preconditions.checkEmptyString(response, "Response body is incorrect. Can't extract a token from an empty string");
				JSONObject jObj = null;
				String token = null;
				try {
					jObj = new JSONObject(response);
					if (jObj.has("access_token")) { // Normal case
						token = jObj.getString("access_token");
						// Side effect: every successful parse also replaces the shared static
						// access_token.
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

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		// Placeholders are filled in order: client id, callback, state, prompt, nonce. State is
		// encoded twice, so a state of "a b" becomes "a%20b" and then "a%2520b", and the receiver
		// must decode twice to get it back. Each call makes a new nonce.
		UUID nonce = UUID.randomUUID();
		return String.format(
				SCOPED_AUTHORIZE_URL_WITH_PROMPT,
				config.getApiKey(),
				OAuthEncoder.encode(config.getCallback()),
				OAuthEncoder.encode(OAuthEncoder.encode(state)),
				OAuthEncoder.encode("admin_consent"),
				OAuthEncoder.encode(String.valueOf(nonce)));
	}

	@Override
	public Verb getAccessTokenVerb() {
		// POST makes getAccessToken put its parameters in the form body.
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
			// The refresh methods use these static fields, so the last config wins for them.
			dApi = api;
			OAuthconfig = config;
		}

		@Override
		public Token getAccessToken(Token requestToken, Verifier verifier) 
		{
			// These locals shadow the static fields, so this exchange uses this service's own api
			// and config, not the most recently created ones.
			DefaultApi20 dApi = this.api;
			OAuthConfig OAuthconfig = this.config;
			OAuthRequest request = new OAuthRequest(dApi.getAccessTokenVerb(),dApi.getAccessTokenEndpoint());
			switch (dApi.getAccessTokenVerb()) {
			case POST:
				request.addBodyParameter("client_id", OAuthconfig.getApiKey());
				request.addBodyParameter("client_secret", OAuthconfig.getApiSecret());
				request.addBodyParameter("code", verifier.getValue());
				request.addBodyParameter("redirect_uri", OAuthconfig.getCallback());
				request.addBodyParameter(GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE);
				// Names the API the token is for, the same resource as in the authorize URL.
				request.addBodyParameter("resource", "https://outlook.office365.com/");
				break;
			default:
				request.addQuerystringParameter("client_id", OAuthconfig.getApiKey());
				request.addQuerystringParameter("client_secret", OAuthconfig.getApiSecret());
				request.addQuerystringParameter("code", verifier.getValue());
				request.addQuerystringParameter("redirect_uri", OAuthconfig.getCallback());
				if (OAuthconfig.hasScope())
					request.addQuerystringParameter("scope", OAuthconfig.getScope());
			}
			// Returns null if the connection fails or the reply holds no token; both are only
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
	 * Trades a refresh token at the common token endpoint using the static api and config. Unlike
	 * getAccessToken it does not catch OAuthConnectionException, so a connection failure reaches
	 * the caller; a reply without a token gives null.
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
	
	/**
	 * Gets a token for one tenant with the client_credentials grant, proving identity with a
	 * signed assertion instead of the client secret. tid goes into the endpoint path, and that
	 * same endpoint is the assertion's audience. Returns null if the reply holds no token.
	 */
	public Token getRefreshTokenForRoomAddress(String accessToken, Verifier verifier, String refreshToken, String tid)
	{
		OAuthRequest request = new OAuthRequest(Verb.POST,"https://login.microsoftonline.com/"+tid+"/oauth2/token");
		Token token = null;
		request.addBodyParameter("client_id", OAuthconfig.getApiKey());
		request.addBodyParameter("client_assertion", getAssertion("https://login.microsoftonline.com/"+tid+"/oauth2/token", "https://login.microsoftonline.com/"+tid+"/oauth2/token"));
		request.addBodyParameter("grant_type", "client_credentials");
		request.addBodyParameter("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
		request.addBodyParameter("redirect_uri", OAuthconfig.getCallback());
		request.addBodyParameter("resource", "https://outlook.office365.com/");
		Response response = request.send();
		try {
			token = dApi.getAccessTokenExtractor().extract(response.getBody());
		} catch (OAuthException e) {
			e.printStackTrace();
		}				
		return token;
	}

	/**
	 * Signs the UTF-8 bytes with RSA over SHA-256 and returns the signature in base64url form, as
	 * a JWT signature segment needs. Any failure, including a null key from loadPrivateKey, is
	 * rethrown as RuntimeException.
	 */
	private String signSHA256(String value)
	{
	    try
	    {
	        Signature sign = Signature.getInstance("SHA256WithRSA");
	        sign.initSign(loadPrivateKey());
	        sign.update(value.getBytes("UTF-8"));

	        byte[] rawSign = sign.sign();
	        return new String(encode(rawSign));
	    }
	    catch(Exception e)
	    {
	        throw new RuntimeException(e);
	    }
	}
	// URL-safe Base64 of the given bytes
	private static String encode(byte[] data)
	{
	    // Replacing + with - and / with _ gives the base64url alphabet used in JWT segments.
	    return Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP).replace("+", "-").replace("/", "_");
	}
	/**
	 * Builds a compact JWT of base64url(header), base64url(payload) and the signature, joined by
	 * dots. The signature covers the first two segments with their joining dot.
	 */
	private String getAssertion(String url,String aud)
	{
	    String nonce = UUID.randomUUID().toString();
	    // JWT times are whole seconds since the epoch, hence the division.
	    long now = System.currentTimeMillis() / 1000;
	    AssertionHeader assertheader = new AssertionHeader();
	    assertheader.x5t = "3BQLEIr2C6tZCB+guFj\\/owTRjwE=";
	    AssertionPayload assertPayload = new AssertionPayload();
	    assertPayload.setSub(OAuthconfig.getApiKey());
	    assertPayload.setIss(OAuthconfig.getApiKey());
	    assertPayload.setAud(aud);
	    assertPayload.setNbf(now);
	    // The offset is 5 * 365 * 86400 = 157,680,000 seconds, with no leap days counted.
	    assertPayload.setExp(now + 5 * 365 * (24 * 60 * 60)); // valid for five years
	    // A new UUID per call gives each assertion its own jti.
	    assertPayload.setJti(nonce);

	    Gson gson = new Gson();
	    // The header JSON sent is exactly this literal, so the alg and x5t in the token are these
	    // characters.
	    String header = "{\"alg\":\"RS256\",\"x5t\":\"3BQLEIr2C6tZCB+guFj\\/owTRjwE=\"}";
	    String eheader = encode(header.getBytes());
	    String payload = gson.toJson(assertPayload);
	    String epayload = encode(payload.getBytes());
	    String assertBlob = eheader + "." + epayload;
	    String signature = signSHA256(assertBlob);

	    String rc = assertBlob + "." + signature;

	    return rc;
	}
	
	/**
	 * Reads the key file from WEB-INF/documents under the Vaadin application's base directory, so
	 * it must run where VaadinService.getCurrent() is set. If reading or parsing fails, it prints
	 * the error and returns null.
	 */
	private PrivateKey loadPrivateKey() 
	{
		PrivateKey pk = null;
		String basepath = VaadinService.getCurrent().getBaseDirectory().getAbsolutePath();
	    File privateKeyFile = new File(basepath+"/WEB-INF/documents/msft_priv2_der2");
	    try 
	    {
			pk = readPrivateKey(privateKeyFile);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	    return pk;
	}
	/**
	 * Reads the whole file as UTF-8 text, removes the PEM private key markers, Base64-decodes the
	 * rest and builds an RSA key from the PKCS#8 bytes. Any failure is thrown to the caller.
	 */
	public static PrivateKey readPrivateKey(File keyFile) throws Exception {
	    FileInputStream in = new FileInputStream(keyFile);
	    byte[] keyBytes = new byte[in.available()];
	    in.read( keyBytes );
	    in.close();

	    String privateKey = new String(keyBytes, "UTF-8");
	    // Removes dash-framed BEGIN and END PRIVATE KEY lines with their CRLF or LF, leaving only
	    // the Base64 body.
	    privateKey = privateKey.replaceAll("(-+BEGIN PRIVATE KEY-+\\r?\\n|-+END PRIVATE KEY-+\\r?\\n?)", "");

	    keyBytes = Base64.decode(privateKey, Base64.NO_WRAP);
	    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);

	    // The key must be RSA; other key types make generatePrivate throw InvalidKeySpecException.
	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");

	    return keyFactory.generatePrivate(spec);

	}
	
}
