/*
 * Tests File and RandomAccessFile on a phone with roots C: and E:. Files are written before the
 * phone boots. The tests cover relative lookups across both roots, equality and hashing, a rename
 * into a folder, writing with a seek past the end, and the number of MicroEmulator file
 * connections left open.
 */
package fc.util.midp.io;

import static org.junit.Assert.*;

import fc.test.Phone;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystemConnectorImpl;
import org.microemu.microedition.ImplFactory;

/** Files and random access on a phone with two roots, C: and E:. */
public class FileTest
{
    private static Phone phone;

    @BeforeClass
    public static void boot() throws Exception
    {
        // The files are written before boot so they are there when the phone starts.
        phone = new Phone();
        phone.write("C:/s/t/fc", "c");
        phone.write("E:/s/t/fe", "e");
        phone.write("E:/m/x.txt", "moved");
        phone.file("E:/m/sub").mkdirs();
        phone.boot();
    }

    @Test
    public void pathsResolveOnEveryRoot()
    {
        // The same relative form finds fc on C: and fe on E:, so lookup must try every root.
        assertTrue(File.fromPath("s/t/fc").exists());
        assertTrue(File.fromPath("s/t/fe").exists());
    }

    @Test
    public void equalFilesHashAlike()
    {
        HashSet<File> set = new HashSet<File>();
        // Two separately built Files for the same path must be equal and hash alike, or
        // HashSet.contains fails.
        set.add(new File("E:/m/sub"));
        assertTrue(set.contains(new File("E:/m/sub")));
    }

    @Test
    public void movesIntoASiblingFolder() throws Exception
    {
        // Renaming onto an existing folder moves the file into it under its own name, to
        // E:/m/sub/x.txt.
        assertTrue(new File("E:/m/x.txt").renameTo(new File("E:/m/sub")));
        assertFalse(phone.file("E:/m/x.txt").exists());
        assertEquals("moved", new String(Files.readAllBytes(phone.file("E:/m/sub/x.txt").toPath())));
    }

    @Test
    public void writesTheSliceAndSeeksPastTheEnd() throws Exception
    {
        RandomAccessFile raf = new RandomAccessFile("E:/raf.bin", "rw");
        // Writes 3, 4, 5 at positions 0 to 2; seek(5) then lands past the 3-byte end, so writing 9
        // at position 5 leaves zeros at 3 and 4: {3,4,5,0,0,9}.
        raf.write(new byte[] { 1, 2, 3, 4, 5 }, 2, 3);
        raf.seek(5);
        raf.write(new byte[] { 9 }, 0, 1);
        raf.close();
        assertArrayEquals(new byte[] { 3, 4, 5, 0, 0, 9 }, Files.readAllBytes(phone.file("E:/raf.bin").toPath()));
    }

    @Test
    public void lookupsCloseTheFilesTheyOpenForThemselves() throws Exception
    {
        int open = openConnections();
        File found = File.fromPath("s/t/fe");
        File made = new File("E:/n/o");
        assertTrue(made.mkdirs());
        // A root has no parent.
        assertNull(new File("E:/").getParentFile());
        // Exactly three more open connections are allowed than before these calls; more would mean
        // a lookup left one open.
        assertEquals(open + 3, openConnections());
    }

    /** The file connections that MicroEmulator holds open. */
    private static int openConnections() throws Exception
    {
        // The count is read from the private openConnection list by reflection, taken from the
        // connector that MicroEmulator uses for file URLs.
        Field list = FileSystemConnectorImpl.class.getDeclaredField("openConnection");
        list.setAccessible(true);
        return ((List<?>) list.get(ImplFactory.getCGFImplementation("file:///E:/"))).size();
    }
}
