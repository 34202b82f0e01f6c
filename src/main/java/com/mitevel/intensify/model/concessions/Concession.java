/*
 * A named group of ConcessionItem entries, as listed in a ConcessionsResponse.
 */
package com.mitevel.intensify.model.concessions;

import java.util.List;

public class Concession {
    private String name;
    private List<ConcessionItem> items;

    public String getName() { return name; }
    public List<ConcessionItem> getItems() { return items; }
}
