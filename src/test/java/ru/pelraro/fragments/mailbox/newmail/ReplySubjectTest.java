package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A reply's subject counts the replies: the first gets "Re:", a reply to a reply "Re[n]:" with the
 * count one higher, and the original's own prefixes are not repeated (the push quick reply uses the
 * same rule).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplySubjectTest {

    private static String reply(String subject) {
        return ReplyFragment.getPrefixedSubject(RuntimeEnvironment.application, subject);
    }

    @Test
    public void replyPrefixCountsReplies() {
        assertEquals("Re: Hi", reply("Hi"));
        assertEquals("Re[2]: Hi", reply("Re: Hi"));
        assertEquals("Re[4]: Hi", reply("Re[3]: Hi"));
        assertEquals("Re[3]: Hi", reply("Re: Re: Hi"));
    }
}
