package guess.song.music.pop.quiz.db.realm.objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * How often a song was played in a category, and how well it was answered there. The no-argument
 * constructor is the one Realm uses.
 */
open class SongPlayCount() : RealmObject() {

    // One row per song and category: the same song keeps its own count in each category.
    @PrimaryKey
    var primaryKey: Int = 0
    var songId: Long = 0
    var categoryId: Int = 0
    var playCount: Int = 0
    var correcness: Int = 0

    constructor(songId: Int, categoryId: Int, playCount: Int, correcness: Int) : this() {
        this.primaryKey = songId * 1000 + categoryId
        this.songId = songId.toLong()
        this.categoryId = categoryId
        this.playCount = playCount
        this.correcness = correcness
    }
}
