/*
 * Abstract access settings. DEFAULT is disabled and not required, with an empty password and
 * read-and-write mode; its retention and encryption are not set here.
 */
package unnamed;

public abstract class AccessConfig {
    public abstract boolean isEnabled();

    public abstract boolean isRequired();

    public abstract String getPassword();

    public abstract AccessMode getAccessMode();

    public abstract Retention getRetention();

    public abstract Encryption getEncryption();

    public static final AccessConfig DEFAULT = new AccessConfigBuilder()
            .setPassword("")
            .setEnabled(false)
            .setRequired(false)
            .setAccessMode(AccessMode.READ_AND_WRITE)
            .build();
}
