// Stand-in for the takisoft preference fix (com.takisoft.fix.support.v7.preference), which is not
// served here: a support-v7 PreferenceFragmentCompat whose preferences are built in
// onCreatePreferencesFix, called at the end of onCreate with the same arguments the support
// fragment gives onCreatePreferences. onCreatePreferences itself is a no-op here, as in the
// library (it is still called first, by the support fragment's onCreate).
package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;
import android.support.annotation.Nullable;

public abstract class PreferenceFragmentCompat extends android.support.v7.preference.PreferenceFragmentCompat {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String rootKey = args != null ? args.getString(ARG_PREFERENCE_ROOT) : null;
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    /**
     * @deprecated as in the library: override {@link #onCreatePreferencesFix(Bundle, String)}.
     */
    @Deprecated
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Not used
    }

    public abstract void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey);
}
