/*
 * Turns wiki ids into WikiInfo objects sorted by RelevanceComparator for this language and query.
 * It resolves each id through WikiRepository.getWiki and drains a priority queue.
 */
package net.galdevan.wiki.data;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import rx.functions.Func1;

final class SearchResultMapper implements Func1<List<String>, List<WikiInfo>> {
    final String language;
    final String query;

    SearchResultMapper(String language, String query) {
        this.language = language;
        this.query = query;
    }

    @Override
    public List<WikiInfo> call(List<String> wikiIds) {
        RelevanceComparator comparator = new RelevanceComparator(this);
        PriorityQueue<WikiInfo> queue = new PriorityQueue<>(1, comparator);
        for (String wikiId : wikiIds) {
            queue.add(WikiRepository.getWiki(wikiId));
        }
        List<WikiInfo> res = new ArrayList<>();
        // Polling yields sorted order; a PriorityQueue iterator would not.
        while (!queue.isEmpty())
            res.add(queue.poll());
        return res;
    }
}
