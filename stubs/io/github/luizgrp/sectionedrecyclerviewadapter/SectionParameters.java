// Stand-in for sectionedrecyclerviewadapter (io.github.luizgrp.sectionedrecyclerviewadapter),
// which is not served here: the layouts of a Section's items, header and footer.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.annotation.LayoutRes;

public class SectionParameters {

    @LayoutRes
    public final Integer itemResourceId;
    @LayoutRes
    public final Integer headerResourceId;
    @LayoutRes
    public final Integer footerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
        this.footerResourceId = builder.footerResourceId;
    }

    public static class Builder {

        @LayoutRes
        private final Integer itemResourceId;
        @LayoutRes
        private Integer headerResourceId;
        @LayoutRes
        private Integer footerResourceId;

        /**
         * @deprecated as in the library; kept because the callers use it.
         */
        @Deprecated
        public Builder(@LayoutRes int itemResourceId) {
            this.itemResourceId = itemResourceId;
        }

        public Builder headerResourceId(@LayoutRes int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public Builder footerResourceId(@LayoutRes int footerResourceId) {
            this.footerResourceId = footerResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
