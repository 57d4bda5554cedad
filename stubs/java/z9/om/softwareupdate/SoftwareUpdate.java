// Stand-in for the Z9 platform's class: a firmware image for a device model; its file is <update folder>/<path>/<filename>.
package z9.om.softwareupdate;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.ObjBase;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

@Entity
public class SoftwareUpdate extends ObjBase {
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevType devType;
    private String versionNumber;
    private Date versionTime;
    private String path;
    private String filename;

    /** the folder (relative) of an update without a path: platform/model */
    public static String getDefaultPath(SoftwareUpdate u) {
        return (u.devPlatform == null ? "any" : u.devPlatform.name().toLowerCase()) + "/"
                + (u.devMod == null ? "any" : u.devMod.name().toLowerCase());
    }

    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public String getVersionNumber() { return versionNumber; }
    public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }
    public void setVersionTime(Date versionTime) { this.versionTime = versionTime; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }

    @Override
    public String toString() {
        return "SoftwareUpdate[unid=" + getUnid() + ", " + devMod + ", version=" + versionNumber + ", " + filename + "]";
    }
}
