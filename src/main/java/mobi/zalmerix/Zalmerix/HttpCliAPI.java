/*
 * Wraps a remote JSON API behind blocking methods. ident() runs the three-step OAuth 1.0 exchange
 * and stores the token, loadCredentials() restores it, and init() and session() fill App's static
 * state. Every other call builds an OkHttp request, usually signs it with the shared consumer, and
 * sends it through makeRequest(Request, int). That method retries only on thrown exceptions, and
 * the authenticated helpers turn any non-200 status into an exception through handleRequestError.
 * Cookies from the API host live in one map: the client's cookie jar sends them back on HTTPS
 * calls, and syncCookies copies them into the WebView store.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

/**
 * Blocking client for the Zalmerix v2 API. It holds the OAuth 1.0 consumer and token, one
 * OkHttpClient and the cookie store shared with webviews. init() and session() write into the
 * static state of App. Every call executes synchronously, so on Android it must run off the main
 * thread.
 */
public class HttpCliAPI {

    /**
     * Base for the API calls, which a JVM system property can replace. Its host is the only one
     * whose response cookies the cookie jar keeps.
     */
    private static final String API_BASE_URI = System.getProperty("zalmerix.api.url", "https://api.zalmerix.mobi/v2");
    /**
     * Plain-HTTP base, used only by hitMediametrie. The cookie jar only answers HTTPS requests, so
     * calls on this base carry no stored cookies.
     */
    private static final String API_BASE_URI_HTTP = System.getProperty("zalmerix.api.http.url", "http://api.zalmerix.mobi/v2");
    /**
     * The web host whose pages the app shows; it shares the API's cookies.
     */
    public static final String WEB_BASE_URI = System.getProperty("zalmerix.web.url", "https://www.zalmerix.mobi");
    /**
     * The three OAuth 1.0 endpoints, called in this order by ident(). Initiate yields a temporary
     * token, authorize trades it and the user's credentials for a verifier, and token trades the
     * verifier for the access token.
     */
    private static final String TEMPORARY_CREDENTIAL_REQUEST = "/oauth/initiate";
    private static final String AUTHORIZATION_REQUEST = "/oauth/authorize";
    private static final String TOKEN_REQUEST = "/oauth/token";
    /**
     * Sent only as the oauth_callback of the initiate request. No redirect to it is followed:
     * getAuthorization reads the verifier straight from the response body.
     */
    private static final String FAKE_CALLBACK_URI = "https://zalmerix.mobi/fake/";
    /**
     * Source of the random part of each oauth_nonce built in buildAuthHeader.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Status codes compared against HttpCliResponse.getCode(). handleRequestError maps 401 and 503
     * to their own exceptions and every other code it receives to a server exception.
     */
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_UNAUTHORIZED = 401;
    public static final int CODE_MAINTENANCE = 503;

    /**
     * Total attempts made by makeRequest(Request, int) when it is called with 0, not extra tries:
     * attempts 1, 2 and 3 are made, and the third exception is rethrown as HttpCliIOException.
     */
    public static final int MAX_REQUEST_RETRIES = 3;

    /**
     * Sent as User-Agent by the builder overload of makeRequest, by the initiate and token
     * requests, by session and by the form-encoded authenticated POST.
     */
    public String mUserAgent = "";

    /**
     * Set to true only at the end of a successful session() and reset by logout(). ident() and
     * loadCredentials() leave it unchanged.
     */
    private boolean mLogged = false;
    /**
     * Holds the consumer key and secret plus the current token pair, and signs outgoing requests.
     * Token changes are made while holding this object's monitor; the tracking methods use it from
     * their own threads.
     */
    private OkHttpOAuthConsumer mOAuthConsumer;
    /**
     * One client serves every call, so all requests share the cookie jar built in the constructor.
     */
    public OkHttpClient mClient;

    //cookies de l'API, partagés avec les webviews
    private Map<String, Cookie> mCookies = new ConcurrentHashMap<>();

    /**
     * Current OAuth token. It is empty when none is held, holds the temporary token between
     * initiate and token, and then the access token. buildAuthHeader adds oauth_token only while
     * it is non-empty.
     */
    private String mOAuthToken = "";
    /**
     * Secret paired with mOAuthToken; saveCredentials persists the two together.
     */
    private String mOAuthTokenSecret = "";

