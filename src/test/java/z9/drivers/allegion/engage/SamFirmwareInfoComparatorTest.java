/*
 * Checks that SamFirmwareInfoComparator puts a fixed list back into the order it is written in,
 * whatever order the list starts in. The expected list is copied, then shuffled and sorted ten
 * times. Each shuffle is seeded with the loop index, so a failing order can be reproduced. The
 * info helper builds an entry with only the release date and version set.
 */
package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import z9.drivers.allegion.engage.json.SamFirmwareInfo;

public class SamFirmwareInfoComparatorTest {
    static SamFirmwareInfo info(String releaseDate, String version) {
        SamFirmwareInfo info = new SamFirmwareInfo();
        info.releaseDate = releaseDate;
        info.version = version;
        return info;
    }

    /** Null first, then by release date (none first), then by version, numerically (none first). */
    @Test
    void ordersByReleaseDateThenVersion() {
        List<SamFirmwareInfo> expected = Arrays.asList(null,
                info(null, "09.00.00"),
                info("2023-03-01T00:00:00", null),
                info("2023-03-01T00:00:00", "01.9.1"),
                info("2023-03-01T00:00:00", "01.10.0"),
                info("2023-03-01T12:00:00", "01.2.0"),
                info("2024-06-15T00:00:00", "01.1.0"));
        List<SamFirmwareInfo> sorted = new ArrayList<>(expected);
        for (int i = 0; i < 10; i++) {
            Collections.shuffle(sorted, new Random(i));
            sorted.sort(new SamFirmwareInfoComparator());
            assertEquals(expected, sorted);
        }
    }
}
