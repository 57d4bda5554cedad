package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import z9.db.DbFacade;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.UserRecord;
import z9.drivers.sync.SyncStateTracker;
import z9.drivers.sync.SyncUpdateSpec;
import z9.om.cred.Cred;
import z9.om.dev.types.Door;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;
import z9.util.UnobfuscatedLoggerFactory;
import z9.xml.CredRef;

/**
 * Tracks User IDs as CRED {@link SyncStateElement}s, via {@link SyncStateTracker}. Each
 * Cred is assigned a random Integer User ID in the range
 * {@code [0, getMaxCredentialIdentifier()]}, stored as the element's remoteTag.
 *
 * <p>Newly assigned User IDs are kept pending in memory and written by
 * {@link #writeUserIds(Session, DbRequest)} once the database containing them has been
 * delivered to the lock ({@link #buildSyncSpecs(DbRequest)}).
 *
 * <p>When a delivered database replaces all users, stored User IDs no longer in it are
 * retired with a marker naming the database version the lock has to hold, and are only
 * deleted once the lock reports holding that version
 * ({@link #onLockHoldsDb(Session, String)}).
 */
public class UserIdTracker_SyncState extends UserIdTracker {
    /**
     * Only the log calls that carry logPrefix name the door; retiredMarker() logs without it
     * because it is static.
     */
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
            UserIdTracker_SyncState.class, "z9.drivers.allegion.engage", "UserIdTracker_SyncState"
    );

    private final String logPrefix;
    private final Session session;
    private final Door door;
    private SyncStateTracker syncStateTracker;

    /**
     * All SyncStateElement rows loaded from the DB at open(), and those written since.
     */
    private List<SyncStateElement> storedElements;
    /**
     * In-memory mirror of the DB rows for O(1) toUserID lookups.
     * Updated by toUserID() as new IDs are assigned.
     */
    private Map<Integer, SyncStateElement> cacheByObjUnid;
    private Map<String, SyncStateElement> cacheByRemoteTag;
    /**
     * All remoteTag strings already used (from DB + newly assigned). Used during ID
     * generation.
     */
    private Set<String> usedRemoteTags;
    /**
     * CRED inserts queued by toUserID() but not yet written. buildSyncSpecs(DbRequest)
     * picks those whose User IDs were in the delivered database.
     */
    private List<SyncUpdateSpec> pendingSpecs;

    /**
     * The maximum number of attempts to generate a random User ID.
     */
    static final int MAX_RANDOM_USER_ID_GENERATION_ATTEMPTS = 100;

    /**
     * Prefix of the marker written into the remoteExtra of a {@link SyncStateElement} whose
     * User ID is no longer in the delivered database: the rest of the marker is the database
     * version the lock has to hold before the element is deleted. See
     * {@link #buildSyncSpecs(DbRequest)} and {@link #onLockHoldsDb(Session, String)}.
     */
    static final String RETIRED_BY_DB_PREFIX = "retiredByDb=";

    /**
     * @param numDataLayoutsToApplyWhenUnspecified
     *                  the number of data layouts to apply when unspecified.
     * @param logPrefix Prefix for log messages.
     * @param session   An open Session to be used by {@link #open()}.
     * @param door      The lock/door this tracker is for.
     */
    public UserIdTracker_SyncState(int numDataLayoutsToApplyWhenUnspecified,
                                   String logPrefix,
                                   @NonNull Session session,
                                   @NonNull Door door) {
        super(numDataLayoutsToApplyWhenUnspecified);
        this.logPrefix = logPrefix;
        this.session = session;
        this.door = door;
    }

    @Override
    public void open() {
        // The tracker is scoped to this door: door unid as a string, its account unid (null when
        // the door has no account) and its platform.
        syncStateTracker = new SyncStateTracker(
                SyncDestinationType.DEV,
                String.valueOf(door.getUnid()),
                door.getAccount() == null ? null : door.getAccount().getUnid(),
                door.getDevPlatform(),
                logPrefix
        );
        syncStateTracker.open(session);
        loadCache(syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.CRED));
    }

    /**
     * Load the given elements into the caches and reset the pending specs.
     * @param allElements All CRED elements stored for this door
     */
    void loadCache(@NonNull List<SyncStateElement> allElements) {
        // The list is copied because buildSyncSpecs() adds to it and forget() removes from it, and
        // the caller's list should not change.
        storedElements = new ArrayList<>(allElements);
        cacheByObjUnid = new HashMap<>();
        cacheByRemoteTag = new HashMap<>();
        usedRemoteTags = new HashSet<>();
        pendingSpecs = new ArrayList<>();
        for (SyncStateElement e : allElements) {
            // Elements with a null remoteTag still go into cacheByObjUnid, so toUserID() finds
            // them, fails to parse the tag and throws.
            cacheByObjUnid.put(e.getObjUnid(), e);
            if (e.getRemoteTag() != null) {
                cacheByRemoteTag.put(e.getRemoteTag(), e);
                usedRemoteTags.add(e.getRemoteTag());
            }
        }

        logger.info(logPrefix + " open: pre-loaded " + allElements.size() +
                " CRED SyncStateElements into cache");
    }

    /**
     * <p>Check the cache for an existing entry, and return that. If none, then generate and
     * store a new randomly-assigned ID in memory.
     */
    @Override
    public int toUserID(@NotNull Cred src, int dataLayoutIndex) throws UnconvertableDomainObjectException {
        SyncStateElement syncStateElement = cacheByObjUnid.get(src.getUnid());
        if (syncStateElement != null) {
            logger.info(logPrefix + " toUserID: found existing SyncStateElement for " + new CredRef(src) +
                    " userID=" + syncStateElement.getRemoteTag());
            int result;
            try {
                // A null remoteTag also ends up here, because Integer.parseInt(null) throws
                // NumberFormatException.
                result = Integer.parseInt(syncStateElement.getRemoteTag());
            } catch (NumberFormatException e) {
                logger.warn(logPrefix + " toUserID: SyncStateElement remoteTag is not a valid integer for " +
                        new CredRef(src) + ": " + syncStateElement.getRemoteTag());
                throw new UnconvertableDomainObjectException(
                        "SyncStateElement remoteTag is not a valid integer for " +
                                new CredRef(src) + ": " + syncStateElement.getRemoteTag());
            }
            // A stored ID is checked against the current maximum too, so an ID above it is refused
            // rather than combined with the layout index.
            if (result > getMaxCredentialIdentifier()) {
                throw new UnconvertableDomainObjectException("userID=" + result +
                        " > getMaxCredentialIdentifier()=" + getMaxCredentialIdentifier() +
                        " for numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
            }
            return combineDataLayoutIndexAndUserId(result, dataLayoutIndex);
        }
        logger.info(logPrefix + " toUserID: no existing SyncStateElement for " +
                new CredRef(src) + ", will create a new one");
        // No ID assigned yet -- generate a new one in memory.
        int result = generateRandomUserID();
        logger.info(logPrefix + " toUserID: generated new userID=" + result +
                " for " + new CredRef(src));
        if (result > getMaxCredentialIdentifier()) {
            throw new UnconvertableDomainObjectException("userID=" + result +
                    " > getMaxCredentialIdentifier()=" + getMaxCredentialIdentifier() +
                    " for numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
        }
        String remoteTag = String.valueOf(result);
        // The insert is only queued; buildSyncSpecs() writes it once the ID is seen in a delivered
        // database, and until then it stays pending.
        SyncUpdateSpec spec = SyncUpdateSpec.buildUpdate(src, remoteTag, null);
        pendingSpecs.add(spec);
        // Also remember it in the caches so later lookups find it before it is written
        SyncStateElement cacheElement = new SyncStateElement();
        cacheElement.setObjType(SyncObjType.CRED);
        cacheElement.setObjUnid(src.getUnid());
        cacheElement.setRemoteTag(remoteTag);
        // The cache entry is needed so that a repeated call for the same Cred returns the same ID,
        // fromUserID() recognizes it, and generation avoids it.
        cacheByObjUnid.put(src.getUnid(), cacheElement);
        cacheByRemoteTag.put(remoteTag, cacheElement);
        usedRemoteTags.add(remoteTag);
        logger.info(logPrefix + " toUserID: created new SyncStateElement for " +
                new CredRef(src) + " userID=" + remoteTag);
        return combineDataLayoutIndexAndUserId(result, dataLayoutIndex);
    }

    /**
     * Generate a random ID within [0, getMaxCredentialIdentifier()].
     * Retry on collision with {@link #usedRemoteTags}.
     */
    private int generateRandomUserID() throws UnconvertableDomainObjectException {
        for (int i = 0; i < MAX_RANDOM_USER_ID_GENERATION_ATTEMPTS; i++) {
            // Math.random() is in [0, 1), so the result is in [0, max]; e.g. max 3 gives floor(r *
            // 4), one of 0 to 3. Retries get likely to run out as the range fills: with 90% of IDs
            // used, all 100 attempts collide with probability 0.9^100, about 2.7e-5.
            int result = (int) (Math.random() * (getMaxCredentialIdentifier() + 1));
            String remoteTag = String.valueOf(result);
            if (!usedRemoteTags.contains(remoteTag))
                return result;
        }
        throw new UnconvertableDomainObjectException("Unable to generate a unique userID after " +
                MAX_RANDOM_USER_ID_GENERATION_ATTEMPTS + " attempts");
    }

    @Override
    @CheckForNull
    public Integer fromUserID(int userID) {
        // Remote tags hold the bare User ID, so upper bits are stripped before the lookup.
        String remoteTag = String.valueOf(stripUpperBits(userID));
        SyncStateElement syncStateElement = cacheByRemoteTag.get(remoteTag);
        // IDs dropped by forget() are no longer recognized. Pending and retired IDs still are.
        if (syncStateElement == null) {
            logger.warn(logPrefix + " fromUserID: no SyncStateElement found for userID=" + userID +
                    " -- a user Z9 did not issue; reporting the event without a credential");
            return null;
        }
        logger.info(logPrefix + " fromUserID: found SyncStateElement for userID=" + userID + ": objUnid=" +
                syncStateElement.getObjUnid());
        return syncStateElement.getObjUnid();
    }

    @Override
    public void writeUserIds(@NonNull Session session,
                             @NonNull DbRequest delivered) {
        execute(session, buildSyncSpecs(delivered));
    }

    @Override
    public void onLockHoldsDb(@NonNull Session session,
                             @CheckForNull String dbVersion) {
        execute(session, buildForgetSpecs(dbVersion));
    }

    /**
     * Execute the given specs, beginning a transaction if none is active; empty lists are
     * skipped entirely.
     */
    private void execute(@NonNull Session session, @NonNull List<SyncUpdateSpec> specs) {
        // Skipping here means no transaction is begun when there is nothing to write.
        if (specs.isEmpty())
            return;
        // The transaction is begun but not committed here; committing is left to the caller.
        DbFacade.beginTransactionIfNotActive(session);
        syncStateTracker.execute(session, specs);
    }

    /**
     * Build the {@link SyncUpdateSpec} list for a delivered {@link DbRequest}:
     * <ul>
     *   <li>inserts for the pending User IDs {@link #toUserID(Cred, int)} issued that are in
     *       the delivered add list;</li>
     *   <li>restores, clearing the marker of retired User IDs that are delivered again;</li>
     *   <li>if the request replaces all users, retirements of stored User IDs no longer
     *       delivered, marked with {@link #retiredMarker(String)} of the request's
     *       nextDbVersionTimestamp, or deletes where no marker can be built.</li>
     * </ul>
     *
     * @param delivered The {@link DbRequest} delivered to the lock.
     *
     * @return the specs; may be empty, but not null.
     */
    @NonNull
    public List<SyncUpdateSpec> buildSyncSpecs(@NonNull DbRequest delivered) {
        List<SyncUpdateSpec> result = new ArrayList<>();
        // Without an add list nothing is stored, retired or deleted, and pending IDs wait for a
        // later delivery.
        if (delivered.db == null || delivered.db.userRecords == null ||
                delivered.db.userRecords.add == null)
            return result;
        // The User IDs the delivered database adds
        Set<String> deliveredRemoteTags = new HashSet<>();
        for (UserRecord u : delivered.db.userRecords.add) {
            if (u.userID != null)
                deliveredRemoteTags.add(String.valueOf(stripUpperBits(u.userID.intValue())));
        }

        int inserted = 0;
        // Only pending User IDs that reached the lock are stored.
        for (SyncUpdateSpec spec : pendingSpecs) {
            // Pending IDs not in this delivery stay pending and stay in the caches.
            if (deliveredRemoteTags.contains(spec.remoteTag)) {
                result.add(spec);
                // This is the cache element built by toUserID(). Adding it here means the loop
                // below sees it as delivered and leaves it alone.
                storedElements.add(cacheByObjUnid.get(spec.objUnid));
                ++inserted;
            }
        }
        pendingSpecs.removeAll(result);
        // A missing deleteAll counts as false.
        boolean replacesAllUsers = Boolean.TRUE.equals(delivered.db.userRecords.deleteAll);
        // The marker is null when nextDbVersionTimestamp is absent or unreadable, which turns
        // retirements into immediate deletes below.
        String retiredMarker = retiredMarker(delivered.nextDbVersionTimestamp);
        int restored = 0;
        int retired = 0;
        int deleted = 0;
        // Iterate over a copy, as forget() mutates storedElements.
        for (SyncStateElement e : new ArrayList<>(storedElements)) {
            if (e.getRemoteTag() == null || !deliveredRemoteTags.contains(e.getRemoteTag())) {
                // A database that does not replace all users leaves the lock's other users in
                // place, so their IDs are kept.
                if (!replacesAllUsers) {
                    continue;
                }
                // With no tag or no version to wait for, the element is deleted at once.
                if (e.getRemoteTag() == null || retiredMarker == null) {
                    result.add(SyncUpdateSpec.buildDelete(Cred.class, e.getObjUnid()));
                    forget(e);
                    ++deleted;
                    continue;
                }
                // An element already retired for this same version needs no update. One retired
                // for another version gets the new marker, so it waits for the newest delivered
                // database.
                if (retiredMarker.equals(e.getRemoteExtra())) {
                    continue;
                }
                // Retired elements are not forgotten: events the lock reports for them until it
                // holds the new database still map to their Cred.
                result.add(SyncUpdateSpec.buildUpdate(
                        SyncObjType.CRED, e.getObjUnid(), e.getObjTag(), e.getObjVersion(),
                        e.getRemoteTag(), retiredMarker
                ));
                ++retired;
                continue;
            }
            // Any non-null remoteExtra counts as a retirement to clear, not only one starting with
            // RETIRED_BY_DB_PREFIX.
            if (e.getRemoteExtra() != null) {
                // An ID is refound, so it was previously retired. Clear the marker.
                result.add(SyncUpdateSpec.buildUpdate(
                        SyncObjType.CRED, e.getObjUnid(), e.getObjTag(), e.getObjVersion(),
                        e.getRemoteTag(), null
                ));
                ++restored;
            }
        }
        if (inserted > 0 || restored > 0 || retired > 0 || deleted > 0) {
            logger.info(logPrefix + " buildSyncSpecs: storing " + inserted +
                    " new userIDs, restoring " +
                    restored + ", retiring " + retired +
                    " no longer in the database (until the lock holds " +
                    delivered.nextDbVersionTimestamp + "), deleting " + deleted);
        }
        return result;
    }

    /**
     * Build the deletes for the User IDs that {@link #buildSyncSpecs(DbRequest)} retired
     * until the lock holds the given database version, and drop them from in-memory
     * tracking.
     *
     * @param dbVersion The lock's current database version, or null.
     *
     * @return the deletes; empty if nothing was retired for that version, but never null.
     */
    @NonNull
    public List<SyncUpdateSpec> buildForgetSpecs(@CheckForNull String dbVersion) {
        List<SyncUpdateSpec> result = new ArrayList<>();
        // Versions are normalized before comparing, so "31" and "0x1F" both match the marker
        // retiredByDb=0x000000000000001F.
        String retiredMarker = retiredMarker(dbVersion);
        if (retiredMarker == null)
            return result;
        // Iterate over a copy, as forget() mutates storedElements.
        for (SyncStateElement e : new ArrayList<>(storedElements)) {
            // Only elements retired for exactly this version are deleted; those waiting for
            // another version stay.
            if (retiredMarker.equals(e.getRemoteExtra())) {
                // to delete the stored row
                result.add(SyncUpdateSpec.buildDelete(Cred.class, e.getObjUnid()));
                // to immediately remove from userid recognition
                forget(e);
            }
        }
        if (!result.isEmpty()) {
            logger.info(logPrefix + " buildForgetSpecs: the lock holds " + dbVersion +
                    ", deleting " + result.size() + " userIDs it retired");
        }
        return result;
    }

    /**
     * Drop a retired or deleted element from all in-memory tracking.
     *
     * @param e An element found within the store.
     */
    private void forget(@NonNull SyncStateElement e) {
        storedElements.remove(e);
        cacheByObjUnid.remove(e.getObjUnid());
        if (e.getRemoteTag() != null) {
            cacheByRemoteTag.remove(e.getRemoteTag());
            // Freeing the tag lets generateRandomUserID() reuse this ID.
            usedRemoteTags.remove(e.getRemoteTag());
        }
    }

    /**
     * The marker described by {@link #RETIRED_BY_DB_PREFIX}, for the given database
     * version: the prefix followed by the version as {@code 0x} and 16 hexadecimal digits.
     *
     * @param dbVersion The 64-bit version (hexadecimal with 0x prefix, or decimal), or null.
     *
     * @return the marker; null if dbVersion is absent or unreadable
     */
    @CheckForNull
    static String retiredMarker(@CheckForNull String dbVersion) {
        // Blank and whitespace-only versions count as absent.
        if (dbVersion == null || dbVersion.trim().isEmpty())
            return null;
        String s = dbVersion.trim();
        long version;
        try {
            // The unsigned parse accepts versions up to 2^64-1 and rejects a minus sign.
            version = s.startsWith("0x") || s.startsWith("0X") ?
                    Long.parseUnsignedLong(s.substring(2), 16) : Long.parseUnsignedLong(s, 10);
        } catch (NumberFormatException e) {
            logger.warn("retiredMarker: unreadable database version: " + dbVersion);
            return null;
        }
        // %X prints a long as unsigned two's complement, so 2^64-1 becomes 0xFFFFFFFFFFFFFFFF, the
        // same text it was parsed from.
        return RETIRED_BY_DB_PREFIX + String.format("0x%016X", version);
    }

    /**
     * @return The SyncStateTracker.
     */
    public SyncStateTracker getSyncStateTracker() {
        return syncStateTracker;
    }
}
