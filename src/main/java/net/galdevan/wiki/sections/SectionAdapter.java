/*
 * Flattens several SectionItems into one list with sticky headers. Positions run through the
 * sections in order, and locate turns a position into a section index and an entry index that
 * drive items, headers and header ids. getEntries is read again on every call, so counts follow
 * the page lists as they grow. addSection links each section back to this adapter so its observer
 * can refresh the list, and release detaches the sections from their page lists.
 */
package net.galdevan.wiki.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.page.PageList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The contents popup's list: the entries of each section in the order they were added, each
 * section under a sticky header with its title. Empty sections are left out.
 */
public class SectionAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final List<SectionItem> sections = new ArrayList<>();

    public void addSection(SectionItem section) {
        // SectionItem.update uses this back reference to refresh the list when its page list
        // changes.
        section.adapter = this;
        sections.add(section);
        notifyDataSetChanged();
    }

    /** stops the sections following their page list */
    public void release() {
        for (SectionItem section : sections) {
            // Without this, each page list keeps its section as an observer and goes on notifying
            // it.
            section.data.pageList.deleteObserver(section);
        }
    }

    /** the section and the index in it of a position, as {section, index} */
    private int[] locate(int position) {
        for (int s = 0; s < sections.size(); s++) {
            int size = sections.get(s).getEntries().size();
            // Empty sections have size 0 and are passed over, which is how they drop out of the
            // list. Example with sizes 3, 0 and 2: position 4 becomes 1 after the first section,
            // passes the empty one, and lands on index 1 of the third.
            if (position < size) {
                return new int[]{s, position};
            }
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (SectionItem section : sections) {
            count += section.getEntries().size();
        }
        return count;
    }

    @Override
    public PageList.Entry getItem(int position) {
        int[] at = locate(position);
        return at == null ? null : sections.get(at[0]).getEntries().get(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_simple_article, parent, false);
            // The shared search row layout is used with its description line hidden, because
            // entries show only a label.
            convertView.findViewById(R.id.description).setVisibility(View.GONE);
        }
        PageList.Entry entry = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(entry == null ? "" : entry.label);
        // headings are indented by their level
        int level = entry != null && entry.kind == 1 ? Math.max(0, entry.namespace - 2) : 0;
        // Only kind 1 entries are indented, and their level is their namespace minus 2, floored at
        // 0, so a namespace of 3 gives one step. Each step is 16 dp, which is 32 pixels at density
        // 2.
        title.setPadding(level * (int) (16 * AppSettings.density), 0, 0, 0);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_headline, parent, false);
        }
        // The header shows the title of the position's section. A position past the end gets an
        // empty title.
        int[] at = locate(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(at == null ? "" : sections.get(at[0]).getTitle());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        int[] at = locate(position);
        // The section index serves as the header id, so all rows of one section share a single
        // sticky header. -1 marks a position outside the list.
        return at == null ? -1 : at[0];
    }
}
