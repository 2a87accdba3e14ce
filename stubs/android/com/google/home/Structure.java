// Stand-in for a Google Home APIs structure (a home with its devices; not served). The stand-in
// client never returns one.
package com.google.home;

public class Structure {

    private final String id;
    private final String name;

    public Structure(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
