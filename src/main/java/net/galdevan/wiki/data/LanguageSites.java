/*
 * Maps a short language code to a fixed list of site identifiers and hands back that list as a new
 * string array. The one static method runs a chain of exact string comparisons, stops at the first
 * code that matches and returns that branch's array literal, or an empty array when nothing
 * matches. No state is kept between calls, so calls can come in any order and from any thread.
 * Each identifier is a two-letter prefix followed by a site name, and a branch's list may include
 * identifiers whose prefix differs from the requested code.
 */
package net.galdevan.wiki.data;

/**
 * Holds no fields and no instance methods, so everything is reached through the static method and
 * creating an instance gains nothing. Adding support for another code means adding one more branch
 * to the comparison chain below; no other table or registry has to be kept in step with it.
 * Removing a branch makes that code fall through to the empty result rather than fail.
 */
public class LanguageSites {
    /**
     * Builds a new array on every call, so a caller can sort, overwrite or shorten the result
     * without changing what later calls return. Lists differ in length, from four entries (for
     * example "mr", "ur", "uz") up to fourteen (for example "de", "en", "zh"). In each branch the
     * first entry is the requested code followed by "wikipedia", and the last three are that code
     * followed by "wiktionary", "wikibooks" and "wikinews". The entries in between may be empty,
     * as for "mr", or may name other prefixes, as "ar" does with "enwikidoc" and "fruncyclopedia".
     * Callers can rely on that head and tail pattern only as long as new branches follow it too.
     */
    public static String[] getSitesForLanguage(String lang) {
        // Calls equals on the argument itself, so a null lang throws NullPointerException before
        // any branch is tried. Matching is exact and case-sensitive: "de" reaches the German
        // branch, but "DE", "de " or "de-AT" match nothing and end at the empty result. For "de"
        // the chain checks "af", "ar", "az", "be", "bg", "bn", "bo", "ca", "cs" and "da" first,
        // then returns the fourteen entries that begin with "dewikipedia". Every code appears in
        // only one branch, so the order of the branches changes only how many comparisons run
        // before a match, not which list comes back.
        if (lang.equals("af"))
            return new String[] {"afwikipedia", "engameofthrones", "eniceandfire", "afwiktionary", "afwikibooks", "afwikinews"};

        else if (lang.equals("ar"))
            return new String[] {"arwikipedia", "aruncyclopedia", "arwikiquote", "arwikisource", "enwikidoc", "enstarwars", "fruncyclopedia", "enaliens", "encommons", "endoctorwho", "enexplainxkcd", "arwiktionary", "arwikibooks", "arwikinews"};

        else if (lang.equals("az"))
            return new String[] {"azwikipedia", "rusims", "encommons", "ensims", "ruwikivoyage", "encallofduty", "enorthodox", "enuncyclopedia", "rucallofduty", "truncyclopedia", "encivilization", "azwiktionary", "azwikibooks", "azwikinews"};

        else if (lang.equals("be"))
            return new String[] {"bewikipedia", "rulurkmore", "rufallout", "bewiktionary", "bewikibooks", "bewikinews"};

        else if (lang.equals("bg"))
            return new String[] {"bgwikipedia", "bgwikiquote", "bgmemoryalpha", "bgwikisource", "endinopedia", "bgstarwars", "bgwikiislam", "enhistory", "eniceandfire", "enlgbt", "enwikiquote", "bgwiktionary", "bgwikibooks", "bgwikinews"};

        else if (lang.equals("bn"))
            return new String[] {"bnwikipedia", "enwikisource", "bnwiktionary", "bnwikibooks", "bnwikinews"};

        else if (lang.equals("bo"))
            return new String[] {"bowikipedia", "enwikiquote", "bowiktionary", "bowikibooks", "bowikinews"};

        else if (lang.equals("ca"))
            return new String[] {"cawikipedia", "ituncyclopedia", "enmemoryalpha", "camemoryalpha", "enmarvel", "enmemorybeta", "enrational", "esiceandfire", "eslotr", "esmythology", "esuncyclopedia", "cawiktionary", "cawikibooks", "cawikinews"};

        else if (lang.equals("cs"))
            return new String[] {"cswikipedia", "csuncyclopedia", "cswikiquote", "csstarwars", "enclashofclans", "csmemoryalpha", "enuncyclopedia", "enborderlands", "enfallout", "enpokemon", "cswikisource", "cswiktionary", "cswikibooks", "cswikinews"};

        else if (lang.equals("da"))
            return new String[] {"dawikipedia", "dauncyclopedia", "enheartstone", "enwikivoyage", "enprepaidwithdata", "enwarhammer40k", "enmarvel", "eniceandfire", "endc", "enexplainxkcd", "enfallout", "dawiktionary", "dawikibooks", "dawikinews"};

        else if (lang.equals("de"))
            return new String[] {"dewikipedia", "deuncyclopedia", "dewikivoyage", "dewikiquote", "destupidedia", "destarwars", "dememoryalpha", "deperrypedia", "dekamelopedia", "depsiram", "deiceandfire", "dewiktionary", "dewikibooks", "dewikinews"};

        else if (lang.equals("el"))
            return new String[] {"elwikipedia", "eluncyclopedia", "elwikiquote", "elwikivoyage", "elwikisource", "elharrypotter", "enlotr", "enhitlerparody", "elcallofduty", "enpokemon", "ensupersmashbros", "elwiktionary", "elwikibooks", "elwikinews"};

        else if (lang.equals("en"))
            return new String[] {"enwikipedia", "enuncyclopedia", "enwikiquote", "enrational", "enwikivoyage", "enmarvel", "enmemoryalpha", "enstarwars", "enpokemon", "eniceandfire", "endc", "enwiktionary", "enwikibooks", "enwikinews"};

        else if (lang.equals("es"))
            return new String[] {"eswikipedia", "esuncyclopedia", "eswikiquote", "eswikivoyage", "espokemon", "enyugioh", "esiceandfire", "esfrikipedia", "esmythology", "esharrypotter", "eslotr", "eswiktionary", "eswikibooks", "eswikinews"};

        else if (lang.equals("et"))
            return new String [] {"etwikipedia", "enwikiquote", "etwikiquote", "engameofthrones", "enwot", "enadventuretime", "eniceandfire", "enmarvel", "enuncyclopedia", "enwikivoyage", "enxfiles", "etwiktionary", "etwikibooks", "etwikinews"};

        else if (lang.equals("fa"))
            return new String[] {"fawikipedia", "faiceandfire", "fauncyclopedia", "fawikiquote", "fawikisource", "eniceandfire", "engameofthrones", "enwikivoyage", "encommons", "enharrypotter", "endota2", "fawiktionary", "fawikibooks", "fawikinews"};

        else if (lang.equals("fi"))
            return new String[] {"fiwikipedia", "fiuncyclopedia", "fiwikiquote", "enstarwars", "figta", "fistarwars", "enfallout", "fielderscrolls", "fiharrypotter", "filego", "enelderscrolls", "fiwiktionary", "fiwikibooks", "fiwikinews"};

        else if (lang.equals("fr"))
            return new String[] {"frwikipedia", "fruncyclopedia", "frwikiquote", "frwikivoyage", "friceandfire", "frwikisource", "frmemoryalpha", "frgta", "frstarwars", "frwarhammer40k", "frharrypotter", "frwiktionary", "frwikibooks", "frwikinews"};

        else if (lang.equals("gl"))
            return new String[] {"glwikipedia", "ituncyclopedia", "glwiktionary", "glwikibooks", "glwikinews"};

        else if (lang.equals("hi"))
            return new String[] {"hiwikipedia", "enwikivoyage", "enwot", "hiwiktionary", "hiwikibooks", "hiwikinews"};

        else if (lang.equals("hr"))
            return new String[] {"hrwikipedia", "ensuperpower", "enyugioh", "enzombie", "ennaruto", "hruncyclopedia", "enminecraft", "enuncyclopedia", "hrwikiquote", "enelderscrolls", "eneuropauniversalis", "hrwiktionary", "hrwikibooks", "hrwikinews"};

        else if (lang.equals("hu"))
            return new String[] {"huwikipedia", "enappropedia", "enscoutwiki", "huwikiquote", "enrational", "hustarwars", "enhistory", "enuncyclopedia", "enhitlerparody", "enpokemon", "hufallout", "huwiktionary", "huwikibooks", "huwikinews"};

        else if (lang.equals("in"))
            return new String[] {"inwikipedia", "eneuropauniversalis", "enbattlefield", "encallofduty", "iduncyclopedia", "entotalwar", "enwikivoyage", "encivilization", "idwikiquote", "enuncyclopedia", "idonepiece", "inwiktionary", "inwikibooks", "inwikinews"};

        else if (lang.equals("ir"))
            return new String[] {"irwikipedia", "fauncyclopedia", "fawikisource", "irwiktionary", "irwikibooks", "irwikinews"};

        else if (lang.equals("it"))
            return new String[] {"itwikipedia", "ituncyclopedia", "itwikiquote", "itpokemon", "itcreepypasta", "itwikivoyage", "itwikisource", "itlotr", "itmusic", "itharrypotter", "itminecraft", "itwiktionary", "itwikibooks", "itwikinews"};

        else if (lang.equals("iw"))
            return new String[] {"iwwikipedia", "heuncyclopedia", "hewikisource", "hewikiquote", "enwikivoyage", "enwikiquote", "enhitlerparody", "hedoctorwho", "henaruto", "rulurkmore", "engoodeats", "iwwiktionary", "iwwikibooks", "iwwikinews"};

        else if (lang.equals("ja"))
            return new String[] {"jawikipedia", "jauncyclopedia", "jawikiquote", "jamemoryalpha", "jawikisource", "jastarwars", "jagta", "enuncyclopedia", "jaonepiece", "jafinalfantasy", "jaminecraft", "jawiktionary", "jawikibooks", "jawikinews"};

        else if (lang.equals("ka"))
            return new String[] {"kawikipedia", "kanaruto", "kawikiquote", "kawiktionary", "kawikibooks", "kawikinews"};

        else if (lang.equals("kk"))
            return new String[] {"kkwikipedia", "ennarnia", "kkwiktionary", "kkwikibooks", "kkwikinews"};

        else if (lang.equals("km"))
            return new String[] {"kmwikipedia", "enlawandorder", "kmwiktionary", "kmwikibooks", "kmwikinews"};

        else if (lang.equals("ko"))
            return new String[] {"kowikipedia", "enyugioh", "kouncyclopedia", "enuncyclopedia", "enpolandball", "enrational", "enminecraft", "kowikiquote", "enpokemon", "kominecraft", "kowikisource", "kowiktionary", "kowikibooks", "kowikinews"};

        else if (lang.equals("lt"))
            return new String[] {"ltwikipedia", "enwow", "endarksouls", "entcrf", "ltwikiquote", "ltwiktionary", "ltwikibooks", "ltwikinews"};

        else if (lang.equals("lv"))
            return new String[] {"lvwikipedia", "rumrakopedia", "ruuncyclopedia", "enborderlands", "enwow", "enanimanga", "enheartstone", "enleft4dead", "enlego", "enlolcatbible", "enminecraft", "lvwiktionary", "lvwikibooks", "lvwikinews"};

        else if (lang.equals("mk"))
            return new String[] {"mkwikipedia", "encommons", "enfur", "enlolcatbible", "enmusic", "enscoutwiki", "enwikidoc", "enwikiquote", "esmusic", "eswikisource", "mkwiktionary", "mkwikibooks", "mkwikinews"};

        else if (lang.equals("mr"))
            return new String[] {"mrwikipedia", "mrwiktionary", "mrwikibooks", "mrwikinews"};

        else if (lang.equals("ms"))
            return new String[] {"mswikipedia", "ensuperpower", "ensupernatural", "enwikivoyage", "enfamilyguy", "enmarvel", "iduncyclopedia", "idwikiquote", "enbleach", "encommons", "enwot", "mswiktionary", "mswikibooks", "mswikinews"};

        else if (lang.equals("my"))
            return new String[] {"mywikipedia", "endragonball", "ennaruto", "mywiktionary", "mywikibooks", "mywikinews"};

        else if (lang.equals("nb"))
            return new String[] {"nbwikipedia", "eniceandfire", "enharrypotter", "enrational", "enstarwars", "enborderlands", "endiablo", "endragonsdogma", "enmarvel", "enuncyclopedia", "enwikivoyage", "nbwiktionary", "nbwikibooks", "nbwikinews"};

        else if (lang.equals("ne"))
            return new String[] {"newikipedia", "enwikiquote", "newiktionary", "newikibooks", "newikinews"};

        else if (lang.equals("nl"))
            return new String[] {"nlwikipedia", "nluncyclopedia", "nlwikiquote", "nlwikivoyage", "enpokemon", "eniceandfire", "nlharrypotter", "nlmemoryalpha", "nliceandfire", "nlreligion", "nlstarwars", "nlwiktionary", "nlwikibooks", "nlwikinews"};

        else if (lang.equals("pl"))
            return new String[] {"plwikipedia", "pluncyclopedia", "plwikiquote", "plcreepypasta", "plharrypotter", "plwikivoyage", "plfallout", "enwow", "plgta", "pllotr", "plhistory", "plwiktionary", "plwikibooks", "plwikinews"};

        else if (lang.equals("pt"))
            return new String[] {"ptwikipedia", "ptuncyclopedia", "ptwikiquote", "ptwikisource", "ptwikivoyage", "enmarvel", "ptnaruto", "ptgta", "ptsimpsons", "ptharrypotter", "ptmemoryalpha", "ptwiktionary", "ptwikibooks", "ptwikinews"};

        else if (lang.equals("ro"))
            return new String[] {"rowikipedia", "rowikiquote", "rouncyclopedia", "rowikivoyage", "rowikisource", "engta", "enwikiquote", "enharrypotter", "enuncyclopedia", "rodoctorwho", "rostarwars", "rowiktionary", "rowikibooks", "rowikinews"};

        else if (lang.equals("ru"))
            return new String[] {"ruwikipedia", "rulurkmore", "ruuncyclopedia", "ruwikiquote", "rumrakopedia", "ruwikivoyage", "ruprikolchik", "rufallout", "ruiceandfire", "rulotr", "rugta", "ruwiktionary", "ruwikibooks", "ruwikinews"};

        else if (lang.equals("sk"))
            return new String[] {"skwikipedia", "skwikiquote", "skwikisource", "endragonball", "enhitlerparody", "csmemoryalpha", "cswikiquote", "ennaruto", "enonepiece", "enuncyclopedia", "skwiktionary", "skwikibooks", "skwikinews"};

        else if (lang.equals("sl"))
            return new String[] {"slwikipedia", "enfallout", "enstarwars", "enwikivoyage", "slwikiquote", "slwikisource", "enaliens", "eniceandfire", "enwikiquote", "enxda", "slwiktionary", "slwikibooks", "slwikinews"};

        else if (lang.equals("sq"))
            return new String[] {"sqwikipedia", "ituncyclopedia", "sqwiktionary", "sqwikibooks", "sqwikinews"};

        else if (lang.equals("sr"))
            return new String[] {"srwikipedia", "ensuperpower", "enzombie", "enrational", "srmemoryalpha", "enuncyclopedia", "enhitlerparody", "enminecraft", "ennaruto", "enclashofclans", "enelderscrolls", "srwiktionary", "srwikibooks", "srwikinews"};

        else if (lang.equals("sv"))
            return new String[] {"svwikipedia", "enrational", "eniceandfire", "svuncyclopedia", "svwikiquote", "svwikivoyage", "svfallout", "svwikisource", "enpokemon", "svmemoryalpha", "enstarwars", "svwiktionary", "svwikibooks", "svwikinews"};

        else if (lang.equals("ta"))
            return new String[] {"tawikipedia", "enmortalkombat", "tawiktionary", "tawikibooks", "tawikinews"};

        else if (lang.equals("te"))
            return new String[] {"tewikipedia", "enharrypotter", "enmalazan", "endc", "enlotr", "enmarvel", "enwot", "tewiktionary", "tewikibooks", "tewikinews"};

        else if (lang.equals("th"))
            return new String[] {"thwikipedia", "thuncyclopedia", "thwikiquote", "thwikisource", "engundam", "enpolandball", "enwikiquote", "enuncyclopedia", "enclashofclans", "enfinalfantasy", "enindiegames", "thwiktionary", "thwikibooks", "thwikinews"};

        else if (lang.equals("tl"))
            return new String[] {"tlwikipedia", "enmusic", "tlwiktionary", "tlwikibooks", "tlwikinews"};

        else if (lang.equals("tr"))
            return new String[] {"trwikipedia", "truncyclopedia", "trwikiquote", "triceandfire", "trwikisource", "trgta", "endiablo", "ensuperpower", "engta", "enuncyclopedia", "eneuropauniversalis", "trwiktionary", "trwikibooks", "trwikinews"};

        else if (lang.equals("uk"))
            return new String[] {"ukwikipedia", "rulurkmore", "ukwikivoyage", "ukwikiquote", "ukgta", "engta", "enpokemon", "enterraria", "ukwikisource", "rustarwars", "rudoctorwho", "ukwiktionary", "ukwikibooks", "ukwikinews"};

        else if (lang.equals("ur"))
            return new String[] {"urwikipedia", "urwiktionary", "urwikibooks", "urwikinews"};

        else if (lang.equals("uz"))
            return new String[] {"uzwikipedia", "uzwiktionary", "uzwikibooks", "uzwikinews"};

        else if (lang.equals("vi"))
            return new String[] {"viwikipedia", "visonako", "viwikiquote", "vifinalfantasy", "viwikivoyage", "vidoraemon", "viwikisource", "enyugioh", "enpokemon", "entypemoon", "enswordartonline", "viwiktionary", "viwikibooks", "viwikinews"};

        else if (lang.equals("zh"))
            return new String[] {"zhwikipedia", "zhuncyclopedia", "zhmemoryalpha", "zhwikiquote", "zhiceandfire", "zhwikisource", "zhdoraemon", "zhpokemon", "zhminecraft", "zhdiablo", "enwikivoyage", "zhwiktionary", "zhwikibooks", "zhwikinews"};

        else if (lang.equals("zz"))
            return new String[] {"zzwikipedia", "enuncyclopedia", "aruncyclopedia", "fawikiquote", "enassassinscreed", "eniceandfire", "rulurkmore", "ruwikivoyage", "enaliens", "enbeatles", "encommons", "zzwiktionary", "zzwikibooks", "zzwikinews"};

        // Reached for any non-null code that no branch matched, for example "xx" or an empty
        // string. Returning an array of length zero instead of null lets callers loop over the
        // result or read its length without a null check. Callers that need to tell an unknown
        // code apart from a known one must test for length zero, because no branch returns an
        // empty list.
        return new String[] {};
    }
}
