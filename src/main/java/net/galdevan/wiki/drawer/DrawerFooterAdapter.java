/*
 * Supplies two fixed footer rows for a navigation drawer, chosen by the variant passed in: either
 * preferences and about, or save and history. getItemId turns a row position into an item id from
 * 1 to 4 for that variant, and getView turns that id into a title and icon, so the two methods
 * must agree on the numbering. Spacer rows come from a separate layout through createSpacerView.
 */
package net.galdevan.wiki.drawer;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.adapters.BaseDrawerAdapter;
import net.galdevan.wiki.widgets.BetterImageView;

public class DrawerFooterAdapter extends BaseDrawerAdapter {
    Activity activity;
    /**
     * getItemId recognises only 1 and 2; with any other value every row gets id 0.
     */
    int variant; //1=preferences and about, 2=save and history

    public DrawerFooterAdapter(Activity activity, int variant) {
        this.activity=activity;
        this.variant=variant;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View view=activity.getLayoutInflater().inflate(R.layout.drawer_item,parent,false);
        TextView title=(TextView)view.findViewById(R.id.title);
        if (AppSettings.largeText) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        BetterImageView image=(BetterImageView)view.findViewById(R.id.image);
        // Ids come from getItemId. For example, variant 2 at position 1 gives 4, the history row.
        // An id of 0 matches no branch, so the layout's default title and icon stay.
        long item=getItemId(position);
        if (item==1) {
            title.setText(activity.getString(R.string.preferences_title));
            image.setImageResource(R.drawable.drawer_prefs);
        }
        else if (item==2) {
            // The about string has a $1 placeholder, which is filled with the app name here.
            title.setText(activity.getString(R.string.browsermenu_about2).replace("$1","EveryWiki"));
            image.setImageResource(R.drawable.drawer_info);
        }
        else if (item==3) {
            title.setText(activity.getString(R.string.save_title));
            image.setImageResource(R.drawable.drawer_floppy);
        }
        else if (item==4) {
            title.setText(activity.getString(R.string.history_title));
            image.setImageResource(R.drawable.drawer_history);
        }
        // Icons are tinted light grey on the dark theme and dark grey otherwise, whatever the id.
        if (AppSettings.isDarkTheme())
            image.setColorFilter(0xffaaaaaa);
        else
            image.setColorFilter(0xff555555);
        return view;
    }

    @Override
    public int getCount() {
        // Both variants always have exactly two rows.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return  position;
    }

    @Override
    public long getItemId(int position) {
        if (variant==2) { //Save and history
            if (position == 0)
                return 3;
            if (position == 1)
                return 4;
        }
        else if (variant==1) { //Preferences and about
            if (position == 1)
                return 2;
            if (position == 0)
                return 1;
        }
        return 0;
    }

    @Override
    public View createSpacerView(View convertView, ViewGroup parent) {
        View view=activity.getLayoutInflater().inflate(R.layout.drawer_spacer,parent,false);
        return view;
    }
}
