// Stand-in for the Z9 platform's class: the aspects of a device that each carry a state (PRIMARY: the device as a whole).
package z9.om.dev.state;

public enum DevAspect {
    PRIMARY, BATTERY_LEVEL, CRED_READER, CRED_READER_SOFTWARE_VERSION, EXTERNAL_0, EXTERNAL_1, EXTERNAL_2,
    EXTERNAL_3, EXTERNAL_4, LAST_COMM, MAC_ADDRESS, SECONDARY_TAMPER, TERTIARY_TAMPER, SERIAL_NUMBER, SOFTWARE_VERSION
}
