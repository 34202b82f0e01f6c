/*
 * Holds one language's texts for a repertoire title; getRepertoireLang matches language_code
 * without regard to case.
 */
package com.mitevel.intensify.model.repertoire;

public class RepertoireLang {
    private String language_code;
    private String event_title;
    private String description;

    public String getLanguage_code() { return language_code; }
    public String getEvent_title() { return event_title; }
    public String getDescription() { return description; }
}
