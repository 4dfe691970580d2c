/*
 * Checks that Parser splits a message into CRLF lines and takes each value after the first colon,
 * so values such as 12:30 keep their own colons. It also checks that -1 reads as true and 0 as
 * false for reauth and show, and that each parse starts from empty fields.
 */
package obbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParserTest {
    /**
     * ALL sets every key the parser reads; text and time hold colons to check that the split
     * happens at the first one.
     */
    private static final String ALL = "action:newjob\r\ntype:Chyba\r\ntitle:Tisk\r\ntext:a:b\r\ntime:12:30\r\n"
            + "reauth:-1\r\njobid:42\r\njob:{\\rtf1 x}\r\nmessage:zprava\r\nshow:-1\r\n";

    @BeforeClass
    public static void settings() {
        Configuration.init("safeq");
    }

    @Test
    public void readsEachKeyAfterItsFirstColonAndMinusOneAsTrue() {
        Parser p = new Parser();
        p.parse(ALL);
        assertEquals("newjob", p.getAction());
        assertEquals("Chyba", p.getType());
        assertEquals("Tisk", p.getTitle());
        assertEquals("a:b", p.getText());
        assertEquals("12:30", p.getTime());
        assertTrue(p.isReauth());
        assertEquals(42, p.getJobid());
        assertEquals("{\\rtf1 x}", p.getJob());
        assertEquals("zprava", p.getMessage());
        assertTrue(p.isShow());
    }

    @Test
    public void aNewParseClearsTheLastAndZeroIsFalse() {
        Parser p = new Parser();
        p.parse(ALL);
        // This message sets only action, reauth and show, so every other field must come back
        // empty and jobid 0, not keep its value from ALL.
        p.parse("action:hint\r\nreauth:0\r\nshow:0\r\n");
        assertEquals("hint", p.getAction());
        // Joining the six strings checks that all are empty in one assert; a null would show up as
        // "null" and fail.
        assertEquals("", p.getType() + p.getTitle() + p.getText() + p.getTime() + p.getJob() + p.getMessage());
        assertEquals(0, p.getJobid());
        assertFalse(p.isReauth() || p.isShow());
    }
}
