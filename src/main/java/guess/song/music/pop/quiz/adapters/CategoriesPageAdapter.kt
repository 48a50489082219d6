/*
 * Gives a view pager one page per category group; each page comes from
 * CategoryListPageFragment.getPage using only its position, and the map is used only for the
 * count.
 */
package guess.song.music.pop.quiz.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import guess.song.music.pop.quiz.fragments.CategoryListPageFragment
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.CategoryGroup

class CategoriesPageAdapter(
    fragmentManager: FragmentManager,
    private val categoriesGroups: Map<CategoryGroup, List<Category>>
) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getCount(): Int {
        return categoriesGroups.size
    }

    override fun getItem(position: Int): Fragment {
        return CategoryListPageFragment.getPage(position)
    }
}
