/*
 * Builds an RSA public key from Base64 text: the text is decoded to bytes, wrapped as an X.509
 * spec and parsed by the platform's RSA KeyFactory.
 */
package org.torvorix.crypto;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.torvorix.encoding.Base64;

public class RSAHelper {

    /**
     * Builds an RSA public key from its Base64-encoded X.509 (SubjectPublicKeyInfo) form.
     */
    public static PublicKey getPublicKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Text that is not Base64 fails here with IllegalArgumentException. Well-formed Base64
        // that is not a key fails later, at generatePublic, with InvalidKeySpecException.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(key));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }
}
