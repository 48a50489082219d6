package com.garbevik.facebook.support.core

/**
 * A Facebook user as the app keeps it: id, name and the URL of the profile picture, which is
 * filled in later (FacebookSupportService.fetchFacebookUsersPhotosInBatch).
 */
class FacebookUser(var id: String = "", var name: String? = null) {
    var photoUrl: String? = null
}
