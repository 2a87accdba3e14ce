package unnamed;

import com.renratix.mobilecounter.android.security.VerificationUtil;

/**
 * Hashes IDs and accounts: upper-case hex SHA-256 (the v2 code calls the same
 * VerificationUtil.doSha256UpperCase at the same places).
 */
public class IdHasher {

    public String salt;

    public IdHasher(String salt) {
        this.salt = salt;
    }

    /**
     * The result depends only on value; the salt field is not read here.
     */
    public static String hash(String value) {
        return VerificationUtil.doSha256UpperCase(value);
    }
}