    /**
     * Stores the User-Agent, creates the consumer with no token and builds the shared client whose
     * cookie jar reads and writes mCookies.
     */
    public HttpCliAPI(final String userAgent) {
        mUserAgent = userAgent;
        mOAuthConsumer = new OkHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");

        OkHttpClient.Builder client = new OkHttpClient.Builder();

        client.cookieJar(new CookieJar() {
            // Only the host part is kept: the jar matches cookies by host, never by path or port.
            private final String mWebviewsHost = Uri.parse(WEB_BASE_URI).getHost();
            private final String mApiHost = Uri.parse(API_BASE_URI).getHost();

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Only responses from the API host are stored, so cookies set by the web host or
                // any other host are dropped. Keys are cookie names alone, so a later cookie with
                // the same name replaces the earlier one whatever its domain or path.
                if (url.host().equals(mApiHost)) {
                    for (Cookie cookie : cookies) {
                        mCookies.put(cookie.name(), cookie);
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = new ArrayList<>();

                // Every stored cookie goes out on HTTPS requests to either the API host or the web
                // host, with no filtering by the cookie's own domain, path or expiry. The copy
                // hands OkHttp a snapshot that later puts into the concurrent map can't alter.
                if (url.isHttps() && (url.host().equals(mApiHost) || url.host().equals(mWebviewsHost ))) {
                    return new ArrayList<>(mCookies.values());
                }

                // Plain HTTP and other hosts get this empty list, so no cookie is sent to them.
                return cookies;
            }
        });

        mClient = client.build();
    }

    /**
     * Runs the full login, and the order is required. getTempCredentials sets the temporary token
     * that getAuthorization puts in its query. getToken signs with that token plus the verifier
     * and replaces it with the access token, which saveCredentials then persists. A 401 from the
     * authorize step surfaces as HttpCliAPILoginException, other failures as
     * HttpCliAPIOAuthException or HttpCliIOException, and in those cases nothing is saved. mLogged
     * stays false until session() succeeds.
     */
    public void ident(final String pseudo, final String password) throws HttpCliAPIOAuthException, HttpCliIOException, HttpCliAPILoginException {
        getTempCredentials();

        String oAuthVerifier = getAuthorization(pseudo, password);

        getToken(oAuthVerifier);

        saveCredentials();
    }

    /**
     * Drops the in-memory cookies, the WebView cookies and the stored token pair, then marks the
     * client as logged out.
     */
    public void logout(Context context) {
        clearCookies();
        clearSyncedCookies(context);

        App.mPrefs.clearTokenData();
        mLogged = false;
    }

    /**
     * Unauthenticated GET with no Authorization header and no signing. The cookie jar still adds
     * the stored cookies on HTTPS calls to the API or web host. Non-200 codes are returned to the
     * caller, not thrown.
     */
    public HttpCliResponse makeGetRequest(final String url) throws HttpCliIOException {
        final Request.Builder request = new Request.Builder();
        request.get().url(url);
        return makeRequest(request, 0);
    }

    /**
     * Adds the User-Agent and JSON Accept headers to an unsigned builder and sends it with the
     * retry logic of makeRequest(Request, int). retries is the number of attempts already made, so
     * 0 allows all three.
     */
    public HttpCliResponse makeRequest(final Request.Builder request, int retries) throws HttpCliIOException {
        request.addHeader("User-Agent", mUserAgent);
        request.addHeader("Accept", "application/json");
        return makeRequest(request.build(), retries);
    }

    /**
     * Fire-and-forget GET on a new thread over the plain-HTTP base. Failures are only printed and
     * never reach the caller.
     */
    public void hitMediametrie() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    makeGetRequest(API_BASE_URI_HTTP + "/mobile/mediametrie.json");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Posts the push type on a new thread through the signed form POST, so credentials must
     * already be loaded. Any exception is only printed, including the one handleRequestError
     * raises for a non-200 status.
     */
    public void trackPushClick(final int pushType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map.Entry<String, String>> params = new ArrayList<>();
                    params.add(new AbstractMap.SimpleEntry<>("push_type_id", String.valueOf(pushType)));
                    params.add(new AbstractMap.SimpleEntry<>("os_id", "2"));
                    makeAuthenticatedPostRequest(API_BASE_URI + "/mobile/track_push_click.json", params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Unsigned GET on a new thread with push_id in the query string; the HTTPS API host means
     * stored cookies are sent. The response is discarded and errors are only printed.
     */
    public void trackPushCampaignClick(final int push_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uri = API_BASE_URI + "/mobile/track_push_campaign_click.json?push_id=" + String.valueOf(push_id);
                    makeGetRequest(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Restores the pair written by saveCredentials into the fields and the consumer, so later
     * signed calls carry it. With no stored token data nothing changes. session() signs with
     * whatever token the consumer holds, so after a restart this must run before it.
     */
    public void loadCredentials() {
        if (App.mPrefs.hasTokenData()) {
            mOAuthToken = App.mPrefs.getToken();
            mOAuthTokenSecret = App.mPrefs.getTokenSecret();
            // The consumer is updated under its own lock, as everywhere else the token changes.
            synchronized (mOAuthConsumer) {
                mOAuthConsumer.setTokenWithSecret(mOAuthToken, mOAuthTokenSecret);
            }
            Util.log("HttpCliAPI", "loadCredentials token=" + mOAuthToken);
        }
    }

    public boolean isLogged() {
        return mLogged;
    }

    /**
     * Clears only the in-memory jar; WebView cookies are removed by clearSyncedCookies.
     */
    public void clearCookies() {
        mCookies.clear();
    }

    /**
     * CookieSyncManager.createInstance has to run before getInstance is used.
     */
    public void clearSyncedCookies(Context context) {
        CookieSyncManager.createInstance(context);
        // Removes every cookie in the WebView store, not just those copied by syncCookies. sync()
        // then flushes the removal to storage.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Only name and value are copied, with path / and domain .zalmerix.mobi, so every zalmerix.mobi
     * subdomain in a webview receives them. No expires attribute is set, so the WebView keeps them
     * as session cookies.
     */
    public void syncCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // Each cookie is rebuilt as name=value with path and domain attributes, so its secure and
        // httpOnly flags are not carried over either.
        for(Cookie c: mCookies.values()){
            Util.log("cookie", c.name());
            cookieManager.setCookie(WEB_BASE_URI, c.name() + "=" + c.value()+"; path=/; domain=.zalmerix.mobi");
        }

        // Flushes the CookieManager state to storage after all cookies are set.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Downloads through the shared client directly, with no User-Agent, no signing and no retry. A
     * non-success status throws with the body text. Otherwise the whole body is read into memory
     * and written to destinationFile, replacing its contents.
     */
    protected void getToFile(String destinationUrl, File destinationFile) throws HttpCliIOException, IOException {
        Request.Builder request = new Request.Builder().url(destinationUrl);
        Response response = mClient.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            throw new HttpCliIOException(response.body().string());
        }
        FileOutputStream out = new FileOutputStream(destinationFile);
        out.write(response.body().bytes());
        out.close();
    }

    /**
     * Persists the current pair. ident() calls it after getToken, so the access token is what gets
     * stored.
     */
    private void saveCredentials() {
        App.mPrefs.setToken(mOAuthToken);
        App.mPrefs.setTokenSecret(mOAuthTokenSecret);
    }

    /**
     * First step of ident(). It wipes the stored and in-memory token so the consumer signs with
     * the consumer secret alone, then POSTs an empty JSON body to the initiate endpoint with
     * oauth_callback in the header. A 200 holding both oauth_token and oauth_token_secret installs
     * the temporary pair in the fields and in the consumer. A 200 missing either key, or any other
     * status, throws HttpCliAPIOAuthException.
     */
    private void getTempCredentials() throws HttpCliAPIOAuthException, HttpCliIOException {
        App.mPrefs.clearTokenData();
        synchronized (mOAuthConsumer) {
            mOAuthConsumer.setTokenWithSecret(null, null);
        }
        // An earlier token must not reach the initiate header either.
        mOAuthToken = "";

        Request.Builder request = new Request.Builder();
        request.url(API_BASE_URI + TEMPORARY_CREDENTIAL_REQUEST);

        // buildAuthHeader reads mOAuthToken, which is empty at this point, so oauth_token is left
        // out of the header.
        request.addHeader("Authorization", buildAuthHeader(FAKE_CALLBACK_URI, null));
        request.post(RequestBody.create(MediaType.parse("application/json"), ""));
        request.addHeader("User-Agent", mUserAgent);
        request.addHeader("Accept", "application/json");

        Request signedRequest;
        try {
            // sign returns a wrapped request, and unwrap gives the OkHttp Request that is actually
            // sent. Any signing failure is reported as an OAuth error.
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            e.printStackTrace();
            throw new HttpCliAPIOAuthException("oAuthConsumer sign error");
        }

        // makeRequest(Request, int) adds no headers, so User-Agent and Accept had to go on the
        // builder before signing.
        HttpCliResponse response = makeRequest(signedRequest, 0);
        HashMap<String, String> bodyParams = null;

        if (response.getCode() == CODE_SUCCESS) {
            bodyParams = response.getBodyParamsMap();
            if (!bodyParams.containsKey("oauth_token") || !bodyParams.containsKey("oauth_token_secret")) {
                throw new HttpCliAPIOAuthException(String.format(Locale.US,
                        "Get Temporary Credentials Request bad response, code %d, body: %s ", response.getCode(), response.getBody()));
            } else {
                mOAuthToken = bodyParams.get("oauth_token");
                mOAuthTokenSecret = bodyParams.get("oauth_token_secret");
                synchronized (mOAuthConsumer) {
                    mOAuthConsumer.setTokenWithSecret(mOAuthToken, mOAuthTokenSecret);
                }
            }
        } else {
            throw new HttpCliAPIOAuthException(String.format(Locale.US,
                    "Get Temporary Credentials Request error, code %d, body: %s ", response.getCode(), response.getBody()));
        }
    }

    /**
     * Second step: GETs the authorize endpoint with the temporary token in the query and the
     * user's pseudo and password as HTTP Basic credentials, with no OAuth signing. A 401 means the
     * credentials were rejected and throws HttpCliAPILoginException with the body. Any other
     * status, 200 or not, goes on to the body check. For example, a 500 whose body has no
     * oauth_verifier throws HttpCliAPIOAuthException.
     */
    private String getAuthorization(final String pseudo, final String password) throws HttpCliAPIOAuthException, HttpCliIOException, HttpCliAPILoginException {

        // mOAuthToken here is the temporary token just set by getTempCredentials.
        String uri = API_BASE_URI + AUTHORIZATION_REQUEST + "?" + "oauth_token" + "=" + mOAuthToken;

        Request.Builder request = new Request.Builder();
        request.get().url(uri);

        String basicAuthorization = Credentials.basic(pseudo, password);

        request.addHeader("Authorization", basicAuthorization);

        // The builder overload adds User-Agent and Accept before sending.
        HttpCliResponse response = makeRequest(request, 0);
        HashMap<String, String> bodyParams;

        if (response.getCode() == CODE_UNAUTHORIZED) {
            throw new HttpCliAPILoginException(response.getBody());
        } else {
            bodyParams = response.getBodyParamsMap();
            if (!bodyParams.containsKey("oauth_verifier")) {
                throw new HttpCliAPIOAuthException(String.format(Locale.US,
                        "Get Authorization Request bad response, code %d, body: %s ", response.getCode(), response.getBody()));
            } else {
                return bodyParams.get("oauth_verifier");
            }
        }
    }

    /**
     * Third step: POSTs an empty JSON body whose header carries the temporary token, still in
     * mOAuthToken, and the verifier, signed with the temporary pair. A 200 holding both
     * oauth_token and oauth_token_secret swaps in the access pair. Otherwise
     * HttpCliAPIOAuthException is thrown and the temporary pair stays in place.
     */
    private void getToken(final String verifier) throws HttpCliAPIOAuthException, HttpCliIOException {
        Request.Builder request = new Request.Builder();
        request.url(API_BASE_URI + TOKEN_REQUEST);
        request.post(RequestBody.create(MediaType.parse("application/json"), ""));
        request.addHeader("Authorization", buildAuthHeader(null, verifier));
        request.addHeader("User-Agent", mUserAgent);
        request.addHeader("Accept", "application/json");

        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            e.printStackTrace();
            throw new HttpCliAPIOAuthException("oAuthConsumer sign error");
        }

        HttpCliResponse response = makeRequest(signedRequest, 0);
        HashMap<String, String> bodyParams = null;
        if (response.getCode() == CODE_SUCCESS) {
            bodyParams = response.getBodyParamsMap();
            if (!bodyParams.containsKey("oauth_token") || !bodyParams.containsKey("oauth_token_secret")) {
                throw new HttpCliAPIOAuthException(String.format(Locale.US,
                        "Get Token bad response, code %d, body: %s ", response.getCode(), response.getBody()));
            } else {
                mOAuthToken = bodyParams.get("oauth_token");
                mOAuthTokenSecret = bodyParams.get("oauth_token_secret");
                synchronized (mOAuthConsumer) {
                    mOAuthConsumer.setTokenWithSecret(mOAuthToken, mOAuthTokenSecret);
                }
            }
        } else {
            throw new HttpCliAPIOAuthException(String.format(Locale.US,
                    "Get Token error, code %d, body: %s ", response.getCode(), response.getBody()));
        }
    }

    /**
     * Builds the OAuth header text in a fixed order: consumer key, HMAC-SHA1 method, timestamp and
     * nonce, then callback, token and verifier when present. Every caller attaches the result
     * before signing, and the signed copy is what gets sent.
     */
    private String buildAuthHeader(final String callback, final String verifier) {
        String authorization = "OAuth";
        authorization += String.format(Locale.US, " %s=\"%s\"", "oauth_consumer_key", "YOUR_CONSUMER_KEY");
        authorization += String.format(Locale.US, ",%s=\"%s\"", "oauth_signature_method", "HMAC-SHA1");
        // Integer division gives whole seconds; for example, 1234567 ms becomes 1234.
        authorization += String.format(Locale.US, ",%s=\"%d\"", "oauth_timestamp", System.currentTimeMillis() / 1000L);
        // A random long plus the current milliseconds, in long arithmetic that wraps on overflow.
        // The sum can be negative, so the nonce text may start with a minus sign.
        authorization += String.format(Locale.US, ",%s=\"%s\"", "oauth_nonce", RANDOM.nextLong() + System.currentTimeMillis());
        if (callback != null) {
            try {
                // The fixed callback encodes to "https%3A%2F%2Fzalmerix.mobi%2Ffake%2F". UTF-8 is
                // always supported, so the empty catch is never reached.
                authorization += String.format(Locale.US, ",%s=\"%s\"", "oauth_callback", URLEncoder.encode(callback, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                //fail silently;
            }
        }
        // An empty token leaves out the oauth_token pair. That is the case for the initiate
        // request and for any call made before ident() or loadCredentials() sets a token.
        if (mOAuthToken.length() > 0) {
            authorization += String.format(Locale.US, ",%s=\"%s\"", "oauth_token", mOAuthToken);
        }
        if (verifier != null) {
            authorization += String.format(Locale.US, ",%s=\"%s\"", "oauth_verifier", verifier);
        }

        Util.log("HttpCliAPI", authorization);
        return authorization;
    }

    /**
     * Fetches the startup configuration with an unsigned GET. Locale is fr when the device
     * language is French and en otherwise, followed by an underscore and the upper-cased
     * App.COUNTRY; a French device with COUNTRY be sends fr_BE. A non-200 status throws through
     * handleRequestError. On success the method may demand an upgrade, then overwrites
     * App.sExternalsAds, App.COUNTRY and App.mURLs.
     */
    public void init(final Context context) throws HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIUpgradeNeededException, HttpCliIOException, HttpCliAPIMaintenanceException {
        String locale = "en";
        if (context.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("fr")) {
            locale = "fr";
        }
        locale += "_" + App.COUNTRY.toUpperCase();

        HttpCliResponse response = makeGetRequest(API_BASE_URI + "/mobile/init.json" + "?iapp=android_app&locale=" + locale + "&edition=1&version=" + App.VERSION);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }

        try {
            JSONObject json = response.getJSON();

            // The check runs only when the key is present, and both sides are compared as doubles.
            // A minimum of 2.5 against VERSION 2.4 throws HttpCliAPIUpgradeNeededException before
            // any App field is written.
            if (json.has("min_supported_version"))
            {
                double min_supported_version =json.getDouble("min_supported_version");
                double current_version = Double.parseDouble(App.VERSION);
                Util.log("HttpCliAPI", "min supported:" + String.valueOf(min_supported_version) + " / current: " + String.valueOf(current_version));
                if (min_supported_version > current_version) {
                    throw new HttpCliAPIUpgradeNeededException("App upgrade mandatory");
                }
            }

            // ext_ads, ip_country and uris are all required. A missing one raises JSONException,
            // reported as HttpCliAPIServerException, and fields already assigned before the
            // failure keep their new values.
            App.sExternalsAds = json.getJSONObject("ext_ads").getBoolean("enabled");
            // The country returned here replaces the one used to build the locale above, so the
            // next init sends it.
            App.COUNTRY = json.getString("ip_country");
            JSONObject urls = json.getJSONObject("uris");
            // A fresh map replaces the old one, so keys missing from this response disappear.
            // getTagSuggestions reads blog_tags_autocomplete from it.
            App.mURLs = new HashMap<>();
            for (Iterator<String> it = urls.keys(); it.hasNext(); ){
                String key = it.next();
                App.mURLs.put(key, urls.getString(key));
            }

        } catch (JSONException e) {
            throw new HttpCliAPIServerException("JSON non conforme à celui attendu");
        }
    }

    /**
     * Opens the user session with a signed form POST carrying the device id, plus nostats=1 when
     * non_counter is true. It signs with whatever token the consumer holds, so ident() or
     * loadCredentials() must come first. On 200 it replaces App.mUser, fills it from the JSON and
     * fetches the supported external providers with a second signed call. Only then is mLogged
     * set, so if that second call fails, the new App.mUser stays but mLogged is unchanged.
     */
    public void session(String device_uid, boolean non_counter) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {

        FormBody.Builder bodyParams = new FormBody.Builder();
        bodyParams.add("iapp", "android_app");
        bodyParams.add("device_uid", device_uid);
        if (non_counter) bodyParams.add("nostats", "1");

        Request.Builder request = new Request.Builder();
        request.url(API_BASE_URI + "/mobile/session.json");

        request.post(bodyParams.build());

        request.addHeader("Authorization", buildAuthHeader(null, null));
        request.addHeader("User-Agent", mUserAgent);
        request.addHeader("Accept", "application/json");

        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            // Here a signing failure surfaces as an unauthorized error.
            throw new HttpCliAPIUnauthorizedException("oAuthConsumer sign error");
        }

        HttpCliResponse response = makeRequest(signedRequest, 0);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }

        try {
            App.mUser = new User();
            App.mUser.updateFromJSON(response.getJSON());
            App.mUser.setExternalProviders(listExternalProviders());
            mLogged = true;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HttpCliAPIServerException("JSON non conforme à celui attendu");
        }
    }

    /**
     * Sends a JSON body holding id_post and an external_providers array; for example, post 12
     * shared to providers 1 and 3 sends id_post 12 and [1,3]. A non-200 status throws; otherwise
     * the result is true only when the body is exactly true.
     */
    public boolean newPostShare(long postId, ArrayList<Integer> providers) throws HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliIOException, HttpCliAPIMaintenanceException {
        JSONObject body = new JSONObject();
        try {
            body.put("id_post", postId);
            JSONArray o_providers = new JSONArray();
            for (Integer provider : providers) {
                o_providers.put(provider);
            }
            body.put("external_providers", o_providers);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        return makeAuthenticatedPostRequest(API_BASE_URI + "/blog/new_post_share.json", body.toString()).getBody().equals("true");
    }

    /**
     * Creates a post through the signed form POST, sending booleans as 1 or 0, and returns the
     * response JSON.
     */
    public JSONObject newPost(final Article article, boolean online) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/blog/new_post.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("title", article.getTitle()));
        params.add(new AbstractMap.SimpleEntry<>("text", article.getContent()));
        params.add(new AbstractMap.SimpleEntry<>("online", (online) ? "1" : "0"));

        String secret = (article.getSecret()) ? "1" : "0";
        params.add(new AbstractMap.SimpleEntry<>("secret", secret));
        // Tags are joined with commas and no spaces, so a, b and c give a,b,c. With no tags the
        // field is omitted.
        if (article.getTags().size() > 0) {
            String tags = "";
            for (Iterator<String> it = article.getTags().iterator(); it.hasNext(); ) {
                tags += it.next();
                if (it.hasNext()) {
                    tags += ",";
                }
            }
            params.add(new AbstractMap.SimpleEntry<>("tags", tags));
        }

        // -1 marks an unknown coordinate, so location goes out only when the article allows it and
        // both values are set. In that case altitude is always 0 and granularity 1.
        if (article.getShowLocation() && article.getLatitude() != -1 && article.getLongitude() != -1) {
            params.add(new AbstractMap.SimpleEntry<>("latitude", String.valueOf(article.getLatitude())));
            params.add(new AbstractMap.SimpleEntry<>("longitude", String.valueOf(article.getLongitude())));
            params.add(new AbstractMap.SimpleEntry<>("altitude", "0"));
            params.add(new AbstractMap.SimpleEntry<>("location_granularity", "1"));
        }
        return makeAuthenticatedPostRequest(uri, params).getJSON();
    }

    /**
     * Attaches media to a post with a signed POST. A non-empty local path uploads that file as a
     * multipart JPEG part with the requested width. An empty path instead posts the media URL as
     * an external item in a plain form. A non-200 status throws.
     */
    public JSONObject newPostMedia(long postId, Media media, int mediaWidth) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        Request.Builder request = new Request.Builder();
        request.url(API_BASE_URI + "/blog/new_post_media.json");
        request.addHeader("Authorization", buildAuthHeader(null, null));

        if (media.getLocalPath().length() > 0) {
            MultipartBody.Builder mp = new MultipartBody.Builder();
            mp.setType(MultipartBody.FORM);
            mp.addFormDataPart("id_post", String.valueOf(postId));
            mp.addFormDataPart("media_type", "image");
            mp.addFormDataPart("media_align", "center_after_content");
            mp.addFormDataPart("media_image_width", String.valueOf(mediaWidth));
            File f = new File(media.getLocalPath());
            // The part is always named filename.jpg and typed image/jpeg whatever the file holds.
            // OkHttp reads the file when the body is written, so it must still exist while the
            // call runs.
            mp.addFormDataPart("media_file", "filename.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), f));

            request.post(mp.build());
        } else {
            FormBody.Builder form = new FormBody.Builder();
            form.add("id_post", String.valueOf(postId));
            form.add("media_info", media.getURL());
            form.add("media_type", "external");
            form.add("media_align", "center_after_content");

            request.post(form.build());
        }

        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            throw new HttpCliAPIUnauthorizedException("oAuthConsumer sign error");
        }

        HttpCliResponse response = makeRequest(signedRequest, 0);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }

        return response.getJSON();
    }

