package fc.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A phone for tests: a folder used as user.home by MicroEmulator, which keeps
 * the phone's file system under .microemulator/filesystem/ (one sub-folder a
 * root; this makes "E:") and its record stores (--rms file) beside it, in
 * .microemulator/suite-null/ (a MIDlet started by class name has no suite).
 * <p>
 * boot() starts MicroEmulator in this JVM the way the program runs
 * (org.microemu.app.Headless) and starts a MIDlet; afterwards the test thread
 * may use javax.microedition.io.file and rms. MicroEmulator is global: boot
 * once per JVM (surefire forks one JVM per test class). start() runs a phone
 * in a JVM of its own instead, e.g. a serving phone or a "next run".
 */
public final class Phone
{
    /** The phone folder (user.home). */
    public final File home;

    /** Makes a new phone in a temporary folder, deleted when the JVM exits. */
    public Phone() throws IOException
    {
        this(Files.createTempDirectory("phone").toFile());
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                delete(home);
            }
        });
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        f.delete();
    }

    /** Uses (and completes) an existing phone folder. */
    public Phone(File home)
    {
        this.home = home;
        file("E:/").mkdirs();
    }

    /** The host file of a phone path such as "E:/syxaw/j9/default.j9". */
    public File file(String phonePath)
    {
        return new File(new File(home, ".microemulator/filesystem"), phonePath);
    }

    /** Writes a phone file, making its folders. */
    public File write(String phonePath, String text) throws IOException
    {
        File f = file(phonePath);
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Writes the Launcher's config file E:/syxaw/j9/default.j9, one line each. */
    public File config(String... lines) throws IOException
    {
        StringBuilder text = new StringBuilder();
        for (String line : lines)
            text.append(line).append('\n');
        return write("E:/syxaw/j9/default.j9", text.toString());
    }

    private static String[] args(String midletClass)
    {
        return new String[] { "--impl", "org.microemu.cldc.file.FileSystem",
            "--rms", "file", "--appclassloader", "system", midletClass };
    }

    /** Boots MicroEmulator in this JVM with a MIDlet that does nothing. */
    public MIDlet boot()
    {
        return boot(Idle.class.getName());
    }

    /**
     * Boots MicroEmulator in this JVM on this phone and starts the MIDlet.
     * Headless runs startApp on the calling thread before it returns.
     * 
     * @return the started MIDlet.
     */
    public MIDlet boot(String midletClass)
    {
        // MicroEmulator reads user.home when it starts.
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        Headless.main(args(midletClass));
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Runs the MIDlet on this phone in a new JVM (this JVM's class path),
     * as the program is run; stdout and stderr are merged into its input
     * stream, which the caller reads (or the JVM may block when it is full)
     * and destroys the process when done.
     */
    public Process start(String midletClass) throws IOException
    {
        String[] a = args(midletClass);
        String[] cmd = new String[6 + a.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Duser.home=" + home.getPath();
        cmd[2] = "-Djava.awt.headless=true";
        cmd[3] = "-cp";
        cmd[4] = System.getProperty("java.class.path");
        cmd[5] = Headless.class.getName();
        System.arraycopy(a, 0, cmd, 6, a.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** What a started phone prints, read on a thread of its own as it comes. */
    public static StringBuffer output(final Process p)
    {
        final StringBuffer out = new StringBuffer();
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    for (String line; (line = in.readLine()) != null;)
                        out.append(line).append('\n');
                } catch (IOException e)
                {
                    // ended
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return out;
    }

    /** A MIDlet that does nothing, for tests that only need the phone. */
    public static class Idle extends MIDlet
    {
        protected void startApp()
        {
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }
}
