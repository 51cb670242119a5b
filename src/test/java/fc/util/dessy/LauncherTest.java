/*
 * Tests Launcher on a booted phone. Methods run in name order, so a_ runs before any config file
 * exists, b_ writes a config and launches, and c_ replaces that config and launches again. Started
 * counts constructions across the tests, and the properties the config sets are read back through
 * SystemProperties.
 */
package fc.util.dessy;

import static org.junit.Assert.*;

import fc.test.Phone;
import fc.util.SystemProperties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Launcher on a phone: first with no config file, then with one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest
{
    /**
     * Shared by all tests because b_ and c_ write their config files into the phone booted once
     * here.
     */
    private static Phone phone;

    /** The class the test config names; counts its starts. */
    public static class Started
    {
        /**
         * Static and never reset, so the count carries from b_ into c_, which therefore expects 2.
         */
        static int count = 0;

        public Started()
        {
            count++;
        }
    }

    @BeforeClass
    public static void boot() throws Exception
    {
        phone = new Phone();
        phone.boot();
    }

    @Test
    public void a_withoutConfigReportsAndKeepsDefaults()
    {
        final StringBuffer errors = new StringBuffer();
        // Constructing the Launcher with a monitor, without calling launch, must already report
        // the missing config file through error.
        new Launcher(new SyncMonitor()
        {
            public void info(String message) {}
            public void warn(String message) {}
            public void error(String message) { errors.append(message); }
            public void updateTraffic(long bu, long mu, long bd, long md) {}
        });
        assertTrue(errors.toString(), errors.toString().contains("does not exist"));
        // The defaults stay untouched: with no config, syxaw.rootfolder remains unset.
        assertNull(SystemProperties.getProperty("syxaw.rootfolder"));
    }

    @Test
    public void b_configSetsPropertiesAndStartsItsClass() throws Exception
    {
        // One config line per argument: a comment line, a plain assignment, a -D assignment with a
        // trailing comment, a quoted entry whose value keeps its spaces, a blank line, two
        // assignments on one line, a folder property, and the class to start.
        phone.config("# test config",
            "# fc.test.commented=x",
            "fc.test.plain=one",
            "-Dfc.test.dashed=two # a comment",
            "\"-Dfc.test.quoted=three words\"",
            "",
            "fc.test.a=1 fc.test.b=2",
            "syxaw.rootfolder=E:/dessy",
            Started.class.getName());
        new Launcher().launch();

        assertEquals(1, Started.count);
        assertNull(SystemProperties.getProperty("fc.test.commented"));
        assertEquals("one", SystemProperties.getProperty("fc.test.plain"));
        assertEquals("two", SystemProperties.getProperty("fc.test.dashed"));
        assertEquals("three words", SystemProperties.getProperty("fc.test.quoted"));
        assertEquals("1", SystemProperties.getProperty("fc.test.a"));
        assertEquals("2", SystemProperties.getProperty("fc.test.b"));
        // Setting syxaw.rootfolder also makes the launcher create that folder on the phone.
        assertTrue(phone.file("E:/dessy").isDirectory());
        // fc.log.level is not in the config, so the launcher must supply INFO on its own.
        assertEquals("INFO", SystemProperties.getProperty("fc.log.level"));
    }

    @Test
    public void c_assignmentsAfterTheClassAndAQuotedValue() throws Exception
    {
        phone.config(Started.class.getName(), "fc.test.q=\"x\"", "fc.test.after=yes");
        new Launcher().launch();

        assertEquals(2, Started.count);
        // Quotes inside a value are kept; only quotes around a whole entry, as in b_, are removed.
        assertEquals("\"x\"", SystemProperties.getProperty("fc.test.q"));
        // An assignment after the class name is still applied.
        assertEquals("yes", SystemProperties.getProperty("fc.test.after"));
    }
}
