// Stand-in for the Z9 platform's class: the parameters of a momentary-unlock dev action (none are read here).
package z9.om.dev.actions;

public class DoorMomentaryUnlockDevActionParams {
}
