// Stand-in replacement of the app's server (not the original): the settings it shares with the
// app, read from src/main/res/values/settings.xml (and the manifest), plus its own few settings.
package stubserver;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Settings {
    public static final String SETTINGS_FILE = "src/main/res/values/settings.xml";
    public static final String MANIFEST_FILE = "src/main/AndroidManifest.xml";

    private final Map<String, String> values = new LinkedHashMap<>();
    public final Path file;
    /** The app's package name, which Play Integrity tokens must name (from the manifest). */
    public final String packageName;

    // The server's own settings (system properties stubserver.*), changeable by tests.
    /** The current app versionCode: an app at this code or newer passes the version check. */
    public int currentVersion = Integer.getInteger("stubserver.currentVersion", 1);
    public long accessTokenSeconds = Long.getLong("stubserver.accessTokenSeconds", 12 * 3600L);
    public long refreshTokenSeconds = Long.getLong("stubserver.refreshTokenSeconds", 30 * 24 * 3600L);
    public long smsCodeSeconds = Long.getLong("stubserver.smsCodeSeconds", 300L);
    public long integritySeconds = Long.getLong("stubserver.integritySeconds", 24 * 3600L);
    /** How far a Play Integrity / App Check token's timestamp may be from now. */
    public long integrityWindowMillis = 10 * 60 * 1000L;

    private Settings(Path file) throws Exception {
        this.file = file;
        NodeList strings = parse(file).getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            values.put(e.getAttribute("name"), e.getTextContent().trim());
        }
        // settings.xml sits in <root>/src/main/res/values; the manifest in <root>/src/main
        Path manifest = file.toAbsolutePath().getParent().getParent().getParent().resolve("AndroidManifest.xml");
        String pkg = System.getProperty("stubserver.packageName");
        if (pkg == null && Files.exists(manifest)) {
            pkg = parse(manifest).getDocumentElement().getAttribute("package");
        }
        this.packageName = pkg == null || pkg.isEmpty() ? "com.renratix.mobilecounter.android.app" : pkg;
    }

    /** Reads the given settings.xml, or the project's (-Dstubserver.settings overrides) when null. */
    public static Settings load(Path file) throws Exception {
        if (file == null) {
            String override = System.getProperty("stubserver.settings");
            file = override != null ? Paths.get(override) : find(SETTINGS_FILE);
        }
        return new Settings(file);
    }

    /** The file at this project-relative path, looked up from the working directory upwards. */
    public static Path find(String relative) {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.exists(dir.resolve(relative))) {
                return dir.resolve(relative);
            }
        }
        throw new IllegalStateException(relative + " not found from " + Paths.get("").toAbsolutePath());
    }

    private static Document parse(Path p) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(p.toFile());
    }

    public String get(String name) {
        String v = values.get(name);
        if (v == null) {
            throw new IllegalStateException("settings.xml has no string " + name);
        }
        return v;
    }

    /** The port of host_url, where the app sends its calls. */
    public int port() {
        int port = URI.create(get("host_url")).getPort();
        return port > 0 ? port : 80;
    }

    public String clientId() {
        return get("requestbody_cId");
    }

    public String clientSecret() {
        return get("requestbody_cSecret");
    }
}
