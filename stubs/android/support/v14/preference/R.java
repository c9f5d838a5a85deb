// Stand-in for the R class of preference-v14 (android.support.v14.preference.R), which is not
// served here: the one id the app reads from it, the preference list of the preference fragment
// layout, is the same resource as preference-v7's R.id.recycler_view.
package android.support.v14.preference;

public final class R {

    public static final class id {
        public static final int recycler_view = android.support.v7.preference.R.id.recycler_view;
    }
}
