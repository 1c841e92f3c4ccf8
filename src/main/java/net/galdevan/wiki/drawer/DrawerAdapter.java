/*
 * Joins several BaseDrawerAdapter parts into one ListView adapter by giving each part a spacer row
 * and offsetting positions. locate maps a global position to a part and a local index, and getItem
 * and getView both rely on it. A data change in any part is passed on as a change of the whole
 * list.
 */
package net.galdevan.wiki.drawer;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.galdevan.wiki.adapters.BaseDrawerAdapter;

/**
 * The drawer's one list: its parts one after the other, each opened by the spacer view it makes.
 * A part's rows keep their own positions, counted from 1 after its spacer.
 */
public class DrawerAdapter extends BaseAdapter {

    private final BaseDrawerAdapter[] parts;

    public DrawerAdapter(BaseDrawerAdapter... parts) {
        this.parts = parts;
        for (BaseDrawerAdapter part : parts) {
            // Each part's change notification calls notifyDataSetChanged on the combined adapter,
            // so the list recounts and repositions every part.
            part.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /** the part of a position and the position in it (0 is its spacer) */
    public Object[] locate(int position) {
        for (BaseDrawerAdapter part : parts) {
            // Each part takes its count plus one slots. Example with parts of 2 and 3 rows:
            // position 4 is past the first part (4 > 2) and becomes 4 - 3 = 1, which is the first
            // real row of the second part.
            if (position <= part.getCount()) {
                return new Object[]{part, position};
            }
            position -= part.getCount() + 1;
        }
        // A position past every part has no part, and the caller gets null.
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (BaseDrawerAdapter part : parts) {
            count += part.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object[] at = locate(position);
        int local = (Integer) at[1];
        // Local 0 is the spacer and has no item. Real rows shift down by one to the part's own
        // 0-based index.
        return local == 0 ? null : ((BaseDrawerAdapter) at[0]).getItem(local - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object[] at = locate(position);
        BaseDrawerAdapter part = (BaseDrawerAdapter) at[0];
        int local = (Integer) at[1];
        // convertView is not passed on, so every call builds a fresh view. Spacer views and row
        // views therefore never take each other's place, although getViewTypeCount reports a
        // single type.
        return local == 0 ? part.createSpacerView(null, parent) : part.getView(local - 1, null, parent);
    }
}
