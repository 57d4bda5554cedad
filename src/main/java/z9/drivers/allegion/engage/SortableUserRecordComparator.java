package z9.drivers.allegion.engage;

import java.util.Comparator;

import z9.obfuscation.Obfuscate;

/**
 * Orders user records as the locks require them: ascending by {@link SortableUserRecord#sortKey},
 * the hex of the clear, FF-padded credential. Records without a credential (no key) come last.
 */
@Obfuscate
public class SortableUserRecordComparator implements Comparator<SortableUserRecord>
{
    @Override
    public int compare(SortableUserRecord a, SortableUserRecord b)
    {
        if (a.sortKey == null)
        {
            return (b.sortKey == null) ? 0 : 1;
        }
        if (b.sortKey == null)
        {
            return -1;
        }
        return a.sortKey.compareTo(b.sortKey);
    }
}
