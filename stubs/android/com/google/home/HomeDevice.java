// Stand-in for a Google Home APIs device (not served): id, display name and device type name only.
// The stand-in client never returns one.
package com.google.home;

public class HomeDevice {

    private final String id;
    private final String name;
    private final String typeName;

    public HomeDevice(String id, String name, String typeName) {
        this.id = id;
        this.name = name;
        this.typeName = typeName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The device type, e.g. "OnOffLightDevice" or "FanDevice".
     */
    public String getTypeName() {
        return typeName;
    }
}
