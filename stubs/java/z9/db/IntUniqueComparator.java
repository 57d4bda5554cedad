// Stand-in for the Z9 platform's class: orders devices by unid (one entry per device in a sorted set).
package z9.db;

import java.util.Comparator;

import z9.om.dev.Dev;

public class IntUniqueComparator implements Comparator<Dev> {
    @Override
    public int compare(Dev a, Dev b) {
        return a.getUnid().compareTo(b.getUnid());
    }
}
