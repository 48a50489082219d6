/*
 * Catalogue of promoted apps, each entry carrying string IDs for its friendly name and
 * recommendation, a package name, an icon drawable ID, a weight and an optional country list.
 * Getters resolve the strings through the supplied Context and return the stored values as they
 * are. Store-specific enums such as GooglePlayAutopromotedApplications wrap these entries and
 * supply the store intent, which this enum refuses to build.
 */
package com.garbevik.shop.autopromotion;

import android.content.Context;
import android.content.Intent;

import com.veldazo.mobile.tools.autopromotion.Application;
import com.garbevik.in_app_shop.R$drawable;
import com.garbevik.in_app_shop.R$string;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

enum DefaultAutopromotedApplication implements Application {

    /**
     * Entries with a country list use the six-argument constructor; the rest go through the
     * five-argument one and get an empty list.
     */
    GTS(R$string.friendly_name_gts, "cyrotro.song.music.pop.quiz", R$drawable.logo_gts, R$string.recommendation_gts, 55, Arrays.asList("us", "gb", "ca", "th", "it")),

    WTW(R$string.friendly_name_wtw, "whats.the.word.game.quiz", R$drawable.logo_wtw, R$string.recommendation_wtw, 10),

    POP_WORD(R$string.friendly_name_pwr, "word.link.chain.of.words.friends", R$drawable.logo_pwr, R$string.recommendation_pwr,1),

    P1W(R$string.friendly_name_4p1w, "four.pics.one.word",R$drawable.logo_4p1w,R$string.recommendation_4p1w,1),

    P1CITY(R$string.friendly_name_4p1city, "guess.the.city.quiz",R$drawable.logo_4p1city,R$string.recommendation_4p1city,1),

    WTS(R$string.friendly_name_wts, "whats.the.saying.quiz", R$drawable.logo_wts, R$string.recommendation_wts, 10,  Arrays.asList("gb", "au", "ca", "ie", "uk", "no", "se", "nl", "be")),

    WTP(R$string.friendly_name_wtp, "whats.the.pic.quiz",R$drawable.logo_wtp,R$string.recommendation_wtp, 10),

    MMQUIZ(R$string.friendly_name_mmquiz, "quiz.em.all.trivia",R$drawable.logo_mmquiz,R$string.recommendation_mmquiz,100, Arrays.asList("us", "ca","al","ad","at","by","be","ba","bg","hr","cy","cz","dk","ee","fo","fi","fr","de","gi","gr","hu","is","ie","im","it","lv","li","lt","lu","mk","mt","md","mc","me","nl","no","pl","pt","ro","ru","sm","rs","sk","si","es","se","ch","ua","gb","uk","va","rs")),

    WIB(R$string.friendly_name_wib, "which.is.bigger.quiz",R$drawable.logo_wib,R$string.recommendation_wib,1);



    /**
     * Holds the string resource ID that getUserFriendlyName resolves.
     */
    private final int appPackagerResourceId;
    private final int recommendationResourceId;
    private final String appPackage;
    private final int iconResourceId;
    private final int weight;
    private final List<String> countries;

    /**
     * Delegates with a null country list, which the full constructor turns into an empty list.
     */
    DefaultAutopromotedApplication(int appPackagerResourceId, String appPackage, int iconResourceId, int recommendationResourceId, int weight) {
        this(appPackagerResourceId, appPackage, iconResourceId, recommendationResourceId, weight, null);
    }

    DefaultAutopromotedApplication(int appPackagerResourceId, String appPackage, int iconResourceId, int recommendationResourceId, int weight, List<String> countries) {
        this.appPackagerResourceId = appPackagerResourceId;
        this.appPackage = appPackage;
        this.iconResourceId = iconResourceId;
        this.recommendationResourceId = recommendationResourceId;
        this.weight = weight;
        // Null becomes an immutable empty list, and any other list is wrapped in an unmodifiable
        // view, so getCountries never returns null and callers cannot change the list through it.
        if(countries == null)this.countries = Collections.emptyList();
        else this.countries = Collections.unmodifiableList(countries);
    }

    @Override
    public String getUserFriendlyName(Context context) {
        // Resolves the stored string ID in the given Context, so the text follows that Context's
        // configuration, such as its locale.
        return context.getString(appPackagerResourceId);
    }

    @Override
    public String getAppPackage() {
        return appPackage;
    }

    @Override
    public int getIconResourceId() {
        return iconResourceId;
    }

    @Override
    public String getRecommendation(Context context) {
        return context.getString(recommendationResourceId);
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public List<String> getCountries() {
        return countries;
    }

    @Override
    public Intent getIntentToStore(Context context, String campaignId) {
        // Always throws; callers needing a store link must go through a store-specific wrapper.
        throw new UnsupportedOperationException("See GooglePlayAutopromotedApplication, AmazonAutopromotedApplication etc.");
    }
}
