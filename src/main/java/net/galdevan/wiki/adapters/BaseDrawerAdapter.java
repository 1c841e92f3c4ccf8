package net.galdevan.wiki.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.galdevan.wiki.R;

/**
 * Base of the drawer's lists: while loading, the list shows one waiting row.
 */
public abstract class BaseDrawerAdapter extends BaseAdapter {

    private boolean loading = false;

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return loading ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_waiting_animation, parent, false);
    }

    /** the view that separates this list from the one before it in the drawer */
    public abstract View createSpacerView(View convertView, ViewGroup parent);
}
