// A stand-in for the scanner SDK (a device): a configuration-update event.
package com.zebra.barcode.sdk.sms;

/**
 * A configuration update reported by a scanner. The plug-in reads nothing from it.
 */
public class ConfigurationUpdateEvent {
}
