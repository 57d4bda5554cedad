// Stand-in for the Z9 platform's class: the platforms (driver families) a device belongs to.
package z9.om.dev;

public enum DevPlatform {
    ALLEGION_ENGAGE,
    Z9_SPCORE
}
