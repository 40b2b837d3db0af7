/*
 * Resolves named service URLs for the app, keeping them in a static map that is shared
 * process-wide and seeded with built-in defaults the first time getInstance runs. findUrlFromDns
 * answers from that map at once when it can, then always starts a background TXT lookup of the
 * config domain. The lookup parses each record as "key|url" and, on the main thread, hands the
 * resulting map to a callback. That callback merges the map into the shared map and reports the
 * URL only if it was not already given from the cached value.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Extra attempts after the first one, so a lookup that keeps finding nothing makes eleven
     * queries in all.
     */
    private static final int retryCount = 10;

    private static DnsManager instance;


    /**
     * Keys are the URL key constants above; entries are added or overwritten but never removed.
     */
    private static Map<String,String> cache = new HashMap<>();

    private DnsManager() {}

    /**
     * The defaults are loaded only when the instance is first created, so the shared map is empty
     * until this has been called once.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * The callback can be told at most once: either at once from the shared map or later from the
     * lookup, because a cached answer suppresses both the lookup result and any error.
     */
    public void findUrlFromDns(Context context, String urlKey, GetUrlCallback callback) {
        Boolean completionCalled = false;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }
        // The anonymous callback needs an effectively final copy of the flag.
        Boolean finalCompletionCalled = completionCalled;
        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dns) {
                // A key that is present but mapped to "" counts as missing. The whole lookup map
                // is merged, so other keys with empty values also overwrite their cached entries,
                // and later calls for those keys no longer get an immediate answer.
                if (dns.containsKey(urlKey) && !TextUtils.isEmpty(dns.get(urlKey))) {
                    DnsManager.updateCache(dns);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dns.get(urlKey));
                    }
                } else {
                    if (!finalCompletionCalled) {
                        // Code -2 means the device is online but the records lack this key; -1
                        // means there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey,
                                    "txt-config.directory.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };

        DnsManager.DnsSpotifyAsyncTask getDNSTask = new DnsManager.DnsSpotifyAsyncTask(refreshCallback);
        getDNSTask.execute(new Pair<>(context, "txt-config.directory.example"));

    }

    /**
     * Each literal is checked for emptiness before it is stored, so a blank default never enters
     * the map.
     */
    private static void addDefaultUrlsToCache(){
        Map<String,String> defaultUrls = new HashMap<>();

        if(!TextUtils.isEmpty("https://www.staff-benefits.example/login_site.php#creation?webViewMode=1")){
            defaultUrls.put(ACCOUNT_CREATION_URL, "https://www.staff-benefits.example/login_site.php#creation?webViewMode=1");
        }

        if(!TextUtils.isEmpty("https://www.staff-benefits.example/gestion/api/v1")){
            defaultUrls.put(SERVER_API_URL, "https://www.staff-benefits.example/gestion/api/v1");
        }

        if(!TextUtils.isEmpty("https://www.staff-benefits.example/")){
            defaultUrls.put(SERVER_URL, "https://www.staff-benefits.example/");
        }

        if(!TextUtils.isEmpty("https://www.staff-benefits.example/gestion/api/v1.1")){
            defaultUrls.put(SERVER_API_URL_ANONYMOUS, "https://www.staff-benefits.example/gestion/api/v1.1");
        }

        if(!TextUtils.isEmpty("https://www.staff-benefits.example/oublie_login.php?webViewMode=1")){
            defaultUrls.put(FORGET_PASSWORD_URL, "https://www.staff-benefits.example/oublie_login.php?webViewMode=1");
        }

        if(!TextUtils.isEmpty("https://www.staff-benefits.example/meyclub_autoconnect.php")){
            defaultUrls.put(MEY_CLUB_URL, "https://www.staff-benefits.example/meyclub_autoconnect.php");
        }

        if(!TextUtils.isEmpty("https://www.staff-benefits.example/page.php?id=-200")){
            defaultUrls.put(MY_ACCOUNT_URL, "https://www.staff-benefits.example/page.php?id=-200");
        }


        updateCache(defaultUrls);
    }

    /**
     * putAll replaces existing values, so lookup results override the defaults key by key.
     */
    private static void updateCache(Map<String,String> dns){
        DnsManager.cache.putAll(dns);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            mRefreshDnsCallback = callback;
        }

        /**
         * Runs off the main thread and returns an empty map, never null, when there is no name or
         * the lookup gives null.
         */
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String subDomain = params[0].second;
            if (subDomain == null) {
                return new HashMap<>();
            }
            List<String> records = lookupForTXT(params[0].first, subDomain, retryCount);

            if (records == null) {
                return new HashMap<>();
            }

            Map<String, String> urls = new HashMap<>();
            for (String stringUrl : records) {
                String[] splitedUrl = stringUrl.replace("\"", "").split("\\|");
                if (splitedUrl.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + stringUrl);
                    continue;
                }

                // A record without "|" still adds its key, but with an empty value.
                if (splitedUrl.length < 2) {
                    urls.put(splitedUrl[0], "");
                    continue;
                }

                urls.put(splitedUrl[0], splitedUrl[1]);
            }

            return urls;
        }

        /**
         * AsyncTask calls this on the main thread, so the callback can touch UI and the shared map
         * there.
         */
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         * Retries by recursion, lowering numRetries each time, until an attempt gives at least one
         * record or the count reaches zero. Exceptions are logged and count as an empty attempt.
         */
        private List<String> lookupForTXT(Context context, String command, int numRetries) {
            Log.i("DNS", "performLookup for " + command);

            // A name of three characters or fewer returns null without querying.
            if (command.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> result = new ArrayList<>();

            // A new cache is used for each attempt and cleared afterwards, so a retry never reuses
            // an earlier empty answer.
            Cache cache = new Cache();

            try {
                Lookup lookup = new Lookup(command, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // Queries go over TCP instead of UDP.
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);

                LookupExtKt.prepare(lookup, context);
                Record[] records = lookup.run();

                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record txt : records) {
                        Log.i("DNS", txt.rdataToString());
                        result.add(txt.rdataToString());
                    }
                }

            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();

            // Only an empty result is retried; a null return is possible only from the length
            // check.
            if (result.isEmpty() && numRetries > 0) {
                return lookupForTXT(context, command, numRetries - 1);
            }

            return result;
        }
    }




}
