// Stand-in for the Z9 platform's class: where the software update (firmware) files are.
package z9.config;

public class SoftwareUpdateConfig {
    private String softwareUpdatePath;

    public String getSoftwareUpdatePath() { return softwareUpdatePath; }
}
