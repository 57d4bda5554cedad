/*
 * Orders firmware entries in ascending order: null entries first, then by parsed release date,
 * then by version string through the shared VersionNumberComparator. The static flag can swap
 * whether date or version is the primary key. For each key, an entry missing the value sorts
 * before one that has it, and a tie falls through to the next key, so 0 comes back only when every
 * key ties.
 */
package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Comparator;
import java.util.Date;

import z9.db.VersionNumberComparator;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.obfuscation.Obfuscate;

/**
 * Sort available firmware updates by release date and software version.
 */
@Obfuscate
public class SamFirmwareInfoComparator implements Comparator<SamFirmwareInfo>
{
    /**
     * A single instance is kept per comparator and reused by every compare call for the version
     * key.
     */
    final VersionNumberComparator versionNumberComparator = new VersionNumberComparator();

    /** If true, sort by release date first. */
    static boolean SORT_BY_RELEASE_DATE_FIRST = true;

    @Override
    public int compare(@CheckForNull SamFirmwareInfo o1,
                       @CheckForNull SamFirmwareInfo o2)
    {
        // Null objects sort before non-null ones, and two nulls count as equal.
        if (o1 == null && o2 == null)
        {
            return 0;
        }
        else if (o1 == null)
        {
            return -1;
        }
        else if (o2 == null)
        {
            return 1;
        }
        else
        {
            // When the flag is set, date is the primary key and the date block near the end is
            // skipped, so each key is checked at most once.
            if (SORT_BY_RELEASE_DATE_FIRST)
            {
                Date d1 = null;
                Date d2 = null;

                if (o1.releaseDate != null)
                {
                    // Dates are parsed anew on every comparison, so a sort re-parses the same
                    // strings many times instead of once per entry.
                    d1 = SamFirmwareInfo.RELEASE_DATE_FORMAT.parseDateTime(o1.releaseDate).toDate();
                }
                if (o2.releaseDate != null)
                {
                    d2 = SamFirmwareInfo.RELEASE_DATE_FORMAT.parseDateTime(o2.releaseDate).toDate();
                }

                // If both dates are missing, that counts as a tie and the comparison moves on to
                // the version; if only one is missing, that entry sorts first, for example undated
                // versus dated returns -1.
                if (d1 != null || d2 != null)
                {
                    if (d1 == null)
                    {
                        return -1;
                    }
                    else if (d2 == null)
                    {
                        return 1;
                    }
                    else
                    {
                        // Date.compareTo gives ascending order, so the earlier release is less.
                        int result = d1.compareTo(d2);
                        if (result != 0)
                        {
                            return result;
                        }
                    }
                }
            }

            String s1 = o1.version;
            String s2 = o2.version;

            // The same missing-sorts-first rule applies to version strings, and two missing
            // versions count as a tie.
            if (s1 != null || s2 != null)
            {
                if (s1 == null)
                {
                    return -1;
                }
                else if (s2 == null)
                {
                    return 1;
                }
                else
                {
                    int result = versionNumberComparator.compare(s1, s2);
                    if (result != 0)
                    {
                        return result;
                    }
                }
            }

            // Runs the date comparison only as the secondary key, reached after the versions tied.
            if (!SORT_BY_RELEASE_DATE_FIRST)
            {
                Date d1 = null;
                Date d2 = null;

                if (o1.releaseDate != null)
                {
                    d1 = SamFirmwareInfo.RELEASE_DATE_FORMAT.parseDateTime(o1.releaseDate).toDate();
                }
                if (o2.releaseDate != null)
                {
                    d2 = SamFirmwareInfo.RELEASE_DATE_FORMAT.parseDateTime(o2.releaseDate).toDate();
                }

                if (d1 != null || d2 != null)
                {
                    if (d1 == null)
                    {
                        return -1;
                    }
                    else if (d2 == null)
                    {
                        return 1;
                    }
                    else
                    {
                        int result = d1.compareTo(d2);
                        if (result != 0)
                        {
                            return result;
                        }
                    }
                }
            }

            // Every key that was checked tied or was absent on both sides.
            return 0;
        }
    }
}
