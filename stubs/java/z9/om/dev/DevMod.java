// Stand-in for the Z9 platform's class: device models, each with its device type, platform and the model family it belongs to.
package z9.om.dev;

public enum DevMod {
    IO_CONTROLLER_ALLEGION_ENGAGE_GWE(DevType.IO_CONTROLLER, null),
    IO_CONTROLLER_ALLEGION_ENGAGE_GWE2(DevType.IO_CONTROLLER, null),
    IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION(DevType.IO_CONTROLLER, null),
    IO_CONTROLLER_Z9_SPCORE_ALLEGION(DevType.IO_CONTROLLER, null, DevPlatform.Z9_SPCORE),
    DOOR_ALLEGION_ENGAGE(DevType.DOOR, null),
    DOOR_ALLEGION_ENGAGE_NDE(DevType.DOOR, DOOR_ALLEGION_ENGAGE),
    DOOR_ALLEGION_ENGAGE_NDE_NDE(DevType.DOOR, DOOR_ALLEGION_ENGAGE_NDE),
    DOOR_ALLEGION_ENGAGE_NDE_NDEB(DevType.DOOR, DOOR_ALLEGION_ENGAGE_NDE),
    DOOR_ALLEGION_ENGAGE_LE(DevType.DOOR, DOOR_ALLEGION_ENGAGE),
    DOOR_ALLEGION_ENGAGE_LE_LEMS(DevType.DOOR, DOOR_ALLEGION_ENGAGE_LE),
    DOOR_ALLEGION_ENGAGE_LE_LEMB(DevType.DOOR, DOOR_ALLEGION_ENGAGE_LE),
    DOOR_ALLEGION_ENGAGE_LE_LEMD(DevType.DOOR, DOOR_ALLEGION_ENGAGE_LE),
    DOOR_ALLEGION_ENGAGE_LE_LEBMS(DevType.DOOR, DOOR_ALLEGION_ENGAGE_LE),
    DOOR_ALLEGION_ENGAGE_LE_LEBMB(DevType.DOOR, DOOR_ALLEGION_ENGAGE_LE),
    DOOR_ALLEGION_ENGAGE_LE_LEBMD(DevType.DOOR, DOOR_ALLEGION_ENGAGE_LE),
    DOOR_ALLEGION_ENGAGE_CTE(DevType.DOOR, DOOR_ALLEGION_ENGAGE),
    DOOR_ALLEGION_ENGAGE_RMRU(DevType.DOOR, DOOR_ALLEGION_ENGAGE),
    DOOR_ALLEGION_ENGAGE_RC(DevType.DOOR, DOOR_ALLEGION_ENGAGE),
    DOOR_ALLEGION_ENGAGE_RC11(DevType.DOOR, DOOR_ALLEGION_ENGAGE_RC),
    DOOR_ALLEGION_ENGAGE_RC15(DevType.DOOR, DOOR_ALLEGION_ENGAGE_RC),
    DOOR_ALLEGION_ENGAGE_RCK15(DevType.DOOR, DOOR_ALLEGION_ENGAGE_RC),
    DOOR_ALLEGION_ENGAGE_CONTROL(DevType.DOOR, DOOR_ALLEGION_ENGAGE),
    DOOR_ALLEGION_ENGAGE_CONTROL_FE410(DevType.DOOR, DOOR_ALLEGION_ENGAGE_CONTROL),
    DOOR_ALLEGION_ENGAGE_CONTROL_FE410B(DevType.DOOR, DOOR_ALLEGION_ENGAGE_CONTROL),
    DOOR_ALLEGION_ENGAGE_CONTROL_FE410BM(DevType.DOOR, DOOR_ALLEGION_ENGAGE_CONTROL);

    private final DevType devType;
    private final DevMod parentDevMod;
    private final DevPlatform platform;

    DevMod(DevType devType, DevMod parentDevMod) {
        this(devType, parentDevMod, DevPlatform.ALLEGION_ENGAGE);
    }

    DevMod(DevType devType, DevMod parentDevMod, DevPlatform platform) {
        this.devType = devType;
        this.parentDevMod = parentDevMod;
        this.platform = platform;
    }

    public DevType getDevType() {
        return devType;
    }

    /** the model family this model belongs to, or null for a family's root */
    public DevMod getParentDevMod() {
        return parentDevMod;
    }

    public DevPlatform getPlatform() {
        return platform;
    }
}
