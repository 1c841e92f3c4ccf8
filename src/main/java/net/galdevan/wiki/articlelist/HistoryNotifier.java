/*
 * Owns the shared history database and runs its writes on the application's background executor.
 * It also announces removals and clears to observers of instance. The store is created lazily on
 * first use and is handed out as the saved-articles store too. Adding an article also rebuilds the
 * dynamic launcher shortcuts on Android O and later, from the full wiki list, and skips the
 * rebuild for the wiki id it last succeeded with. Observers are notified on the executor thread
 * right after the store call returns, so they see the change when they query.
 */
package net.galdevan.wiki.articlelist;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import androidx.core.content.pm.ShortcutInfoCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Centralized way to notify about history changes and observe them, also responsible for storage operations
 */
public class HistoryNotifier extends Observable {
    /**
     * The single observable that list adapters subscribe to. Its notifications arrive on
     * background executor threads.
     */
    public static HistoryNotifier instance = new HistoryNotifier();

    /**
     * Created by the first getHistoryStore call and reused afterwards.
     */
    private static ArticleDatabase historyStore = null;

    public static ArticleDatabase getHistoryStore() {
        if (historyStore == null) {
            historyStore = new ArticleDatabase(WikiApplication.appContext);
        }
        return historyStore;
    }

    /**
     * The insert is queued, while the shortcut update starts at once on the caller's thread
     * without waiting for the insert. This method does not notify observers.
     */
    public static void addArticle(final PageTitle title, final PageData pageData) {
        Runnable go = new Runnable() {
            public void run() {
                getHistoryStore().insertHistory(title, pageData);
            }

        };

        WikiApplication.backgroundExecutor.execute(go);

        // On Android O or later, update the dynamic shortcuts for this article's wiki
        updateShortcuts(title.getWiki());
    }

    /**
     * Wiki id of the last shortcut list that was set with that wiki in it; a later add for the
     * same wiki returns early.
     */
    private static String lastShortcutWiki = null;

    private static void updateShortcuts(final WikiInfo wiki) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (wiki.id.equals(lastShortcutWiki)) {
            // The shortcut list was already built with this wiki in it
            System.out.println("devtest: timeouttest: already created shortcut for previous recent shortcut, don't do anything");
            return;
        }

        // Building the shortcuts is capped with a timeout
        WikiRepository.loadAllWikis()
                .flatMap(new Func1<List<WikiInfo>, rx.Observable<WikiInfo>>() {
                    @Override
                    public rx.Observable<WikiInfo> call(List<WikiInfo> wikiInfos) {
                        // Turns the wiki list into one item per wiki.
                        return rx.Observable.from(wikiInfos);
                    }
                })
                .concatMap(new Func1<WikiInfo, rx.Observable<ShortcutInfoCompat>>() {
                    @Override
                    public rx.Observable<ShortcutInfoCompat> call(WikiInfo wikiInfo) {
                        // concatMap builds the shortcuts one wiki at a time, keeping the order of
                        // the wiki list.
                        return wikiInfo.buildShortcut(WikiApplication.appContext, false);
                    }
                })
                .timeout(5, TimeUnit.SECONDS)
                .onErrorReturn(new Func1<Throwable, ShortcutInfoCompat>() {
                    // If the next item takes more than 5 seconds, the timeout raises an error. The
                    // error becomes a single null item and the stream completes, so shortcuts
                    // built before the stall are still collected.
                    @Override
                    public ShortcutInfoCompat call(Throwable throwable) {
                        // Null is removed by the filter below
                        System.out.println("devtest: timeouttest: some error happened: " + throwable);
                        return null;
                    }
                })
                .filter(new Func1<ShortcutInfoCompat, Boolean>() {
                    @Override
                    public Boolean call(ShortcutInfoCompat shortcut) {
                        if (shortcut != null) {
                            return true;
                        }
                        return false;
                    }
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ShortcutInfoCompat>>() {
                    @Override
                    public void call(List<ShortcutInfoCompat> shortcuts) {
                        // Runs on the main thread once toList has gathered every non-null
                        // shortcut.
                        ShortcutManager shortcutManager = WikiApplication.appContext.getSystemService(ShortcutManager.class);
                        if (shortcutManager == null) {
                            return;
                        }

                        List<ShortcutInfo> shortcutInfoList = new ArrayList<>(shortcuts.size());
                        // Shortcuts are set only if the current wiki's shortcut is among them.
                        // Otherwise the system list stays as it was and lastShortcutWiki is not
                        // updated, so the next add tries again.
                        boolean hasCurrentWiki = false;
                        for (ShortcutInfoCompat shortcut : shortcuts) {
                            if (shortcut != null) {
                                shortcutInfoList.add(shortcut.toShortcutInfo());
                                System.out.println("devtest: timeouttest: adding shortcut: "+shortcut.getId());
                                // If ID of the shortcut ends with ":wiki_id", it's the shortcut for current wiki
                                if (shortcut.getId().endsWith(":" + wiki.id)) {
                                    System.out.println("devtest: timeouttest: added current wiki, so prevent doing it again");
                                    hasCurrentWiki = true;
                                    lastShortcutWiki = wiki.id;
                                }
                            }
                        }


                        if (hasCurrentWiki) {
                            // The list is cut to the per-activity maximum; for example, 7
                            // shortcuts with a maximum of 5 sets only the first 5, in wiki-list
                            // order.
                            boolean success = shortcutManager.setDynamicShortcuts(shortcutInfoList.size() > shortcutManager.getMaxShortcutCountPerActivity() ? shortcutInfoList.subList(0, shortcutManager.getMaxShortcutCountPerActivity()) : shortcutInfoList);
                            System.out.println("devtest: setting shortcuts was successful: " + success);
                        }
                    }
                });
    }

    /**
     * Observers such as HistoryAdapter are told only after the store has been cleared on the
     * executor thread.
     */
    public static void clearHistory() {
        Runnable go = new Runnable() {
            public void run() {
                getHistoryStore().clearHistory();
                instance.setChanged();
                instance.notifyObservers();
            }

        };

        WikiApplication.backgroundExecutor.execute(go);
    }

    /**
     * Removes by raw title and wiki id strings, so entries can be removed even when no WikiInfo
     * exists for their wiki.
     */
    public static void removeArticle(final String title, final String wikiId) {
        Runnable go = new Runnable() {
            public void run() {
                getHistoryStore().removeHistory(title, wikiId);
                instance.setChanged();
                instance.notifyObservers();
            }

        };

        WikiApplication.backgroundExecutor.execute(go);
    }

    public static void removeArticle(PageTitle title) {
        // Uses the title text and the wiki's id, the same key the string overload uses.
        removeArticle(title.getTitle(), title.getWiki().id);
    }
}
