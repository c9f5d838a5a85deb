// Stands in for the Drive Android API's CustomPropertyKey
// (com.google.android.gms.drive.metadata.CustomPropertyKey), not served here: a property name and
// its visibility (PUBLIC 0, PRIVATE 1, as in the real API), equal when both match.
package com.google.android.gms.drive.metadata;

public final class CustomPropertyKey {

    private final String key;
    private final int visibility;

    /**
     * Key and visibility go unchecked, unlike the real constructor.
     */
    public CustomPropertyKey(String key, int visibility) {
        this.key = key;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CustomPropertyKey)) {
            return false;
        }
        CustomPropertyKey that = (CustomPropertyKey) other;
        return key.equals(that.key) && visibility == that.visibility;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }
}
