/*
 * Realm model for a player; the defaults give Realm the no-argument constructor it needs.
 */
package guess.song.music.pop.quiz.db.realm.objects

import io.realm.RealmObject

open class Player(
    var id: Long = Long.MIN_VALUE,
    var isActiveGtsUser: Boolean = false,
    var name: String = "",
    var pictureUrl: String = "",
    var updateTime: Long = Long.MIN_VALUE
) : RealmObject()
