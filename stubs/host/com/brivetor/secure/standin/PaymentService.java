// Stand-in for the secure app's PaymentService (com.brivetor.secure/.PaymentService): payment files recorded in SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.put;

import com.brivetor.secure.IPaymentService;

/**
 * Each call records its input and answers "success". The secure whitelist mode is what a test puts
 * under "SecureWhiteListMode"; enabling records there the value the device reports when it is on.
 */
public class PaymentService extends IPaymentService.Stub {
    /** The mode's value while on, the one EloPayFileLoaderManager reads as "TRUE". */
    private static final String ON = "7b53668a256fba916455a5798228e111";

    @Override public String writeSignedFileToStorage(byte[] bytes) { put("SignedFile", bytes); return "success"; }
    @Override public String verifyFileSignature(String filePath, String signature) { put("verifyFileSignature", filePath); return "success"; }
    @Override public String verifyFileSignatureByBytes(byte[] bytes) { put("verifyFileSignatureByBytes", bytes); return "success"; }
    @Override public String enableSecureWhiteListMode() { put("SecureWhiteListMode", ON); return "success"; }
    @Override public String getSecureWhiteListMode() { return get("SecureWhiteListMode", ""); }
    @Override public String installEAPFile(String path) { put("EAPFile", path); return "success"; }
}