    /**
     * Uploads a new avatar as a signed multipart POST; the result is true only if the body is
     * exactly true.
     */
    public boolean updateBlogPicture(String localPath) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        Request.Builder request = new Request.Builder();
        request.url(API_BASE_URI + "/blog/change_avatar.json");
        request.addHeader("Authorization", buildAuthHeader(null, null));
        MultipartBody.Builder mp = new MultipartBody.Builder();
        mp.setType(MultipartBody.FORM);
        File f = new File(localPath);
        mp.addFormDataPart("picture", "filename.jpg", RequestBody.create(MediaType.parse("image/jpeg"), f));

        request.post(mp.build());

        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            throw new HttpCliAPIUnauthorizedException("oAuthConsumer sign error");
        }

        HttpCliResponse response = makeRequest(signedRequest, 0);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }

        return response.getBody().equals("true");
    }

    /**
     * Signed GET; a non-200 status throws, otherwise the body is parsed as a JSON array.
     */
    public JSONArray getPostMedias(long postId) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        return makeAuthenticatedGetRequest(API_BASE_URI + "/blog/list_post_medias.json" + "?id_post=" + String.valueOf(postId)).getJSONArray();
    }

    public JSONObject getBlogConfig() throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        // Requests text fields in bbcode output format, as getProfile and getArticle also do.
        return makeAuthenticatedGetRequest(API_BASE_URI + "/blog/get.json?output_format=bbcode").getJSON();
    }

    public JSONObject getProfile() throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        return makeAuthenticatedGetRequest(API_BASE_URI + "/profile/get.json?output_format=bbcode").getJSON();
    }

    public JSONObject getProfileConfig() throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        return makeAuthenticatedGetRequest(API_BASE_URI + "/profile/get_config.json").getJSON();
    }

    public JSONObject getProfileBackground() throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        return makeAuthenticatedGetRequest(API_BASE_URI + "/profile/get_background.json").getJSON();
    }

    /**
     * Uploads a profile picture. id_album is sent only for positive ids, so 0 or -1 leaves it out.
     * Unlike most calls, a signing failure throws HttpCliIOException. A 200 whose JSON can't build
     * a ProfilePicture returns null instead of throwing.
     */
    public ProfilePicture addProfilePicture(long albumId, String localPath, boolean main) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        Request.Builder request = new Request.Builder();
        request.url(API_BASE_URI + "/profile/add_picture.json");
        request.addHeader("Authorization", buildAuthHeader(null, null));
        MultipartBody.Builder mp = new MultipartBody.Builder();
        mp.setType(MultipartBody.FORM);
        if (albumId > 0) {
            mp.addFormDataPart("id_album", String.valueOf(albumId));
        }
        mp.addFormDataPart("as_main", (main) ? "1" : "0");
        File f = new File(localPath);
        mp.addFormDataPart("picture", "picture.jpg", RequestBody.create(MediaType.parse("image/jpeg"), f));

        request.post(mp.build());

        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            throw new HttpCliIOException("oAuthConsumer sign error");
        }

        HttpCliResponse response = makeRequest(signedRequest, 0);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }

        try {
            return new ProfilePicture(response.getJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passing -1 means no album id is sent, and as_main goes out as 1.
     */
    public ProfilePicture addProfileMainPicture(String localPath) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        return addProfilePicture(-1, localPath, true);
    }

    /**
     * Uploads a fullscreen background as a signed multipart POST. A signing failure throws
     * HttpCliIOException, and the result is true only for a body of exactly true.
     */
    public boolean setProfileBackground(String localPath) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        Request.Builder request = new Request.Builder();
        request.url(API_BASE_URI + "/profile/add_background.json");
        request.addHeader("Authorization", buildAuthHeader(null, null));
        MultipartBody.Builder mp = new MultipartBody.Builder();
        mp.setType(MultipartBody.FORM);
        mp.addFormDataPart("position", "fullscreen");
        File f = new File(localPath);
        mp.addFormDataPart("picture", "picture.jpg", RequestBody.create(MediaType.parse("image/jpeg"), f));

        request.post(mp.build());

        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            throw new HttpCliIOException("oAuthConsumer sign error");
        }

        HttpCliResponse response = makeRequest(signedRequest, 0);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }

        return response.getBody().equals("true");
    }

    /**
     * Signed form POST naming both the post and the media; the result is true only for a body of
     * exactly true.
     */
    public boolean deleteMedia(long postId, long mediaId) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/blog/delete_post_media.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_post", String.valueOf(postId)));
        params.add(new AbstractMap.SimpleEntry<>("id_media", String.valueOf(mediaId)));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    /**
     * Returns the new album id read from id_album in the response JSON. A response without that
     * key throws JSONException to the caller.
     */
    public long addAlbum(String title) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, JSONException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/profile/add_album.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("title", title));

        return makeAuthenticatedPostRequest(uri, params).getJSON().getLong("id_album");
    }

    /**
     * description is sent only when non-empty, so an empty one leaves the field out of the form.
     */
    public boolean updateProfilePicture(ProfilePicture picture) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, JSONException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/profile/set_picture.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_picture", String.valueOf(picture.getId())));
        params.add(new AbstractMap.SimpleEntry<>("id_album", String.valueOf(picture.getAlbumId())));
        if (picture.getDescr().length() > 0){
            params.add(new AbstractMap.SimpleEntry<>("description", picture.getDescr()));
        }
        params.add(new AbstractMap.SimpleEntry<>("as_main", (picture.isMain()) ? "1" : "0"));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    /**
     * Sends the same fields as newPost plus id_post, but without location, and returns whether the
     * body is exactly true.
     */
    public boolean updatePost(Article article) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/blog/set_post.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_post", String.valueOf(article.getId())));
        params.add(new AbstractMap.SimpleEntry<>("title", article.getTitle()));
        params.add(new AbstractMap.SimpleEntry<>("text", article.getContent()));
        params.add(new AbstractMap.SimpleEntry<>("online", (article.getOnline()) ? "1" : "0"));

        String secret = (article.getSecret()) ? "1" : "0";
        params.add(new AbstractMap.SimpleEntry<>("secret", secret));

        if (article.getTags().size() > 0) {
            String tags = "";
            for (Iterator<String> it = article.getTags().iterator(); it.hasNext(); ) {
                tags += it.next();
                if (it.hasNext()) {
                    tags += ",";
                }
            }
            params.add(new AbstractMap.SimpleEntry<>("tags", tags));
        }

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    /**
     * Sends all three fields as given, with gender as its decimal text.
     */
    public boolean saveProfile(String description, int gender, String birthdate) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/profile/set.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("description", description));
        params.add(new AbstractMap.SimpleEntry<>("gender", String.valueOf(gender)));
        params.add(new AbstractMap.SimpleEntry<>("birth_date", birthdate));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    /**
     * config itself is the form field name and its value is 1 or 0; a name n with true sends n=1.
     */
    public boolean setProfileConfig(String config, boolean value) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/profile/set_config.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>(config, (value) ? "1" : "0"));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    public boolean setGDPRConsent(String consent) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {

        String uri = API_BASE_URI + "/mobile/set_gdpr_consent.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("gdpr_consent", consent));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }
    
    /**
     * Uses set_mood_and_share when at least one provider is given and set_mood otherwise.
     * Providers 2 and 5 are joined to 2,5 and sent as external_providers; with an empty list that
     * field is omitted.
     */
    public boolean setMoodAndShare(String mood, ArrayList<Integer> providers) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri;
        uri = (providers.size() > 0) ? API_BASE_URI + "/mood/set_mood_and_share.json" : API_BASE_URI + "/mood/set_mood.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();
        String string_providers = "";

        params.add(new AbstractMap.SimpleEntry<>("message", mood));

            for (int provider : providers) {
                if (string_providers.length() > 0) {
                    string_providers += ",";
                }
                string_providers += String.valueOf(provider);
            }

        if (string_providers.length() > 0) {
            params.add(new AbstractMap.SimpleEntry<>("external_providers", string_providers));
            Util.log("HttpCliApi", "external_providers = " + string_providers);
        }

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
        
    }
    
    /**
     * Fetches the user's linked providers and keeps, in server order, only the id_provider values
     * that are keys of Article.SUPPORTED_SOCIAL_PROVIDERS. For example, ids 1, 4 and 7 with only 1
     * and 7 supported give [1, 7]. A malformed entry throws HttpCliAPIServerException carrying the
     * JSON message.
     */
    public Integer[] listExternalProviders() throws HttpCliAPIServerException, HttpCliAPIUnauthorizedException, HttpCliIOException, HttpCliAPIMaintenanceException {

        String uri;
        uri = "/user/list_external_providers.json";
        JSONArray json = makeAuthenticatedGetRequest(API_BASE_URI + uri).getJSONArray();
        ArrayList<Integer> supportedProviders = new ArrayList<>();

        try {
            for (int i = 0; i < json.length(); ++i) {
                JSONObject provider = json.getJSONObject(i);
                if (Article.SUPPORTED_SOCIAL_PROVIDERS.containsKey(provider.getInt("id_provider"))){
                    supportedProviders.add(provider.getInt("id_provider"));
                }
            }
        } catch (JSONException e) {
            throw new HttpCliAPIServerException(e.getMessage());
        }
        
        return supportedProviders.toArray(new Integer[supportedProviders.size()]);
    }

    /**
     * Unsigned GET on the web host using the path init() stored under blog_tags_autocomplete, so
     * init must have succeeded first. The query is form-encoded, so "a b" becomes a+b. A non-200
     * status throws through handleRequestError, and each non-blank line of the trimmed body
     * becomes one tag.
     */
    public ArrayList<String> getTagSuggestions(String query) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri;
        try {
            uri = WEB_BASE_URI + App.mURLs.get("blog_tags_autocomplete") + "?n=" +
                    URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this null return is not reached in practice.
            return null;
        }
        HttpCliResponse response = makeGetRequest(uri);
        if (response.getCode() != CODE_SUCCESS) {
             handleRequestError(response);
        }
        //les tags sont renvoyés un par ligne, au format HTML
        String body = response.getBody().trim();
        // Splitting on \n leaves a trailing \r on CRLF lines, which the trim below removes.
        String[] lines = body.split("\\n");
        ArrayList<String> tags = new ArrayList<>();
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].trim().length() > 0) {
                // Entities are decoded here, so "caf&eacute;" becomes "café".
                tags.add(Html.fromHtml(lines[i].trim()).toString());
            }
        }

        return tags;
    }

    /**
     * Signed form POST with the user id; the result is true only for a body of exactly true, as in
     * unblacklistUser.
     */
    public boolean blacklistUser(Long id_user) throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/user/add_user_to_blacklist.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_user", String.valueOf(id_user)));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    public boolean unblacklistUser(Long id_user) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/user/remove_user_from_blacklist.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_user", String.valueOf(id_user)));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    /**
     * Sends force_deletion=1 on every call.
     */
    public boolean deleteAlbum(long id) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/profile/delete_album.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_album", String.valueOf(id)));
        params.add(new AbstractMap.SimpleEntry<>("force_deletion", "1"));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    public JSONArray getAlbums() throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        return makeAuthenticatedGetRequest(API_BASE_URI + "/profile/list_albums.json").getJSONArray();
    }
    
    public JSONArray getPictures(long album) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        return makeAuthenticatedGetRequest(API_BASE_URI + "/profile/list_pictures.json?id_album=" + String.valueOf(album)).getJSONArray();
    }
    
    /**
     * The query names the album first and then the picture, while the parameters come picture
     * first.
     */
    public JSONObject getPicture(long picture_id, long album_id) throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        return makeAuthenticatedGetRequest(API_BASE_URI + "/profile/get_picture.json?id_album=" + String.valueOf(album_id) + "&id_picture=" + String.valueOf(picture_id)).getJSON();
    }
    
    public JSONObject getCounters() throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        return makeAuthenticatedGetRequest(API_BASE_URI + "/user/get_counters.json").getJSON();
    }
    
    public JSONObject getArticle(long postId) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        return makeAuthenticatedGetRequest(API_BASE_URI + "/blog/get_post.json?id_post=" + String.valueOf(postId) +"&output_format=bbcode").getJSON();
    }

    public JSONObject getSuggestions() throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        return makeAuthenticatedGetRequest(API_BASE_URI + "/user/friend_suggestions.json").getJSON();
    }

    public boolean deleteFriendSuggestion(long id_user) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        String uri = API_BASE_URI + "/mobile/delete_friend_suggestion.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_user", String.valueOf(id_user)));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    public boolean deleteMood(Long mood_id) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/mood/delete_mood.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id", String.valueOf(mood_id)));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    /**
     * pseudo is percent-encoded with Uri.encode, so "a b" becomes a%20b, while kind is inserted as
     * given.
     */
    public JSONArray searchRelations(String kind, String pseudo) throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, JSONException, HttpCliAPIMaintenanceException {
        String uri =  "/relationship/search.json?kind="+kind+"&pseudo="+Uri.encode(pseudo);
        return makeAuthenticatedGetRequest(API_BASE_URI + uri).getJSONArray();
    }

    public boolean setRelationsSeen(String kind) throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, JSONException, HttpCliAPIMaintenanceException{
        String uri = API_BASE_URI + "/relationship/set_seen.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("kind", kind));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

    public JSONObject onlineFriends() throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, JSONException, HttpCliAPIMaintenanceException {
        String uri =  "/relationship/list_online_relations.json?kind=friend";
        return makeAuthenticatedGetRequest(API_BASE_URI + uri).getJSON();
    }

    /**
     * Reads the username from App.mUser, which session() sets, so a completed session is needed;
     * getMood works the same way.
     */
    public JSONArray getMoodList() throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri =  "/mood/list_moods.json?username=" + App.mUser.getUsername();
        return makeAuthenticatedGetRequest(API_BASE_URI + uri).getJSONArray();
    }

    public JSONObject getMood() throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri =  "/mood/get_mood.json?username=" + App.mUser.getUsername();
        return makeAuthenticatedGetRequest(API_BASE_URI + uri).getJSON();
    }

    /**
     * page goes into the query as its decimal text, next to kind as given.
     */
    public JSONObject getRelations(String kind, int page) throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, JSONException, HttpCliAPIMaintenanceException{
        String uri =  "/relationship/list_relations.json?kind="+kind+"&page="+String.valueOf(page);
        return makeAuthenticatedGetRequest(API_BASE_URI + uri).getJSON();
    }

    public boolean relationUnfollow(long followed) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        String uri = API_BASE_URI + "/relationship/unfollow.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_user", String.valueOf(followed)));

        return makeAuthenticatedPostRequest(uri, params).getBody().equals("true");

    }

    /**
     * from_suggestions is sent, as the text true, only when the flag is set. The response JSON is
     * returned.
     */
    public JSONObject relationFollow(long followed, boolean from_suggestions) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException{
        String uri = API_BASE_URI + "/relationship/follow.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_user", String.valueOf(followed)));

        if (from_suggestions){
            params.add(new AbstractMap.SimpleEntry<>("from_suggestions", "true"));
        }
        return makeAuthenticatedPostRequest(uri, params).getJSON();

    }

    /**
     * Sends a JSON body with the advertising id, the app tag and the device id from
     * Util.getDeviceUid. The result is true only for a body of exactly true.
     */
    public boolean trackAdvertisingId(Context context, String aaid) throws HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliIOException, HttpCliAPIMaintenanceException{
            JSONObject body = new JSONObject();

            try {
                body.put("aaid", aaid);
                body.put("iapp", "android_app");
                body.put("device_uid", Util.getDeviceUid(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return makeAuthenticatedPostRequest(API_BASE_URI + "/mobile/track_advertising_id.json", body.toString()).getBody().equals("true");


    }

    /**
     * Registers this device's push token for the logged-in user.
     */
    public boolean setPushToken(String token) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        // os_id 2 is the same value trackPushClick and unregisterPush send.
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("push_token", token));
        params.add(new AbstractMap.SimpleEntry<>("os_id", "2"));

        return makeAuthenticatedPostRequest(API_BASE_URI + "/mobile/register_push.json", params).getBody().equals("true");
    }

    /**
     * Stops the pushes to the logged-in user's devices.
     */
    public boolean unregisterPush() throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("os_id", "2"));

        return makeAuthenticatedPostRequest(API_BASE_URI + "/mobile/unregister_push.json", params).getBody().equals("true");
    }

    public boolean saveBlogConfig(String title, String description) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("title", title));
        params.add(new AbstractMap.SimpleEntry<>("description", description));

        return makeAuthenticatedPostRequest(API_BASE_URI+"/blog/set.json", params).getBody().equals("true");
    }

    /**
     * Shared path for form POSTs. Pairs are added in list order, and duplicate keys are all sent
     * because FormBody keeps each pair. It adds User-Agent and the unsigned OAuth header, signs,
     * sends with retries and turns any non-200 status into an exception, so a returned response
     * always has code 200.
     */
    private HttpCliResponse makeAuthenticatedPostRequest(String uri, List<Map.Entry<String, String>> params) throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {

        Request.Builder request = new Request.Builder();
        request.url(uri);

        FormBody.Builder formBody = new FormBody.Builder();
        for (Map.Entry<String,String> param : params){
            formBody.add(param.getKey(), param.getValue());
        }

        request.post(formBody.build());
        request.addHeader("User-Agent", mUserAgent);
        request.addHeader("Authorization", buildAuthHeader(null, null));
        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            throw new HttpCliAPIUnauthorizedException("oAuthConsumer sign error");
        }
        HttpCliResponse response = makeRequest(signedRequest, 0);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }
        return response;
    }

    /**
     * JSON variant: the body string is sent as application/json. Only the Authorization header is
     * added before signing, and a returned response always has code 200.
     */
    private HttpCliResponse makeAuthenticatedPostRequest(String uri, String body) throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {

        Request.Builder request = new Request.Builder();
        request.url(uri);

        request.post(RequestBody.create(MediaType.parse("application/json"), body));
        request.addHeader("Authorization", buildAuthHeader(null, null));

        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            throw new HttpCliAPIUnauthorizedException("oAuthConsumer sign error");
        }
        HttpCliResponse response = makeRequest(signedRequest, 0);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }
        return response;
    }

    /**
     * Same flow as the POST helpers but with no body and no User-Agent or Accept header. The query
     * parameters are already part of uri.
     */
    private HttpCliResponse makeAuthenticatedGetRequest(String uri) throws HttpCliIOException,HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {

        Request.Builder request = new Request.Builder();
        request.addHeader("Authorization", buildAuthHeader(null, null));
        request.url(uri).get();

        Request signedRequest;
        try {
            signedRequest = (Request) mOAuthConsumer.sign(request.build()).unwrap();
        } catch (Exception e) {
            throw new HttpCliAPIUnauthorizedException("oAuthConsumer sign error");
        }
        HttpCliResponse response = makeRequest(signedRequest, 0);
        if (response.getCode() != CODE_SUCCESS) {
            handleRequestError(response);
        }
        return response;
    }

    /**
     * retry counts attempts already made and is incremented before this one. Any exception, from
     * the call or from reading the body, leads to another attempt until retry reaches
     * MAX_REQUEST_RETRIES. HTTP error statuses are not exceptions, so they return at once without
     * a retry.
     */
    public HttpCliResponse makeRequest(Request request, int retry) throws HttpCliIOException {
        retry += 1; //requête effectuée

        try {
            Response response = mClient.newCall(request).execute();
            // string() reads the whole body into memory and closes it.
            return new HttpCliResponse(response.code(), response.body().string());
        } catch (Exception e) {
            if (retry >= MAX_REQUEST_RETRIES) {
                e.printStackTrace();
                throw new HttpCliIOException(e.getMessage());
            }
        }

        //relancer
        return makeRequest(request, retry);
    }

    /**
     * Never returns normally. 401 gives HttpCliAPIUnauthorizedException and 503 gives
     * HttpCliAPIMaintenanceException, each with the body as message. Every other code, 403
     * included, gives HttpCliAPIServerException with code and body, so 500 with body oops gives
     * the message "500 oops". Callers call it only for non-200 codes, so the code after their call
     * runs only on success.
     */
    private void handleRequestError(HttpCliResponse response) throws HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        int code = response.getCode();
        if (code == CODE_UNAUTHORIZED) {
            throw new HttpCliAPIUnauthorizedException(response.getBody());
        }

        if (code == CODE_MAINTENANCE) {
            throw new HttpCliAPIMaintenanceException(response.getBody());
        }

        throw new HttpCliAPIServerException(String.valueOf(response.getCode()) + " " + response.getBody());
    }

    /**
     * Signed form POST naming the picture and its album; the result is true only for a body of
     * exactly true.
     */
    public boolean deletePicture(long picture_id, long album_id) throws HttpCliIOException, HttpCliAPIUnauthorizedException, HttpCliAPIServerException, HttpCliAPIMaintenanceException {
        String uri = API_BASE_URI + "/profile/delete_picture.json";
        List<Map.Entry<String, String>> params = new ArrayList<>();

        params.add(new AbstractMap.SimpleEntry<>("id_picture", String.valueOf(picture_id)));
        params.add(new AbstractMap.SimpleEntry<>("id_album", String.valueOf(album_id)));

        return  makeAuthenticatedPostRequest(uri, params).getBody().equals("true");
    }

}
