/*
 * Keeps the starting context and lazily creates one Preferences instance, returned again on later
 * calls; subclasses may override makePreferences.
 */
package com.zalvidor.wave;

import android.content.Context;

import com.zalvidor.wave.data.Preferences;

/**
 * Provides app-wide components.
 */
public class Injection {

    private final Context context;

    private Preferences preferences = null;

    public Injection(Context startingContext) {
        context = startingContext;
    }

    protected Preferences makePreferences() {
        return new Preferences(provideContext());
    }

    public Context provideContext() {
        return context;
    }

    public Preferences providePreferences() {
        if (preferences == null) {
            preferences = makePreferences();
        }

        return preferences;
    }
}
