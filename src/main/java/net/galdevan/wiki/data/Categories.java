/*
 * Turns the category keys stored with wikis into display names and orders them for listing.
 * categoryName maps known keys to localized strings from the app resources, and categoryOrder is a
 * shared comparator that ranks a few keys above or below all the rest.
 */
package net.galdevan.wiki.data;

import android.content.Context;

import java.util.Comparator;

import net.galdevan.wiki.R;

public class Categories {

    /**
     * Known keys resolve through ctx to a string resource; any other key is shown with its first
     * letter upper-cased, so "travel" becomes "Travel". The key must be non-null and at least one
     * character long, because substring(0, 1) is taken on it.
     */
    public static String categoryName(Context ctx, String category) {
        int id = -1;
        if(category.equals("reference")) {
            id = R.string.category_reference;
        } else if(category.equals("books")) {
            id = R.string.category_books;
        } else if(category.equals("fun")) {
            id = R.string.category_fun;
        } else if(category.equals("health")) {
            id = R.string.category_health;
        } else if(category.equals("technology")) {
            id = R.string.category_technology;
        }  else if(category.equals("science")) {
            id = R.string.category_science;
        } else if(category.equals("music")) {
            id = R.string.category_music;
        } else if(category.equals("misc")) {
            id = R.string.category_misc;
        } else if(category.equals("politics")) {
            id = R.string.category_politics;
        } else if(category.equals("entertainment")) {
            id = R.string.category_entertainment;
        } else if(category.equals("games")) {
            id = R.string.category_games;
        } else if(category.equals("lifestyle")) {
            id = R.string.category_lifestyle;
        } else if(category.equals("religion")) {
            id = R.string.category_religion;
        } else if(category.equals("sport")) {
            id = R.string.category_sport;
        }

        if(id != -1) {
            return ctx.getString(id);
        } else {
            return category.substring(0, 1).toUpperCase() + category.substring(1);
        }
    }

    /**
     * Sorts by descending rank: reference 100, books 90, travel 80, fun 50, any other key 0,
     * religion -50, misc -80. So [misc, games, reference] sorts to [reference, games, misc].
     */
    public static Comparator<String> categoryOrder = new Comparator<String>() {
        private int rank(String a) {
            if(a.equals("reference")) {
                return 100;
            } else if(a.equals("books")) {
                return 90;
            } else if(a.equals("fun")) {
                return 50;
            } else if(a.equals("travel")) {
                return 80;
            } else if(a.equals("misc")) {
                return -80;
            } else if(a.equals("religion")) {
                return -50;
            } else {
                return 0;
            }
        }
        @Override
        public int compare(String a, String b) {
            int aRank = rank(a);
            int bRank = rank(b);

            if(aRank < bRank) {
                return 1;
            } else if (aRank > bRank) {
                return -1;
            } else {
                // Keys of equal rank, such as two unlisted ones, compare as equal, so a stable
                // sort such as Collections.sort keeps their incoming order.
                return 0;
            }
        }
    };

}
