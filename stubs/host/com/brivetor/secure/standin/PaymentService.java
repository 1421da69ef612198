// Stand-in for the secure app's PaymentService (com.brivetor.secure/.PaymentService): payment files recorded in SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.put;

import com.brivetor.secure.IPaymentService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Each call records its input. Verifying succeeds only for the bytes writeSignedFileToStorage stored
 * (or a file that holds them), installing only for a file that exists; else the answer is "failure".
 * The secure whitelist mode is what a test puts under "SecureWhiteListMode"; enabling records there
 * the value the device reports when it is on.
 */
public class PaymentService extends IPaymentService.Stub {
    /** The mode's value while on, the one EloPayFileLoaderManager reads as "TRUE". */
    private static final String ON = "7b53668a256fba916455a5798228e111";

    @Override public String writeSignedFileToStorage(byte[] bytes) { put("SignedFile", bytes); return "success"; }
    @Override public String verifyFileSignature(String filePath, String signature) { put("verifyFileSignature", filePath); return signed(read(filePath)); }
    @Override public String verifyFileSignatureByBytes(byte[] bytes) { put("verifyFileSignatureByBytes", bytes); return signed(bytes); }
    @Override public String enableSecureWhiteListMode() { put("SecureWhiteListMode", ON); return "success"; }
    @Override public String getSecureWhiteListMode() { return get("SecureWhiteListMode", ""); }
    @Override public String installEAPFile(String path) { put("EAPFile", path); return answer(path != null && new File(path).isFile()); }

    private static String signed(byte[] bytes) { return answer(bytes != null && Arrays.equals(bytes, (byte[]) get("SignedFile", null))); }

    private static byte[] read(String path) {
        try { return Files.readAllBytes(new File(path).toPath()); } catch (Exception e) { return null; }
    }

    private static String answer(boolean ok) { return ok ? "success" : "failure"; }
}
