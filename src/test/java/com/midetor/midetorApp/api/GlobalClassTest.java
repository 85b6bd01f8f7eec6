/*
 * Checks that a country list written through GlobalClass's shared instance reads back through
 * freshly built instances using the same context. It also checks what trimMessage returns for a
 * JSON error, non-JSON text and null.
 */
package com.midetor.midetorApp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.midetor.midetorApp.models.CountryList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GlobalClassTest {

    /** Login stores the country list; SignUp and the dial-pad list read it through new instances. */
    @Test
    public void aListStoredThroughOneInstanceIsReadThroughANewOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(new GlobalClass().getCountryRecord(ctx)); // SignUp fetches the list on null

        CountryList india = new CountryList();
        india.setId("99");
        india.setValue("India");
        india.setCountrycode("91");
        ArrayList<CountryList> list = new ArrayList<>();
        list.add(india);
        GlobalClass.getInstance().setCountryList(ctx, list);

        CountryList read = new GlobalClass().getCountryRecord(ctx).get(0);
        // One joined string checks the id, name and code in a single assertion and shows all three
        // on failure.
        assertEquals("99 India 91", read.getId() + " " + read.getValue() + " " + read.getCountrycode());
    }

    @Test
    public void trimMessageGivesTheErrorTextOrNull() {
        GlobalClass gc = new GlobalClass();
        assertEquals("Invalid password", gc.trimMessage("{\"error\":\"Invalid password\"}", "error"));
        // Non-JSON text such as an HTML error page must give null, not throw.
        assertNull(gc.trimMessage("<html>502</html>", "error"));
        assertNull(gc.trimMessage(null, "error"));
    }
}
