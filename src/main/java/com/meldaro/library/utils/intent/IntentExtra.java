package com.meldaro.library.utils.intent;

import android.content.Intent;

/**
 * One extra with its type, so it can be put into an intent later.
 */
public final class IntentExtra {

    public enum Type {
        BOOLEAN
    }

    private final Type type;
    private final String key;
    private final Object value;

    public IntentExtra(Type type, String key, Object value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public void putInto(Intent intent) {
        // A type without a case is skipped and puts nothing.
        switch (type) {
            case BOOLEAN:
                // A value that is not a Boolean throws ClassCastException here.
                intent.putExtra(key, (Boolean) value);
                break;
        }
    }
}
