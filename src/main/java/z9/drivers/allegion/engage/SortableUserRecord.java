/*
 * Pairs a user record with a string key by which callers order it; both fields are public and can
 * be changed, and the ordering itself happens elsewhere.
 */
package z9.drivers.allegion.engage;

import z9.drivers.allegion.engage.json.UserRecord;
import z9.obfuscation.Obfuscate;

/**
 * A {@link UserRecord} paired with the key by which it is sorted.
 */
@Obfuscate
public class SortableUserRecord
{
    /**
     * Key used for sorting
     */
    public String sortKey;
    
    /**
     * What to write
     */
    public UserRecord userRecord;

    /**
     * Stores both values as given, without checks, so either may be null.
     */
    public SortableUserRecord(String sortKey, 
                              UserRecord userRecord)
    {
        super();
        this.sortKey = sortKey;
        this.userRecord = userRecord;
    }

    @Override
    public String toString()
    {
        // Leaves out each null field, so a record with only a key prints its key followed by a
        // trailing separator.
        StringBuilder builder = new StringBuilder();
        builder.append("SortableUserRecord [");
        if (sortKey != null)
        {
            builder.append("sortKey=");
            builder.append(sortKey);
            builder.append(", ");
        }
        if (userRecord != null)
        {
            builder.append("userRecord=");
            builder.append(userRecord);
        }
        builder.append("]");
        return builder.toString();
    }
}
