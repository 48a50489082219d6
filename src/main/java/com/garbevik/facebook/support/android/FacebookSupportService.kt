/*
 * Wraps Facebook Graph API calls and a private SharedPreferences store that holds the login flag,
 * the saved profile and sync timestamps. Each network method builds a GraphRequest, blocks on
 * executeAndWait, and reads back what its callback wrote into a list, map or field. The login flag
 * is cached in a volatile field: it is loaded lazily from preferences on the IO dispatcher and
 * overwritten under the object's lock on every save. Each ...Async variant starts a new thread and
 * delegates to the matching synchronous method.
 */
package com.garbevik.facebook.support.android

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.garbevik.facebook.support.core.FacebookUser
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.Profile
import com.facebook.internal.Utility

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FacebookSupportService {

    val FACEBOOK_SUPPORT_PREFS = "facebook-support-prefs"
    private val TAG = FacebookSupportServiceKt.getTAG()
    /**
     * Null means the flag has not been read from preferences yet; once set, it is never cleared
     * back to null.
     */
    @Volatile
    private var isLoggedInToFacebook: Boolean? = null

    suspend fun isLoggedInToFacebook(context: Context) : Boolean {
        // The disk read happens outside the lock; the second null check inside it keeps a value
        // written meanwhile by saveIsLoggedInToFacebook from being overwritten with the older
        // stored one.
        if (isLoggedInToFacebook == null) {
            val stored = withContext(Dispatchers.IO) {
                context.applicationContext.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE)
                        .getBoolean("is_logged_in_to_fb", false)
            }
            synchronized(this) {
                if (isLoggedInToFacebook == null) {
                    isLoggedInToFacebook = stored
                }
            }
        }
        // Non-null here because both paths above leave a value, and nothing ever assigns null.
        return isLoggedInToFacebook!!
    }

    fun setIsLoggedInToFacebookAsync(context: Context, isLoggedIn: Boolean) {
        // Each call gets its own thread, so two quick calls may finish in either order.
        Thread({ saveIsLoggedInToFacebook(context, isLoggedIn) }).start()
    }

    fun saveIsLoggedInToFacebook(context: Context, isLoggedIn: Boolean) {
        synchronized(this) {
            // The cache is updated first, so readers see the new value at once even though apply()
            // persists it later.
            isLoggedInToFacebook = isLoggedIn
        }
        val editor = context.applicationContext.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE).edit()
        editor.putBoolean("is_logged_in_to_fb", isLoggedIn).apply()
    }

    fun getFacebookId(context: Context): String {
        // The id may be stored as a String or as a Long; reading a Long key with getString throws,
        // which falls through to the Long read. If nothing is stored, the result is "".
        return try {
            context.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE).getString("facebook_id", "")!!
        } catch (e : Exception) {
            context.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE).getLong("facebook_id", 0L).toString()
        }
    }

    /**
     * redirect=0 makes the endpoint answer with JSON holding data.url instead of redirecting to
     * the image. The call blocks, and the result stays "" if no url was parsed.
     */
    fun getLargePictureUrl(facebookId: Long): String {
        val params = Bundle()
        params.putString("redirect", "0")
        params.putString("type", "large")
        val pictureResponseCallback = PictureResponseCallback()
        val request = GraphRequest(AccessToken.getCurrentAccessToken(), "/$facebookId/picture", params, HttpMethod.GET, pictureResponseCallback)
        request.executeAndWait()

        return pictureResponseCallback.getPicUrl()
    }


    /**
     * Ids are joined in groups of batchSize and sent one batch per request. For example, batchSize
     * 2 and users A,B,C fetch "A,B" when i reaches 2, then "C" when processed reaches 3. An empty
     * list sends no request.
     */
    fun fetchFacebookUsersPhotosInBatch(facebookUsers: List<FacebookUser>, batchSize: Int) {
        val usersMap = facebookUsers.map { it.id to it }.toMap()
        var friendsIdsStr = ""
        var processed = 0
        var i = 0
        for (user in facebookUsers) {
            processed += 1
            // Adds a comma only before the second and later ids within a batch.
            if (i < batchSize && i > 0) {
                friendsIdsStr += ","
            }
            if (i < batchSize) {
                friendsIdsStr += user.id
                i += 1
            }

            // Maybe it's time to fetch results
            if (i == batchSize || processed == facebookUsers.size) {

                val userPicturesUrls = getUsersPicturesUrlsBatched(friendsIdsStr)

                for (friendId in userPicturesUrls.keys) {
                    val user = usersMap[friendId]
                    // Updates the passed users in place; users absent from the response keep their
                    // old photoUrl. With duplicate ids, toMap keeps only the last user for that
                    // id.
                    user?.let { user.photoUrl = userPicturesUrls[friendId] }
                }
                i = 0
                friendsIdsStr = ""
            }
        }
    }

    /**
     * Queries the root node with ids=a,b,c so one response holds an object keyed by each id, each
     * carrying its large picture. An error response leaves the map empty.
     */
    private fun getUsersPicturesUrlsBatched(usersIdsStr: String): Map<String, String> {
        val res = HashMap<String, String>()

        val startTimeMillis = System.currentTimeMillis()

        val params = Bundle()
        params.putString("ids", usersIdsStr)
        params.putString("fields", "picture.type(large)")

        val request = GraphRequest(AccessToken.getCurrentAccessToken(), "/",
                params, HttpMethod.GET
        ) { response ->
            if (response.error != null) {
                Log.e(TAG, response.error!!.toString())
            } else {
                val usersObjects = response.jsonObject

                // dropLastWhile removes trailing empty pieces, so an empty input yields no
                // lookups.
                val ids = usersIdsStr.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                for (id in ids) {
                    // Per-id try: a missing or malformed entry is logged and skipped without
                    // losing the others.
                    try {
                        val userObject = usersObjects.getJSONObject(id)
                        val userId = userObject.getString("id")
                        val pictureUrl = userObject.getJSONObject("picture").getJSONObject("data").getString("url")
                        res[userId] = pictureUrl
                    } catch (e: JSONException) {
                        Log.e(TAG, e.message, e)
                        e.printStackTrace()
                    }

                }
            }
        }

        // The callback fills res while this call runs, so res is complete when it is returned.
        request.executeAndWait()

        return res
    }


    /**
     * Pages through friends 100 at a time and stops at the first page shorter than the limit. For
     * example, 250 friends take pages of 100, 100 and 50, which is three requests; exactly 200
     * takes a third, empty request.
     */
    fun getUserFriends(): List<FacebookUser> {

        val res = ArrayList<FacebookUser>()

        val limit = 100

        var offset = 0
        var listSize: Int
        do {
            // A fresh list per page makes listSize count only this page.
            val facebookUsers = ArrayList<FacebookUser>()
            getFriendsRequest(facebookUsers, offset, limit).executeAndWait()
            offset += limit
            listSize = facebookUsers.size
            res.addAll(facebookUsers)
        } while (listSize == limit)

        return res
    }

    /**
     * The returned request appends the parsed friends to users when it completes.
     */
    private fun getFriendsRequest(users: MutableList<FacebookUser>, offset: Int, limit: Int): GraphRequest {

        val params = Bundle()
        params.putString("limit", limit.toString())
        params.putString("offset", offset.toString())

        return GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", params, HttpMethod.GET, FriendsRequestCallback(users))

    }

    fun getLastFriendsSynchronizationTime(context: Context): Long {
        // Returns 0 when no sync has been saved.
        return context.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE).getLong("last_friends_sync", 0)
    }

    fun saveLastFriendsSynchronizationTimeAsync(context: Context, syncTime: Long) {
        Thread({ saveLastFriendsSynchronizationTime(context, syncTime) }).start()
    }

    fun saveLastCurrentUserSynchronizationTime(context: Context, syncTime: Long) {
        context.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE).edit().putLong("last_current_user_sync", syncTime).apply()
    }

    fun getLastCurrentUserSynchronizationTime(context: Context): Long {
        return context.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE).getLong("last_current_user_sync", 0)
    }

    fun saveLastCurrentUserSynchronizationTimeAsync(context: Context, syncTime: Long) {
        Thread({ saveLastCurrentUserSynchronizationTime(context, syncTime) }).start()
    }

    fun saveLastFriendsSynchronizationTime(context: Context, syncTime: Long) {
        context.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE).edit().putLong("last_friends_sync", syncTime).apply()
    }

    fun saveFacebookProfileAsync(context: Context, facebookUser: FacebookUser) {
        Thread({ saveFacebookProfile(context, facebookUser) }).start()
    }

    /**
     * A null user is ignored. The id is written as a String, which is why the readers try
     * getString first.
     */
    fun saveFacebookProfile(context: Context, facebookUser: FacebookUser?) {

        if (facebookUser != null) {
            val editor = context.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE).edit()
            editor.putString("name", facebookUser.name)
            editor.putString("facebook_id", facebookUser.id)
            editor.putString("picture_url", facebookUser.photoUrl)
            editor.apply()
        }
    }


    fun getSavedFacebookProfile(context: Context): FacebookUser? {

        val sharedPreferences = context.getSharedPreferences(FACEBOOK_SUPPORT_PREFS, Context.MODE_PRIVATE)

        // Same String-then-Long fallback as getFacebookId.
        var facebookId: String?
        try {
            facebookId = sharedPreferences.getString("facebook_id", "")
        } catch (e: Exception) {
            facebookId = sharedPreferences.getLong("facebook_id", 0).toString()
            e.printStackTrace()
        }

        // Treats "", null and "0" as no saved profile; "0" is what the Long fallback gives when
        // the stored value is the default 0.
        if ("" != facebookId && facebookId != null && "0" != facebookId) {
            val name = sharedPreferences.getString("name", "")
            val pictureUrl = sharedPreferences.getString("picture_url", "")
            val res = FacebookUser(facebookId, name)
            res.photoUrl = pictureUrl
            return res
        }
        return null
    }

    fun getCurrentUserInfo() : FacebookUser? {
        // Uses the SDK's current Profile if there is one. Otherwise it blocks on a Graph "me"
        // lookup for the current token, and returns null when there is no token.
        val profile = Profile.getCurrentProfile() ?: run {
            val token = AccessToken.getCurrentAccessToken() ?: return null
            val graphMe = Utility.awaitGetGraphMeRequestWithCache(token.token)
            Profile(
                    graphMe.optString("id"),
                    graphMe.optString("first_name"),
                    graphMe.optString("middle_name"),
                    graphMe.optString("last_name"),
                    graphMe.optString("name"),
                    graphMe.optString("link")?.let { Uri.parse(it) }
            )
        }
        // Middle name is dropped: first "Ann", last "Lee" gives "Ann Lee".
        val profileName =  profile.firstName + " " + profile.lastName
        val user = FacebookUser(
                profile.id,
                profileName
        )
        // Asks the profile for a 500x500 picture URI.
        val photoUrl = profile.getProfilePictureUri(500, 500).toString()
        user.photoUrl = photoUrl

        return user
    }

    /**
     * Parses the "data" array of a friends page. Entries lacking name or id are skipped.
     */
    private class FriendsRequestCallback(private val facebookUsers: MutableList<FacebookUser>) : GraphRequest.Callback {

        override fun onCompleted(response: GraphResponse) {

            val rawResponse = response.rawResponse

            if (response.error != null) {
                Log.e(TAG, response.error!!.errorMessage)
                // A Graph error is logged and then thrown from the callback as a
                // FacebookException.
                throw FacebookException("FriendsResponseRequestCallback " + response.error!!.errorMessage)
            }

            var usersArray: JSONArray? = null
            try {
                usersArray = response.jsonObject.getJSONArray("data")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Without a data array the list stays unchanged, so getUserFriends sees a short page
            // and stops paging.
            if (null == usersArray) {
                return
            }
            var userObject: JSONObject
            val usersCount = usersArray.length()
            for (i in 0 until usersCount) {
                try {
                    userObject = usersArray.getJSONObject(i)
                    val fbUser = FacebookUser()
                    fbUser.name = userObject.getString("name")
                    fbUser.id = userObject.getString("id")
                    facebookUsers.add(fbUser)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Holds the url between onCompleted and getPicUrl; getLargePictureUrl creates one instance per
     * request.
     */
    class PictureResponseCallback : GraphRequest.Callback {

        /**
         * Stays "" when the response cannot be parsed.
         */
        private var pictureUrl: String  = ""

        override fun onCompleted(graphResponse: GraphResponse) {

            if (graphResponse.error != null) {
                Log.e(TAG, graphResponse.error!!.errorMessage)
                throw FacebookException("PictureResponseCallback " + graphResponse.error!!.errorMessage)
            }

            val graphObject = graphResponse.jsonObject

            try {
                pictureUrl = graphObject.getJSONObject("data").getString("url")
            } catch (e: JSONException) {
                Log.e(TAG, e.message, e)
            }

        }


        fun getPicUrl(): String {
            return pictureUrl
        }

    }

}
