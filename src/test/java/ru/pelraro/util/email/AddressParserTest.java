package ru.pelraro.util.email;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Header addresses are split where the header separates them, never inside a quoted name or an
 * address, and what an address writes back parses into the same name and e-mail, so that the
 * recipients of a reply or a draft survive the round trip through the compose fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AddressParserTest {

    @Test
    public void splitsOnlyBetweenAddresses() {
        EmailAddress[] addresses = AddressParser.parse(
                "\"Smith, Ann\" <ann@x.ru>; bob@y.ru (Bob B), <carol@z.ru>,, not@e");

        assertEquals(4, addresses.length);
        assertEquals("Smith, Ann", addresses[0].getName());
        assertEquals("ann@x.ru", addresses[0].getEmail());
        assertEquals("", addresses[1].getName());
        assertEquals("bob@y.ru", addresses[1].getEmail());
        assertEquals("Bob B", addresses[1].getComment());
        assertEquals("Bob B", addresses[1].getDisplayName());
        assertEquals("carol@z.ru", addresses[2].getEmail());
        assertEquals("carol@z.ru", addresses[2].getDisplayName());
        assertEquals("not@e", addresses[3].getAddress());
        assertEquals(0, AddressParser.parse(null).length);
        assertEquals(0, AddressParser.parse(" , ; ").length);
    }

    @Test
    public void writtenAddressParsesBack() {
        EmailAddress written = new EmailAddress("Ann \"A\" Smith", "ann@x.ru", "work");
        EmailAddress[] parsed = AddressParser.parse(written + ", " + new EmailAddress(null, "b@y.ru", null));

        assertEquals(2, parsed.length);
        assertEquals("Ann \"A\" Smith", parsed[0].getName());
        assertEquals("ann@x.ru", parsed[0].getEmail());
        assertEquals("work", parsed[0].getComment());
        assertEquals("b@y.ru", parsed[1].toString());
    }
}
