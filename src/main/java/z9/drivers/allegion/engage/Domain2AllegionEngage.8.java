package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import z9.config.AllegionEngageDriverConfig;
import z9.db.DbFacade;
import z9.db.commondata.CommonPolicies;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.allegion.engage.json.AutoUnlock;
import z9.drivers.allegion.engage.json.Config;
import z9.drivers.allegion.engage.json.CredentialSchedule;
import z9.drivers.allegion.engage.json.Db;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.GatewayDeviceInfoEdgeDeviceFirmwareUpdate;
import z9.drivers.allegion.engage.json.Holiday;
import z9.drivers.allegion.engage.json.UserRecord;
import z9.drivers.allegion.engage.json.UserRecords;
import z9.drivers.allegion.engage.json.enums.CredentialFunction;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.drivers.allegion.engage.json.enums.FirmwareUpdateMdl;
import z9.drivers.allegion.engage.om.AllegionEngageDoorDevModConfig;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.cred.Cred;
import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.DevMod;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorConfig;
import z9.om.dev.types.DoorModeType;
import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;
import z9.om.policy.templated.ScheduledDoorModePolicy;
import z9.om.policy.templated.TemplatedPolicy;
import z9.om.sched.HolCal;
import z9.om.sched.Sched;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;
import z9.xml.CredRef;
import z9.xml.DoorRef;

