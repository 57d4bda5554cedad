package z9.brand.z9security;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * The data of the ENGAGE device creation templates (gateways GWE and GWE2, the integration controller, doors).
 * The platform knows its {@link Factory} from {@link z9.platform.AllegionEngageDevPlatformInfoHolder}.
 */
public class DevCreationTemplateData_ALLEGION_ENGAGE {

	/** Named, by class, for each ENGAGE creation template in the platform's info. */
	@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
	public static class Factory {
	}
}
