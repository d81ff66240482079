/*
 * Tests small helpers: a FriendsFragment swapped into the content frame, JsonHelper's parsing of
 * objects and keyed arrays, and GetHelper reading the stored token and the dictionaries.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.FriendsFragment;
import nordetix.iner.helpers.FragmentHelper;
import nordetix.iner.helpers.GetHelper;
import nordetix.iner.helpers.JsonHelper;

import org.json.JSONObject;
import org.junit.Test;

import pl.telmetix.R;

/** Friends screen, JSON helpers. */
public class HelpersTest extends AppTestBase {

    @Test
    public void friendsScreenOpensWithItsLayout() throws Exception {
        signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(5);
        // switchFragment is called directly, and settle lets the transaction run before the view
        // is inspected.
        FragmentHelper.switchFragment(R.id.content_frame, main.getSupportFragmentManager(), new FriendsFragment());
        settle();
        assertTrue(((android.view.ViewGroup) MainTest.content(main).getView()).getChildAt(0) instanceof RelativeLayout);
    }

    @Test
    public void jsonHelperParsesObjectsAndArraysByKey() throws Exception {
        JSONObject json = JsonHelper.getJsonObject("{\"notes\":[{\"title\":\"Kr&oacute;tka\",\"id\":\"1\"},{\"id\":2}]}");
        // Every listed key gets an entry in each map. The second object has no title, so its map
        // keeps the key with a null value, and its numeric id comes back as the string "2". The
        // first title's HTML entity is decoded.
        ArrayList<HashMap<String, String>> notes = JsonHelper.parseJsonArray(json, new String[] { "title", "id" }, "notes");
        assertEquals(2, notes.size());
        assertEquals("Krótka", notes.get(0).get("title"));
        assertTrue(notes.get(1).containsKey("title"));
        assertNull(notes.get(1).get("title"));
        assertEquals("2", notes.get(1).get("id"));
        // Unparsable text and an absent array key both give null rather than an exception.
        assertNull(JsonHelper.getJsonObject("nie json"));
        assertNull(JsonHelper.getJsonArray(json, "cycles"));
    }

    @Test
    public void getHelperReadsTheTokenAndTheDictionaries() throws Exception {
        signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(5);
        GetHelper helper = new GetHelper(main);
        // getAuthToken must return the token that signIn stored in the preferences.
        assertEquals(prefs.getString("authentication_token", "?"), helper.getAuthToken());
        ArrayList<HashMap<String, String>> bleeding = helper.getDictionary(main.getString(R.string.dictionary_bleeding),
                "bleeding_dictionary");
        assertEquals(6, bleeding.size());
        assertEquals("1", bleeding.get(0).get("id"));
        assertEquals("6", bleeding.get(5).get("id"));
        assertEquals(15, helper.getDictionary(main.getString(R.string.dictionary_mucus), "mucus_dictionary").size());
        // An error object in place of an array gives an empty list. An array element without the
        // dictionary key is skipped, which leaves 1 of 2.
        assertEquals(0, helper.getDictionary("{\"error\":500}", "mucus_dictionary").size());
        assertEquals(1, helper.getDictionary("[{\"sex_dictionary\":{\"id\":\"1\",\"name\":\"-\"}},{}]", "sex_dictionary").size());
    }
}
