/*
 * Builds and caches one domain provider per strategy name. Domain lists come from string array
 * resources whose entries have the form country|domain. A country-based provider also needs the
 * device's country code, while a simple one keeps only the list order and the DEFAULT entry. The
 * STAGE strategy chooses between the two at random, with odds that shift with elapsed time, and
 * the cache then fixes that choice for the life of the process.
 */
package guess.song.music.pop.quiz.service.s3domain;

import android.content.Context;
import android.util.Log;

import com.veldazo.mobile.tools.geolocalization.GeolocalizationUtils;

import guess.song.music.pop.quiz.service.domain.DomainProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cyrotro.song.music.pop.quiz.R;

public class DomainProviderFactory {

    /**
     * Static, so a provider and its blacklist are shared by every caller asking for the same
     * strategy.
     */
    private static final Map<String, DomainProvider> instances = new HashMap<String, DomainProvider>();

    public static DomainProvider getInstance(Context context, String s3DomainStrategy) {
        DomainProvider domainProvider = instances.get(s3DomainStrategy);
        // An unrecognised strategy leaves the provider null; null is stored and returned, so each
        // later call for it repeats the lookup and returns null again.
        if (domainProvider == null) {
            if ("COUNTRY_BASED".equals(s3DomainStrategy)) {
                domainProvider = getCountryBasedDomainProvider(context);
            } else if ("SIMPLE".equals(s3DomainStrategy)) {
                domainProvider = getSimpleDomainProvider(context);
            } else if ("STAGE".equals(s3DomainStrategy)) {
                Date now = new Date();
                SimpleDateFormat ft = new SimpleDateFormat("dd-MM-yyyy");
                try {
                    Date date = ft.parse("06-05-2014");
                    // Whole days elapsed since the parsed constant date; integer division drops
                    // the partial day.
                    int intUsage = (int) ((now.getTime() - date.getTime()) / (1000 * 60 * 60 * 24));

                    // nextInt(10) yields 0 to 9, so with 4 days elapsed the simple provider wins
                    // for 4 of the 10 values (0 to 3); from 10 days on it is always chosen.
                    if (intUsage > (new Random().nextInt(10))) {
                        domainProvider = getSimpleDomainProvider(context);
                    } else {
                        domainProvider = getCountryBasedDomainProvider(context);
                    }
                } catch (ParseException e) {
                    domainProvider = getSimpleDomainProvider(context);
                    Log.e("GTS", e.getMessage(), e);
                }
            }
            instances.put(s3DomainStrategy, domainProvider);
        }
        return domainProvider;
    }

    private static DomainProvider getCountryBasedDomainProvider(Context context) {

        String countryBasedDomain = null;
        String defaultDomain = null;
        final String[] s3Domains = context.getResources().getStringArray(R.array.s3_domains);
        final String countryCode = GeolocalizationUtils.getCountryCodeImmediately(context);
        final List<String> allDomains = new ArrayList<String>();
        for (String s3Domain : s3Domains) {
            // An entry without a pipe makes indexOf return -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            final String country = s3Domain.substring(0, s3Domain.indexOf("|"));
            final String fullDomain = s3Domain.substring(s3Domain.indexOf("|") + 1);
            if (country.equalsIgnoreCase("DEFAULT")) {
                defaultDomain = fullDomain;
            } else if (country.equalsIgnoreCase(countryCode)) {
                countryBasedDomain = fullDomain;
            }
            // Every entry is kept, including the default and country ones, so they are also
            // candidates for the random fallback.
            allDomains.add(fullDomain);
        }
        return new CountryBasedS3DomainProvider(countryBasedDomain, defaultDomain, allDomains);
    }

    private static DomainProvider getSimpleDomainProvider(Context context) {

        String defaultDomain = null;
        final String[] domains = context.getResources().getStringArray(R.array.domains);
        final List<String> allDomains = new ArrayList<String>();
        for (String domain : domains) {
            final String country = domain.substring(0, domain.indexOf("|"));
            final String fullDomain = domain.substring(domain.indexOf("|") + 1);
            if (country.equalsIgnoreCase("DEFAULT")) {
                defaultDomain = fullDomain;
            }
            // Resource order is preserved because SimpleDomainProvider returns the first domain
            // that is not blacklisted.
            allDomains.add(fullDomain);
        }
        return new SimpleDomainProvider(allDomains, defaultDomain);
    }
}
