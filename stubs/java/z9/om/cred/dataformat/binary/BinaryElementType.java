// Stand-in for the Z9 platform's class: the kinds of element of a binary format.
package z9.om.cred.dataformat.binary;

public enum BinaryElementType {
    FIELD
}
