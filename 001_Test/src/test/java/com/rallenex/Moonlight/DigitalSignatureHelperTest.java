/*
 * Makes a real RSA key pair and certificate with the JDK's keytool and signs a short text with
 * SHA1withRSA. It then checks that DigitalSignatureHelper and Utils.verifySignature accept the
 * signature only for the signed text and a matching certificate. The signature and the certificate
 * are both passed as MIME Base64 text.
 */
package com.rallenex.Moonlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.DigitalSignatureHelper;
import com.rallenex.Moonlight.Core.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class DigitalSignatureHelperTest {

    @Test
    void verifiesASignatureMadeWithTheCertificatesKey() throws Exception {
        File dir = Files.createTempDirectory("sig").toFile();
        File store = new File(dir, "k.p12");
        // keytool writes a PKCS12 store holding a 2048-bit RSA pair, valid for two days, into a
        // fresh temporary directory; inheritIO sends its output to the test log, and any exit code
        // other than 0 fails the test.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "t", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret1".toCharArray());
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign((PrivateKey) ks.getKey("t", "secret1".toCharArray()));
        signer.update("tola".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getMimeEncoder().encodeToString(signer.sign());
        // The certificate is sent in its DER encoding, Base64 encoded the same way as the
        // signature.
        String cert = Base64.getMimeEncoder().encodeToString(ks.getCertificate("t").getEncoded());

        DigitalSignatureHelper helper = new DigitalSignatureHelper();
        helper.setSignAsBase64(true);
        // The algorithm name is given in a different letter case from the one used to sign, and
        // verification must still succeed.
        helper.setEncryptionAlgorithm("Sha1WithRsa");
        assertTrue(helper.VerifySignature(cert, "tola", signature));
        assertFalse(helper.VerifySignature(cert, "tolb", signature));
        // Text that is not a certificate yields false, not an exception.
        assertFalse(helper.VerifySignature("not a certificate", "tola", signature));

        // Utils reports a match as code 0 and a mismatch as code 10.
        assertEquals(0, new Utils().verifySignature(cert, "tola", signature).getReturnCode());
        assertEquals(10, new Utils().verifySignature(cert, "other", signature).getReturnCode());
    }
}
