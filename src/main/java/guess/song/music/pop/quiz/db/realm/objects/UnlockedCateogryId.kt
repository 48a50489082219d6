/*
 * Realm model holding one unlocked category id, kept unique as the primary key.
 */
package guess.song.music.pop.quiz.db.realm.objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UnlockedCateogryId(
    @PrimaryKey var id: Int = Int.MIN_VALUE
) : RealmObject()
