/*
 * Tests AppLogModule by capturing standard output, where each record the module sends is expected
 * as one line of JSON, and checking that line's fields and each call's return value. Before every
 * test an A/B config is put in a system property, the module is started, its user id and header
 * are cleared, and only then is output redirected into a buffer; after every test the real output
 * is put back. The record() and assertSent helpers demand exactly one line, so a test that sends
 * twice resets the buffer in between.
 */
package com.lanridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppLogModuleTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a new module and an empty
     * buffer.
     */
    private final AppLogModule module = new AppLogModule();
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Kept so restore() can put back the real output; otherwise later tests and the runner would
     * keep writing into a dead buffer.
     */
    private final PrintStream out = System.out;

    @Before
    public void startAndCapture() {
        // Set ahead of start(): one experiment, color, with val red and vid 7, which the A/B tests
        // below expect.
        System.setProperty("applog.abConfig", "{\"color\": {\"val\": \"red\", \"vid\": \"7\"}}");
        module.start();
        // Cleared each time so a user id or header set by an earlier test cannot appear in this
        // test's records.
        module.setUserUniqueId(null);
        module.setHeaderInfo(null);
        // Redirected only after start and clearing, so anything they print is not counted;
        // autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(sent, true));
    }

    @After
    public void restore() {
        System.setOut(out);
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    private JSONObject record() {
        // trim drops the final newline, so one record gives exactly one element.
        String[] lines = sent.toString().trim().split("\n");
        assertEquals(1, lines.length);
        return json(lines[0]);
    }

    private void assertSent(String event, String params) {
        JSONObject record = record();
        assertEquals(event, record.get("event"));
        // Compared as parsed objects, so key order and spacing in the expected text do not matter.
        assertEquals(json(params), record.get("params"));
    }

    @Test
    public void startGivesANewDeviceAndReportsStarted() {
        String before = module.getDeviceID();
        assertTrue(module.start());
        // A second start must replace the device id that the first one gave.
        assertNotEquals(before, module.getDeviceID());
        assertTrue(module.hasStarted());
        assertTrue(module.trackInited());
    }

    @Test
    public void onEventV3SendsTheEventWithItsParams() {
        assertTrue(module.onEventV3("play", json("{\"level\": 2}")));
        assertSent("play", "{\"level\": 2}");
    }

    @Test
    public void headerInfoGoesWithEachRecordUntilCleared() {
        module.setHeaderInfo(json("{\"app\": \"demo\"}"));
        module.onEventV3("play", null);
        assertEquals(json("{\"app\": \"demo\"}"), record().get("header"));
        sent.reset();
        module.setHeaderInfo(null);
        module.onEventV3("play", null);
        assertFalse(record().containsKey("header"));
    }

    @Test
    public void userUniqueIdGoesWithEachRecord() {
        module.setUserUniqueId("u1");
        module.onEventV3("play", null);
        assertEquals("u1", record().get("user_unique_id"));
    }

    @Test
    public void abTestValueComesFromTheConfigAndExposesItsVersion() {
        assertEquals("red", module.getABTestConfigValueForKey("color", "blue"));
        assertEquals("7", module.getAbSdkVersion());
    }

    @Test
    public void abTestKeyNotInTheConfigGivesTheDefaultAndNoVersion() {
        // The version is compared with its earlier value, not a fixed one, since an unknown key
        // must simply leave it unchanged.
        String version = module.getAbSdkVersion();
        assertEquals("blue", module.getABTestConfigValueForKey("size", "blue"));
        assertEquals(version, module.getAbSdkVersion());
    }

    @Test
    public void deviceIdIsGiven() {
        // fromString throws on text not in UUID form, which fails the test.
        UUID.fromString(module.getDeviceID());
    }

    @Test
    public void profileSetAndSetOnceSendTheProperties() {
        assertTrue(module.profileSet(json("{\"name\": \"ann\"}")));
        assertSent("profileSet", "{\"name\": \"ann\"}");
        sent.reset();
        assertTrue(module.profileSetOnce(json("{\"born\": 1990}")));
        assertSent("profileSetOnce", "{\"born\": 1990}");
    }

    @Test
    public void profileIncrementSendsIntegers() {
        assertTrue(module.profileIncrement(json("{\"coins\": 3}")));
        assertSent("profileIncrement", "{\"coins\": 3}");
    }

    @Test
    public void profileIncrementRefusesAnyNonIntegerAndSendsAnEmptyDict() {
        // One non-integer value, here 2.5, refuses the whole object even though coins is an
        // integer.
        assertFalse(module.profileIncrement(json("{\"coins\": 3, \"level\": 2.5}")));
        assertFalse(module.profileIncrement(null));
        // Both refused calls must print nothing at all.
        assertEquals("", sent.toString());
        // An empty object has no bad value, so it is accepted and sent as {}.
        assertTrue(module.profileIncrement(json("{}")));
        assertSent("profileIncrement", "{}");
    }

    @Test
    public void profileUnsetSendsTheKey() {
        assertTrue(module.profileUnset("vip"));
        // Unset sends the key mapped to an empty string.
        assertSent("profileUnset", "{\"vip\": \"\"}");
    }

    @Test
    public void profileAppendSendsIntegersStringsAndStringArrays() {
        assertTrue(module.profileAppend(json("{\"tags\": [\"a\", \"b\"], \"visits\": 1}")));
        assertSent("profileAppend", "{\"tags\": [\"a\", \"b\"], \"visits\": 1}");
    }

    @Test
    public void profileAppendRefusesOtherValuesAndArraysOfThem() {
        assertFalse(module.profileAppend(json("{\"visits\": 1, \"score\": 2.5}")));
        // An array that mixes a string with an integer is refused.
        assertFalse(module.profileAppend(json("{\"tags\": [\"a\", 1]}")));
        assertFalse(module.profileAppend(null));
        assertEquals("", sent.toString());
    }

    @Test
    public void emptyNamesAreRefusedAndNullParamsStillSent() {
        assertFalse(module.onEventV3("", json("{\"level\": 2}")));
        // A null name is refused just like an empty one.
        assertFalse(module.onEventV3(null, null));
        assertFalse(module.profileUnset(""));
        assertEquals("", sent.toString());
        assertTrue(module.onEventV3("play", null));
        assertEquals("play", record().get("event"));
        // Null params leave the params key out of the record instead of writing a null.
        assertFalse(record().containsKey("params"));
    }
}
