/*
 * Keeps HTTP cookies per host as a process-wide CookieHandler and persists them to default shared
 * preferences as JSON. The constructor restores the map and drops the stored value if it fails to
 * parse. put merges Set-Cookie headers into the host's map and saves, while get builds one Cookie
 * request header from the host's unexpired cookies. The cookie map is touched only in the
 * constructor and in synchronized methods of this instance.
 */
package com.dalvazo.base;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionManager extends CookieHandler {

    private SharedPreferences mPrefrencess;
    public static String COOKIE_MAP_KEY = "cookie_map";
    public static String SET_COOKIE_KEY = "Set-Cookie";
	/**
	 * Outer key is the URI host, inner key the cookie name; matching ignores path, port and domain
	 * attributes.
	 */
	private Map<String, Map<String, HttpCookie>> mCookies;

    public SessionManager(Application app) {

        mPrefrencess = PreferenceManager.getDefaultSharedPreferences(app);

        if (mPrefrencess.contains(COOKIE_MAP_KEY)) {
			Gson gson = new Gson();
			Type type = new TypeToken<Map<String, Map<String, HttpCookie>>>() {}.getType();
			// A corrupt stored string throws JsonSyntaxException; the key is then removed and an
			// empty map used, so the next start does not fail the same way.
			try {
				mCookies = gson.fromJson(mPrefrencess.getString(COOKIE_MAP_KEY, ""), type);
			} catch (JsonSyntaxException e) {
				SharedPreferences.Editor prefEditor = mPrefrencess.edit();
				prefEditor.remove(COOKIE_MAP_KEY);
				prefEditor.commit();
				mCookies = new HashMap<>();
			}


        } else {
            mCookies = new HashMap<>();
        }

    }

	/**
	 * Writes the whole map each time with commit, which blocks until the preference file is
	 * written.
	 */
	private synchronized void saveSessionData() {
		Gson gson = new Gson();
		SharedPreferences.Editor edit = mPrefrencess.edit();
		edit.putString(COOKIE_MAP_KEY, gson.toJson(mCookies));
		edit.commit();
	}

	public synchronized void clearSessionId() {
        mCookies.clear();
        saveSessionData();
    }

	@Override
	public synchronized Map<String, List<String>> get(URI uri,
				Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
		Map<String, HttpCookie> rbCookies = mCookies.get(uri.getHost());

		Map<String, List<String>> stringListMap;

		if (rbCookies ==null){
			stringListMap = new HashMap<>();
		}else {
			List<HttpCookie> cookieList = new ArrayList<>(rbCookies.values());
			// Expired cookies are filtered from this copy only; they stay stored until a later put
			// replaces or removes them.
			cookieList.removeIf(HttpCookie::hasExpired);
			stringListMap = cookiesToHeaders(cookieList);
		}
        return stringListMap;
	}

	@Override
	public synchronized void put(URI uri,
            Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
		// The header name is matched case-sensitively against Set-Cookie; a response map that uses
		// another case stores nothing.
		if (responseHeaders.containsKey(SET_COOKIE_KEY)) {

			Map<String, HttpCookie> rbCookies = mCookies.get(uri.getHost());
			if (rbCookies == null) {
				rbCookies = new HashMap<>();
			}

			for (String s : responseHeaders.get(SET_COOKIE_KEY)) {
				List<HttpCookie> parsedCookies = HttpCookie.parse(s);

				for (HttpCookie cookie : parsedCookies) {
					// Keyed by name only, so a later cookie with the same name replaces the
					// earlier one; an expired one deletes it.
					if (cookie.hasExpired()) {
						rbCookies.remove(cookie.getName());
					} else {
						rbCookies.put(cookie.getName(), cookie);
					}
				}

			}
			// Put back even when the inner map already existed, so a newly created inner map gets
			// registered.
			mCookies.put(uri.getHost(), rbCookies);

			saveSessionData();
		}
	}

    /**
     * Joins cookies into one Cookie header value; an empty list yields an empty map, so no header
     * is added.
     */
    private static Map<String, List<String>> cookiesToHeaders(List<HttpCookie> cookies) {
        if (cookies.isEmpty()) {
            return Collections.emptyMap();
        }
        StringBuilder result = new StringBuilder();

        // Starts at 1 and keeps the minimum, so the $Version prefix is written only when every
        // cookie is version 1. Example: versions 1 and 0 give minVersion 0 and no prefix.
        int minVersion = 1;
        for (HttpCookie cookie : cookies) {
            minVersion = Math.min(minVersion, cookie.getVersion());
        }
        if (minVersion == 1) {
            result.append("$Version=\"1\"; ");
        }

        result.append(cookies.get(0).toString());
        for (int i = 1; i < cookies.size(); i++) {
            result.append("; ").append(cookies.get(i).toString());
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(result.toString()));
    }
}
