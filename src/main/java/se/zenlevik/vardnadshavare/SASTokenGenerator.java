/*
 * Builds a Shared Access Signature header for Azure resources. The URL-encoded resource URI and an
 * expiry in Unix seconds are signed with HMAC-SHA256, and the Base64 signature is URL-encoded into
 * the token.
 */
package se.zenlevik.vardnadshavare;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SASTokenGenerator {

    public  String GetSASToken(String resourceUri, String keyName, String key) {
        long epoch = System.currentTimeMillis()/1000L;
        // Expiry is now plus 604800 seconds (7 × 24 × 60 × 60); a clock reading of 1000 s gives
        // se=605800.
        String expiry = Long.toString(epoch + 7*24*60*60); // Token to last one week

        // Returned as null if UTF-8 encoding fails.
        String sasToken = null;
        try {
            String stringToSign = URLEncoder.encode(resourceUri, "UTF-8") + "\n" + expiry;
            String signature = getHMAC256(key, stringToSign);
            sasToken = "SharedAccessSignature sr=" + URLEncoder.encode(resourceUri, "UTF-8") + "&sig="
                    + URLEncoder.encode(signature, "UTF-8") + "&se=" + expiry + "&skn=" + keyName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sasToken;
    }

    public static String getHMAC256(String key, String input) {
        Mac sha256_HMAC = null;
        String hash = null;
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            // Both branches emit standard Base64 on one line, since the basic encoder adds no line
            // breaks and NO_WRAP suppresses them, so the signature is the same on every API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Base64.Encoder encoder = Base64.getEncoder();
                hash = new String(encoder.encode(sha256_HMAC.doFinal(input.getBytes("UTF-8"))));} else {
                // java.util.Base64 is not available before API 26
                hash = android.util.Base64.encodeToString(sha256_HMAC.doFinal(input.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
            }

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Null when any of the caught exceptions occurs.
        return hash;
    }
}
