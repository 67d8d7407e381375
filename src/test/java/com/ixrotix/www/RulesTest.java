/*
 * Unit checks under Robolectric that need no test server. An item set to TEXT2 reads back as TEXT,
 * while IMG keeps its type. VolleyUtil gives the same signature for a map, for the header built
 * from that map, and for a JSON body with the same values.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixrotix.www.entity.MultipleItem;
import com.ixrotix.www.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the lists and the signed requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void articleTypesAboveThreeShowAsText() {
        MultipleItem item = new MultipleItem();
        item.setItemType(MultipleItem.TEXT2);
        assertEquals(MultipleItem.TEXT, item.getItemType());
        item.setItemType(MultipleItem.IMG);
        assertEquals(MultipleItem.IMG, item.getItemType());
    }

    @Test
    public void signSortsKeysWritesNullAsEmptyAndChecksJsonBodies() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("token", "t");
        // A null value is signed as an empty string.
        map.put("articleid", null);
        // MD5 of "articleid=&token=t"
        assertEquals("98e55d6aad20ce4f575f40c493fd9e52", VolleyUtil.sign(map));
        // signHeader stores the same signature under "magpiesign".
        assertEquals(VolleyUtil.sign(map), VolleyUtil.signHeader(map).get("magpiesign"));

        Map<String, String> body = new HashMap<>();
        body.put("CommentId", "3");
        body.put("Result", "true");
        // A boolean and a number in the body sign like their string forms "true" and "3", and key
        // order in the JSON makes no difference.
        assertEquals(VolleyUtil.sign(body), VolleyUtil.signBody("{\"Result\":true,\"CommentId\":3}"));
        try {
            // An empty body is not valid JSON, so signBody throws JSONException.
            VolleyUtil.signBody("");
            fail();
        } catch (JSONException expected) {
        }
    }
}
