package com.meldaro.library.utils;

import android.app.Activity;
import android.content.Intent;

import com.meldaro.library.utils.intent.IntentExtra;

public final class ActivityUtils {

    /**
     * Finishes the activity and starts it again with its own intent plus the given extras, so it
     * is rebuilt with the current configuration, e.g. after a locale change.
     */
    public static void restart(Activity activity, IntentExtra... extras) {
        // An activity that cleared its intent once handled (MainActivity does) restarts from a
        // plain one for its own class.
        Intent intent = activity.getIntent() != null ? activity.getIntent() : new Intent(activity, activity.getClass());
        // Extras are added on top of those already in the intent; an extra with an existing key
        // replaces the old value.
        for (IntentExtra extra : extras) {
            extra.putInto(intent);
        }
        activity.finish();
        activity.startActivity(intent);
    }
}
