/*
 * Describes what the Allegion Engage device platform supports: controller and door device types,
 * four device actions, credential reader settings, the events and event sub codes it may report,
 * door modes, command credential policy templates and the device creation templates. Video and
 * software update file validation are not supported, so their shared "none" constants are passed.
 * Everything is built once, when the class is initialized, into one shared DevPlatformInfo that
 * getInstance returns on every call. The event sets are declared above that object because static
 * fields are set up in the order they are written.
 */
package z9.platform;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

import z9.brand.z9security.DevCreationTemplateData_ALLEGION_ENGAGE;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;
import z9.om.policy.PolicyTemplateType;

/**
 * The class is final and holds no per-instance state, so every instance of it hands back the same
 * static platform object.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public final class AllegionEngageDevPlatformInfoHolder implements DevPlatformInfoHolder {

  /**
   * The full set of event codes this platform may raise, including the door mode changes and
   * battery and deadbolt events. EnumSet keeps enum declaration order rather than the order listed
   * here and cannot hold duplicates.
   */
  private static final Set<EvtCode> EVT_CODES = EnumSet.of(
      EvtCode.CONTROLLER_ONLINE,
      EvtCode.CONTROLLER_OFFLINE,
      EvtCode.DOOR_ONLINE,
      EvtCode.DOOR_OFFLINE,
      EvtCode.DOOR_SYNC,
      EvtCode.DOOR_ACCESS_DENIED,
      EvtCode.DOOR_ACCESS_GRANTED,
      EvtCode.DOOR_FORCED,
      EvtCode.DOOR_HELD,
      EvtCode.DOOR_NOT_FORCED,
      EvtCode.DOOR_NOT_HELD,
      EvtCode.EXIT_REQUESTED,
      EvtCode.KEY_OVERRIDE,
      EvtCode.BATTERY_REPLACE_ACTIVE,
      EvtCode.BATTERY_REPLACE_INACTIVE,
      EvtCode.DEADBOLT_ACTIVE,
      EvtCode.DEADBOLT_INACTIVE,
      EvtCode.EXTERNAL,
      EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED,
      EvtCode.DOOR_MODE_STATIC_STATE_LOCKED,
      EvtCode.DOOR_MODE_CARD_ONLY,
      EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED,
      EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED,
      EvtCode.DOOR_MODE_BLOCKED_CARD_ONLY,
      EvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY);

  /**
   * Event sub codes that add detail to the events above, most of them reasons for a denied access.
   * Like the event codes, this set is passed to the builder as the sub code superset.
   */
  private static final Set<EvtSubCode> EVT_SUB_CODES = EnumSet.of(
      EvtSubCode.DOOR_NOT_USED,
      EvtSubCode.DOOR_USED,
      EvtSubCode.ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED,
      EvtSubCode.ACCESS_DENIED_EXPIRED,
      EvtSubCode.ACCESS_DENIED_INCORRECT_FACILITY_CODE,
      EvtSubCode.ACCESS_DENIED_INCORRECT_ISSUE_CODE,
      EvtSubCode.ACCESS_DENIED_NOT_EFFECTIVE,
      EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED,
      EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM,
      EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM_FORMAT,
      EvtSubCode.ACCESS_DENIED_DEADBOLT,
      EvtSubCode.ACCESS_DENIED_DOOR_MODE_EMERGENCY_STATIC_LOCKED,
      EvtSubCode.ACCESS_DENIED_DOOR_MODE_BLOCKED);

  /**
   * The builder takes its arguments by position, so the labelled groups must stay in this order.
   * In the credential capabilities the bare booleans, the 1 and the nulls are also positional and
   * keep their meaning only in place. For the creation templates the innermost add call runs
   * first, so the door template goes into the empty HashMap before the three controller templates.
   * All four templates use the same factory class. This field must stay below EVT_CODES and
   * EVT_SUB_CODES or it would be built while they are still null.
   */
  private static final DevPlatformInfo INSTANCE = new DevPlatformInfoBuilder(

      // dev platform
      DevPlatform.ALLEGION_ENGAGE,

      // enabled primary dev types
      new DevType[] {
          DevType.IO_CONTROLLER,
          DevType.DOOR},

      // dev sub types
      new DevSubType[] {},

      // dev action capabilities
      new DevActionCapabilities(new DevActionType[] {
          DevActionType.DOOR_MODE_CHANGE,
          DevActionType.DOOR_MOMENTARY_UNLOCK,
          DevActionType.DOOR_RESYNC,
          DevActionType.CONTROLLER_RESYNC}),

      // credential reader capabilities
      new CredCapabilities(DevPlatformInfo.NO_CRED_READER_COMM_TYPES,
          DevPlatformInfo.NO_CRED_READER_TAMPER_TYPES,
          DevPlatformInfo.NO_CRED_READER_LED_TYPES,
          false,
          false,
          true,
          false,
          false,
          true,
          1,
          null,
          null,
          null),

      // event code super set
      EVT_CODES,

      // event sub code super set
      EVT_SUB_CODES,

      // support door mode types
      EnumSet.of(
          DoorModeType.STATIC_STATE_UNLOCKED,
          DoorModeType.CARD_ONLY,
          DoorModeType.STATIC_STATE_LOCKED,
          DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED,
          DoorModeType.EMERGENCY_STATIC_STATE_LOCKED,
          DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY),

      // support policy template types
      EnumSet.of(
          PolicyTemplateType.COMMAND_CRED_DOOR_MODE_BLOCKED_CARD_ONLY,
          PolicyTemplateType.COMMAND_CRED_DOOR_MODE_BLOCKED_CARD_ONLY_RESET,
          PolicyTemplateType.COMMAND_CRED_DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED,
          PolicyTemplateType.COMMAND_CRED_DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED_RESET,
          PolicyTemplateType.COMMAND_CRED_DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED,
          PolicyTemplateType.COMMAND_CRED_DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED_RESET,
          PolicyTemplateType.COMMAND_CRED_NETWORK_JOIN,
          PolicyTemplateType.COMMAND_CRED_TEST),

      // video capabilities
      DevPlatformInfo.NO_VIDEO_CAPABILITIES,

      // file validator
      DevPlatformInfo.NO_SOFTWARE_UPDATE_FILE_VALIDATOR_FACTORY,

      // device creation template types
      DevPlatformInfo.add(
          DevCreationTemplateType.IO_CONTROLLER_ALLEGION_ENGAGE_GWE,
          DevCreationTemplateData_ALLEGION_ENGAGE.Factory.class,
          DevPlatformInfo.add(
              DevCreationTemplateType.IO_CONTROLLER_ALLEGION_ENGAGE_GWE2,
              DevCreationTemplateData_ALLEGION_ENGAGE.Factory.class,
              DevPlatformInfo.add(
                  DevCreationTemplateType.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION,
                  DevCreationTemplateData_ALLEGION_ENGAGE.Factory.class,
                  DevPlatformInfo.add(
                      DevCreationTemplateType.DOOR_ALLEGION_ENGAGE,
                      DevCreationTemplateData_ALLEGION_ENGAGE.Factory.class,
                      new HashMap<>()))))

  ).build();

  @Override
  public DevPlatformInfo getInstance() {
    // Returns the reference built during class initialization, with no copy made per call.
    return INSTANCE;
  }
}
