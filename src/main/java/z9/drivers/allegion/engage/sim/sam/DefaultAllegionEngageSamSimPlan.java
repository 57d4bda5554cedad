/*
 * Simulates a site-and-device management service for tests. It serves a fixed catalogue of site
 * software, hard-coded sites plus sites registered at runtime, device lists per site, and firmware
 * lists read from classpath JSON. Site state lives in two instance collections guarded by the
 * object's monitor, so sites, registerSite, updateSite and devices are synchronized, while the
 * static helpers are not. Both device and firmware lists pass through paginate, which cuts a full
 * list into 1-based pages of a given size. numDummyLocks and the static hardware switch decide
 * which devices appear.
 */
package z9.drivers.allegion.engage.sim.sam;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Logger;

import z9.drivers.allegion.engage.AllegionEngageJsonApi;
import z9.drivers.allegion.engage.json.SamApiEngageDevice;
import z9.drivers.allegion.engage.json.SamApiEngageSite;
import z9.drivers.allegion.engage.json.SamApiRegisterSite;
import z9.drivers.allegion.engage.json.SamApiSiteSoftware;
import z9.drivers.allegion.engage.json.SamApiUpdateSite;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.obfuscation.Obfuscate;
import z9.util.Bytes;
import z9.util.NullSafe;
import z9.util.Strings;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webserver.NotFoundException;

