package ru.pelraro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The helpers the parsers and the thread moves rest on: a folder chain splits into its hops
 * (overlapping pairs), and a JSON value that is missing, JSON null or of the wrong type gives the
 * parser's fallback instead of "null" or an exception.
 */
public class FileSizeFormatterTest {

    @Test
    public void chainSplitsIntoHops() {
        List<List<Long>> hops = FileSizeFormatter.partition(Arrays.asList(1L, 2L, 3L), 2, ArrayList.class);

        assertEquals(Arrays.asList(Arrays.asList(1L, 2L), Arrays.asList(2L, 3L)), hops);
        assertTrue(hops.get(0) instanceof ArrayList);
        assertTrue(FileSizeFormatter.partition(Arrays.asList(1L), 2, ArrayList.class).isEmpty());
    }

    @Test
    public void absentValuesGiveTheFallback() throws JSONException {
        JSONObject json = new JSONObject("{\"subject\":null,\"date\":\"x\",\"snippet\":\"hi\"}");
        JSONArray array = new JSONArray("[\"id\", null, 5]");

        assertNull(FileSizeFormatter.optString(json, "subject", null));
        assertEquals("hi", FileSizeFormatter.optString(json, "snippet", null));
        assertEquals(-1L, FileSizeFormatter.optLong(json, "date", -1L));
        assertEquals(0, FileSizeFormatter.optInt(json, "priority", 0));
        assertEquals("", FileSizeFormatter.optString(array, 1, ""));
        assertEquals(5, FileSizeFormatter.optInt(array, 2, 0));
        assertEquals(7, FileSizeFormatter.optInt(array, 9, 7));
        assertNull(FileSizeFormatter.optJSONArray(json, "Attachments"));
    }
}
