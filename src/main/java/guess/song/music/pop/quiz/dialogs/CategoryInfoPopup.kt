/*
 * Reads the category and level from the arguments and picks the level's config from the
 * special-category or regular provider. It shows the level line followed by the config's power-up
 * descriptions. Both listeners are plain fields, not arguments, so a recreated popup has none
 * until they are set again.
 */
package guess.song.music.pop.quiz.dialogs

import android.content.DialogInterface
import android.os.Bundle
import cyrotro.song.music.pop.quiz.R
import guess.song.music.pop.quiz.game.EnumLevelConfigProvider
import guess.song.music.pop.quiz.game.EnumLevelConfigProviderForSpecialCategory
import guess.song.music.pop.quiz.model.Category

/**
 * Shows an unlocked category's level and what that level gives ("category" and "level"
 * arguments). The ok button calls the button listener; every dismissal calls the dismiss listener.
 */
class CategoryInfoPopup : GTSAlertDialog() {

    private var onButtonClickListener: (() -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null

    fun setOnButtonClickListener(listener: () -> Unit) {
        onButtonClickListener = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val category = requireArguments().getSerializable("category") as Category
        // A missing level argument reads as 0, and any value below 1 is shown as level 1. For
        // example, 0 becomes 1.
        val level = maxOf(requireArguments().getInt("level"), 1)
        val config = if (category.isSpecial) EnumLevelConfigProviderForSpecialCategory.getPowerupsForLevel(level)
        else EnumLevelConfigProvider.getPowerupsForLevel(level)
        title = category.name
        // A null description leaves only the level line in the message.
        val powerups = config.getDescription(requireContext())?.toList() ?: emptyList()
        // The level line comes first, then one line per description entry, joined with newlines.
        setMessage((listOf(getString(R.string.level, level)) + powerups).joinToString("\n"))
        setPositiveButton { _, _ -> onButtonClickListener?.invoke() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }
}