@Obfuscate
public class DefaultAllegionEngageSamSimPlan implements AllegionEngageSamSimPlan {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DefaultAllegionEngageSamSimPlan.class, "z9.drivers.allegion.engage.sim.sam", "DefaultAllegionEngageSamSimPlan");

	/**
	 * <p>Advice for developers:</p>
	 * <p>If you are running Smartserve against THIS server and want to see the
	 * z9 hardware, set this to <code>true</code>.</p>
	 * <p>If you are want to test locks in a state other than they are physically
	 * in, it may be useful set this to <code>false</code>.</p>
	 */
	@SuppressFBWarnings("MS_SHOULD_BE_FINAL")
	public static boolean INCLUDE_Z9_HARDWARE = true;


	/**
	 * With zero, the no-argument constructor yields only the fixed hardware devices.
	 */
	static final int DEFAULT_NUM_DUMMY_LOCKS = 0;

	/**
	 * Volatile because the setter is unsynchronized while devices reads it under the monitor;
	 * devices copies it once per loop, so a concurrent change cannot alter the count mid-list. A
	 * zero or negative value produces no synthetic locks.
	 */
	volatile int numDummyLocks;

	public DefaultAllegionEngageSamSimPlan() {
		this.numDummyLocks = DEFAULT_NUM_DUMMY_LOCKS;
	}

	public DefaultAllegionEngageSamSimPlan(int numDummyLocks) {
		this.numDummyLocks = numDummyLocks;
	}

	public int getNumDummyLocks() {
		return numDummyLocks;
	}

	public void setNumDummyLocks(int numDummyLocks) {
		this.numDummyLocks = numDummyLocks;
	}

	@Override
	public List<SamApiSiteSoftware> lookupSiteSoftware() {
		// A fresh list is built on each call, so callers may modify it freely; each entry pairs a
		// display name with a lower-case key.
		List<SamApiSiteSoftware> result = new ArrayList<>();
		result.add(new SamApiSiteSoftware("ENGAGE", "engage"));
		result.add(new SamApiSiteSoftware("AccessNsite", "accessnsite"));
		result.add(new SamApiSiteSoftware("AMAG", "amag"));
		result.add(new SamApiSiteSoftware("Avigilon", "avigilon"));
		result.add(new SamApiSiteSoftware("BadgePass", "badgepass"));
		result.add(new SamApiSiteSoftware("Blackboard ", "blackboard "));
		result.add(new SamApiSiteSoftware("BluB0X", "blub0x"));
		result.add(new SamApiSiteSoftware("Brivo", "brivo"));
		result.add(new SamApiSiteSoftware("CBORD", "cbord"));
		result.add(new SamApiSiteSoftware("CDVI", "cdvi"));
		result.add(new SamApiSiteSoftware("CISA", "cisa"));
		result.add(new SamApiSiteSoftware("DSX", "dsx"));
		result.add(new SamApiSiteSoftware("Feenics", "feenics"));
		result.add(new SamApiSiteSoftware("Galaxy", "galaxy"));
		result.add(new SamApiSiteSoftware("Genetec", "genetec"));
		result.add(new SamApiSiteSoftware("Identicard", "identicard"));
		result.add(new SamApiSiteSoftware("Identiv", "identiv"));
		result.add(new SamApiSiteSoftware("iMatrix Solutions/EZDoor", "imatrix-solutions"));
		result.add(new SamApiSiteSoftware("Intelli-Site", "intelli-site"));
		result.add(new SamApiSiteSoftware("Isonas", "isonas"));
		result.add(new SamApiSiteSoftware("JCI", "jci"));
		result.add(new SamApiSiteSoftware("Kastle", "kastle"));
		result.add(new SamApiSiteSoftware("Keri", "keri"));
		result.add(new SamApiSiteSoftware("Keyscan", "keyscan"));
		result.add(new SamApiSiteSoftware("Lenel", "lenel"));
		result.add(new SamApiSiteSoftware("Mavin", "mavin"));
		result.add(new SamApiSiteSoftware("Millennium Group", "millennium-group"));
		result.add(new SamApiSiteSoftware("Open Options", "open-options"));
		result.add(new SamApiSiteSoftware("Panasonic MonitorCast", "panasonicmonitorcast"));
		result.add(new SamApiSiteSoftware("Prempoint", "prempoint"));
		result.add(new SamApiSiteSoftware("Quext", "quext"));
		result.add(new SamApiSiteSoftware("RemoteLock", "remotelock"));
		result.add(new SamApiSiteSoftware("Rise Buildings", "risebuildings"));
		result.add(new SamApiSiteSoftware("RS2", "rs2"));
		result.add(new SamApiSiteSoftware("S2", "s2"));
		result.add(new SamApiSiteSoftware("Sicunet ", "sicunet"));
		result.add(new SamApiSiteSoftware("Sielox", "sielox"));
		result.add(new SamApiSiteSoftware("SmartRent", "smartrent"));
		result.add(new SamApiSiteSoftware("Software House", "softwarehouse"));
		result.add(new SamApiSiteSoftware("Stratis", "stratis"));
		result.add(new SamApiSiteSoftware("TouchNet (Heartland)", "touchnet"));
		result.add(new SamApiSiteSoftware("Vanderbilt", "vanderbilt"));
		result.add(new SamApiSiteSoftware("Z9/Flex", "z9flex"));
		return result;
	}

	/**
	 * The hard-coded engage sites that exist without any
	 * {@link #registerSite(SamApiRegisterSite)} call.
	 */
	@GuardedBy("this")
	final List<SamApiEngageSite> existingSites = buildExistingSites();

	/**
	 * Called once per instance during field initialization, so a rename through updateSite changes
	 * only that instance's copy.
	 */
	static List<SamApiEngageSite> buildExistingSites() {
		List<SamApiEngageSite> result = new ArrayList<>();

		// test site-names
		result.add(new SamApiEngageSite("51f17325-63f5-48be-824f-fc70a7d1374e", "Test1", false));
		result.add(new SamApiEngageSite("944fb489-42e0-4457-ad18-3b5a221b60d3", "Test2", false));
		result.add(new SamApiEngageSite("e9b76b5d-5f45-44ef-8fcf-383f2964f2b2", "Test3", false));
		// These two entries share a display name but have different references, so lookups must go
		// by reference, not name.
		result.add(new SamApiEngageSite("8f9f34b0-9042-41f9-acb2-a56742666e27", "Z9 Site Dummy", false));
		result.add(new SamApiEngageSite("c7902bd6-8808-4b20-a73d-a321349bf6e2", "Z9 Site Dummy", false));

		// code-names
		result.add(new SamApiEngageSite("9840b34e-6713-4630-bb27-7fc7eeff1711", "Alpha Romeo", false));
		result.add(new SamApiEngageSite("b15ea659-8ed3-4962-aa87-7a099fad6a3d", "Bravo Bubbles", false));
		// Its reference is also special-cased in devices, which gives this site the offset
		// synthetic locks even though it is never registered.
		result.add(new SamApiEngageSite("1a0f698e-40e7-4153-b63a-e7c862fc5532", "s1", false));
		return result;
	}

	@Override
	public synchronized List<SamApiEngageSite> sites()
	{
		// The hard-coded sites come first; registered sites follow in HashMap order, which is not
		// registration order. The site objects themselves are shared, not copied, so later renames
		// show up in lists already returned.
		List<SamApiEngageSite> result = new ArrayList<>();

		result.addAll(this.existingSites);

		for (Map.Entry<UUID, SamApiRegisterSite> e : registeredSites.entrySet()) {
			SamApiRegisterSite registerSite = e.getValue();
			// A null isEngageManaged is reported as not managed, since only a value equal to true
			// counts.
			result.add(new SamApiEngageSite(e.getKey().toString(), registerSite.siteName, NullSafe.equals(registerSite.isEngageManaged, true)));
		}
		return result;
	}

	/**
	 * Sites added on demand through {@link #registerSite(SamApiRegisterSite)},
	 * keyed by the generated site reference.
	 */
	@GuardedBy("this")
	private final Map<UUID, SamApiRegisterSite> registeredSites = new HashMap<>();

	@Override
	public synchronized UUID registerSite(@NonNull SamApiRegisterSite registerSite) {
		// A random UUID makes collisions with the fixed references practically impossible, and the
		// caller's object is stored as is, so updateSite later mutates that same object.
		UUID uuid = UUID.randomUUID();
		registeredSites.put(uuid, registerSite);
		logger.info("registerSite: " + uuid + ": " + registerSite);
		return uuid;
	}

	@Override
	public synchronized void updateSite(@NonNull String siteReference, @NonNull SamApiUpdateSite updateSite) throws NotFoundException {
		// UUID.fromString throws IllegalArgumentException for a reference that is not UUID-shaped,
		// before the fixed sites are searched; every fixed reference is UUID-shaped, so those
		// still resolve.
		SamApiRegisterSite registerSite = registeredSites.get(UUID.fromString(siteReference));
		if (registerSite != null) {
			logger.info("updateSite: updating siteName for (registered) siteReference=" + siteReference + " from '" + (registerSite.siteName + "' to '" + updateSite.siteName) + "'");
			registerSite.siteName = updateSite.siteName;
		}
		else {
			// Reached only when no registered site matches; the first fixed site with an equal
			// reference is renamed in place and the method returns.
			for (SamApiEngageSite s : existingSites) {
				if (NullSafe.equals(s.siteReference, siteReference)) {
					logger.info("updateSite: updating siteName for (existing) siteReference=" + siteReference + " from '" + (s.name + "' to '" + updateSite.siteName) + "'");
					s.name = updateSite.siteName;
					return;
				}
			}
			// Thrown only after both the registered map and the fixed list have been checked
			// without a match.
			throw new NotFoundException("updateSite: Site not found with siteReference=" + siteReference);
		}
	}

	public static String serialNumberShort(int i) {
		String hexIndex = Bytes.toHexString(i);
		return Strings.leftZeroPad(hexIndex, 16).toUpperCase();
	}

	/**
	 * The long form is sixteen '0' characters followed by the short form, the same layout the
	 * hard-coded devices use for their long serials.
	 */
	public static String serialNumberLong(int i) {
		return "0000000000000000" + DefaultAllegionEngageSamSimPlan.serialNumberShort(i);
	}

	@Override
	public synchronized List<SamApiEngageDevice> devices(String siteReference, int page, int items)
	{
		List<SamApiEngageDevice> result = new ArrayList<>();
		// With the switch on, this branch is taken for every reference, including null or
		// registered ones; with it off, only the Test1 reference gets here, and then only
		// synthetic locks are listed.
		if (INCLUDE_Z9_HARDWARE || NullSafe.equals(siteReference, "51f17325-63f5-48be-824f-fc70a7d1374e")) {
			if (INCLUDE_Z9_HARDWARE) {
				// Z9 (real-hardware) devices
				result.add(new SamApiEngageDevice("1b953747-43e6-41fc-a4e5-b695ba047eb4", "Z9 Gateway 1", DeviceModel.GWE, "B10000000000446F", "0000000000000000B10000000000446F", "637182545803545239"));
				result.add(new SamApiEngageDevice("bdbae62a-05b5-4e1d-9bad-a744d6b84a6a", "Z9 NDE 1", DeviceModel.NDE, "A10000000F14637A", "0000000000000000A10000000F14637A", "637185053359338174"));
				result.add(new SamApiEngageDevice("efa4e943-2782-4ff5-ba1f-bf0afb5fb9df", "Z9 LE 1", DeviceModel.LEMS, "F10000000F145CCE", "0000000000000000F10000000F145CCE", "637185135638427626"));
				result.add(new SamApiEngageDevice("2bdeb1f5-458b-41ed-9f2f-1667621fb29f", "Z9 LE 2 WiFi", DeviceModel.LEBMS, "F20000000F143F6B", "0000000000000000F20000000F143F6B", "637426227033528724"));
				result.add(new SamApiEngageDevice("a3c7e2f1-9b04-4d6a-8e15-3f2a1c8d5b09", "Z9 Gateway 2", DeviceModel.GWE, "B10000000000EC20", "0000000000000000B10000000000EC20", "637426227033528724"));
				result.add(new SamApiEngageDevice("d2340e4a-0538-47fa-a5df-798dc5047c1e", "Z9 Gateway GWE2", DeviceModel.GWE2, "B200000000000200", "0000000000000000B200000000000200", "639123068858456513"));
				result.add(new SamApiEngageDevice("fb88a11d-3026-430b-955d-4abc250752dd", "Z9 ControlBM", DeviceModel.FE410BM, "E200000000133E9D", "0000000000000000E200000000133E9D", "639123075451305347"));
				result.add(new SamApiEngageDevice("c1c1c1c1-0000-4000-8000-0000000003c5", "Z9 RC 1", DeviceModel.RCK15, "C1000000000003C5", "0000000000000000C1000000000003C5", "639233679437713332"));
			}

			// Dummy locks with sequential IDs
			for (int numDummyLocksToUse = this.numDummyLocks, i = 0; i < numDummyLocksToUse; ++i) {
				String hexIndex = Bytes.toHexString(i);
				String serialNumberShort = Strings.leftZeroPad(hexIndex, 16).toUpperCase();
				String serialNumberLong = Strings.leftZeroPad(hexIndex, 32).toUpperCase();
				String deviceReference = "ffffffff-eeee-dddd-cccc-" + Strings.leftZeroPad(hexIndex, 12).toLowerCase();
				String friendlyName = "Dummy LE " + Strings.leftZeroPad(i, 5).toUpperCase();
				result.add(new SamApiEngageDevice(deviceReference, friendlyName, DeviceModel.LEBMS, serialNumberShort, serialNumberLong, "637426227033528724"));
			}
		}
		else if (this.registeredSites.containsKey(UUID.fromString(siteReference)) || siteReference.equals("1a0f698e-40e7-4153-b63a-e7c862fc5532")) {
			// Dummy locks with IDs offset by 0x10000
			for (int numDummyLocksToUse = this.numDummyLocks, i = 0; i < numDummyLocksToUse; ++i) {
				// The 65536 offset keeps these identifiers apart from the first branch's: index 0
				// here is formatted from 65536, whereas the first branch formats index 0 from 0.
				String hexIndex = Bytes.toHexString(i + 65536);
				String serialNumberShort = Strings.leftZeroPad(hexIndex, 16).toUpperCase();
				String serialNumberLong = Strings.leftZeroPad(hexIndex, 32).toUpperCase();
				String deviceReference = "abcdefff-eeee-dddd-cccc-" + Strings.leftZeroPad(hexIndex, 12).toLowerCase();
				String friendlyName = "Bogus LE " + Strings.leftZeroPad(i, 5).toUpperCase();
				result.add(new SamApiEngageDevice(deviceReference, friendlyName, DeviceModel.LEBMS, serialNumberShort, serialNumberLong, "637426227033528724"));
			}
		}

		logger.info("unpaginated devices for siteReference=" + siteReference + ": " + result.size());
		// Pagination happens after the full list is built, so page and item checks apply even when
		// the list is empty.
		List<SamApiEngageDevice> paginatedResult = DefaultAllegionEngageSamSimPlan.paginate(result, page, items);
		logger.info("paginated(page=" + page + " items=" + items + ") devices for siteReference=" + siteReference + ": " + paginatedResult.size());
		return paginatedResult;
	}

	@Override
	public List<SamFirmwareInfo> firmware(String deviceType, int page, int items) {
		// The device type is appended straight into the resource name, so an unknown type simply
		// finds no resource.
		final InputStream is = DefaultAllegionEngageSamSimPlan.class.getResourceAsStream("/z9/drivers/allegion/engage/json/sam_firmware_list_" + deviceType + ".json");
		// A missing resource returns an empty list before paginate runs, so invalid page or items
		// values are not rejected in that case.
		if (is == null) { return Collections.emptyList(); }
		final Gson myGson = AllegionEngageJsonApi.buildGson();
		final JsonElement e;
		// Try-with-resources closes the reader and with it the underlying stream; a read failure
		// is rethrown unchecked so the interface signature stays free of IOException.
		try (final JsonReader jsonReader = new JsonReader(new InputStreamReader(is))) {
			e = JsonParser.parseReader(jsonReader);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}

		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// SamFirmwareInfo objects rather than generic maps.
		final List<SamFirmwareInfo> result = myGson.fromJson(e, new TypeToken<ArrayList<SamFirmwareInfo>>() {}.getType());
		return DefaultAllegionEngageSamSimPlan.paginate(result, page, items);
	}

	/**
	 * Returns a 1-based page of at most items elements. For example, 10 elements with items 3 give
	 * numPages = 3 + 1 = 4; page 2 returns indices 3 to 5, and page 4 returns only index 9.
	 */
	static List paginate(final List src, int page, int items) {
		final int srcSize = src.size();
		// Both arguments are validated before the empty check, so page 0 throws even for an empty
		// list.
		if (page < 1) { throw new IllegalArgumentException(); }
		if (items < 1) { throw new IllegalArgumentException(); }

		// An empty source is returned as the same instance rather than a new list.
		if (srcSize == 0) { return src; }

		// 1-based
		int numPages = (srcSize / items) + (((srcSize % items) == 0) ? 0 : 1);
		// A page past the end is clamped to the last page with a warning: in the example above,
		// page 7 returns the same single element as page 4.
		if (page > numPages) {
			logger.warn("paginate: page(" + page + ") > numPages(" + numPages + "): using page=" + numPages);
			page = numPages;
		}

		// 0-based
		int zeroBasedPage = page - 1;

		@SuppressWarnings({"rawtypes", "unchecked"})
		List result = new ArrayList();

		// Because page is at most numPages, the offset is always below srcSize, so it cannot
		// overflow and the page is never empty.
		int offset = (zeroBasedPage * items);
		for (int i = 0; i < items; ++i) {
			int index = offset + i;
			// Stops early on a short last page, so the result can hold fewer than items elements.
			if (index >= srcSize) { break; }
			result.add(src.get(index));
		}
		return result;
	}
}
