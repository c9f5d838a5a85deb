// Stands in for the Drive Android API's Query (com.google.android.gms.drive.query.Query), not
// served here. Like the real one it joins the added filters with "and": getFilter() matches a file
// when every added filter does (and every file when none was added).
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final Filter filter;

    private Query(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            List<Filter> all = new ArrayList<>(filters);
            return new Query(metadata -> all.stream().allMatch(filter -> filter.matches(metadata)));
        }
    }
}
