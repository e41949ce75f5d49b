package de.valdario.viewneo.serviceapp.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values stored by key in the app's shared preferences. Writes are committed at once, because the
 * service may end its process right after.
 */
public class LocalStorageService {
    private static final String PREFERENCES_NAME = "local_storage";
    private final ContextService mContextService;

    public LocalStorageService(ContextService contextService) {
        mContextService = contextService;
    }

    private SharedPreferences getPreferences() {
        return mContextService.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public int get(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public void put(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public void put(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }
}
