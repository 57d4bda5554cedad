// Stand-in for the Z9 platform's class: a device, or the record of one in an event.
package z9.om.dev;

public interface DevOrEvtDevRef {
    Integer getUnid();
    String getName();
    DevType getDevType();
    DevMod getDevMod();
}
