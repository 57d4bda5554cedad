// Stand-in for the Z9 platform's class: the kinds of data layout.
package z9.om.cred.datalayout;

public enum DataLayoutType {
    BASIC
}
