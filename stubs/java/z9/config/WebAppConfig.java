// Stand-in for the Z9 platform's class: the platform's web app and the listeners it runs.
package z9.config;

import java.util.ArrayList;
import java.util.List;

public class WebAppConfig {
    private boolean run;
    private List<WebServerConfig> webServerConfigs = new ArrayList<>();

    public boolean isRun() { return run; }
    public List<WebServerConfig> getWebServerConfigs() { return webServerConfigs; }
}
