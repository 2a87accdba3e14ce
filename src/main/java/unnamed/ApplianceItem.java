/*
 * The id, home and icon are fixed once built, while the device, name, state text, connection text
 * and on flag have setters, so a card can be refreshed in place without being rebuilt. Nothing
 * here talks to the device; every setter only changes the stored value.
 */
package unnamed;

import com.google.home.HomeDevice;
import com.google.home.Structure;

/**
 * One device card of the smart-home screen: the device, its home, and the texts and switch state
 * shown on the card.
 */
public class ApplianceItem {

    /**
     * Has no setter, so a card keeps its identity across updates.
     */
    private String id;
    private HomeDevice device;
    private Structure home;
    private String name;
    private String state;
    private String connectionStatus;
    /**
     * Switch position shown on the card.
     */
    private boolean on;
    private int iconRes;

    public ApplianceItem(String id, HomeDevice device, Structure home, String name, String state,
                         String connectionStatus, boolean on, int iconRes) {
        this.id = id;
        this.device = device;
        this.home = home;
        this.name = name;
        this.state = state;
        this.connectionStatus = connectionStatus;
        this.on = on;
        this.iconRes = iconRes;
    }

    public String getId() {
        return id;
    }

    public HomeDevice getDevice() {
        return device;
    }

    /**
     * Lets a card take a newer device object while its id and home stay the same.
     */
    public void setDevice(HomeDevice device) {
        this.device = device;
    }

    public Structure getHome() {
        return home;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Changes only the stored flag; turning the real device on or off happens elsewhere.
     */
    public void setOn(boolean on) {
        this.on = on;
    }

    public int getIconRes() {
        return iconRes;
    }
}
