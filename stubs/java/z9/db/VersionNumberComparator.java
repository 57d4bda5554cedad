// Stand-in for the Z9 platform's class: orders version numbers ("1.10.2" after "1.9") part by part, numbers numerically.
package z9.db;

import java.math.BigInteger;
import java.util.Comparator;

public class VersionNumberComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        String[] as = a.split("[.\\-_ ]");
        String[] bs = b.split("[.\\-_ ]");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            String x = i < as.length ? as[i] : "0";
            String y = i < bs.length ? bs[i] : "0";
            int result = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
