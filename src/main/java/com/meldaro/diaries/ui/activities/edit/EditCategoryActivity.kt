/*
 * Lets the user create or edit a category: its name, comment and an optional parent chosen from a
 * spinner. The category comes from the launching intent's "entity" extra, or is a fresh instance,
 * and the base activity's hooks are routed to bindCategory, readCategory and saveCategory. Reading
 * the form can refuse an invalid title, and saving and deleting each send an analytics event.
 */
package com.meldaro.diaries.ui.activities.edit

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.adapters.CategoriesAdapter
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.diaries.ui.views.NDSpinner

class EditCategoryActivity : EditEntityActivity<Category>() {
    override fun collectEntity(entity: Category) = readCategory(entity)
    override fun showEntity(entity: Category) = bindCategory(entity)
    override fun saveEntity(entity: Category) = saveCategory(entity)
    override fun getClazz() = Category::class.java

    /**
     * Builds the delete warning and appends the number of active reminders and events still using
     * this category, skipping any zero count. When both counts are non-zero an extra newline goes
     * in first: for example, 2 reminders and 1 event give the warning, a blank line, the reminders
     * line and the events line, while 2 reminders alone follow the warning on the next line.
     */
    override fun getDeleteMessage(): String {
        var message = getString(R.string.delete_warning_associated)
        val remindersCount = HelperFactory.getHelper().getActiveRemindersCountForCategory(entity.id)
        val eventsCount = HelperFactory.getHelper().getActiveEventsCountForCategory(entity.id)
        if (remindersCount != 0L && eventsCount != 0L)
            message += "\n"
        if (remindersCount != 0L)
            message += "\n" + getString(R.string.reminders_remain) + ": " + remindersCount
        if (eventsCount != 0L)
            message += "\n" + getString(R.string.events_remain) + ": " + eventsCount
        return message
    }

    override fun getEmptyCategoryText() = getString (R.string.edit_category_no_parent)

    /**
     * Sets up the parent spinner and labels for every category, but fills the name, comment and
     * parent selection only for an existing one.
     */
    fun bindCategory(entity: Category) {
        initCategorySpinner(true)
        val title = findViewById<TextView>(R.id.edit_category_title);
        title.setText(R.string.edit_category_parent_title)
        val description = findViewById<EditText>(R.id.edit_title)
        description.setSingleLine(true)

        if (!entity.isNew) {
            val titleText = findViewById<EditText>(R.id.edit_title)
            UiUtils.setTextWithoutHintAnimation(titleText, entity.name)
            val commentText = findViewById<EditText>(R.id.edit_comment)
            UiUtils.setTextWithoutHintAnimation(commentText, entity.comment)
            val categorySpinner = findViewById<NDSpinner>(R.id.edit_category);
            UiUtils.selectSpinnerItem(categorySpinner, entity.parent)
        }
    }

    override fun getCategoryList(): List<Category> {
        val categories = super.getCategoryList()
        val availableCategories = ArrayList<Category>()
        // the edited category itself is not offered as its own parent
        for (category in categories) {
            if (category.id != entity.id) {
                availableCategories.add(category)
            }
        }
        return availableCategories
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is used only if it is a Category; otherwise a new instance is made by
        // reflection.
        var entity = intent.getSerializableExtra("entity") as? Category
        if (entity == null)
            entity = getClazz().newInstance()

        // Assigned before super.onCreate, so the entity is already set while the base onCreate
        // runs.
        this.entity = entity

        super.onCreate(savedInstanceState)
    }

    /**
     * Copies the form into the entity and returns true, or returns false before changing anything
     * when validateTitle fails. The selected spinner item must be a
     * CategoriesAdapter.CategorySection, or the cast throws.
     */
    fun readCategory(entity: Category): Boolean {

        if (!validateTitle())
            return false

        val titleText = findViewById<EditText>(R.id.edit_title)
        val newTitle = titleText.getText().toString()
        entity.name = newTitle

        val categorySpinner = findViewById<NDSpinner>(R.id.edit_category);
        val categorySection = categorySpinner.getSelectedItem() as CategoriesAdapter.CategorySection
        val category = categorySection.category
        // id -2 marks the "no parent" entry
        entity.parent = if (category.id == -2L) null else category

        val commentText = findViewById<EditText>(R.id.edit_comment)
        val newComment = commentText.getText().toString()
        entity.comment = newComment
        return true
    }

    protected fun saveCategory(entity: Category) {
        // isNew is read before super.saveEntity runs, so the event reports "added" or "edited" for
        // the category as it was when the form was filled.
        AnalyticsTracker.trackEvent(this,
                "category",
                ContextUtils.createArgsBundle("edit_actions", if (entity.isNew) "added" else "edited"))
        super.saveEntity(entity)
    }

    protected override fun deleteEntity() {
        // The "deleted" event is sent only after deleteCategory returns without throwing.
        HelperFactory.getHelper().deleteCategory(entity)
        AnalyticsTracker.trackEvent(this,
                "category",
                ContextUtils.createArgsBundle("edit_actions", "deleted"))
    }

    override fun getLayoutId() = R.layout.activity_edit_category
    override fun getNewTitle() = R.string.activity_category_new
    override fun getEditTitle() = R.string.activity_category_edit
}
