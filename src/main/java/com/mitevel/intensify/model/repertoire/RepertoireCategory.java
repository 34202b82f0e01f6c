/*
 * Gson model holding one category name of a repertoire title.
 */
package com.mitevel.intensify.model.repertoire;

public class RepertoireCategory {
    private String category_name;

    public String getCategory_name() { return category_name; }
}
