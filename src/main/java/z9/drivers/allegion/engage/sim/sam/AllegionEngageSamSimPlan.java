/*
 * Declares the data source the servlet asks for each endpoint: site software, the site list, a
 * page of a site's devices, a page of firmware for a device type, and registering or updating a
 * site. The page and items arguments come straight from the request's query parameters, and
 * updateSite may throw NotFoundException for a reference it does not know.
 */
package z9.drivers.allegion.engage.sim.sam;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.UUID;

import z9.drivers.allegion.engage.json.SamApiEngageDevice;
import z9.drivers.allegion.engage.json.SamApiEngageSite;
import z9.drivers.allegion.engage.json.SamApiRegisterSite;
import z9.drivers.allegion.engage.json.SamApiSiteSoftware;
import z9.drivers.allegion.engage.json.SamApiUpdateSite;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.webserver.NotFoundException;

public interface AllegionEngageSamSimPlan {

    List<SamApiSiteSoftware> lookupSiteSoftware();
    
    List<SamApiEngageSite> sites();
    
    List<SamApiEngageDevice> devices(@NonNull String siteReference, int page, int items);
    
    UUID registerSite(@NonNull SamApiRegisterSite registerSite);
    
    void updateSite(@NonNull String siteReference, @NonNull SamApiUpdateSite updateSite) throws NotFoundException;
    
    List<SamFirmwareInfo> firmware(@NonNull String deviceType, int page, int items);
}
