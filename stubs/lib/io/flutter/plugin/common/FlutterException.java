// Stands in for the Flutter embedding: an error envelope read by StandardMethodCodec.decodeEnvelope.
package io.flutter.plugin.common;

/** The code, message and details of an error reply. */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
