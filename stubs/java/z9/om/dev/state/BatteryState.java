// Stand-in for the Z9 platform's class: a battery's state.
package z9.om.dev.state;

public enum BatteryState {
    BATTERY_OK, BATTERY_LOW, BATTERY_CRITICAL
}
