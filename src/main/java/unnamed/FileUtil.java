package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Guards a download path built from a server-given file name.
 */
public class FileUtil {

    /**
     * Rejects a path with a ".." segment, so a file name cannot leave the folder it was joined to.
     */
    public static String getSafePath(String path) throws IOException {
        // Both slash kinds split segments, so "a\..\b" is rejected too; names like "..x" pass, as
        // only whole segments compare.
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw new IOException("Invalid file path: " + path);
            }
        }
        return new File(path).getPath();
    }
}
