package net.galdevan.wiki.articlelist;

import java.util.Observable;

import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.browser.PageLoader;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

public class SavedArticlesNotifier extends Observable {
    public static SavedArticlesNotifier instance = new SavedArticlesNotifier();

    /**
     * Saved articles live in the same database as history.
     */
    public static ArticleDatabase getSavedStore() {
        return HistoryNotifier.getHistoryStore();
    }

    public static void saveArticle(final PageTitle title, final String displayTitle, final String imageUrl, final String description, final boolean saved) {
        Runnable go = new Runnable() {
            public void run() {
                getSavedStore().saveArticle(title, displayTitle, imageUrl, description);
                // The article is prefetched only after it has been stored.
                if (saved) {
                    PageLoader.prefetch(title, false);
                }
                instance.setChanged();
                // Observers are notified on the executor thread.
                instance.notifyObservers();
            }

        };

        WikiApplication.backgroundExecutor.execute(go);

    }

    public static void saveArticle(PageTitle title, PageData savedPage, boolean saved) {
        saveArticle(title, savedPage.visibleTitle, savedPage.image, savedPage.description, saved);
    }

    /**
     * Only prefetches; nothing is written to the saved store.
     */
    public static void saveArticleToBrowser(PageTitle title, boolean saved) {
        PageLoader.prefetch(title, saved);
    }

    public static void removeArticle(final PageTitle title) {
        Runnable go = new Runnable() {
            public void run() {
                getSavedStore().removeSaved(title);
                instance.setChanged();
                instance.notifyObservers();

            }

        };

        WikiApplication.backgroundExecutor.execute(go);
    }
}
