// Stand-in for the Z9 platform's class: when a door's strike relocks.
package z9.om.dev.types;

public enum DoorStrikeReleaseMode {
    ON_CLOSE
}
