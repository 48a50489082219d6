/*
 * Returns the first domain in list order that has not been reported as failing. It falls back to
 * the default domain when all of them are reported. Reports are stored with their time and are
 * dropped at the start of each getDomain call once they are older than the timeout.
 */
package guess.song.music.pop.quiz.service.s3domain;

import android.util.Log;

import guess.song.music.pop.quiz.service.domain.DomainProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SimpleDomainProvider implements DomainProvider {

    private final String defaultDomain;
    private final List<String> allDomains;
    private final Map<String, Long> blacklistedDomains = new HashMap<String, Long>();
    private int blacklistedDomainTimeout = 60 * 1000;

    private final Random random = new Random();

    public SimpleDomainProvider(List<String> allDomains, String defaultDomain) {
        this.allDomains = allDomains;
        this.defaultDomain = defaultDomain;
    }

    @Override
    public String getDomain() {
        clearOldBlacklistedDomains();

        String domain = null;
        for(String d : allDomains){
            if(!blacklistedDomains.containsKey(d)){
                domain = d;
                break;
            }
        }

        // The default may itself be blacklisted, and it is null if the resource list had no
        // DEFAULT entry.
        if(domain == null){
            domain = defaultDomain;
        }
        return domain;
    }

    public void clearOldBlacklistedDomains() {
        long time = System.currentTimeMillis();
        List<String> toRemove = new ArrayList<String>();
        Set<String> domains = blacklistedDomains.keySet();
        // Expired keys are collected before removal so that the map is not changed while its key
        // set is being iterated.
        for (String domain : domains) {
            long timestamp = blacklistedDomains.get(domain);
            if (time - timestamp > blacklistedDomainTimeout) {
                toRemove.add(domain);
            }
        }
        for (String domain : toRemove) {
            blacklistedDomains.remove(domain);
        }
    }


    @Override
    public void blacklistDomain(String domain) {
        Log.w("GTS", "blacklisting " + domain);
        // A repeat report resets the domain's timeout.
        blacklistedDomains.put(domain, System.currentTimeMillis());
    }
}
