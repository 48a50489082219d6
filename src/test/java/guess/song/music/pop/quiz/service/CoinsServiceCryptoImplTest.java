/*
 * Checks that CoinsServiceCryptoImpl keeps its balance in an encrypted file that a fresh service
 * reads back.
 */
package guess.song.music.pop.quiz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoinsServiceCryptoImplTest {

    @Test
    public void coinsAreStoredEncryptedAndReadBackByANewService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CoinsServiceCryptoImpl coins = new CoinsServiceCryptoImpl(context);
        assertTrue(coins.isAvailable());

        coins.addCoins(50);
        coins.minusCoins(7);

        // 243 = 200 + 50 - 7, so a new balance starts at 200; a fresh instance has to read it back
        // from storage.
        assertEquals(243, new CoinsServiceCryptoImpl(context).getCoins());
        byte[] stored = Files.readAllBytes(new File(context.getFilesDir(), "coins/coinsTotal").toPath());
        // ISO_8859_1 turns each byte into one char, so the check covers every byte of the file for
        // the plain text 243.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("243"));
    }
}
