// Stands in for the Drive Android API's MetadataChangeSet
// (com.google.android.gms.drive.MetadataChangeSet), not served here. The stand-in app folder
// (see Drive) keeps a file's title (as its file name) and custom properties; the MIME type and the
// starred flag are accepted and not kept.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MetadataChangeSet {

    private final String title;
    private final Map<CustomPropertyKey, String> customProperties;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        customProperties = Collections.unmodifiableMap(new HashMap<>(builder.customProperties));
    }

    public String getTitle() {
        return title;
    }

    public Map<CustomPropertyKey, String> getCustomPropertyChangeMap() {
        return customProperties;
    }

    public static class Builder {
        private String title;
        private final Map<CustomPropertyKey, String> customProperties = new HashMap<>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            customProperties.put(key, value);
            return this;
        }

        public Builder setStarred(boolean starred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
