// Stand-in for the Z9 platform's class: special credential lifecycles (null for an ordinary credential).
package z9.om.cred;

public enum CredLifecycle {
    COMMAND, COMMAND_CODE
}
