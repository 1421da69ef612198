/*
 * Maps each named device build to a fixed label string, set once by the constructor and readable
 * through the public label field or getLabel.
 */
package com.cybetra.sdk.otaManager;

// Enum labelling Android versions for better readability
public enum AndroidVersion {
    /**
     * In each GMS and AOSP pair the labels differ only by an added _aosp, and android-12 or
     * android-14 ends the versioned ones.
     */
    ANDROID_Q1_GMS_PERF("i4_in15_std_android-12"),
    ANDROID_Q1_AOSP_PERF("i4_in15_std_aosp_android-12"),
    ANDROID_Q1_GMS_VAL("i4_in15_value_android-12"),
    ANDROID_Q1_AOSP_VAL("i4_in15_value_aosp_android-12"),
    ANDROID_4_2_GMS_PERF("i4_in15_std_android-14"),
    ANDROID_4_2_AOSP_PERF("i4_in15_std_aosp_android-14"),
    ANDROID_4_2_GMS_VAL("i4_in15_value_android-14"),
    ANDROID_4_2_AOSP_VAL("i4_in15_value_aosp_android-14"),
    ANDROID_Q_GMS_PERF("i4_in15_std"),
    ANDROID_Q_AOSP_PERF("i4_in15_std_aosp"),
    ANDROID_Q_GMS_VAL("i4_in15_value"),
    ANDROID_Q_AOSP_VAL("i4_in15_value_aosp"),
    ANDROID_7_INCH_PAY("Elo_Pay_7in"),
    ANDROID_M100("m100_no-bcr_wifi"),
    ANDROID_14_7_INCH_PAY("Elo_Pay_7in_android-14"),
    ANDROID_14_M100("m100_no-bcr_wifi_android-14"),

    ANDROID_U1_5_RIGEL("i5_in15_std"),

    ANDROID_U1_5_ULC_VAL("i5_in15_val");

    /**
     * Being public and final, label gives the same string as getLabel.
     */
    public final String label;

    AndroidVersion(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
