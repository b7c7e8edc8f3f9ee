package Test;

import com.rallenex.Moonlight.Core.DigitalSignatureHelper;

public class sigver {

	public static void main(String[] args) {

		DigitalSignatureHelper digitalSignatureHelper = new DigitalSignatureHelper();
		digitalSignatureHelper.setSignAsBase64(true);
		// JCA algorithm names are case-insensitive, so "Sha1WithRsa" matches SHA1withRSA.
		digitalSignatureHelper.setEncryptionAlgorithm("Sha1WithRsa");

		String keyData = "MIICUTCCAboCCQCsY96t7cVVBTANBgkqhkiG9w0BAQUFADBtMQswCQYDVQQGEwJV\n" + "RzETMBEGA1UECAwKU29tZS1TdGF0ZTEhMB8GA1UECgwYSW50ZXJuZXQgV2lkZ2l0\n" + "cyBQdHkgTHRkMRIwEAYDVQQLDAl0ZXN0LnRlc3QxEjAQBgNVBAMMCXRlc3QudGVz\n"
				+ "dDAeFw0xODAxMjMxMzE3MDNaFw0xOTAxMjMxMzE3MDNaMG0xCzAJBgNVBAYTAlVH\n" + "MRMwEQYDVQQIDApTb21lLVN0YXRlMSEwHwYDVQQKDBhJbnRlcm5ldCBXaWRnaXRz\n"
				+ "IFB0eSBMdGQxEjAQBgNVBAsMCXRlc3QudGVzdDESMBAGA1UEAwwJdGVzdC50ZXN0\n" + "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCvXZKCc8juuIsiTwHlWDlSynCm\n"
				+ "TPmTcyvnhs9qpCoYHubwl9F4Ge8lUDonvrIMg5MUA3dbIeWcpvAoEaYF7/VqmjoY\n" + "ZemAEcugCxIqvZwRq9p9Z6DH+FKoS8MMXdLpiZnc5R9VgAUH9FZ4ugxCZagDeHTO\n"
				+ "x8fdH9/qWCYZbEcbIwIDAQABMA0GCSqGSIb3DQEBBQUAA4GBAIcn4Fw/vvFnZGBB\n" + "9ALmdk3NyFinMmJpodlmB9rmQAxzHYimGPoa2PpIn6ebgSIPGcIkozXFFojUnELG\n"
				+ "bnL9SPFN2ZXIc7mwouzUzfaC29oPXGZgLuvZ0RV4jDPxrX3q8yaLlUrgaH3CyN5J\n" + "xCX7ScJaePMnPjm74T++ufkuoobX";

		String data = "tola";

		String signature = "U5RTHvO9lzfX\u002B4poemat7rDwESJqZxjeGXCR8rkOYeI/3ZFQPL1gKNwTw61UD7K0\n" + "Z3wdL3o1poE3f4VB8/fIYC\u002BnyE9pqBYZfndvHzTIKcceF1HGdeJZToNqo9ypJhZn\n"
				+ "k85AuuzC14LDKRO/BYUt9ejPtAM6IHE3a0qeHMEfP7Q=\n";

		// The key, data and signature are passed unchanged, and the boolean result is printed.
		boolean tola = digitalSignatureHelper.VerifySignature(keyData, data, signature);

		System.out.print(tola);
	}
}
