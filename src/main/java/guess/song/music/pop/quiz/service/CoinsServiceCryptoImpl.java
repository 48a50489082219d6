/*
 * Replaces every public coin operation of CoinsService so that reads and writes go through a
 * CryptoService opened under the name "coins" instead of plain preferences. The key names stay the
 * same except the version key. It calls the no-arg super constructor, so the inherited static
 * preferences field is not set here. isAvailable lets a caller fall back to the plain class when
 * the crypto store cannot be used.
 */
package guess.song.music.pop.quiz.service;

import android.content.Context;

import com.veldazo.mobile.tools.crypto.CryptoService;
import com.veldazo.mobile.tools.crypto.CryptoServiceFactory;

import java.util.Date;

public class CoinsServiceCryptoImpl extends CoinsService {

    private final CryptoService cryptoService;

    public CoinsServiceCryptoImpl(Context context) {
        // Opens no preferences file; all storage goes through cryptoService.
        super();
        cryptoService = CryptoServiceFactory.getInstance(context, "coins");
    }

    @Override
    public int getCoins() {
        // The default of 200 matches the plain implementation, so a new player starts with the
        // same balance in either store.
        return cryptoService.getIntData("coinsTotal", 200);
    }

    @Override
    public void addCoins(int coinsToAdd) {
        int sumCoins = getCoins() + coinsToAdd;
        cryptoService.putIntData("coinsTotal", sumCoins);
        cryptoService.putLongData("coins_timestamp", (new Date()).getTime());
    }

    @Override
    public void minusCoins(int coinsToMinus) {
        int sumCoins = getCoins() - coinsToMinus;
        cryptoService.putLongData("coins_timestamp", (new Date()).getTime());
        cryptoService.putIntData("coinsTotal", sumCoins);
    }

    @Override
    public boolean wereSynchronizedWithServer() {
        return cryptoService.getBooleanData("coins_server_synced", false);
    }

    @Override
    public void setSynchronizedWithServer(boolean synced) {
        cryptoService.putBooleanData("coins_server_synced", synced);
    }

    @Override
    public synchronized long getCoinsVersion() {
        // This key differs from the plain class's "cv", so a version saved by one implementation
        // is not seen by the other.
        return cryptoService.getLongData("coins_version", 0L);
    }

    @Override
    public synchronized void saveCoinsVersion(long coinsVersion) {
        cryptoService.putLongData("coins_version", coinsVersion);
    }

    @Override
    public int getCurrent() {
        return getCoins();
    }

    @Override
    public void add(int amount) {
        addCoins(amount);
    }

    public boolean isAvailable() {
        return cryptoService.isAvailable();
    }

    @Override
    public String toString() {
        // Reads the balance through cryptoService, so turning this object into a string performs a
        // store read.
        return super.toString() + " coins=" + getCoins();
    }
}
