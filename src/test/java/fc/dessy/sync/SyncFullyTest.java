package fc.dessy.sync;

import static org.junit.Assert.*;

import fc.syxaw.fs.Config;
import fc.syxaw.fs.Syxaw;
import fc.util.midp.ds.List;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A client phone with fc.dessy.syncdirtree=true connects, then syncs fully with the serving phone
 * and polls the root sync through sync-md:. The tests run in name order on the same two phones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncFullyTest extends TwoPhones
{
    @BeforeClass
    public static void phones() throws Exception
    {
        start("fc.dessy.syncdirtree=true");
    }

    @Test
    public void a_connectingLinksRootAndSyncsFolderTree() throws Exception
    {
        assertEquals("localhost/", Syxaw.getFile("//").getLink());
        assertTrue(client.file("E:/Images/dessy/music").isDirectory());
        // the tree only: no data moved, and data moves again afterwards
        assertTrue(client.file("E:/Images/dessy/docs/agenda.txt").isFile());
        assertEquals("", read(client, "docs/agenda.txt"));
        assertEquals("localhost/" + select(remote, "holiday.txt"), Syxaw.getFile("//holiday.txt").getLink());
        assertTrue(Config.SYNC_FLAG);
    }

    @Test
    public void b_syncFullyWithHostBringsTheRemoteFiles() throws Exception
    {
        Command full = (Command) ((List) field(browser, "syncCommands")).get(0);
        assertEquals("Sync fully with localhost", full.getLabel());
        command(full);
        waitFor("all files", 10, () -> status().contains("All files synchronized in "));
        assertEquals(remote.getPath(), Syxaw.getFile("//").getLink());
        assertEquals(HOLIDAY, read(client, "holiday.txt"));
        assertEquals(AGENDA, read(client, "docs/agenda.txt"));
        assertEquals(BUDGET, read(client, "docs/budget.csv"));
        assertEquals(LYRICS, read(client, "music/lyrics.txt"));
        // the data-folder watch of the sample client config indexes what the sync brought
        waitFor("found locally", 30, () -> ls("//name:/lyrics").equals("f/music/lyrics.txt|"));
    }

    @Test
    public void c_syncMdIsPolledUntilTheRootSyncEnds() throws Exception
    {
        String started = ls("//sync-md:");
        assertTrue(started, started.matches("d\\d+ of \\d+\\|"));
        waitFor("final status", 10, () -> ls("//sync-md:").equals("dAll files synchronized|"));
        // once told, the next read starts a new sync
        started = ls("//sync-md:");
        assertTrue(started, started.matches("d\\d+ of \\d+\\|"));
    }
}
