/*
 * Chooses the question-type service for a category: some category ids map to fixed services, and
 * the ids of categories in group 13 are loaded asynchronously from CategoryServiceNew to select
 * the movie-or-title type. Each service object is created once and shared by every caller.
 */
package guess.song.music.pop.quiz.service.questiontype

import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.CategoryServiceNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object QuestionTypeFactory {

    /**
     * Stays null until the asynchronous load finishes; while it is null, group-13 categories fall
     * through to the artist-or-title type.
     */
    private var movieCategoryIds : List<Int>? = null

    private val artistOrTitleOrMovieQuestionType =  ArtistOrTitleOrMovieQuestionType()
    private val artistOrTitleQuestionType = ArtistOrTitleQuestionType()
    private val movieOrTitleQuestionType =  MovieOrTitleQuestionType()
    private val movieInHighPriorityQuestionType = MovieInHighPriorityQuestionType()
    private val onlyTitleQuestionTypeService = OnlyTitleQuestionTypeService()
    private val titleHighPriorityQuestionType = TitleHighPriorityQuestionType()
    private val movieQuestionType = MovieQuestionType()

    init {
        setMovieCategoriesId()
    }

    private fun setMovieCategoriesId() {
        GlobalScope.launch(Dispatchers.Main) {
            val categories = CategoryServiceNew.getAllCategoriesGroupedByCategoryGroup()
            // Flattens each group-to-categories map into the ids of the categories under the group
            // with id 13, then stores them as one list.
            categories
                .map { it.entries }
                .flatMapIterable { it }
                .filter { it.key.id == 13 }
                .map { it.value }
                .flatMapIterable { it }
                .map { it.id }
                .toList()
                .subscribe { movieCategoryIds = it }
        }
    }

    fun getQuestionTypeService(category: Category) : QuestionTypeService {
        // Starts the load again on each call until a result has arrived.
        if (movieCategoryIds == null) {
            setMovieCategoriesId()
        }
        // The first match wins, so id 53 gets movieQuestionType even if it is also in group 13.
        return when {
            category.id == 37 -> onlyTitleQuestionTypeService
            category.id == 25 -> titleHighPriorityQuestionType
            category.id == 18 -> artistOrTitleOrMovieQuestionType
            category.id == 98 -> artistOrTitleOrMovieQuestionType
            category.id == 19 -> movieInHighPriorityQuestionType
            category.id == 53 -> movieQuestionType
            category.id == 29 || category.id == 28 -> movieOrTitleQuestionType
            movieCategoryIds?.contains(category.id) == true -> movieOrTitleQuestionType
            else -> artistOrTitleQuestionType
        }
    }


}
