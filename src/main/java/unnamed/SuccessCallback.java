package unnamed;

import java.util.Map;

/**
 * Callback of GlobalVariable.verifyIntegrity: gets the server's response on every path.
 */
public interface SuccessCallback {

    /**
     * Raw Map, so its values are untyped and each reader casts what it takes out.
     */
    void onSuccess(Map response);

}
