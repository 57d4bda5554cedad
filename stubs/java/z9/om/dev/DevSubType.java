// Stand-in for the Z9 platform's class: the finer kinds of device within a type (none that ENGAGE uses).
package z9.om.dev;

public enum DevSubType {
}
