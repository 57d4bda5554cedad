// Stand-in for the Z9 platform's class: the kinds of per-model device configuration.
package z9.om.dev;

public enum DevModConfigType {
    DOOR_ALLEGION_ENGAGE
}
