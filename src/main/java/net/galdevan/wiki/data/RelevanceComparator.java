/*
 * Orders wikis for a SearchResultMapper, best first. A wiki in the mapper's language comes first.
 * Other languages follow in the order the comparator first meets them, and ties are broken by how
 * well the text matches the mapper's query. The language ranks live in a map kept for the
 * comparator's whole life, so each new comparator starts with fresh ranks.
 */
package net.galdevan.wiki.data;

import java.util.Comparator;
import java.util.HashMap;

class RelevanceComparator implements Comparator<WikiInfo> {
    final SearchResultMapper mapper;

    RelevanceComparator(SearchResultMapper mapper) {
        this.mapper = mapper;
        languageRanks = new HashMap<>();
    }

    @Override
    public int compare(WikiInfo wikiInfo, WikiInfo wikiInfo2) {
        // A wiki in the mapper's language beats one that is not; when both match or neither does,
        // the later keys decide.
        if (wikiInfo.language.equals(this.mapper.language) && !wikiInfo2.language.equals(this.mapper.language)) {
            return -1;
        } else if (!wikiInfo.language.equals(this.mapper.language) && wikiInfo2.language.equals(this.mapper.language)) {
            return 1;
        }
        int r1, r2;
        // then by language
        r1 = rankOf(wikiInfo.language);
        r2 = rankOf(wikiInfo2.language);
        if (r1 > r2) {
            return -1;
        } else if (r2 > r1) {
            return 1;
        }
        // then by subjective metric
        r1 = score(wikiInfo);
        r2 = score(wikiInfo2);
        if (r1 > r2) {
            return -1;
        } else if (r2 > r1) {
            return 1;
        }
        // They are equally good then
        return 0;
    }

    /**
     * Returns the first tier that matches, so a wiki whose name equals the query scores 1000 even
     * if its description also contains it. The query is lowercased and trimmed, but keywords are
     * split on commas without trimming, so in "a, b" the second keyword is " b".
     */
    private int score(WikiInfo info) {
        String query = mapper.query.toLowerCase().trim();

        // exact matches get highest score
        if (info.name.equalsIgnoreCase(query)) return 1000;
        if (info.keywords != null) {
            for (String kw : info.keywords.split(","))
                if (query.equalsIgnoreCase(kw))
                    return 900;
        }

        // substring matches
        if (info.name.toLowerCase().contains(query))
            return 500;
        if (info.keywords != null) {
            for (String kw : info.keywords.split(","))
                if (kw.toLowerCase().contains(query))
                    return 400;
        }

        if (info.description != null &&
                info.description.toLowerCase().contains(query))
            return 300;

        return 0;
    }

    private HashMap<String, Integer> languageRanks = null;

    /**
     * Each language not seen before gets the next free index, and the negation ranks earlier ones
     * higher: meeting "de" and then "fr" stores 0 and 1 and returns 0 and -1, so "de" sorts first.
     */
    private int rankOf(String language) {
        if (!languageRanks.containsKey(language))
            languageRanks.put(language, languageRanks.size());
        return -languageRanks.get(language);
    }
}
