package com.ixvetro.dropometer.bluetooth;

/**
 * GATT UUIDs of the injector's serial link. The injector's own UUIDs are settings the device
 * must match (system properties injector.service.uuid, injector.tx.uuid, injector.rx.uuid); the
 * defaults are placeholders.
 */
public class GattAttributes {
    /** Serial service of the injector. */
    public static final String SOFT_SERIAL_SERVICE =
            System.getProperty("injector.service.uuid", "00000000-0000-0000-0000-000000000001");
    /** Characteristic the app writes to. */
    public static final String MD_TX =
            System.getProperty("injector.tx.uuid", "00000000-0000-0000-0000-000000000002");
    /** Characteristic the injector notifies on. */
    public static final String MD_RX =
            System.getProperty("injector.rx.uuid", "00000000-0000-0000-0000-000000000003");
    /** Standard client characteristic configuration descriptor (turns notifications on/off). */
    public static final String MD_RX_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
}
