/*
 * Holds one process-wide ORMLite database helper. setHelper must run before getHelper, whose !!
 * throws while none is set, and setting it again first releases the previous helper through
 * OpenHelperManager.
 */
package com.meldaro.diaries.db

import android.content.Context
import com.j256.ormlite.android.apptools.OpenHelperManager

object HelperFactory {

    private var databaseHelper: DatabaseHelper? = null

    fun setHelper(context: Context) {
        if (databaseHelper  != null) releaseHelper()
        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper::class.java)
    }

    fun getHelper() = databaseHelper!!

    fun releaseHelper() {
        OpenHelperManager.releaseHelper()
        databaseHelper = null
    }
}
