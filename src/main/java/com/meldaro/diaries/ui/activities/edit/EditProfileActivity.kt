package com.meldaro.diaries.ui.activities.edit

import android.support.v7.app.AlertDialog
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.ProfileType

/**
 * Creates or edits one profile: name, avatar and, for a profile that has none yet, its type.
 */
class EditProfileActivity : AbstractProfileEditActivity() {

    override val screenName: String = "profile"

    /**
     * A profile without a type first asks for one; picking it saves again.
     */
    override fun collectEntity(entity: Profile): Boolean {
        // Returns false so the screen stays open while the dialog asks for a type. Picking one
        // calls onSave, which collects again with the type set. Dismissing the dialog saves
        // nothing.
        if (entity.type == null) {
            val types = ProfileType.values()
            AlertDialog.Builder(this)
                    .setItems(types.map { getString(it.titleRes) }.toTypedArray()) { _, which ->
                        entity.type = types[which]
                        onSave()
                    }
                    .show()
            return false
        }
        return super.collectEntity(entity)
    }
}
