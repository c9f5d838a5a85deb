/*
 * Opens the app's SQLite database through ORMLite, builds and upgrades its schema, and serves as
 * the data-access layer for profiles, categories, reminders and events. Many generic and query
 * methods catch SQLException, log it, and return null, false, zero or an empty list, but several
 * let it propagate. Event queries treat Missed and Completed as finished states through one shared
 * list. Undated tasks carry a position, and updateWithoutDate, updateEvent and deleteEvent keep it
 * gap-free by shifting neighbours through updatePosition. Reminder, profile and category deletes
 * first remove the rows that depend on them, and event updates also cancel the event's
 * notification and reschedule the next alarm.
 */
package com.meldaro.diaries.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.badge.Pagination
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Entity
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.RegimeController
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.filters.EventFilter
import com.meldaro.diaries.logic.schedule.AlarmScheduler
import java.sql.SQLException
import java.util.Calendar
import java.util.Date

class DatabaseHelper : OrmLiteSqliteOpenHelper {

    /**
     * Set by both constructors; methods that need a Context read it with `!!`, so they fail if it
     * is ever cleared.
     */
    var context: Context? = null;

    /**
     * Statuses that count as finished: upcoming, active, missed-marking, deletion and alarm
     * queries exclude events in either state, so past history is left alone.
     */
    private val passedStatuses = listOf(EventStatus.Missed, EventStatus.Completed)

    /**
     * Schema version 6 must match the highest step handled in onUpgrade; the raw resource supplies
     * ORMLite's precomputed table configuration.
     */
    constructor(context: Context) : super(context, DATABASE_NAME, null, 6, R.raw.ormlite_config) {
        this.context = context
    }

    /**
     * Same as the default constructor but opens a database file with the given name instead of
     * DATABASE_NAME.
     */
    constructor(context: Context, databaseName: String) : super(context, databaseName, null, 6, R.raw.ormlite_config) {
        this.context = context
    }

    /**
     * Runs only on a fresh install: every table in `classes` is created in list order before the
     * initial data is written, since that step needs the tables to exist.
     */
    override fun onCreate(database: SQLiteDatabase?, connectionSource: ConnectionSource?) {
        for (c in classes) {
            TableUtils.createTable(connectionSource, c)
        }
        Migration.databaseInitialization(this)
    }

    /**
     * The checks are independent `if`s, not `else if`, so steps run cumulatively in version order.
     * Example: oldVersion 3 runs the version 4, 5 and 6 steps; oldVersion 1 runs all five. A new
     * schema version needs a new block here and the constructors' version raised.
     */
    override fun onUpgrade(database: SQLiteDatabase?, connectionSource: ConnectionSource?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            Migration.updateDefaultPetName(this)
        }

        if (oldVersion < 3) {
            Migration.updateDefaultProfileType(this)
        }

        if (oldVersion < 4) {
            Migration.addCreationTimeFieldInEvent(this)
        }

        if (oldVersion < 5) {
            Migration.addPositionInEvent(this)
        }

