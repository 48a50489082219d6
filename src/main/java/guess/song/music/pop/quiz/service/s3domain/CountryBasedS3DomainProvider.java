/*
 * Picks a storage domain to fetch from. It prefers the country domain, then the default domain,
 * then a random other known domain, and skips domains that callers have reported as failing.
 * Reports are kept as a map from domain to report time. Every getDomain call first drops reports
 * older than the timeout, so a reported domain becomes eligible again about a minute later.
 */
package guess.song.music.pop.quiz.service.s3domain;

import guess.song.music.pop.quiz.service.domain.DomainProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Not thread safe.
 */
public class CountryBasedS3DomainProvider implements DomainProvider {

    private final String countryBasedDomain;
    private final String defaultDomain;
    private final List<String> allDomains;
    private final Map<String, Long> blacklistedDomains = new HashMap<String, Long>();
    /**
     * Milliseconds; an entry expires only when strictly more than 60,000 ms have passed since it
     * was reported.
     */
    private int blacklistedDomainTimeout = 60 * 1000;

    private final Random random = new Random();

    CountryBasedS3DomainProvider(String countryBasedDomain, String defaultDomain, List<String> allDomains) {
        this.countryBasedDomain = countryBasedDomain;
        this.defaultDomain = defaultDomain;
        this.allDomains = allDomains;
    }

    @Override
    public String getDomain() {
        clearOldBlacklistedDomains();
        // Either domain may be null when the resource list had no matching entry, and a null one
        // is skipped.
        if (countryBasedDomain != null && !blacklistedDomains.containsKey(countryBasedDomain)) {
            return countryBasedDomain;
        } else if (defaultDomain != null && !blacklistedDomains.containsKey(defaultDomain)) {
            return defaultDomain;
        } else {
            Set<String> domainsToExclude = blacklistedDomains.keySet();
            List<String> allowedDomains = new ArrayList<String>(allDomains);

            allowedDomains.removeAll(domainsToExclude);
            if (!allowedDomains.isEmpty()) {
                return randomDomainFromList(allowedDomains);
            } else {
                // When every known domain is blacklisted, one is still returned at random rather
                // than null; an empty allDomains list makes nextInt(0) throw
                // IllegalArgumentException.
                return randomDomainFromList(allDomains);
            }
        }
    }

    public void clearOldBlacklistedDomains() {
        long time = System.currentTimeMillis();
        List<String> toRemove = new ArrayList<String>();
        Set<String> domains = blacklistedDomains.keySet();
        // Expired keys are gathered first and removed in a second loop, because removing from the
        // map while iterating its key set would throw ConcurrentModificationException.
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

    public String randomDomainFromList(List<String> list) {
        return list.get(Math.abs(random.nextInt(list.size())));
    }


    @Override
    public void blacklistDomain(String domain) {
        // Reporting an already blacklisted domain overwrites its time, which restarts its timeout.
        blacklistedDomains.put(domain, System.currentTimeMillis());
    }
}
