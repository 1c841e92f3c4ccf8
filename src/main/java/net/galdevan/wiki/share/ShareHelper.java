/*
 * Shares an article link. A grid bottom sheet lists the activities that accept plain-text
 * ACTION_SEND. Picking one sends the article there and stores that package and activity in
 * preferences, which shareFrom can later use to send directly. Before sending, the target package
 * is mapped to a numeric type that picks text and subject templates, with %url% and %title% filled
 * from the article, and every send is reported to StatsTracker with that type.
 */
package net.galdevan.wiki.share;

import androidx.fragment.app.FragmentActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.List;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.StatsTracker;
import net.galdevan.wiki.page.PageTitle;

public class ShareHelper {

    /**
     * text and subject stay null until buildText fills them; buildText fills only a field that is
     * still null.
     */
    PageTitle article;
    String subject = null;
    String text = null;
    Activity activity;

    private void showChooser(final Activity activity, PageTitle title) {
        this.activity = activity;
        this.article = title;

        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");

        PackageManager pm = activity.getPackageManager();
        // Sheet ids are assigned 0, 1, 2… in this list's order, so the index passed to onClick
        // maps straight back into resolveInfos.
        final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(i, 0);

        BottomSheet.Builder builder = new BottomSheet.Builder(activity);
        builder.grid();

        builder.title(activity.getString(R.string.share_popup_title));
        builder.listener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int index) {
                ResolveInfo resolveInfo = resolveInfos.get(index);
                ShareHelper.this.sendTo(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name, false);
                // save last share activity
                SharedPreferences.Editor ed = AppSettings.prefs.edit();
                ed.putString("lastArticleSharePackageName", resolveInfo.activityInfo.packageName);
                ed.putString("lastArticleShareActivityClass", resolveInfo.activityInfo.name);
                // commit writes synchronously before the click handler returns.
                ed.commit();
            }
        });
        // Each id equals the entry's position in resolveInfos.
        int id = 0;
        for (ResolveInfo ri : resolveInfos) {
            builder.sheet(id++, ri.activityInfo.applicationInfo.loadIcon(activity.getPackageManager()), ri.loadLabel(activity.getPackageManager()).toString());
        }

        if(AppSettings.isDarkTheme()) {
            builder.darkTheme();
        }
        builder.show();
    }

    public static void share(Activity activity, PageTitle title) {
        new ShareHelper().showChooser(activity, title);
    }

    /**
     * Skips the chooser and sends to a known activity; the stats call marks it as a reshare.
     */
    public static void shareFrom(FragmentActivity a, PageTitle article, String packageName, String activityName) {
        ShareHelper helper = new ShareHelper();
        helper.setArticle(article);
        helper.setActivity(a);
        helper.sendTo(packageName, activityName, true);
    }

    public void setArticle(PageTitle article) {
        this.article = article;
    }

    public void setActivity(FragmentActivity a) {
        this.activity = a;
    }

    private void sendTo(String packageName, String activityName, boolean reshared) {
        int shareRidiculousWorkaroundId = getShareTargetType(packageName);
        buildText(shareRidiculousWorkaroundId);

        StatsTracker.trackArticleShare(article.getWiki().id, article.getTitle(), shareRidiculousWorkaroundId, packageName, reshared);

        Intent i = new Intent(Intent.ACTION_SEND);
        // The explicit component means only the chosen activity receives the intent.
        i.setClassName(packageName, activityName);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(i);
    }


    private Intent buildText(int shareTargetType) {
        String theText = "%url%";
        String theSubject = "%title%";
        // Type 1 keeps the text within about 135 characters. For example, if the link line is 80
        // characters, max is 55, and a 70-character title is cut to 52 characters plus "..."
        // before being prefixed with ": ". When 30 or fewer characters remain, no title is added.
        if(shareTargetType == 1) {
            String tag = article.getWiki().hashtag != null ? ("#" + article.getWiki().hashtag + " ") : "";
            theText = "%url% - " + tag + "via @Pagewise";
            text = theText.replace("%url%", article.getUrl());
            int rem = 135 - text.length();
            int max = Math.max(0, rem);
            if(max > 30) {
                String title;
                if (article.isMainPage()) {
                    title = article.getWiki().name;
                } else {
                    title = article.getTitle();
                }
                if (title.length() > max) {
                    title = title.substring(0, max - 3) + "...";
                }
                text = title + ": " + text;
            }
        }
        // Type 2 uses a multi-line body with a signature block, while keeping the title as the
        // subject.
        if(shareTargetType == 2) {
            theText = "%title%\n\n%url%\n\n-- \nShared via Pagewise: https://play.google.com/store/apps/details?id=com.example.pagewise\n";
        }

        if((shareTargetType == 4)) {
            // Type 4 sends an empty subject and a single-line body.
            theSubject = "";
            theText = "%title%: %url% - via http://pagewise.example";
        }

        if((shareTargetType == 3)) {
            theText = "%title%\n\n%url%\n\nShared from http://plus.google.com/+PagewiseApp";
        }
        if((shareTargetType == 5)) {
            theText = "%title%\n\n%url%\n\nShared from http://pagewise.example";
        }

        // Type 1 has already set text, so only the other types fill the body template here.
        if(text == null) {
            text = theText.replace("%url%", article.getUrl()).replace("%title%", article.getTitle());
        }
        if(subject == null) {
            subject = theSubject.replace("%url%", article.getUrl()).replace("%title%", article.getTitle());
        }
        // Results are left in the subject and text fields; the return value is always null.
        return null;
    }

    private int getShareTargetType(String packageName) {
        // 0 is the default when no list matches. Each later match overwrites the value, so a
        // package in two lists would get the later type; the lists here do not overlap.
        int shareRidiculousWorkaroundId = 0;
        if (packageName.equals("com.twitter.android") || packageName.equals("com.levelup.touiteur") || packageName.equals("com.klinker.android.twitter") ||
                packageName.equals("com.amazon.unifiedsharetwitter")) {
            shareRidiculousWorkaroundId = 1;
        }
        if (packageName.equals("com.amazon.unifiedsharefacebook") || packageName.equals("com.facebook.katana")) {
            shareRidiculousWorkaroundId = 5;
        }
        if(packageName.equals("com.google.android.gm") || packageName.equals("com.onegravity.k10.pro2") ||
                packageName.equals("com.android.email") || packageName.equals("com.google.android.email") ||
                packageName.equals("com.amazon.email") || packageName.equals("com.rim.email")) {
            shareRidiculousWorkaroundId = 2;
        }
        if(packageName.equals("com.google.android.apps.plus")) {
            shareRidiculousWorkaroundId = 3;
        }

        if(packageName.equals("com.android.mms") || packageName.equals("com.whatsapp") ||
                packageName.equals("com.facebook.orca") || packageName.equals("org.telegram.messenger") ||
                packageName.equals("ch.threema.app") ||
                packageName.equals("com.rim.messaging")) { // blackberry
            shareRidiculousWorkaroundId = 4;
        }
        return shareRidiculousWorkaroundId;
    }
}
