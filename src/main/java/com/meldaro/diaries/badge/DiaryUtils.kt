/*
 * Holds diary helpers: moving a calendar by days, weeks or months, sorting reminders with Active
 * ones first, gathering every descendant id of a category, showing a storage snackbar with a
 * fitting action, and finding the academic year.
 */
package com.meldaro.diaries.badge

import android.os.Build
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.View
import com.meldaro.diaries.R
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.DaysCountType
import java.util.Calendar
import java.util.Collections

object DiaryUtils {
    /**
     * Changes the calendar in place. Any type other than Weeks or Months counts as days, and a
     * negative count moves back.
     */
    fun addDaysCount(calendar: Calendar, type: DaysCountType, count: Int) {
        when (type) {
            DaysCountType.Weeks -> {
                calendar.add(Calendar.WEEK_OF_YEAR, count)
            }
            DaysCountType.Months -> {
                calendar.add(Calendar.MONTH, count)
            }
            else -> {
                calendar.add(Calendar.DAY_OF_MONTH, count)
            }
        }
    }

    fun sortReminders(reminders: MutableList<Reminder>) {
        Collections.sort(reminders, ReminderStatusComparator)
    }

    /**
     * Ids are appended depth first, each child followed by its own subtree; parentId itself is not
     * added.
     */
    fun collectChildCategoryIds(categories: List<Category>, allIds: MutableList<Long>, parentId: Long) {
        val childCategories = mutableListOf<Category>()
        for (category in categories) {
            val parent = category.parent
            if (parent?.id == parentId) {
                childCategories.add(category)
            }
        }
        for (category in childCategories) {
            allIds.add(category.id)
            collectChildCategoryIds(categories, allIds, category.id)
        }
    }

    fun showSnackbar(fragment: Fragment, view: View, message: String, withDetails: Boolean, withoutPermissions: Boolean) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        // Runtime permissions need API 23, so below it, or when the caller marks permissions as
        // unavailable, retry is not offered.
        if (withoutPermissions || Build.VERSION.SDK_INT < 23) {
            if (withDetails) {
                snackbar.setAction(R.string.common_details, AppSettingsListener(fragment))
            }
        } else {
            snackbar.setAction(R.string.retry, StoragePermissionListener(fragment))
        }
        snackbar.show()
    }

    fun getAcademicYear(): Int {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        // MONTH is zero-based; November and December count toward the next year, so November 2023
        // gives 2024.
        return if (calendar.get(Calendar.MONTH) >= Calendar.NOVEMBER) year + 1 else year
    }
}