        if (oldVersion < 6) {
            Migration.addPositionInProfile(this)
        }
    }

    /**
     * Asks SQLite to copy the write-ahead log back into the main database file; failures are only
     * logged.
     */
    fun checkpoint() {
        try {
            writableDatabase.execSQL("PRAGMA wal_checkpoint")
        } catch (e: SQLiteException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * Returns null both when no row has that id and when the query fails.
     */
    fun <T : Entity> get(clazz: Class<T>, id: Long): T? {
        try {
            val dao: Dao<T, Long> = getDao(clazz)
            return dao.queryForId(id)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return null
    }

    /**
     * Unlike most helpers here, a query failure propagates to the caller.
     */
    fun <T : Entity> sizeOf(clazz: Class<T>): Long {
        val dao = getDao(clazz)
        return dao.queryBuilder().countOf()
    }

    /**
     * Starts from an empty list so a failed query yields empty rather than null.
     */
    fun <T : Entity> getAll(clazz: Class<T>): List<T> {
        var result: List<T> = ArrayList<T>()
        try {
            val dao = getDao(clazz)
            result = dao.queryForAll()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return result
    }

    fun <T : Entity> update(entity: T, clazz: Class<T>) {
        try {
            val dao = getDao(clazz)
            dao.update(entity)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    fun <T : Entity> create(entity: T, clazz: Class<T>) {
        try {
            val dao = getDao(clazz)
            dao.create(entity)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    fun <T : Entity> create(entities: List<T>, clazz: Class<T>) {
        try {
            val dao = getDao(clazz)
            dao.create(entities)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * Chooses insert or update from the entity's own isNew flag, so that flag must be correct
     * before calling.
     */
    fun <T : Entity> createOrUpdate(entity: T, clazz: Class<T>) {
        try {
            if (entity.isNew) {
                getDao(clazz).create(entity)
            } else {
                getDao(clazz).update(entity)
            }
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    fun <T : Entity> delete(entity: T, clazz: Class<T>) {
        try {
            val dao = getDao(clazz)
            dao.delete(entity)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * Removes every row but keeps the table itself.
     */
    fun <T : Entity> deleteAll(clazz: Class<T>) {
        try {
            TableUtils.clearTable(connectionSource, clazz)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * A failed lookup reads as "does not exist".
     */
    fun <T : Entity> exists(id: Long, clazz: Class<T>): Boolean {
        try {
            val dao: Dao<T, Long> = getDao(clazz)
            return dao.idExists(id)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return false
    }

    fun getCategories(): List<Category> {
        var categories: List<Category> = ArrayList()
        try {
            categories = getDao(Category::class.java).queryForAll()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return categories
    }

    /**
     * Sorted by the user-controlled position, lowest first; errors propagate.
     */
    fun getProfiles(): List<Profile> {
        return getDao(Profile::class.java).queryBuilder().orderBy("position", true).query()
    }

    fun getProfilesCount(): Long {
        val dao = getDao(Profile::class.java)
        return dao.countOf()
    }

    fun getEventsCount(): Long {
        val dao = getDao(Event::class.java)
        return dao.countOf()
    }

    /**
     * Up to five events scheduled strictly after now and not finished, earliest first; profileId
     * -1 means every profile. The profile condition is chained with a trailing and() so the time
     * test that follows joins it.
     */
    fun getUpcomingEvents(profileId: Long = -1): List<Event> {
        val dao = getDao(Event::class.java)
        val queryBuilder = dao.queryBuilder().limit(5).orderBy("schedule", true).where()
        if (profileId != -1L) {
            queryBuilder.eq("profile_id", profileId).and()
        }
        val now = Calendar.getInstance()
        queryBuilder.gt("schedule", (now.time)).and().notIn("status", passedStatuses)
        return queryBuilder.query()
    }


    /**
     * Undated tasks: still-open tasks first (`completed IS NULL` is 1 for open rows and sorts
     * first descending), then by position ascending, then by completion time newest first. Both
     * limit and profileId use -1 for "no restriction". A row must have a null schedule and status
     * WithoutDate or Completed.
     */
    fun getEventsWithoutDate(profileId: Long = -1, limit: Long = -1): List<Event> {
        val dao = getDao(Event::class.java)
        val queryBuilder = dao.queryBuilder()
                .orderByRaw("completed IS NULL DESC")
                .orderBy("position", true)
                .orderBy("completed", false)
        if (limit != -1L) {
            queryBuilder.limit(limit)
        }
        val where = queryBuilder.where()
        if (profileId != -1L) {
            where.eq("profile_id", profileId).and()
        }
        where.`in`("status", listOf(EventStatus.WithoutDate, EventStatus.Completed)).and().isNull("schedule")
        return where.query()
    }

    /**
     * A new task is placed at the top: every undated task with position above 0 moves down one
     * first, then the task is saved at 1. Example: existing 1,2,3 become 2,3,4. Shifting before
     * saving keeps the new row out of the shift.
     */
    fun updateWithoutDate(task: Event) {
        if (task.isNew) {
            task.position = 1
            updatePosition(0, true)
        }
        createOrUpdate(task, Event::class.java)
    }

    /**
     * Events generated by one reminder, earliest first, one page at a time via portionOf.
     */
    fun getEventsForReminder(reminderId: Long, portion: Pagination): List<Event> {
        val dao = getDao(Event::class.java)
        val queryBuilder = dao.queryBuilder()
        val additionalQuery = portionOf(queryBuilder, portion)
        val where = additionalQuery.orderBy("schedule", true).where()
        where.eq("reminder_id", reminderId)
        return where.query()
    }

    /**
     * Up to five Missed events, earliest first; profileId -1 means every profile. Errors
     * propagate.
     */
    @Throws(SQLException::class)
    fun getMissedEvents(profileId: Long): List<Event> {
        val dao = getDao(Event::class.java)
        val queryBuilder = dao.queryBuilder().limit(5).orderBy("schedule", true)
        val where = queryBuilder.where()
                .eq("status", EventStatus.Missed)
        if (profileId != -1L) {
            where.and().eq("profile_id", profileId)
        }
        return where.query()
    }

    @Throws(SQLException::class)
    private fun <T : Entity, ID> portionOf(builder: QueryBuilder<T, ID>, portion: Pagination): QueryBuilder<T, ID> {
        if (portion.limit != -1L) {
            builder.limit(portion.limit)
            if (portion.currentPage != -1L) {
                val offset = portion.currentPage * portion.limit
                builder.offset(offset)
            }
        }
        return builder
    }

    /**
     * Ordering and both date bounds use the same effective date: completion time when set,
     * otherwise the scheduled time, so completed items are placed by when they were done.
     */
    fun getHistoryEvents(filter: EventFilter, portion: Pagination): List<Event> {
        val dao = getDao(Event::class.java)
        val queryBuilder = dao.queryBuilder()
        val additionalQuery = portionOf(queryBuilder, portion)


        // order
        val orderBuilder = additionalQuery.orderByRaw("CASE WHEN completed IS NOT NULL THEN completed ELSE schedule END desc")

        // where
        val where = orderBuilder.where()
        // The two filter flags pick which statuses appear; reminders adds Completed, events adds
        // Scheduled, Missed and Deferred.
        val statuses = ArrayList<EventStatus>()
        if (filter.reminders) {
            statuses.add(EventStatus.Completed)
        }
        if (filter.events) {
            statuses.add(EventStatus.Scheduled)
            statuses.add(EventStatus.Missed)
            statuses.add(EventStatus.Deferred)
        }
        where.`in`("status", statuses)

        where.and().`in`("profile_id", filter.profileIds)
        // An empty selection applies no category filter. If -2 is among the ids, only rows with
        // category_id -1 match and the other selected ids are ignored.
        if (filter.selectedIds.isNotEmpty()) {
            if (filter.selectedIds.contains(-2L)) {
                where.and().eq("category_id", -1L)
            } else {
                where.and().`in`("category_id", filter.selectedIds)
            }
        }
        // The bound is inclusive. SelectArg binds the date using the named column's type, one
        // argument per placeholder in the CASE expression.
        if (filter.from != null) {
            val completed = SelectArg("completed", filter.from)
            val schedule = SelectArg("schedule", filter.from)
            where.and().raw("CASE WHEN completed IS NOT NULL THEN completed >= ? ELSE schedule >= ? END", completed, schedule)
        }
        if (filter.to != null) {
            val completed = SelectArg("completed", filter.to)
            val schedule = SelectArg("schedule", filter.to)
            where.and().raw("CASE WHEN completed IS NOT NULL THEN completed <= ? ELSE schedule <= ? END", completed, schedule)
        }
        return where.query()
    }

    /**
     * Closes the gap left by a positioned task before removing it. Example: deleting position 2 of
     * 1..4 turns 3 and 4 into 2 and 3.
     */
    fun deleteEvent(event: Event) {
        if (event.position != 0) {
            updatePosition(event.position, false)
        }
        delete(event, Event::class.java)
    }

    /**
     * The notification id is the event id truncated to Int.
     */
    fun updateEvent(event: Event) {
        ContextUtils.cancelNotification(context!!, event.id.toInt())

        val position = event.position
        // A task that becomes completed leaves the ordering: its position is cleared and saved
        // first, then every undated task below it moves up one.
        if (position != 0 && event.isEventCompleted) {
            event.position = 0
            update(event, Event::class.java)
            updatePosition(position, false)
        } else if (position == 0 && event.status == EventStatus.WithoutDate) {
            event.position = getNextTaskPosition()
            update(event, Event::class.java)
        } else {
            update(event, Event::class.java)
        }
        // Rescheduled after the save so the next alarm reflects the new state.
        AlarmScheduler().scheduleNext(context!!, false)
    }

    /**
     * Takes the highest position across all event rows and adds one. Example: max 4 gives 5; an
     * empty table, or a null MAX, gives 1.
     */
    fun getNextTaskPosition(): Int {
        val dao = getDao(Event::class.java)
        val queryBuilder = dao.queryBuilder()
        queryBuilder.selectRaw("MAX(position)")
        val rawResult = queryBuilder.queryRawFirst()
        // MAX() yields null when there are no rows
        val maxValue = if (rawResult != null && rawResult.size != 0) {
            rawResult[0]?.toInt() ?: 0
        } else 0
        return maxValue + 1
    }

    /**
     * Shifts only undated tasks whose position is strictly greater than the given one, by one in
     * the chosen direction, in a single UPDATE evaluated by SQLite.
     */
    private fun updatePosition(position: Int, add: Boolean) {
        val dao = getDao(Event::class.java)
        val updateBuilder = dao.updateBuilder()
        updateBuilder.where().gt("position", position).and().eq("status", EventStatus.WithoutDate)
        val calculation = if (add) "position + 1" else "position - 1"
        updateBuilder.updateColumnExpression("position", calculation)
        updateBuilder.update()
    }

    /**
     * Any event whose schedule is before now and which is not yet finished becomes Missed. Rows
     * with a null schedule fail the comparison in SQL, so undated tasks are untouched.
     */
    fun markPassedEventsAsMissed() {
        try {
            val now = Calendar.getInstance()
            val dao = getDao(Event::class.java)
            val updateBuilderQuery = dao.updateBuilder()
            val where = updateBuilderQuery.updateColumnValue("status", EventStatus.Missed).where()
            where.lt("schedule", (now.time)).and().notIn("status", passedStatuses)
            val changed = updateBuilderQuery.update().toLong()
            if (changed != 0L) {
                Logger.logDebug("markPassedEventsAsMissed changed: $changed")
            }
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * Each active reminder decides for itself whether it is finished; this only loads them and
     * asks.
     */
    fun markCompletedReminders() {
        try {
            val reminders = getDao(Reminder::class.java).queryBuilder().where().eq("status", ReminderStatus.Active).query()
            for (reminder in reminders) {
                reminder.checkIsCompleted()
            }
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * Counts of this kind return 0 on failure, which callers cannot tell apart from a real zero.
     */
    fun getActiveEventsCountForReminder(reminderId: Long): Long {
        try {
            return getDao(Event::class.java).queryBuilder().where().eq("reminder_id", reminderId).and().notIn("status", passedStatuses).countOf()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return 0
    }

    fun getActiveEventsCountForCategory(categoryId: Long): Long {
        try {
            return getDao(Event::class.java).queryBuilder().where().eq("category_id", categoryId).and().notIn("status", passedStatuses).countOf()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return 0
    }

    /**
     * Reminders count as active only with status Active.
     */
    fun getActiveRemindersCountForCategory(categoryId: Long): Long {
        try {
            return getDao(Reminder::class.java).queryBuilder().where().eq("category_id", categoryId).and().eq("status", ReminderStatus.Active).countOf()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return 0
    }

    fun getActiveEventsCountForProfile(profileId: Long): Long {
        try {
            return getDao(Event::class.java).queryBuilder().where().eq("profile_id", profileId).and().notIn("status", passedStatuses).countOf()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return 0
    }

    fun getActiveRemindersCountForProfile(profileId: Long): Long {
        try {
            return getDao(Reminder::class.java).queryBuilder().where().eq("profile_id", profileId).and().eq("status", ReminderStatus.Active).countOf()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return 0
    }

    /**
     * Drops the reminder's pending events but keeps missed and completed ones as history, then
     * stamps the reminder Completed with the current time.
     */
    fun finishReminder(reminder: Reminder) {
        try {
            val dao = getDao(Event::class.java)
            val deleteBuilder = dao.deleteBuilder()
            deleteBuilder.where().eq("reminder_id", reminder.id).and().notIn("status", passedStatuses)
            val deletedEvents = deleteBuilder.delete()
            Logger.logDebug("Finishing reminder. Deleted: $deletedEvents")
            reminder.status = ReminderStatus.Completed
            val currentDate = Calendar.getInstance()
            reminder.completeDate = currentDate.time
            update(reminder, Reminder::class.java)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * Removes the reminder's events, then the ReminderTime and RegimeController reached through
     * it, and the reminder last.
     */
    fun deleteReminder(reminder: Reminder) {
        try {
            val dao = getDao(Event::class.java)
            val deleteBuilder = dao.deleteBuilder()
            deleteBuilder.where().eq("reminder_id", reminder.id).and().ne("status", ReminderStatus.Completed)
            val deletedEvents = deleteBuilder.delete()
            Logger.logDebug("Deleted reminder. Deleted events: $deletedEvents")
            delete(reminder.regimeController.reminderTime, ReminderTime::class.java)
            delete(reminder.regimeController, RegimeController::class.java)
            delete(reminder, Reminder::class.java)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * Each reminder is deleted with its own cleanup first; the remaining events of the profile, of
     * any status, are then removed before the profile row. If loading reminders fails,
     * getReminders returns an empty list and the rest still runs.
     */
    fun deleteProfile(profile: Profile) {
        try {
            val reminders = getReminders(profile.id)
            for (reminder in reminders) {
                deleteReminder(reminder)
            }
            val eventsDao = getDao(Event::class.java)
            val deleteBuilder = eventsDao.deleteBuilder()
            deleteBuilder.where().eq("profile_id", profile.id)
            deleteBuilder.delete()
            Logger.logDebug("Deleted single events for profile: $deleteBuilder")
            delete(profile, Profile::class.java)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * Removes every event in the category regardless of status and every reminder in it with full
     * cleanup. Child categories are re-attached to the deleted category's parent, or given
     * parent_id -1 when it has none. Example: deleting B in A > B > C makes C a child of A.
     */
    fun deleteCategory(category: Category) {
        try {
            val events = getDao(Event::class.java)
            val deleteEventsBuilder = events.deleteBuilder()
            deleteEventsBuilder.where().eq("category_id", category.id)
            val deletedEvents = deleteEventsBuilder.delete()

            Logger.logDebug("Deleted category. Deleted events: $deletedEvents")

            val reminders = getDao(Reminder::class.java)
            val remindersToRemove = reminders.queryBuilder().where().eq("category_id", category.id).query()
            for (reminder in remindersToRemove) {
                deleteReminder(reminder)
            }
            val categories = getDao(Category::class.java)
            val categoriesToUpdate = categories.updateBuilder()
            categoriesToUpdate.where().eq("parent_id", category.id)
            val parentId = if (category.parent?.id != null) category.parent!!.id else -1L
            val updatedCategories = categoriesToUpdate
                    .updateColumnValue("parent_id", parentId)
                    .update()
            Logger.logDebug("Deleted category. Updated categories: $updatedCategories")
            delete(category, Category::class.java)
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

    }

    /**
     * A stored current profile id of -1 returns reminders of every profile. The start_date order
     * is only the input to DiaryUtils.sortReminders, which rearranges the list it receives.
     */
    fun getSortedRemindersForCurrentProfile(): List<Reminder> {
        try {
            val currentProfileId = AppPreferences.getCurrentProfileId(context!!)
            val builder = getDao(Reminder::class.java).queryBuilder().orderBy("start_date", true)
            if (currentProfileId != -1L) {
                builder.where().eq("profile_id", currentProfileId)
            }

            val reminders = builder.query()
            DiaryUtils.sortReminders(reminders)
            return reminders
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return emptyList()
    }

    /**
     * Newest id first before DiaryUtils.sortReminders reorders the list.
     */
    fun getReminders(profileId: Long): List<Reminder> {
        try {
            val reminders = getDao(Reminder::class.java).queryBuilder().orderBy("id", false).where().eq("profile_id", (profileId)).query()

            DiaryUtils.sortReminders(reminders)
            return reminders
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return emptyList()
    }

    /**
     * Default call replaces the reminder's not-yet-finished events from today onward.
     */
    fun createEvents(reminder: Reminder, events: List<Event>) {
        createEvents(reminder, events, true)
    }

    fun createEvents(reminder: Reminder, events: List<Event>, deleteFutureEvents: Boolean) {
        val dao = getDao(Event::class.java)
        // The delete and the inserts share one thread connection with autocommit off. Nothing
        // is written until commit, and a failure part-way is rolled back, so it never leaves a
        // reminder's future events deleted without their replacements. The inserts go one by one:
        // a batch inside the thread connection raises ORMLite's per-thread transaction level for
        // good, and a later batch on this thread would then never commit.
        val localConnection = dao.startThreadConnection()
        try {
            dao.setAutoCommit(localConnection, false)
            // The window starts at the beginning of today, so unfinished events earlier today are
            // also replaced, while missed and completed ones stay.
            if (deleteFutureEvents) {
                val deleteFutureEventsBuilder = dao.deleteBuilder()
                val where = deleteFutureEventsBuilder.where().eq("reminder_id", reminder.id).and()
                val now = Calendar.getInstance()
                where.ge("schedule", (DateHelper.startOfDay(now).time)).and().notIn("status", passedStatuses)
                val deletedEvents = deleteFutureEventsBuilder.delete()
                Logger.logDebug("Deleted " + deletedEvents + " records")
            }
            events.forEach { dao.create(it) }
            dao.commit(localConnection)
            Logger.logDebug("Created " + events.size + " records")
        } catch (e: SQLException) {
            // Undoes the delete and any inserts made before the failure; the error is only logged.
            dao.rollBack(localConnection)
            Logger.logThrowable(e);
        } finally {
            // Always releases the thread connection, whether committed or rolled back.
            dao.endThreadConnection(localConnection)
        }
    }

    fun getActiveAutoprolongReminders(): List<Reminder> {
        try {
            return getDao(Reminder::class.java).queryBuilder().where().eq("auto_prolong", true).and().eq("status", ReminderStatus.Active).query()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }
        return emptyList()
    }

    /**
     * Two queries: the first finds the earliest future schedule among unfinished events, the
     * second returns every unfinished event sharing exactly that time. Only id and schedule are
     * loaded, so other fields of the returned events are not filled in.
     */
    fun getNextEvents(): List<Event> {
        try {
            val now = Calendar.getInstance()
            val dao = getDao(Event::class.java)
            val eventWithNextDate = dao.queryBuilder()
                    .selectColumns("schedule")
                    .orderBy("schedule", true)
                    .where()
                    .gt("schedule", now.time).and().notIn("status", passedStatuses)
                    .queryForFirst()
            if (eventWithNextDate != null) {
                val events = dao.queryBuilder()
                        .selectColumns("id", "schedule")
                        .where()
                        .eq("schedule", eventWithNextDate.schedule).and().notIn("status", passedStatuses)
                        .query()
                Logger.logDebug("DatabaseHelper: " + events.size)
                return events
            }

        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }
        return emptyList()
    }

    fun updateEvent(context: Context, event: Event) {
        updateEvent(context, event, true, true)
    }

    /**
     * Unlike updateEvent(event), positions are left as they are; the reminder, when present,
     * rechecks its own completion after the save. Pass reschedule as false to skip setting the
     * next alarm.
     */
    fun updateEvent(context: Context, event: Event, reschedule: Boolean, sendBroadcast: Boolean) {
        ContextUtils.cancelNotification(context, event.id.toInt())
        update(event, Event::class.java)
        val reminder = event.reminder
        reminder?.checkIsCompleted()
        if (reschedule) {
            AlarmScheduler().scheduleNext(context, false)
        }
    }

    /**
     * The profile with the lowest position, or null when there are none or the query fails.
     */
    fun getFirstProfile(): Profile? {
        try {
            val dao = getDao(Profile::class.java)
            return dao.queryBuilder().orderBy("position", true).queryForFirst()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }
        return null
    }

    /**
     * A null date removes the time bound, so every completed event is counted.
     */
    fun getNumberOfCompletedEvents(): Long {
        return getNumberOfCompletedEventsSince(null)
    }

    // task: reminder==null && status==completed
    fun getNumberOfCompletedTasks(): Long {
        try {
            val dao = getDao(Event::class.java)
            val query = dao.queryBuilder()
                    .where().eq("reminder_id", -1).and().eq("status", EventStatus.Completed)

            return query.countOf()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }
        return 0
    }

    /**
     * The date bound is exclusive: an event completed exactly at the given date is not counted.
     */
    fun getNumberOfCompletedEventsSince(date: Date?): Long {
        try {
            val dao = getDao(Event::class.java)
            val queryBuilder = dao.queryBuilder()
            val where = queryBuilder.where()
                    .eq("status", EventStatus.Completed)
            if (date != null) {
                where.and().gt("completed", date)
            }
            return where.countOf()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return 0
    }

    /**
     * Unfinished events between start and end of the current day inclusive, grouped by profile and
     * then by time.
     */
    fun getScheduleEventsForToday(): List<Event> {
        try {
            val dao = getDao(Event::class.java)
            val queryBuilder = dao.queryBuilder().orderBy("profile_id", true).orderBy("schedule", true)
            val where = queryBuilder.where()
            val now = Calendar.getInstance()
            val startOfDay = DateHelper.startOfDay(now).time
            val now2 = Calendar.getInstance()
            val endOfDay = DateHelper.setEndOfDay(now2).time
            where.between("schedule", startOfDay, endOfDay).and().notIn("status", passedStatuses)
            return where.query()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return emptyList()
    }

    /**
     * Same day window as the scheduled query but only Missed events.
     */
    fun getMissedEventsForToday(): List<Event> {
        try {
            val dao = getDao(Event::class.java)
            val queryBuilder = dao.queryBuilder().orderBy("profile_id", true).orderBy("schedule", true)
            val where = queryBuilder.where()
            val now = Calendar.getInstance()
            val startOfDay = DateHelper.startOfDay(now).time
            val now2 = Calendar.getInstance()
            val endOfDay = DateHelper.setEndOfDay(now2).time
            where.between("schedule", startOfDay, endOfDay).and().eq("status", EventStatus.Missed)
            return where.query()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return emptyList()
    }

    /**
     * Looks at the event with the highest id: -1 when there are no events, -2 when that event has
     * no category, otherwise its category id.
     */
    fun getLastCategoryId(): Long {
        try {
            val dao = getDao(Event::class.java)
            val event = dao.queryBuilder().orderBy("id", false).queryForFirst()
            return if (event != null) event.category?.id ?: -2L else -1L
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return -1L
    }

    /**
     * Matches the sharedId column against the given string; null when none matches or the query
     * fails.
     */
    fun getSharedProfile(profileId: String): Profile? {
        var profile: Profile? = null
        try {
            val dao = getDao(Profile::class.java)
            profile = dao.queryBuilder().where()
                    .eq("sharedId", (profileId)).queryForFirst()
        } catch (e: SQLException) {
            Logger.logThrowable(e)
        }

        return profile
    }

    companion object {
        /**
         * Order here is the order onCreate creates tables.
         */
        val classes: List<Class<out Entity>> = listOf(Profile::class.java,
                Category::class.java,
                Event::class.java,
                ReminderTime::class.java,
                RegimeController::class.java,
                Reminder::class.java)

        /**
         * Used by the default constructor; the other constructor can open a differently named
         * file.
         */
        const val DATABASE_NAME = "diaries.db"
    }
}
