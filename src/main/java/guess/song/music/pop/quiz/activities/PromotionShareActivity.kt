/*
 * Offers to unlock a category in exchange for a Facebook share. The positive button opens the
 * share dialog. A successful share marks the passed category unlocked, closes the popup, and
 * stores the category id in Realm on an IO thread, then announces the change. The share outcome
 * reaches the callback only because onActivityResult hands the activity result to callbackManager.
 */
package guess.song.music.pop.quiz.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.veldazo.mobile.tools.event.bus.EventBus
import cyrotro.song.music.pop.quiz.R
import guess.song.music.pop.quiz.db.realm.RealmDatabase
import guess.song.music.pop.quiz.db.realm.objects.UnlockedCateogryId
import guess.song.music.pop.quiz.dialogs.GTSAlertDialog
import guess.song.music.pop.quiz.events.CategoriesUpdatedEvent
import guess.song.music.pop.quiz.model.Category
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Despite its name a popup: the promotion category (id -1, argument "category") is unlocked by
 * sharing the app on Facebook.
 */
class PromotionShareActivity : GTSAlertDialog() {

    /**
     * Belongs to this popup. share registers its callback here, and onActivityResult feeds it;
     * without that forwarding, no share result is ever delivered.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val category = requireArguments().getSerializable("category") as Category
        title = category.name
        setMessage(getString(R.string.promotion_share_message))
        setPositiveButton { _, _ -> share(category) }
    }

    private fun share(category: Category) {
        val shareDialog = ShareDialog(this)
        shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) = unlock(category)

            // A cancelled share leaves the category locked and the popup open for another try.
            override fun onCancel() {}

            override fun onError(error: FacebookException) {
                Log.e("GTS", "promotion share failed", error)
            }
        })
        shareDialog.show(ShareLinkContent.Builder().setContentUrl(Uri.parse("https://share-link.example/app")).build())
    }

    private fun unlock(category: Category) {
        // Only changes this in-memory object so it reads as unlocked right away; the unlock that
        // lasts is the Realm row written below.
        category.isLocked = false
        // Uses the state-loss variant because the share result can arrive after the fragment's
        // state has been saved.
        dismissAllowingStateLoss()
        GlobalScope.launch(Dispatchers.IO) {
            val realm = Realm.getInstance(RealmDatabase.config)
            try {
                // copyToRealmOrUpdate replaces an existing row with the same key, so sharing twice
                // leaves one entry for the category.
                realm.executeTransaction { it.copyToRealmOrUpdate(UnlockedCateogryId(category.id)) }
                // Posted only after the transaction commits; a failed write is logged and no event
                // is sent.
                EventBus.post(CategoriesUpdatedEvent())
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            } finally {
                // The Realm opened on this background thread is closed on it, whether the write
                // succeeded or not.
                realm.close()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
