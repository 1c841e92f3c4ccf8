/*
 * Builds and fills the card rows used in article lists. createArticleView inflates one card and
 * applies theme and size settings once. bindArticle fills an existing card from a string map keyed
 * title, visibleTitle, wikiid, image and description, so a recycled card can be rebound for any
 * row. bindArticle also stores that map as the tag of the overflow button, and the adapter's click
 * listener reads it back.
 */
package net.galdevan.wiki.articlelist;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import java.util.Map;

import com.squareup.pollexor.ThumborUrlBuilder;
import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.color.ImageLoader;
import net.galdevan.wiki.color.UiUtils;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.ArticleSavedIndicator;
import net.galdevan.wiki.widgets.BetterImageView;

public class ArticleItemViews {


    public static View createArticleView(Activity activity) {
        View convertView=  ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.listitem_article, null);

        if (AppSettings.isDarkTheme()) {
            CardView cardView=(CardView)convertView.findViewById(R.id.cardview);
            cardView.setCardBackgroundColor(0xff333333);
        }
        convertView.findViewById(R.id.footer).setVisibility(View.VISIBLE);
        // Large layout scales every dimension by density: at density 2.0 the image becomes 200 by
        // 200 pixels, and the padding becomes 32 pixels on the sides and 16 pixels at top and
        // bottom.
        if (AppSettings.largeLayout) {
            ((ImageView)convertView.findViewById(R.id.image)).getLayoutParams().width= (int) (100*AppSettings.density);
            ((ImageView)convertView.findViewById(R.id.image)).getLayoutParams().height= (int) (100*AppSettings.density);
            ((TextView) (convertView.findViewById(R.id.footer))).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            ((TextView) (convertView.findViewById(R.id.title))).setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            ((TextView) (convertView.findViewById(R.id.description))).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            ((TextView) (convertView.findViewById(R.id.description))).setMaxLines(4);
            ((TextView) (convertView.findViewById(R.id.description))).setMinLines(2);
            int h=(int) (16*AppSettings.density);
            int v=(int) (8*AppSettings.density);
            convertView.setPadding(h,v,h,v);
        } else {
            ((TextView) (convertView.findViewById(R.id.description))).setMaxLines(3);
            ((TextView) (convertView.findViewById(R.id.description))).setMinLines(1);

        }
        return convertView;
    }

    public static void bindArticle(final Activity activity, final View convertView, Map<String, String> item, final boolean subscribed) {
        String t;
        // The visible title is used before the raw title. An empty result becomes the main-article
        // label, and any other title goes through PageTitle.toDisplayTitle.
        if (item.get("visibleTitle")!=null) {
            t = item.get("visibleTitle");
        } else {
            t = item.get("title");
        }
        if (t.equals("")) {
            t = activity.getString(R.string.article_main);
        } else {
            t = PageTitle.toDisplayTitle(t);
        }

        ((TextView) (convertView.findViewById(R.id.title))).setText(t);

        WikiInfo wiki = WikiRepository.getWiki(item.get("wikiid"));
        if (wiki != null) {
            ((TextView) (convertView.findViewById(R.id.footer))).setText(wiki.getDisplayName(false));
        } else {
            ((TextView) (convertView.findViewById(R.id.footer))).setText("-");
        }
        ((TextView) (convertView.findViewById(R.id.description))).setText(item.get("description"));
        BetterImageView imageView = (BetterImageView) (convertView.findViewById(R.id.image));
        imageView.animateFade = true;
        // A stored image is cropped to fill the view; without one, the wiki logo is fitted whole.
        if (item.get("image") != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageUrl(item.get("image"));
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (wiki != null) {
                // fall back to the wiki logo, scaled first and then in its original form
                try {
                    // The logo is requested at the view size, 52 density-independent pixels or 100
                    // in large layout, so at density 1.5 it is a 78 by 78 thumbnail, with the
                    // unscaled logo URL passed second. Any exception while building these URLs is
                    // dropped, and then no URL is set.
                    int dim = (int) ((AppSettings.largeLayout ? 100 : 52) * AppSettings.density);
                    ThumborUrlBuilder ib = ImageLoader.getInstance().buildImage(wiki.logo);
                    ib.resize(dim, dim);
                    ib.smart();
                    imageView.setImageUrls(new String[]{ib.toUrl(), wiki.logo});
                } catch (Exception e) {
                }
            }
        }

        ImageButton button = (ImageButton) convertView.findViewById(R.id.button_overflow);
        button.setVisibility(View.VISIBLE);
        // Widens the touch area of the overflow button by 15, with the card hosting the delegate.
        convertView.setTouchDelegate(UiUtils.expandTouchArea(button, convertView, 15));
        // The item is attached to the button rather than captured in a listener, so a click
        // handler always reads the row currently bound to this recycled view.
        button.setTag(item);

        ArticleSavedIndicator indicator = (ArticleSavedIndicator) convertView.findViewById(R.id.saved_indicator);
        if (wiki != null) {
            // The saved indicator is bound to the article URL only when the wiki id resolves. The
            // subscribed flag passed by the caller changes only which message the click shows.
            indicator.bind(activity, wiki.articleByTitle(item.get("title")).getUrl(), 1);
            indicator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!subscribed) {
                        Toast.makeText(activity, "The article is saved and can be viewed offline", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "The article is saved in cache and can be viewed offline", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
