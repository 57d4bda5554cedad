// Stand-in for the Z9 platform's class: the templates an operator creates devices from.
package z9.om.api;

public enum DevCreationTemplateType {
    IO_CONTROLLER_ALLEGION_ENGAGE_GWE, IO_CONTROLLER_ALLEGION_ENGAGE_GWE2, IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION,
    DOOR_ALLEGION_ENGAGE
}
