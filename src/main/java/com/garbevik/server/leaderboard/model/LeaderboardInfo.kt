/*
 * Holds one leaderboard entry's id, name, position, publish time and close time, which only its
 * secondary constructor can set. It also holds a special flag and a price that stay writable from
 * outside.
 */
package com.garbevik.server.leaderboard.model

class LeaderboardInfo() {

    var id: Int? = null
        private set

    var name: String? = null
        private set

    var position: Int? = null
        private set

    var closeDate: Long? = null
        private set

    var publishDate: Long? = null
        private set
    var isSpecial = false
    var price: Long = 0

    /**
     * Copies six of its arguments into the fields; price keeps its default of 0.
     */
    constructor(application: String, id: Int, name: String, isSpecial: Boolean, position: Int,
                publishDate: Long?, closeDate: Long?, purchaseDates: Int?, endingDate: Int?, descriptionLink: String?) : this() {

        this.id = id
        this.name = name
        this.position = position
        this.isSpecial = isSpecial
        this.publishDate = publishDate
        this.closeDate = closeDate
    }
}
