// Stand-in for the Z9 platform's class: a platform's class that holds what the platform supports (loaded by class name).
package z9.platform;

public interface DevPlatformInfoHolder {
    DevPlatformInfo getInstance();
}
