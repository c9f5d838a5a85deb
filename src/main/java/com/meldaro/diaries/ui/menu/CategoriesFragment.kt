/*
 * Shows the category list in a RecyclerViewEmptySupport that is linked to a progress bar and an
 * empty-state view, and offers an add action in the options menu. initViews prepares the views,
 * installs the adapter from createAdapter, and then fills it through loadCategories. onRefresh
 * reruns that load. createAdapter, loadCategories and openEditCategory are open, so a subclass can
 * change the adapter, the data source and the editor while keeping the layout and the menu flow.
 */
package com.meldaro.diaries.ui.menu

import android.content.Intent
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.LinearLayout

import com.meldaro.diaries.R
import com.meldaro.diaries.components.adapters.CategoriesAdapter
import com.meldaro.diaries.components.interfaces.ScreenContract
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.ui.activities.edit.EditCategoryActivity
import com.meldaro.diaries.ui.fragments.BaseNavigationFragment
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

open class CategoriesFragment : BaseNavigationFragment(), ScreenContract {

    override fun getLayoutId(): Int = R.layout.fragment_list

    override fun initViews() {
        setHasOptionsMenu(true)
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view).setPadding(0, 0, 0, 0)
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view).setProgressBar(requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar))
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view).setEmptyView(requireView().findViewById<LinearLayout>(R.id.empty_view))
        requireView().findViewById<AppCompatTextView>(R.id.empty_view_text).setText(R.string.categories_list_empty)
        requireView().findViewById<AppCompatImageView>(R.id.empty_view_image).setImageResource(R.drawable.empty_list_category)
        val recyclerView = requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view)
        // The adapter must be set before loadCategories, because the posted load reads it back
        // from the RecyclerView and casts it.
        recyclerView.adapter = createAdapter()
        loadCategories()
    }

    /**
     * Requires an attached context; called from initViews while the view exists.
     */
    protected open fun createAdapter(): RecyclerView.Adapter<*> = CategoriesAdapter(context!!)

    protected open fun loadCategories() {
        // The load is posted to the handler, so it runs after initViews returns. It looks the view
        // up again when it runs, and requireView throws if the view has been destroyed by then.
        handler.post {
            val recyclerView = requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view)
            // The cast assumes createAdapter returned a CategoriesAdapter. A subclass that changes
            // the adapter type has to override this method as well.
            val adapter = recyclerView.adapter as CategoriesAdapter
            adapter.setItems(HelperFactory.getHelper().getCategories())
        }
    }

    override fun onRefresh() {
        loadCategories()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The add item is inflated only while the fragment is visible, so a hidden instance adds
        // nothing to the shared menu.
        if (isVisible && inflater != null) {
            inflater.inflate(R.menu.add, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.edit_add -> {
                openEditCategory()
                return true
            }
        }
        // Any item other than edit_add falls through to the base handling.
        return super.onOptionsItemSelected(item)
    }

    protected open fun openEditCategory() {
        val intent = Intent(context, EditCategoryActivity::class.java)
        startActivity(intent)
    }

    override fun getTitleResId(): Int {
        return R.string.navigation_menu_categories
    }

}