@Obfuscate
public class Domain2AllegionEngage {

    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2AllegionEngage.class, "z9.drivers.allegion.engage", "Domain2AllegionEngage");

    public static class SchedsMap {

        public static final int alwaysIndex = 1;

        public Map<Integer, Set<Integer>> map = new HashMap<Integer, Set<Integer>>();

    }

    @CheckForNull
    static SoftwareUpdate extractPendingAsapSoftwareUpdate(@NonNull Door door) {
        for (Policy policy : door.getPolicies()) {
            if ((policy.getOwnerDev() != null) && policy.getOwnerDev().equals(door)) {
                if (policy.getTemplateType() == PolicyTemplateType.SOFTWARE_UPDATE_ASAP) {
                    SoftwareUpdate softwareUpdate = CommonPolicies.extractSoftwareUpdate_DOOR_SOFTWARE_UPDATE(policy);
                    if (softwareUpdate != null) {
                        return softwareUpdate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the download URL for an Allegion Engage lock firmware image. The file
     * name has the form "<deviceModelName>_<fwVersion>_<filename>", where the
     * filename is the one set in the {@link SoftwareUpdate} entity.
     */
    @NonNull
    private static String buildEngageFirmwareUrl(@NonNull DeviceModel deviceModel, @NonNull SoftwareUpdate softwareUpdate, @CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig) {
        String filename = deviceModel.getFirmwareDeviceModelName() + "_" + softwareUpdate.getVersionNumber() + "_" + softwareUpdate.getFilename();
        String host;
        if ((allegionEngageDriverConfig != null) && !NullSafe.isNullOrBlank(allegionEngageDriverConfig.getFirmwareUpdateHost())) {
            host = allegionEngageDriverConfig.getFirmwareUpdateHost();
        } else {
            host = "fw1.lockwebserv.com";
        }
        // lockwebserv hosts serve firmware under a different path than other hosts
        String pathPrefix = host.endsWith(".lockwebserv.com") ? "/firmware-container/" : "/fw/";
        return "http://" + host + pathPrefix + filename;
    }

    /**
     * Builds one firmware update entry per firmware update model for the child doors
     * that have a pending ASAP software update. A model whose doors are pending
     * conflicting firmware versions is skipped.
     */
    @NonNull
    public static List<GatewayDeviceInfoEdgeDeviceFirmwareUpdate> toEdgeDeviceFirmwareUrls(@NonNull List<Door> childDoors,
                @CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig,
                boolean lockFwUpgradeSupported) {
        if (!lockFwUpgradeSupported) {
            return Collections.emptyList();
        }
        Map<FirmwareUpdateMdl, List<PendingLockFirmware>> candidatesByMdl = new LinkedHashMap<>();
        for (Door door : childDoors) {
            SoftwareUpdate softwareUpdate = extractPendingAsapSoftwareUpdate(door);
            if (softwareUpdate == null) {
                continue;
            }
            DevMod devMod = door.getDevMod();
            FirmwareUpdateMdl mdl = toFirmwareUpdateMdl(devMod);
            if (mdl == null) {
                continue;
            }
            String fwVer = softwareUpdate.getVersionNumber();
            if ((fwVer == null) || (softwareUpdate.getFilename() == null)) {
                continue;
            }
            DeviceModel deviceModel = fromDevMod(devMod);
            if (deviceModel == null) {
                continue;
            }
            candidatesByMdl.computeIfAbsent(mdl, k -> new ArrayList<>()).add(new PendingLockFirmware(deviceModel, softwareUpdate, fwVer));
        }
        List<GatewayDeviceInfoEdgeDeviceFirmwareUpdate> result = new ArrayList<>();
        for (Map.Entry<FirmwareUpdateMdl, List<PendingLockFirmware>> group : candidatesByMdl.entrySet()) {
            FirmwareUpdateMdl mdl = group.getKey();
            List<PendingLockFirmware> candidates = group.getValue();
            // One gateway entry covers every door of a model, so all of them must want the same version
            Set<String> versions = new TreeSet<>();
            for (PendingLockFirmware candidate : candidates) {
                versions.add(candidate.firmwareVersion);
            }
            if (versions.size() > 1) {
                logger.warn("toEdgeDeviceFirmwareUrls: skipping firmware update model type " + mdl
                            + " -- " + candidates.size() + " doors pending conflicting versions " + versions
                            + ", and one gateway entry updates all of them");
                continue;
            }
            // Elect one image per model for the whole group: the candidate with the lowest DeviceModel ordinal.
            PendingLockFirmware chosen = candidates.get(0);
            for (PendingLockFirmware candidate : candidates) {
                if (candidate.deviceModel.ordinal() < chosen.deviceModel.ordinal()) {
                    chosen = candidate;
                }
            }
            if (candidates.size() > 1) {
                logger.info("toEdgeDeviceFirmwareUrls: firmware update model type " + mdl
                            + " covers " + candidates.size() + " doors; using the "
                            + chosen.deviceModel + " image for the group");
            }
            GatewayDeviceInfoEdgeDeviceFirmwareUpdate entry = new GatewayDeviceInfoEdgeDeviceFirmwareUpdate();
            entry.model = mdl;
            entry.firmwareVersion = chosen.firmwareVersion;
            entry.firmwareDownloadTime = new EngageDateTime("0");
            entry.firmwareImplementTime = new EngageDateTime("0");
            entry.firmwareUrl = buildEngageFirmwareUrl(chosen.deviceModel, chosen.softwareUpdate, allegionEngageDriverConfig);
            result.add(entry);
        }
        return result;
    }

    /** One pending ASAP firmware update found for a door. */
    private static final class PendingLockFirmware {
        final DeviceModel deviceModel;
        final SoftwareUpdate softwareUpdate;
        final String firmwareVersion;

        PendingLockFirmware(DeviceModel deviceModel, SoftwareUpdate softwareUpdate, String firmwareVersion) {
            this.deviceModel = deviceModel;
            this.softwareUpdate = softwareUpdate;
            this.firmwareVersion = firmwareVersion;
        }
    }

    public static final DoorModeType DEFAULT_DEFAULT_DOOR_MODE_TYPE = DoorModeType.CARD_ONLY;

    private static final SortableUserRecordComparator sortableUserRecordComparator = new SortableUserRecordComparator();

    /**
     * Loads the schedules, holiday calendar and enabled data layouts for the door and
     * builds its database request from them.
     */
    @NonNull
    public static DbRequest buildDbRequest(
            @NonNull Door door,
            @NonNull UserIdTracker userIdTracker,
            @CheckForNull EdgeDeviceParametersConfig edgeDeviceParametersConfig,
            @NonNull byte[] siteKeyBytes,
            @CheckForNull Integer overrideDbDownloadIntervalMinutes,
            @CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig,
            @NonNull Session session
    ) throws UnconvertableDomainObjectException {
        List<Sched> scheds = DbFacade.addAccountCriteria(door, session.createCriteria(Sched.class)).list();

        DoorConfig doorConfig = door.getDoorConfig();
        HolCal holCal = DbFacade.getSingletonHolCal(session, door);

        List<DataLayout> dataLayouts;
        if (!NullSafe.equals(doorConfig.getAllDataLayouts(), true) && (doorConfig.getAllDataLayouts() != null || !doorConfig.getDataLayouts().isEmpty())) {
            dataLayouts = new ArrayList<DataLayout>(doorConfig.getDataLayouts());
        } else {
            dataLayouts = DbFacade.addAccountCriteria(door, session.createCriteria(DataLayout.class)).list();
        }

        List<DataLayout> dataLayoutsFiltered = dataLayouts.stream()
                .filter(DataLayout::getEnabled).collect(Collectors.toList());

        DbFacade.sortDataLayoutsByPriority(dataLayoutsFiltered);

        return buildDbRequest(door, scheds, holCal, dataLayoutsFiltered, userIdTracker, edgeDeviceParametersConfig, siteKeyBytes, overrideDbDownloadIntervalMinutes, allegionEngageDriverConfig, session);
    }

    /**
     * Builds the database request for the door: user records, credential schedules,
     * auto-unlocks, holidays, configuration, access point settings and the next
     * database download time.
     */
    @NonNull
    public static DbRequest buildDbRequest(
            @NonNull Door door,
            @NonNull List<Sched> scheds,
            @CheckForNull HolCal holCal,
            @NonNull List<DataLayout> dataLayouts,
            @NonNull UserIdTracker userIdTracker,
            @CheckForNull EdgeDeviceParametersConfig edgeDeviceParametersConfig,
            @NonNull byte[] siteKeyBytes,
            @CheckForNull Integer overrideDbDownloadIntervalMinutes,
            @CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig,
            Session session
    ) throws UnconvertableDomainObjectException {
        String logPrefix = Logging.logPrefix(door) + "[" + new DoorRef(door) + "] ";
        DbRequest dbRequest = new DbRequest();
        Db db = dbRequest.db = new Db();
        String timeZone = getTimeZone(door);
        final DateTimeZone dateTimeZone;
        if (timeZone != null) {
            dateTimeZone = DateTimeZone.forID(timeZone);
        } else {
            dateTimeZone = DateTimeZone.getDefault();
        }

        SchedsMap allSchedsMap = new SchedsMap();
        List<CredentialSchedule> allCredentialSchedules = toCredentialSchedules(scheds, allSchedsMap, false);
        Set<Integer> credentialScheduleIdsInUse = new TreeSet<>();

        List<SortableUserRecord> sortableUserRecords = new ArrayList<>();
        List<Cred> creds = DbFacade.addAccountCriteria(door, session.createCriteria(Cred.class))
                .setFetchMode("credHolder", FetchMode.JOIN)
                .list();
        DateTime now = new DateTime();
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "buildDbRequest: found " + creds.size() + " Cred, "
                    + scheds.size() + " Sched, "
                    + allCredentialSchedules.size() + " CredentialSchedule, "
                    + dataLayouts.size() + " DataLayout");
        }
        for (Cred cred : creds) {
            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + "buildDbRequest:  considering: " + new CredRef(cred));
            }
            for (int dataLayoutIndex = 0; dataLayoutIndex < userIdTracker.getNumDataLayoutsToApplyWhenUnspecified(); ++dataLayoutIndex) {
                try {
                    SortableUserRecord sortableUserRecord = toUserRecord(cred, dateTimeZone, siteKeyBytes, door, allSchedsMap, dataLayouts, dataLayoutIndex, userIdTracker, now);
                    if (sortableUserRecord.userRecord.function == CredentialFunction.BLOCKED) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(logPrefix + "buildDbRequest: " + new CredRef(cred) + ": dataLayoutIndex=" + dataLayoutIndex + ": blocked, skipping");
                        }
                    } else {
                        sortableUserRecords.add(sortableUserRecord);
                    }
                } catch (SkipDomainObjectException e) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(logPrefix + "buildDbRequest: " + new CredRef(cred) + ": dataLayoutIndex=" + dataLayoutIndex + ": " + e);
                    }
                } catch (UnconvertableDomainObjectException e) {
                    logger.warn(logPrefix + "buildDbRequest: " + new CredRef(cred) + ": dataLayoutIndex=" + dataLayoutIndex + ": " + e);
                }
            }
        }

        Collections.sort(sortableUserRecords, sortableUserRecordComparator);
        List<UserRecord> userRecords = new ArrayList<>();
        int copied = 0;
        int skipped = 0;

        for (SortableUserRecord sortableUserRecord : sortableUserRecords) {
            if (userRecords.size() >= 5000) {
                if (logger.isTraceEnabled()) {
                    logger.trace(logPrefix + "maximum credentials per device limit (" + 5000 + ") reached, skipping: " + sortableUserRecord);
                }
                ++skipped;
            } else {
                for (Integer credentialScheduleId : sortableUserRecord.userRecord.credentialSchedules) {
                    if (credentialScheduleId == null) {
                        logger.warn(logPrefix + "buildDbRequest: userRecord.credentialSchedules contains null credentialScheduleId, skipping: " + sortableUserRecord);
                    } else {
                        credentialScheduleIdsInUse.add(credentialScheduleId);
                    }
                }
                userRecords.add(sortableUserRecord.userRecord);
                ++copied;
            }
        }
        logger.info(logPrefix + "buildDbRequest: copied " + copied + " Cred to UserRecord");
        if (skipped > 0) {
            logger.warn(logPrefix + "buildDbRequest: maximum credentials per device limit (" + 5000 + ") reached, skipped: " + skipped);
        }

        db.userRecords = new UserRecords();
        db.userRecords.deleteAll = true;
        db.userRecords.add = userRecords;
        db.userRecords._delete = new ArrayList<>();
        db.userRecords.update = new ArrayList<>();

        if (credentialScheduleIdsInUse.size() != allCredentialSchedules.size()) {
            logger.info(logPrefix + "buildDbRequest: credentialScheduleIdsInUse.size=" + credentialScheduleIdsInUse.size()
                    + " differs from allCredentialSchedules.size=" + allCredentialSchedules.size() + ", remapping");
            // The goal in the for loop below is to make credentialScheduleID
            // values unused by any userRecord NOT assigned, so we don't bump up
            // against the limit indicated by MAX_CREDENTIAL_SCHEDULES_PER_DEVICE
            Map<Integer, Integer> credentialScheduleIdRemap = new HashMap<>();
            credentialScheduleIdRemap.put(1, 1);
            int nextRemappedId = 2;
            for (Integer credentialScheduleId : credentialScheduleIdsInUse) {
                if (credentialScheduleId == null) {
                    // nulls were skipped above
                } else if (credentialScheduleId == 1) {
                    // already mapped to itself
                } else {
                    if (credentialScheduleIdRemap.size() >= 16) {
                        logger.warn(logPrefix + "buildDbRequest: Unable to add all schedules in use,"
                                + " credentialScheduleIdsInUse=" + credentialScheduleIdsInUse.size()
                                + ", MAX_CREDENTIAL_SCHEDULES_PER_DEVICE=" + 16);
                        // stop, there is no further room in the space available
                        break;
                    }
                    logger.info(logPrefix + "buildDbRequest: remapping CredentialSchedule " + credentialScheduleId + "->" + nextRemappedId);
                    credentialScheduleIdRemap.put(credentialScheduleId, nextRemappedId++);
                }
            }
            for (UserRecord userRecord : userRecords) {
                if (logger.isTraceEnabled()) {
                    logger.trace(logPrefix + "buildDbRequest: processing userRecord: userID=" + userRecord.userID);
                }
                if (userRecord.credentialSchedules == null) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(logPrefix + "buildDbRequest: userRecord.userID=" + userRecord.userID + " had no credentialSchedules");
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace(logPrefix + "buildDbRequest: userRecord.userID=" + userRecord.userID + " had " + userRecord.credentialSchedules.size() + " credentialSchedules: " + userRecord.credentialSchedules);
                    }
                    List<Integer> remappedCredentialSchedules = new ArrayList<>();
                    for (Integer j : userRecord.credentialSchedules) {
                        Integer remapped = credentialScheduleIdRemap.get(j);
                        if (remapped != null) {
                            remappedCredentialSchedules.add(remapped);
                        }

                    }
                    userRecord.credentialSchedules = remappedCredentialSchedules;
                }
            }
            List<CredentialSchedule> credentialSchedulesInUse_AndUnderLimit = new ArrayList<>();
            int credentialScheduleIndex = 1;
            for (CredentialSchedule credentialSchedule : allCredentialSchedules) {
                if (credentialScheduleIdRemap.get(credentialScheduleIndex) != null) {
                    credentialSchedulesInUse_AndUnderLimit.add(credentialSchedule);
                }
                ++credentialScheduleIndex;
            }
            db.schedules = credentialSchedulesInUse_AndUnderLimit;
        } else {
            logger.info(logPrefix + "buildDbRequest: credentialScheduleIdsInUse.size=" + credentialScheduleIdsInUse.size()
                    + " is the same as allCredentialSchedules.size=" + allCredentialSchedules.size() + ", using all, as-is");
            db.schedules = allCredentialSchedules;
        }

        List<AutoUnlock> autoUnlock = new ArrayList<>();
        List<Holiday> holidays = new ArrayList<>();
        for (TemplatedPolicy p : door.getTemplatedPolicies()) {
            if (p.getType() == PolicyTemplateType.SCHEDULED_DOOR_MODE) {
                ScheduledDoorModePolicy scheduledDoorModePolicy = ObjectModel.proxySafeCast(p, ScheduledDoorModePolicy.class);
                autoUnlock = toAutoUnlocks(scheduledDoorModePolicy, DEFAULT_DEFAULT_DOOR_MODE_TYPE);
                holidays = toHolidays(scheduledDoorModePolicy, holCal, DEFAULT_DEFAULT_DOOR_MODE_TYPE);
                break;
            }
        }

        dbRequest.db.autoUnlock = autoUnlock;
        dbRequest.db.holidays = holidays;
        Config config = toConfig(door, edgeDeviceParametersConfig, allegionEngageDriverConfig);
        dbRequest.config = config;

        final DevModConfig devModConfig = door.getDevModConfig();
        final AllegionEngageDoorDevModConfig allegionEngageDoorDevModConfig;
        if ((devModConfig != null) && (devModConfig.getType() == DevModConfigType.DOOR_ALLEGION_ENGAGE)) {
            allegionEngageDoorDevModConfig = ObjectModel.proxySafeCast(devModConfig, AllegionEngageDoorDevModConfig.class);
        } else {
            allegionEngageDoorDevModConfig = new AllegionEngageDoorDevModConfig();
        }
        if (allegionEngageDoorDevModConfig.getWifiSettings() != null) {
            dbRequest.apConfigNew = toNewAccessPointConfig(allegionEngageDoorDevModConfig.getWifiSettings(), dateTimeZone);
        }

        Integer dbDownloadIntervalHours = null;
        dbDownloadIntervalHours = allegionEngageDoorDevModConfig.getDbDownloadIntervalHours();
        if (dbDownloadIntervalHours == null || dbDownloadIntervalHours == 0) {
            dbDownloadIntervalHours = 24;
        }
        now = new DateTime();
        if (overrideDbDownloadIntervalMinutes != null) {
            logger.info(logPrefix + "using overrideDbDownloadIntervalMinutes=" + overrideDbDownloadIntervalMinutes
                    + " instead of dbDownloadIntervalHours=" + dbDownloadIntervalHours);
        }
        DateTime nextDbDownloadDateTime = calculateNextDbDownloadDateTime(now, dbDownloadIntervalHours, allegionEngageDoorDevModConfig.getDbDownloadIntervalAlignment(), overrideDbDownloadIntervalMinutes);
        dbRequest.dbDownloadTime = new EngageDateTime(nextDbDownloadDateTime.toDate(), true, dateTimeZone);
        dbRequest.nextDbVersionTimestamp = AllegionEngageJsonUtils.generateNextDbVersionTimestamp();

        return dbRequest;
    }

}
