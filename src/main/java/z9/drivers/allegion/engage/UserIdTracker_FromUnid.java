package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import org.hibernate.Session;

import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.om.cred.Cred;

/**
 * A {@link UserIdTracker} where {@link Cred#getUnid()} is used directly as the user ID, with the data layout
 * encoded in the upper bits.
 */
public class UserIdTracker_FromUnid extends UserIdTracker
{
    public UserIdTracker_FromUnid(int numDataLayoutsToApplyWhenUnspecified) 
    {
        super(numDataLayoutsToApplyWhenUnspecified);
    }
    
    //
    // class design
    //

    @Override
    public void open()
    {
        // nothing to do
    }

    /**
     * Since this implementation is immutable, nothing to do.
     */
    @Override
    public void writeUserIds(@NonNull Session                 lockDb,
                             @NonNull DbRequest               delivered)
    {
        // no op
    }

    @Override
    public void onLockHoldsDb(@NonNull Session           lockDb, 
                              @CheckForNull String        lockDbVersion)
    {
        // no op
    }

    /**
     * Uses the cred's unid as the user ID, combined with the data layout bits.
     * 
     * @param dataLayoutIndex Which data layout we are targeting while preparing db.
     * @return User ID
     * @throws UnconvertableDomainObjectException If the unid does not fit in the available bits
     */
    @Override
    public int toUserID(@NonNull Cred src, int dataLayoutIndex) throws UnconvertableDomainObjectException
    {
        // The unid is used as is, with no lookup or mapping.
        int userID = src.getUnid();
        // Example: with 2 layouts the limit is 524287, so unid 524288 is rejected.
        if (userID > this.getMaxCredentialIdentifier())
        {
            throw new UnconvertableDomainObjectException("userID=" + userID +
                                                            " > MAX_CREDENTIAL_IDENTIFIER=" + this.getMaxCredentialIdentifier() + 
                                                            " for numDataLayoutsToApplyWhenUnspecified=" + this.numDataLayoutsToApplyWhenUnspecified);
        }

        // With 2 to 4 layouts, a negative unid passes the check above but fails here, because the
        // mask clears its sign bit.
        if (userID != stripUpperBits(userID))
        {
            throw new UnconvertableDomainObjectException("userID=" + userID +
                                                            ", numDataLayoutsToApplyWhenUnspecified=" + numDataLayoutsToApplyWhenUnspecified);
        }

        // Layout bits are added only after the ID is known to leave them clear.
        return combineDataLayoutIndexAndUserId(userID, dataLayoutIndex);
    }

    @Override
    public Integer fromUserID(int userID)
    {
        // This never returns null here; it drops the layout bits to recover the unid.
        return stripUpperBits(userID);
    }
}
