// A stand-in for the scanner SDK (a device): the SDK's constants.
package com.zebra.scannercontrol;

/**
 * The SDK's enums: operational modes, results, event flags, command opcodes, connection types and
 * firmware-update event types.
 */
public class DCSSDKDefs {

    /** How the SDK talks to scanners; DISABLED switches the SDK off (no events). */
    public enum DCSSDK_MODE {
        DCSSDK_OPMODE_SNAPI, DCSSDK_OPMODE_USB_CDC, DCSSDK_OPMODE_BT_NORMAL, DCSSDK_OPMODE_BT_LE, DCSSDK_OPMODE_DISABLED
    }

    /** Result of an SDK call. */
    public enum DCSSDK_RESULT {
        DCSSDK_RESULT_SUCCESS, DCSSDK_RESULT_FAILURE, DCSSDK_RESULT_SCANNER_NOT_AVAILABLE, DCSSDK_RESULT_SCANNER_NOT_ACTIVE,
        DCSSDK_RESULT_INVALID_PARAMS, DCSSDK_RESULT_RESPONSE_TIMEOUT, DCSSDK_RESULT_OPCODE_NOT_SUPPORTED,
        DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE, DCSSDK_RESULT_FIRMWARE_UPDATE_IN_PROGRESS, DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED,
        DCSSDK_RESULT_SCALE_NOT_PRESENT, DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOW_BATTERY,
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_COMMANDS_OUT_OF_SYNC, DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_OVERLAPPING_ADDRESS,
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR, DCSSDK_RESULT_INVALID_CONFIG_FILE,
        DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE, DCSSDK_RESULT_BLUETOOTH_ADAPTER_DISABLED
    }

    /** Event flags; their values are OR-ed into the mask given to dcssdkSubsribeForEvents. */
    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_SCANNER_APPEARANCE(1), DCSSDK_EVENT_SCANNER_DISAPPEARANCE(1 << 1),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(1 << 2), DCSSDK_EVENT_SESSION_TERMINATION(1 << 3), DCSSDK_EVENT_BARCODE(1 << 4),
        DCSSDK_EVENT_IMAGE(1 << 5), DCSSDK_EVENT_VIDEO(1 << 6), DCSSDK_EVENT_BINARY_DATA(1 << 7);

        /** The flag's bit. */
        public final int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }

    /** Opcodes of the XML commands; the RSM ones read and write a scanner's attributes. */
    public enum DCSSDK_COMMAND_OPCODE {
        DCSSDK_RSM_ATTR_GETALL(1), DCSSDK_RSM_ATTR_GET(2), DCSSDK_RSM_ATTR_SET(3), DCSSDK_RSM_ATTR_STORE(4);

        /** The opcode's number. */
        public final int value;

        DCSSDK_COMMAND_OPCODE(int value) {
            this.value = value;
        }
    }

    /** How a scanner is connected. */
    public enum DCSSDK_CONN_TYPES {
        DCSSDK_CONNTYPE_USB_SNAPI, DCSSDK_CONNTYPE_USB_CDC, DCSSDK_CONNTYPE_BT_NORMAL, DCSSDK_CONNTYPE_BT_LE
    }

    /** Stage of a firmware update that a FirmwareUpdateEvent reports. */
    public enum DCSSDK_FU_EVENT_TYPE {
        SESSION_START, PROGRESS, SESSION_END, ERROR
    }
}
