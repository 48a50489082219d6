/*
 * Handles a tap on a locked category. A locked promotion entry with id -1 opens the share popup
 * once per activity flag. A category the player can't afford plays a sound and opens the shop. Any
 * other category is unlocked. Stats, game events and achievements are updated on the calling
 * thread. Then a Realm transaction on the IO dispatcher stores the unlocked id, takes the coins
 * and, when the activity has a non-empty facebookId, sends coins and the category level to the
 * server. CategoriesActivity supplies the services, the promotion flag and that id.
 */
package guess.song.music.pop.quiz.activities

import android.util.Log
import android.view.View
import android.os.Bundle
import com.veldazo.mobile.support.google.common.GPlusSupportUtils
import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.event.bus.EventBus
import guess.song.music.pop.quiz.achivement.AchievementManager
import guess.song.music.pop.quiz.db.realm.RealmDatabase
import guess.song.music.pop.quiz.db.realm.objects.UnlockedCateogryId
import guess.song.music.pop.quiz.events.CategoriesUpdatedEvent
import guess.song.music.pop.quiz.events.UpdateCoinsViewEvent
import guess.song.music.pop.quiz.exceptions.RequestInTheFutureException
import guess.song.music.pop.quiz.fragments.CoinsFragment
import guess.song.music.pop.quiz.game.event.CategoryUnlockedEvent
import guess.song.music.pop.quiz.game.event.manager.GameEventManager
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.AzureSyncClientFactory
import guess.song.music.pop.quiz.service.ErrorShowerService
import guess.song.music.pop.quiz.service.GtsInAppShopService
import guess.song.music.pop.quiz.service.SpecialOfferService
import guess.song.music.pop.quiz.utils.Utils
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cyrotro.song.music.pop.quiz.R

@Suppress("unused", "unused_parameter")
suspend fun lockedCategoryClicked(scope: CoroutineScope,activity:CategoriesActivity,category: Category) {
                // Locked promotion category: show the promotion popup once
                if (category.isLocked && category.id == -1 && !activity.wasPromotionPopupDisplayed) {
                    activity.apply {
                        // The flag is set before the fragment is added, so a later tap on the same
                        // entry skips this branch and goes on to the price check.
                        activity.wasPromotionPopupDisplayed = true
                        PromotionShareActivity().let {
                            it.arguments = Bundle().apply { putSerializable("category", category) }
                            supportFragmentManager.beginTransaction().let { transaction ->
                                BugsService.log("CategoriesActivity - adding facebook_login_popup[promotionFragment]")
                                transaction.add(it, "facebook_login_popup")
                                // This commit still goes through after the activity has saved its
                                // state, but in that case the popup is not restored with that
                                // state.
                                transaction.commitAllowingStateLoss()
                            }
                        }
                    }
                    return
                }

                // This static flag is cleared on every click that gets past the promotion branch,
                // including clicks that then stop at the price check.
                CategoriesActivity.wasLoginPopupDisplayed = false

                // The comparison is strict, so a price equal to the balance still unlocks: a price
                // of 100 with 100 coins leaves 0.
                if (category.price > activity.coinsService.coins) {
                    activity.soundUtils.playSound(R.raw.pop_low)
                    GtsInAppShopService.showBasicShop(activity, SpecialOfferService.isRunning(activity.applicationContext))
                    CoinsFragment.setShakeCloudIfCoinsAdded(activity.applicationContext, true)
                    return
                }

                // These steps run before any coins are taken. The deduction happens later in the
                // IO coroutine, so stats and events already show the unlock even if that
                // transaction fails.
                activity.categoryStatsService.unlock(category.id)
                GameEventManager.getInstance(activity.applicationContext).notifyObserversAndSaveGameState(
                        Utils.singleThreadExecutor,
                        CategoryUnlockedEvent(category.name)
                )
                EventBus.post(CategoryUnlockedEvent(category.name))
                if (GPlusSupportUtils.hasSignedInToGPlus(activity.applicationContext)) {
                    AchievementManager.getInstance(activity.applicationContext).tryUnlockAchievements(activity.findViewById<View>(R.id.list_item_container), Utils.singleThreadExecutor)
                }
                // The in-memory model is marked unlocked at once, without waiting for the database
                // write.
                category.isLocked = false
                // launch returns immediately, so this function finishes before the database write
                // and the server calls have run.
                scope.launch(Dispatchers.IO) {
                    val realm = Realm.getInstance(RealmDatabase.config)
                    try {
                        // The deduction, the event and the network calls all run inside this
                        // transaction. If the block throws, Realm cancels the transaction and
                        // rethrows, and the outer catch then skips CategoriesUpdatedEvent.
                        realm.executeTransaction {
                            realm.copyToRealmOrUpdate(UnlockedCateogryId(category.id))
                            activity.coinsService.minusCoins(category.price)
                            EventBus.post(UpdateCoinsViewEvent(false))
                            val facebookId = activity.facebookId
                            // A null or empty id skips the server sync, and only the local unlock
                            // and deduction happen.
                            if (facebookId != null && "" != activity.facebookId) {
                                val applicationContext = activity.applicationContext
                                try {
                                    // The balance is read after minusCoins, so the server gets the
                                    // reduced amount.
                                    val coins = activity.coinsService.coins
                                    val coinsVersion = activity.coinsService.coinsVersion
                                    // The version is saved locally before it is sent. For example,
                                    // version 4 becomes 5, and both the stored and the sent value
                                    // are 5, even if the send then fails.
                                    activity.coinsService.saveCoinsVersion(coinsVersion + 1)
                                    AzureSyncClientFactory.getAzureSyncClient(applicationContext).sendPlayerCoins(facebookId, coins, coinsVersion + 1)
                                    AzureSyncClientFactory.getAzureSyncClient(applicationContext).sendPlayerCategoryLevelToServer(facebookId, category.id, category.level)
                                } catch (e: RequestInTheFutureException) {
                                    // Only this exception shows the sync error with the check-time
                                    // message; any other one is logged and the local unlock is kept.
                                    ErrorShowerService.showError(
                                            activity.applicationContext,
                                            60000,
                                            activity.applicationContext.getString(R.string.sync_faild),
                                            activity.applicationContext.getString(R.string.sync_faild_check_time))
                                } catch (e: Exception) {
                                    Log.e("GTS", e.message, e)
                                }

                            }
                        }
                        // This event is posted only when the transaction block finished without
                        // throwing.
                        EventBus.post(CategoriesUpdatedEvent())
                    } catch (e: Exception) {
                        Log.e("GTS", e.message, e)
                    } finally {
                        // Closes the Realm instance opened on this IO thread, whether the
                        // transaction worked or not.
                        realm.close()
                    }

                }
            }
