package com.rallenex.Moonlight.Core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Verifies a signature of some text against the public key of an X.509 certificate given as
 * Base64 DER text (PEM body, with or without its header lines).
 */
public class DigitalSignatureHelper {

    private String encryptionAlgorithm = "SHA1withRSA";
    private boolean signAsBase64;

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * When true the signature is Base64 text; otherwise its characters are the signature bytes.
     */
    public void setSignAsBase64(boolean signAsBase64) {
        this.signAsBase64 = signAsBase64;
    }

    /**
     * @return true when the signature matches the data; false when it does not, or when the
     * certificate or signature can't be read
     */
    public boolean VerifySignature(String certData, String dataSigned, String signatureToVerify) {
        try {
            String body = certData.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            Certificate cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body)));
            Signature signature = Signature.getInstance(encryptionAlgorithm);
            signature.initVerify(cert.getPublicKey());
            signature.update(dataSigned.getBytes(StandardCharsets.UTF_8));
            byte[] sig = signAsBase64
                    ? Base64.getDecoder().decode(signatureToVerify.replaceAll("\\s", ""))
                    : signatureToVerify.getBytes(StandardCharsets.ISO_8859_1);
            return signature.verify(sig);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }
}
