// Stand-in for the Z9 platform's class: what a DbChange did to its object.
package z9.db;

public enum DbChangeOp {
    INSERT, UPDATE, DELETE
}
