/*
 * Provides the quiz categories and each category's stored bests. The category list is downloaded
 * as XML with up to four tries, patched with unlocks stored on the device in the "categories"
 * preferences, and cached once it is non-empty; bests for points, average time, combos and coins
 * each live in their own preferences file, keyed by the category id as a string.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import guess.song.music.pop.quiz.model.Category;
import cyrotro.song.music.pop.quiz.utils.Utils;

public class CategoryService {

    /**
     * Preference file names; each file maps a category id string to that category's stored value.
     */
    public static final String CATEGORIES_COMBOS_SHARED_PREFERENCES = "categories_combos";
    public static final String CATEGORIES_POINTS_SHARED_PREFERENCES = "categories_points";
    public static final String CATEGORIES_AVGTIME_SHARED_PREFERENCES = "categories_avgtime";
    public static final String CATEGORIES_COINS_SHARED_PREFERENCES = "categories_coins";
    private final Context context;

    private final String TAG = "GuessSong - CategoryService";

    /**
     * Null until a download returns at least one category.
     */
    private List<Category> categories;



    public CategoryService(Context context) {
        this.context = context;
    }

    /**
     * The first call blocks on the network; an empty result is returned but not cached, so the
     * next call downloads again.
     */
    public List<Category> getCategories() {
        if (categories == null) {
            List<Category> categoriesFromURL = getCategoriesFromURL();
            unlockCategoriesFromMemory(categoriesFromURL);
            if (categoriesFromURL.isEmpty()) {
                return categoriesFromURL;
            }
            categories = categoriesFromURL;
            return categories;
        } else {
            return categories;
        }
    }

    /**
     * Writes the unlock with a synchronous commit before clearing the lock on any cached category
     * with that id, so a later fresh download also comes back unlocked.
     */
    public void unlockCategory(int id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("categories", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(String.valueOf(id), true);
        edit.commit();
        if(categories != null) {
            for (Category category : categories) {
                if(category.getId() == id) {
                    category.setLocked(false);
                }
            }
        }
    }

    /**
     * Reads the same entry that unlockCategory writes, returning true when the id has none.
     */
    public boolean isLocked(int id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("categories", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(String.valueOf(id), true);
    }

    /**
     * Can only clear locks: an id with no stored entry keeps the locked value from the downloaded
     * file.
     */
    private void unlockCategoriesFromMemory(List<Category> categories) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("categories", Context.MODE_PRIVATE);
        for (Category category : categories) {
            boolean isUnlocked = sharedPreferences.getBoolean(String.valueOf(category.getId()), false);
            if (isUnlocked) {
                category.setLocked(false);
            }
        }
    }

    /**
     * start is taken once, before the loop, and passed to every wait; any exception from download
     * or parsing counts as one failed try, and after four failures an empty immutable list is
     * returned.
     */
    private List<Category> getCategoriesFromURL() {
        int tries = 0;
        int maxDownloadTries = 4;
        int maxTimeToWait = 3000;
        long start = System.currentTimeMillis();
        while (tries < maxDownloadTries) {
            Utils.waitForTheInternet(maxTimeToWait, start, context);
            try {
                return downloadCategories();
            } catch (Exception e) {
                tries++;
                Log.e(TAG, "Blad pobrania i lub parsowania pliku z neta", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Parses the file into a DOM and builds one Category per category element found anywhere under
     * the root, reading only its direct children id, name, price and locked; a missing child
     * leaves that field at the Category default.
     */
    private List<Category> downloadCategories() throws ParserConfigurationException, SAXException, IOException {
        List<Category> categoryList = new ArrayList<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // the file comes from the network, so entity references are not expanded
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse("http://songs-quiz.example/guess/categories.xml");
        final Element rootElement = doc.getDocumentElement();
        final NodeList categories = rootElement.getElementsByTagName("category");
        for (int i = 0; i < categories.getLength(); i++) {
            Node categoryNode = categories.item(i);
            Category category = new Category();
            NodeList childNodes = categoryNode.getChildNodes();
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node itemTmp = childNodes.item(j);
                if (itemTmp.getNodeName().equals("id")) {
                    // parseInt rejects surrounding whitespace and non-digits, and the
                    // NumberFormatException aborts the whole download, which then counts as a
                    // failed try.
                    int id = Integer.parseInt(itemTmp.getTextContent());
                    category.setId(id);
                }
                if (itemTmp.getNodeName().equals("name")) {
                    String name = itemTmp.getTextContent();
                    category.setName(name);
                }
                if (itemTmp.getNodeName().equals("price")) {
                    String price = itemTmp.getTextContent();
                    category.setPrice(Integer.parseInt(price));
                }
                if (itemTmp.getNodeName().equals("locked")) {
                    String locked = itemTmp.getTextContent();
                    // Only the text true, in any case, locks the category; any other text unlocks
                    // it.
                    category.setLocked(Boolean.parseBoolean(locked));
                }
            }
            categoryList.add(category);
        }
        return categoryList;
    }

    /**
     * Returns 0 when the category has no stored best.
     */
    public int getMaxPointsInCategory(int categoryId) {
        SharedPreferences categories = context.getSharedPreferences(CATEGORIES_POINTS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return categories.getInt(String.valueOf(categoryId), 0);
    }

    /**
     * Falls back to 10000.0f when no average is stored for the category.
     */
    public float getMaxAvgTimeInCategory(int categoryId) {
        SharedPreferences categories = context.getSharedPreferences(CATEGORIES_AVGTIME_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return categories.getFloat(String.valueOf(categoryId), 10000.0f);
    }

    public int getMaxCombosInCategory(int categoryId) {
        SharedPreferences categories = context.getSharedPreferences(CATEGORIES_COMBOS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return categories.getInt(String.valueOf(categoryId), 0);
    }

    /**
     * Overwrites the stored value without comparing it to the old best.
     */
    public void saveMaxPointsInCategory(int categoryId, int points) {
        SharedPreferences categories = context.getSharedPreferences(CATEGORIES_POINTS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = categories.edit();
        edit.putInt(String.valueOf(categoryId), points);
        edit.commit();
    }

    public void saveMaxAvgTimeInCategory(int categoryId, float avgTime) {
        SharedPreferences categories = context.getSharedPreferences(CATEGORIES_AVGTIME_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = categories.edit();
        edit.putFloat(String.valueOf(categoryId), avgTime);
        edit.commit();
    }

    public void saveMaxCombosInCategory(int categoryId, int combos) {
        SharedPreferences categories = context.getSharedPreferences(CATEGORIES_COMBOS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = categories.edit();
        edit.putInt(String.valueOf(categoryId), combos);
        edit.commit();
    }

    /**
     * Stores its second argument in the coins file.
     */
    public void saveMaxCoinsInCategory(int categoryId, int combos) {
        SharedPreferences categories = context.getSharedPreferences(CATEGORIES_COINS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = categories.edit();
        edit.putInt(String.valueOf(categoryId), combos);
        edit.commit();
    }

    /**
     * Returns 0 when nothing is stored.
     */
    public int getMaxCoinsInCategory(int categoryId) {
        SharedPreferences categories = context.getSharedPreferences(CATEGORIES_COINS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return categories.getInt(String.valueOf(categoryId), 0);
    }
}
