/*
 * Defines the Koin module that builds the app's singletons: sound utilities, the coins service, a
 * points score service registered as pointsScoreService, and a ServerSynchronizationService
 * assembled from them.
 */
package guess.song.music.pop.quiz

import com.veldazo.mobile.tools.CommonPreferencesName
import com.veldazo.mobile.tools.score.ScoreServiceCryptographicFactory
import com.veldazo.mobile.tools.sound.SoundUtilsFactory
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module

val appModule = module {

    single { SoundUtilsFactory.getInstance(androidContext()) }

    single {
        CoinsServiceCryptographicFactory.getInstance(androidContext())
    }

    single("pointsScoreService") {
        ScoreServiceCryptographicFactory.getInstance(
            androidContext(),
            CommonPreferencesName.POINTS
        )
    }

    // The unnamed get() calls resolve by type, while the score service is looked up by name so
    // Koin supplies the points instance.
    single {
        ServerSynchronizationService(
            get(),
            androidContext(),
            get(name = "pointsScoreService"),
            get()
        )
    }
}
