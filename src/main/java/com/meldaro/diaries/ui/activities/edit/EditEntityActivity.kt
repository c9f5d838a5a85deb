package com.meldaro.diaries.ui.activities.edit

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.adapters.CategoriesAdapter
import com.meldaro.diaries.components.adapters.ListSpinnerAdapter
import com.meldaro.diaries.components.interfaces.adapters.SpinnerSelectionListener
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Entity
import com.meldaro.diaries.ui.activities.BaseActivity
import com.meldaro.diaries.ui.views.NDSpinner

/**
 * Base of the edit screens. Subclasses set [entity] before super.onCreate; the screen then shows
 * it, and the action bar offers save (and delete for a stored entity that may be deleted). Both
 * end with RESULT_OK; a save also returns the entity under "entity".
 */
abstract class EditEntityActivity<T : Entity> : BaseActivity() {

    /**
     * Must be set before super.onCreate; any earlier read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var entity: T

    /**
     * These flags are kept so the spinner can be rebuilt with the same entries after a category is
     * added.
     */
    private var categoryAllowEmpty = false
    private var categoryCanAdd = false
    /**
     * The last real choice. It is restored when adding a category is cancelled, because the "add"
     * entry would otherwise stay selected.
     */
    private var selectedCategoryPosition = 0

    abstract fun getClazz(): Class<T>

    abstract fun getNewTitle(): Int

    abstract fun getEditTitle(): Int

    /**
     * Fills the form from the entity.
     */
    abstract fun showEntity(entity: T)

    /**
     * Validates the form and copies it into the entity; false keeps the screen open.
     */
    abstract fun collectEntity(entity: T): Boolean

    abstract fun getDeleteMessage(): String

    override fun initScreen() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(if (entity.isNew) getNewTitle() else getEditTitle())
        showEntity(entity)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Delete appears only when canDelete allows it, which by default means stored entities.
        if (canDelete(entity)) {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.bottom_sheet_delete)
        }
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.edit_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SAVE -> {
                onSave()
                return true
            }
            MENU_DELETE -> {
                AlertDialog.Builder(this)
                        .setMessage(getDeleteMessage())
                        .setPositiveButton(R.string.dialog_button_yes) { _, _ ->
                            deleteEntity()
                            // Unlike a save, this result carries no data.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                        .setNegativeButton(R.string.dialog_button_cancel, null)
                        .show()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    open fun onSave() {
        if (collectEntity(entity)) {
            saveEntity(entity)
            // The entity is saved first, so the returned copy holds what was stored.
            setResult(Activity.RESULT_OK, Intent().putExtra("entity", entity))
            finish()
        }
    }

    open fun saveEntity(entity: T) {
        HelperFactory.getHelper().createOrUpdate(entity, getClazz())
    }

    open fun canDelete(entity: T): Boolean {
        return !entity.isNew
    }

    protected open fun deleteEntity() {
        HelperFactory.getHelper().delete(entity, getClazz())
    }

    /**
     * Fills R.id.edit_category. The "no category" entry (id -2) is titled by
     * getEmptyCategoryText(); the "add" entry (id -3) opens the category editor and selects the
     * category created there.
     */
    fun initCategorySpinner(allowEmpty: Boolean, canAdd: Boolean = false) {
        categoryAllowEmpty = allowEmpty
        categoryCanAdd = canAdd
        val spinner = findViewById<NDSpinner>(R.id.edit_category)
        spinner.adapter = object : CategoriesAdapter(this, getCategoryList(), allowEmpty, canAdd) {
            override val noCategoryTitle: String
                get() = getEmptyCategoryText()
        }
        spinner.onItemSelectedListener = object : SpinnerSelectionListener() {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The "add" entry opens the editor instead of becoming the selection, so
                // selectedCategoryPosition keeps the previous choice.
                if (id == -3L) {
                    startActivityForResult(Intent(this@EditEntityActivity, EditCategoryActivity::class.java), RC_ADD_CATEGORY)
                } else {
                    selectedCategoryPosition = position
                }
            }
        }
    }

    open fun getCategoryList(): List<Category> {
        return HelperFactory.getHelper().getCategories()
    }

    open fun getEmptyCategoryText(): String {
        return getString(R.string.reminder_no_category)
    }

    /**
     * Fills R.id.edit_profile with the profiles and selects the current one.
     */
    fun initProfileSpinner() {
        val spinner = findViewById<NDSpinner>(R.id.edit_profile)
        spinner.adapter = object : ListSpinnerAdapter(this, HelperFactory.getHelper().getProfiles()) {
            override val layoutResId: Int
                get() = R.layout.item_main_profile_spinner
        }
        UiUtils.selectSpinnerItemById(spinner, AppPreferences.getCurrentProfileId(this, true))
    }

    fun validateTitle(): Boolean {
        val titleText = findViewById<EditText>(R.id.edit_title)
        // Empty or whitespace-only text fails, and the error is shown on the field.
        if (titleText.text.isBlank()) {
            titleText.error = getString(R.string.error_field_required)
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_ADD_CATEGORY) {
            val spinner = findViewById<NDSpinner>(R.id.edit_category)
            // as? gives null for a missing or non-Category extra, which is handled like a cancel.
            val category = data?.getSerializableExtra("entity") as? Category
            if (resultCode == Activity.RESULT_OK && category != null) {
                // The list is rebuilt so that it contains the new category before it is selected.
                initCategorySpinner(categoryAllowEmpty, categoryCanAdd)
                UiUtils.selectSpinnerItem(spinner, category)
            } else {
                // Moves the spinner off the "add" entry and back to the previous choice.
                spinner.setSelection(selectedCategoryPosition)
            }
        }
        // Other request codes are passed on unchanged.
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val MENU_SAVE = Menu.FIRST
        private const val MENU_DELETE = Menu.FIRST + 1
        private const val RC_ADD_CATEGORY = 104
    }
}
