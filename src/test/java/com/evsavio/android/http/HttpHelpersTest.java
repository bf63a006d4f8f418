/*
 * Checks two helpers. One builds name/value parameter lists from a map or a JSON object. The other
 * splits an RFC 2109 style cookie header into cookies. Each test also pins down how its helper
 * rejects bad input.
 */
package com.evsavio.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The parameter and cookie helpers, as a caller uses them. */
public class HttpHelpersTest {

    @Test
    public void parametersComeFromAMapAndFromAJsonObjectWithItsNestedObjectAsText() throws Exception {
        // A LinkedHashMap keeps insertion order, which the expected list depends on. Non-string
        // values such as 10 become their text.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("legion", 10);
        map.put("city", "Rome");
        assertEquals(Arrays.asList(new BasicNameValuePair("legion", "10"), new BasicNameValuePair("city", "Rome")),
                HttpUtils.parameterListFromMap(map));

        // The nested object is not flattened into its own parameters; it is passed as one
        // parameter holding its JSON text.
        JSONObject json = new JSONObject("{\"city\":\"Rome\",\"army\":{\"size\":5000}}");
        assertEquals(Arrays.asList(new BasicNameValuePair("city", "Rome"), new BasicNameValuePair("army", "{\"size\":5000}")),
                HttpUtils.parameterListFromJsonObject(json));

        assertThrows(NullPointerException.class, () -> HttpUtils.parameterListFromJsonObject(null));
    }

    @Test
    public void cookieHeaderGivesEachCookieQuotedOrPlainAndRefusesABrokenOne() {
        // The $Version attribute is not a cookie, so five items give four cookies. Quotes are
        // removed, spaces around = and ; are dropped, and a bare name gets an empty value.
        List<Cookie> cookies = Rfc2109Utils.parseCookieHeaderValue(
                "$Version=\"1\"; session=abc123; motto=\"veni vidi vici\" ; empty; last = 42");

        assertEquals(4, cookies.size());
        String[][] expected = {{"session", "abc123"}, {"motto", "veni vidi vici"}, {"empty", ""}, {"last", "42"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], cookies.get(i).getName());
            assertEquals(expected[i][1], cookies.get(i).getValue());
        }

        // A colon in place of = makes the header unparseable, and the helper throws.
        assertThrows(IllegalArgumentException.class, () -> Rfc2109Utils.parseCookieHeaderValue("session:abc123"));
    }
}
