/*
 * One offered language: the code that LocaleManager turns into a Locale and the name that the
 * picker lists.
 */
package com.mitevel.intensify.model.appParameters;

public class Language {
    private String language_code;
    private String language_name;

    public String getLanguage_code() { return language_code; }
    public String getLanguage_name() { return language_name; }
}
