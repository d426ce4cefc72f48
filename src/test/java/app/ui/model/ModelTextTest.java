/*
 * Pins the exact toString text of ActionItem and DialogContent, including the " ," separators, the
 * trailing comma before the closing brace, and a null message printed as the quoted word null.
 */
package app.ui.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTextTest {

    @Test
    public void toStringGivesTheDocumentedText() throws Exception {
        assertEquals("{\n\"title\": \"Buy\" ,\n \"icon\": \"ic\" ,\n \"actionId\": \"a1\" ,\n \"action\": {\"k\":1},\n}",
                new ActionItem("Buy", "ic", "a1", new JSONObject("{\"k\":1}")).toString());
        assertEquals("{\n\"title\": \"T\" ,\n \"message\": \"null\" ,\n \"summary\": \"S\" ,\n}",
                new DialogContent("T", null, "S").toString());
    }
}
