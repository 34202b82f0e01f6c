/*
 * Gson model of one repertoire title: scalar details kept as strings, plus nested lists of event
 * groups, categories and per-language texts. getRepertoireLang picks one entry from the language
 * list.
 */
package com.mitevel.intensify.model.repertoire;

import java.util.List;

public class Repertoire {
    /**
     * The id is text here, unlike the int ids of the other models.
     */
    private String repertoire_id;
    private String picture_2;
    private String content_rating;
    private String author;
    private String performers;
    private String duration;
    private String website_url;
    private String trailer_url;
    /**
     * Each of these lists stays null when its key is absent from the reply; only getRepertoireLang
     * guards against that.
     */
    private List<EventGroup> eventGroup;
    private List<RepertoireCategory> repertoire_category_collection;
    private List<RepertoireLang> repertoire_lang_collection;

    public String getRepertoire_id() { return repertoire_id; }
    public String getPicture_2() { return picture_2; }
    public String getContent_rating() { return content_rating; }
    public String getAuthor() { return author; }
    public String getPerformers() { return performers; }
    public String getDuration() { return duration; }
    public String getWebsite_url() { return website_url; }
    public String getTrailer_url() { return trailer_url; }
    public List<EventGroup> getEventGroup() { return eventGroup; }
    public List<RepertoireCategory> getRepertoire_category_collection() { return repertoire_category_collection; }
    public List<RepertoireLang> getRepertoire_lang_collection() { return repertoire_lang_collection; }

    /** The texts in the given language, else the first ones there are. */
    public RepertoireLang getRepertoireLang(String lang) {
        // No texts at all gives null, so callers must check the result before reading a title or
        // description.
        if (repertoire_lang_collection == null || repertoire_lang_collection.isEmpty()) return null;
        // Walks the list in order and returns the first match, so when codes are duplicated the
        // earlier entry wins.
        for (RepertoireLang repertoireLang : repertoire_lang_collection) {
            // The match ignores case, so "EN" matches "en". lang must be non-null whenever the
            // list has entries, and an entry with a null code never matches. For example, a list
            // [de, en] asked for "fr" falls through and returns de.
            if (lang.equalsIgnoreCase(repertoireLang.getLanguage_code())) return repertoireLang;
        }
        return repertoire_lang_collection.get(0);
    }
}
