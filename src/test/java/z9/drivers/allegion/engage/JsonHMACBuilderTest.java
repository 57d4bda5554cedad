package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import z9.drivers.allegion.engage.json.EdgeDeviceAudit;
import z9.drivers.allegion.engage.json.EdgeDeviceAudits;
import z9.drivers.allegion.engage.json.EngageDateTime;

/** The HMAC of a lock's JSON, signed with the site key, as the servlet verifies it. */
class JsonHMACBuilderTest {
    static final Gson gson = AllegionEngageServlet.buildGson();
    static final String SERIAL = "0123456789abcdef";

    static boolean verify(String json, byte[] siteKey, Long mustBeGreaterThan) throws Exception {
        return new JsonHMACBuilder(gson, SERIAL, siteKey).verify(gson.fromJson(json, EdgeDeviceAudits.class), json, mustBeGreaterThan);
    }

    @Test
    void signedJsonVerifiesAndAChangedBodyIsRefused() throws Exception {
        EdgeDeviceAudit audit = new EdgeDeviceAudit();
        audit.event = "05020000";
        audit.time = new EngageDateTime("20240102030405");
        EdgeDeviceAudits audits = new EdgeDeviceAudits("dev00001", List.of(audit), null);
        new JsonHMACBuilder(gson, SERIAL, EngageDoorFixture.SITE_KEY).update(audits, "0x0000000000000A1");
        String json = gson.toJson(audits);

        assertTrue(verify(json, EngageDoorFixture.SITE_KEY, null), json);
        assertFalse(verify(json.replace("05020000", "05020001"), EngageDoorFixture.SITE_KEY, null));
        assertFalse(verify(json, new byte[32], null));
        // a replay: not newer than the last message accepted
        assertFalse(verify(json, EngageDoorFixture.SITE_KEY, JsonHMACBuilder.messageTimestampToLong("0x0000000000000A1")));
    }
}
