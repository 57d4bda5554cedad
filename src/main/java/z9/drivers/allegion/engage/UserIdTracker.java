package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import org.hibernate.Session;

import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.om.cred.Cred;
import z9.obfuscation.Obfuscate;

/**
 * How to use 20-bit user ID values to identify BOTH a {@link Cred} AND a data layout.
 * 
 * Between 1 and 4 data layouts are supported. With more than one data layout, the upper 1 or 2 bits of the
 * 20-bit user ID identify the data layout (see {@link #combineDataLayoutIndexAndUserId(int, int)}), and
 * {@link #stripUpperBits(int)} removes them again.
 */
@Obfuscate
public abstract class UserIdTracker 
{
    /**
     * How many data layouts we expect in the lock to which we write. 
     * This value determines how many credential bits are available in {@code UserID}.
     * 
     * Determines the max {@code UserID} we generate: 1-layout would allow all 20 bits to be used 
     */
    protected final int numDataLayoutsToApplyWhenUnspecified;

    /** Largest 20-bit credential identifier. */
    public static final int MAX_CREDENTIAL_IDENTIFIER_ABSOLUTE = 0xFFFFF;

    /** Valid range for numDataLayoutsToApplyWhenUnspecified. */
    static final int MIN_NUM_DATA_LAYOUTS_TO_APPLY = 1;
    static final int MAX_NUM_DATA_LAYOUTS_TO_APPLY = 4;

    /** @throws IllegalArgumentException If numDataLayoutsToApplyWhenUnspecified is outside 1..4. */
    public UserIdTracker(int numDataLayoutsToApplyWhenUnspecified)
    {
        // After this check the switch defaults below cannot be reached, because the field is
        // final.
        if (numDataLayoutsToApplyWhenUnspecified > MAX_NUM_DATA_LAYOUTS_TO_APPLY ||
            numDataLayoutsToApplyWhenUnspecified < MIN_NUM_DATA_LAYOUTS_TO_APPLY)
        {
            throw new IllegalArgumentException("numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
        }
        
        this.numDataLayoutsToApplyWhenUnspecified = numDataLayoutsToApplyWhenUnspecified;
    }

    public int getNumDataLayoutsToApplyWhenUnspecified()
    {
        return this.numDataLayoutsToApplyWhenUnspecified;
    }

    //
    // class design
    //

    /**
     * @return Exact max user ID available to identify any given {@link Cred} within any given data layout.
     */
    protected int getMaxCredentialIdentifier()
    {
        // the upper bits identify the data layout
        switch (numDataLayoutsToApplyWhenUnspecified)
        {
            case 1:
                return MAX_CREDENTIAL_IDENTIFIER_ABSOLUTE;     // 0xF_FFFF     20 bits
            // One upper bit marks the layout, leaving 19 bits for the ID.
            case 2:
                return 524287;      // 0x7_FFFF     19 bits
            // Three and four layouts both need two upper bits, so both leave 18 bits.
            case 3:
                return 262143;      // 0x3_FFFF     18 bits
            case 4:
                return 262143;      // 0x3_FFFF     18 bits
            default:
                throw new IllegalArgumentException("numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
        }
    }

    /**
     * @param userID User ID value from the database. May have extra upper bits set to identify data layout.
     * @return User ID [{@code unid}], with the upper data-layout-specifying bits stripped.
     */
    protected int stripUpperBits(int userID)
    {
        // the upper bits identify the data layout
        switch (numDataLayoutsToApplyWhenUnspecified)
        {
            case 1:
                return userID;
            case 2:
                // Keeps the lower 19 bits, for example 0x80005 becomes 5.
                return userID & 0b0_0111_1111_1111_1111_1111;
            case 3:
                // Keeps the lower 18 bits, for example 0xC0005 becomes 5.
                return userID & 0b0_0011_1111_1111_1111_1111;
            case 4:
                return userID & 0b0_0011_1111_1111_1111_1111;
            default:
                throw new IllegalArgumentException("numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
        }
    }

    /**
     * Sets the upper bits of the user ID to identify the data layout.
     * 
     * @param userID User ID without data layout bits
     * @param dataLayoutIndex Index of the data layout; 0 leaves the user ID unchanged
     * @return User ID combined with the data layout bits
     */
    protected int combineDataLayoutIndexAndUserId(int userID, int dataLayoutIndex)
    {
        // Layout 0 sets no upper bits, so its user IDs equal the plain ID.
        if (dataLayoutIndex == 0)
        {
            return userID;
        }
        
        // the upper bits identify the data layout
        switch (numDataLayoutsToApplyWhenUnspecified)
        {
            case 1:
            {
                throw new IllegalArgumentException("dataLayoutIndex=" + dataLayoutIndex +
                                                    " when numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
            }
            case 2:
            {
                if (dataLayoutIndex == 1)
                {
                    // Bit 19 marks layout 1, for example 5 becomes 0x80005 (524293).
                    return userID | 0x80000;    // 0b1000_0000_0000_0000_0000
                }
                else
                {
                    throw new IllegalArgumentException("dataLayoutIndex=" + dataLayoutIndex +
                                                        " when numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
                }
            }
            case 3:
            case 4:
            {
                // Bits 18 and 19 hold the index: 1 gives 0x40000, 2 gives 0x80000, and 3 gives
                // 0xC0000, which is allowed only with four layouts.
                if (dataLayoutIndex == 1)
                {
                    return userID | 0x40000;    // 0b0100_0000_0000_0000_0000
                }
                else if (dataLayoutIndex == 2)
                {
                    return userID | 0x80000;    // 0b1000_0000_0000_0000_0000
                }
                else if (dataLayoutIndex == 3 && numDataLayoutsToApplyWhenUnspecified == 4)
                {
                    return userID | 0xC0000;    // 0b1100_0000_0000_0000_0000
                }
                else
                {
                    throw new IllegalArgumentException("dataLayoutIndex=" + dataLayoutIndex +
                                                        " when numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
                }
            }
            default:
                throw new IllegalArgumentException("numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
        }
    }

    //
    // subclass design
    //

    public abstract void open();

    public abstract void writeUserIds(@NonNull Session                 lockDb,
                                      @NonNull DbRequest               delivered);

    /**
     * Called when the lock holds the given database.
     * 
     * @param lockDb          Lock database session
     * @param lockDbVersion   Database version, or null if unknown.
     */
    public abstract void onLockHoldsDb(@NonNull  Session                         lockDb, 
                                       @CheckForNull String                      lockDbVersion);

    /**
     * Determines the user ID of a cred within a data layout.
     * 
     * @param src Cred to convert
     * @param dataLayoutIndex Which data layout we are targeting while preparing db.
     * @return User ID
     * @throws UnconvertableDomainObjectException If the cred or data layout cannot be represented as a user ID.
     */
    public abstract int toUserID(@NonNull Cred src, 
                                 int         dataLayoutIndex) throws UnconvertableDomainObjectException;

    /**
     * May be null in implementations; callers must check.
     */
    @CheckForNull
    public abstract Integer fromUserID(int userID);
}
