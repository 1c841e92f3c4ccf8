/*
 * Supplies the two tabs of the article list screen: saved articles at position 0 and history at
 * position 1. getCount, getItem and getPageTitle must agree on these positions; any other position
 * yields null or an empty title.
 */
package net.galdevan.wiki.articlelist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.content.Context;

import net.galdevan.wiki.R;

public class ArticlesPagerAdapter extends FragmentPagerAdapter {

    Context context=null;

    public ArticlesPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context=context;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position) {
            case 0: return new SavedArticlesFragment();
            case 1: return new HistoryFragment();
            default:return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch(position) {
            case 0: return context.getString(R.string.save_title);
            case 1: return context.getString(R.string.history_title);
            default:return "";
        }
    }
}
