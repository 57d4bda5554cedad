// Stand-in for the Z9 platform's class: the parameters of a door-mode dev action (the drivers here take them and read none).
package z9.om.dev.actions;

public class DoorModeDevActionParams {
}
