// Stand-in for the Z9 platform's class: a dev action that cannot reach its door because the door is offline.
package z9.drivers;

public class DoorOfflineException extends Exception {
    public DoorOfflineException() {
        super("Door offline");
    }

    public DoorOfflineException(String message) {
        super(message);
    }
}
