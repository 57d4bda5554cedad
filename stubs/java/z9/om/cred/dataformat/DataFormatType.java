// Stand-in for the Z9 platform's class: the kinds of credential data format.
package z9.om.cred.dataformat;

public enum DataFormatType {
    BINARY
}
