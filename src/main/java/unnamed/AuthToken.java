/*
 * Holds a server-issued token and its ttl, both non-null. Instances are built directly or by
 * parsing a JSON response.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthToken {
   public String token;
   public String ttl;

   public AuthToken(String token, String ttl) {
      Preconditions.checkNotNull(token);
      Preconditions.checkNotNull(ttl);
      this.token = token;
      this.ttl = ttl;
   }

   public String getTtl() {
      return ttl;
   }

   public String getToken() {
      return token;
   }

   /**
    * Malformed JSON throws JSONException. A missing or empty token or ttl yields null after
    * emptyToNull, and this throws ServerResponseException instead of building a token.
    */
   public static AuthToken parse(String json) throws JSONException, ServerResponseException {
      JSONObject obj = new JSONObject(json);
      String token = StringUtils.emptyToNull(obj.optString("token"));
      String ttl = StringUtils.emptyToNull(obj.optString("ttl"));
      if (token != null && ttl != null) {
         return new AuthToken(token, ttl);
      } else {
         throw new ServerResponseException("Unexpected server response.");
      }
   }

}
