/*
 * Seeds a new database with a default profile and a category tree read from a language-specific
 * raw JSON resource, and holds the schema and data updates applied to existing databases. Category
 * JSON is an array of objects with a "category" name and an optional "sub" array, flattened
 * recursively into one list where each entry points to its parent. Resource lookup falls back from
 * the requested or stored locale to a related language and then to the default language, and gives
 * an empty array on any error. checkConfig parses every listed language only to log the results.
 */
package com.meldaro.diaries.db

import android.content.Context
import com.j256.ormlite.dao.Dao
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.ProfileType
import com.meldaro.library.utils.LocaleUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.sql.SQLException
import org.json.JSONArray
import org.json.JSONObject

object Migration {

    //region first initialization
    @Throws(SQLException::class)
    fun databaseInitialization(databaseHelper: DatabaseHelper) {
        databaseHelper.getDao(Profile::class.java).create(Profile(databaseHelper.context!!.getString(R.string.default_profile_name), type = ProfileType.Other))

        val categoriesDao = databaseHelper.getDao(Category::class.java)
        val jsonCategories: JSONArray = readJsonFromResources(databaseHelper.context!!)
        val categories = ArrayList<Category>()
        parseCategoriesStructure(jsonCategories, categories, null)
        // Each category is added before its "sub" entries are parsed, so a parent always precedes
        // its children in the list. One by one: ORMLite's batch create inside onCreate leaves this
        // thread's transaction level raised, and later batches on it would never commit.
        categories.forEach { categoriesDao.create(it) }
    }

    fun checkConfig(context: Context) {
        // readJsonFromResources catches its own errors and falls back to other configs, so a
        // language without its own file still counts here and logs the size of whichever config
        // was used, or 0.
        var parsedCount = 0
        context.resources.getStringArray(R.array.lang_codes).forEach { lang ->
            try {
                val jsonCategories: JSONArray = readJsonFromResources(context, lang)
                val categories = ArrayList<Category>()
                parseCategoriesStructure(jsonCategories, categories, null)
                Logger.logDebug("$lang parsed. Size: ${categories.size}")

                parsedCount += 1
            } catch (e: Exception) {
                Logger.logThrowable(e, "Failed to parse categories for $lang")
            }
        }
        Logger.logDebug("Total parsed: $parsedCount")
    }

    private fun parseCategoriesStructure(jsonArray: JSONArray, categories: ArrayList<Category>, parent: Category?) {
        for (i in 0..jsonArray.length()) {
            // Entries that are not objects, entries with no "category" value, and indices past the
            // end are skipped by continue, since the opt calls yield null for them.
            val itemObj: JSONObject = jsonArray.optJSONObject(i) ?: continue
            val name:   String      = itemObj.opt("category") as String? ?: continue
            val category = Category(name, parent)
            // For [{category:A, sub:[{category:B}]}, {category:C}] the list becomes A, B (parent
            // A), C (no parent).
            categories.add(category)
            val subArray: JSONArray = itemObj.optJSONArray("sub") ?: continue
            parseCategoriesStructure(subArray, categories, category)
        }
    }

    /**
     * Raw resources are named by lowercase language code, and getIdentifier returns 0 when none
     * matches. Any failure yields an empty array, so initialization creates no categories rather
     * than throwing. Without a lang the app's current locale is read.
     */
    private fun readJsonFromResources(context: Context, lang: String? = null): JSONArray {
        return try {
            // An explicit lang takes precedence over the stored locale; "EN", for example, looks
            // up the raw resource "en".
            val currentLang: String? = (lang ?: AppPreferences.getLocale(context))?.lowercase()
            var currentResId: Int   = context.resources.getIdentifier(currentLang, "raw", context.packageName)

            // No config for this language: try a related language's config, then the default one
            if (currentResId == 0) {
                // Cyrillic languages share the "ru" config, and "iw" maps to "he".
                if (LocaleUtils.isCyrillicLanguage(currentLang)) {
                    currentResId = context.resources.getIdentifier("ru", "raw", context.packageName)

                } else if ("iw" == currentLang) {
                    currentResId = context.resources.getIdentifier("he", "raw", context.packageName)
                }

                if (currentResId == 0) {
                    currentResId = context.resources.getIdentifier(context.getString(R.string.default_lang), "raw", context.packageName)
                }
            }

            // If every lookup gave 0, openRawResource throws and the catch returns an empty array.
            // The reader is closed by use, and the content is decoded as UTF-8.
            JSONArray(BufferedReader(InputStreamReader(context.resources.openRawResource(currentResId), Charsets.UTF_8)).use { it.readText() })

        } catch (e: Exception) {
            Logger.logThrowable(e)
            JSONArray()
        }
    }
    //endregion

    //region update database
    fun updateDefaultPetName(databaseHelper: DatabaseHelper) {
        // Renames every profile, not only the first one, to the localized default name.
        databaseHelper.getAll(Profile::class.java).forEach { pet ->
            pet.name = databaseHelper.context!!.getString(R.string.default_profile_name)
            databaseHelper.update(pet, Profile::class.java)
        }
    }

    fun updateDefaultProfileType(databaseHelper: DatabaseHelper) {
        try {
            val dao: Dao<Profile, Long> = databaseHelper.getDao(Profile::class.java)
            // ALTER TABLE fails when the column already exists. The error is only logged, and the
            // loop below still sets every profile's type to Other.
            dao.executeRaw("ALTER TABLE 'profile' ADD COLUMN profile_type VARCHAR DEFAULT 'Other';")
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }

        databaseHelper.getAll(Profile::class.java).forEach { pet ->
            pet.type = ProfileType.Other
            databaseHelper.update(pet, Profile::class.java)
        }
    }

    fun addCreationTimeFieldInEvent(databaseHelper: DatabaseHelper) {
        try {
            val dao: Dao<Event, Long> = databaseHelper.getDao(Event::class.java)
            // Existing rows get a null creationDate. A repeated run fails at ALTER TABLE, and that
            // failure is only logged.
            dao.executeRaw("ALTER TABLE 'event' ADD COLUMN creationDate VARCHAR;")
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }
    }

    fun addPositionInEvent(databaseHelper: DatabaseHelper) {
        try {
            val dao: Dao<Event, Long> = databaseHelper.getDao(Event::class.java)
            dao.executeRaw("ALTER TABLE 'event' ADD COLUMN position INTEGER DEFAULT 0;")

            // Numbering shares the try with ALTER TABLE, so if the column add fails no event is
            // renumbered. Otherwise positions start at 1 in the order getEventsWithoutDate(-1, -1)
            // returns; three events get 1, 2 and 3.
            var index = 1
            databaseHelper.getEventsWithoutDate(-1, -1).forEach { event ->
                event.position = index
                index += 1
                dao.update(event)
            }
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }
    }

    fun addPositionInProfile(databaseHelper: DatabaseHelper) {
        try {
            val dao: Dao<Profile, Long> = databaseHelper.getDao(Profile::class.java)
            dao.executeRaw("ALTER TABLE 'profile' ADD COLUMN position INTEGER DEFAULT 0;")

            // Like addPositionInEvent: profiles are numbered 1, 2, 3 in getAll order, and only
            // when the column add succeeds.
            var index = 1
            databaseHelper.getAll(Profile::class.java).forEach { pet ->
                pet.position = index
                index += 1
                dao.update(pet)
            }
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }
    }

    fun migrateToSync() {
    }
    //endregion
}
