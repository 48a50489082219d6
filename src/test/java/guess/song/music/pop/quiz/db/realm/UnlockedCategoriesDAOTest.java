/*
 * Checks that category ids written straight into Realm with RealmDatabase's configuration are read
 * back by the DAO's suspend function once each, 5 then 7.
 */
package guess.song.music.pop.quiz.db.realm;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import guess.song.music.pop.quiz.db.realm.objects.UnlockedCateogryId;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnlockedCategoriesDAOTest {

    @Test
    public void unlockedCategoriesAreReadBackOnceEach() throws Exception {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm realm = Realm.getInstance(RealmDatabase.getConfig());
        realm.executeTransaction(r -> {
            r.copyToRealmOrUpdate(new UnlockedCateogryId(5));
            r.copyToRealmOrUpdate(new UnlockedCateogryId(7));
            // Writing 5 again overwrites the stored row, as copyToRealmOrUpdate does for a primary
            // key already present, so 5 is kept once.
            r.copyToRealmOrUpdate(new UnlockedCateogryId(5));
        });
        realm.close();

        // runBlocking lets Java call the suspend function: the lambda gets the continuation, hands
        // it to the DAO, and the test thread waits for the list.
        List<Integer> unlocked = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> UnlockedCategoriesDAO.INSTANCE.getUnlockedCategories(continuation));

        assertEquals(Arrays.asList(5, 7), unlocked);
    }
}
