/*
 * Checks that the raw ORMLite config shipped in the app matches what OrmLiteConfigUtil writes for
 * DatabaseHelper.classes. The header line starting with "# generated on" is ignored.
 */
package com.meldaro.diaries.db

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil
import com.meldaro.diaries.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class OrmLiteConfigTest {

    /** The shipped res/raw/ormlite_config.txt is what the README command writes for the app's tables. */
    @Test
    fun shippedConfigMatchesWhatTheCommandWrites() {
        val written = ByteArrayOutputStream()
        // Writes the config into memory instead of a file, so the two texts can be compared
        // directly.
        OrmLiteConfigUtil.writeConfigFile(written, DatabaseHelper.classes.toTypedArray())
        val shipped = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.ormlite_config).reader().readText()
        // Only the "# generated on" header is dropped. Every other line, and the order of the
        // lines, must match exactly.
        fun tables(config: String) = config.lines().filterNot { it.startsWith("# generated on") }
        assertEquals(tables(written.toString()), tables(shipped))
    }
}
