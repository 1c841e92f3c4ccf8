package net.galdevan.wiki.articlelist;

import a.i.a.l;

import android.content.Context;

import net.galdevan.wiki.R;

/**
 * Two fixed pages: 0 saved articles, 1 history. The count, the fragments and the titles must
 * agree.
 */
public class ArticlesPagerAdapter extends l {

    Context context=null;

    public ArticlesPagerAdapter(Context context, a.i.a.h fragmentManager) {
        super(fragmentManager);
        this.context=context;
    }

    @Override
    public int a() {
        // This count must match the cases in both switches below.
        return 2;
    }

    @Override
    public a.i.a.c_2 c(int position) {
        switch(position) {
            case 0: return new SavedArticlesFragment();
            case 1: return new HistoryFragment();
            default:return null;
        }
    }

    @Override
    public CharSequence a(int position) {
        switch(position) {
            case 0: return context.getString(R.string.save_title);
            case 1: return context.getString(R.string.history_title);
            default:return "";
        }
    }
}
