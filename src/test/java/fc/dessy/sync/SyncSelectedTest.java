/*
 * Runs the client phone's sync actions against a serving phone and checks the files, links, status
 * texts and traffic they produce. Each test builds on the files and links left by the ones before
 * it. The server-down test is named z_ so it runs last, because it kills the serving phone.
 */
package fc.dessy.sync;

import static org.junit.Assert.*;

import fc.syxaw.fs.Syxaw;
import fc.util.dessy.NetworkMonitor;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * "Synchronize selected" and the bulk sync of a query listing, from the client phone's remote
 * tab; the sync: virtual files; the serving phone going away. The tests run in name order on the
 * same two phones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncSelectedTest extends TwoPhones
{
    /**
     * The browser's sync command, fetched once by reflection after the phones start.
     */
    private static Command sync;

    @BeforeClass
    public static void phones() throws Exception
    {
        start();
        sync = (Command) field(browser, "syncCommand");
    }

    @Test
    public void a_selectedFileArrivesLinkedWithStatusAndTraffic() throws Exception
    {
        String uid = select(remote, "holiday.txt");
        // Index 2 of the traffic totals is read before the sync, so the assertion below checks
        // that it grew by at least the file's length.
        long down = NetworkMonitor.getTrafficTotals()[2];
        command(sync);
        waitFor("holiday.txt", 10, () -> read(client, "holiday.txt").equals(HOLIDAY)
            && status().contains("fakeNotify"));
        // The synced file is linked to the serving phone's object, written as "localhost/" plus
        // the UID that select returned.
        assertEquals("localhost/" + uid, Syxaw.getFile("//holiday.txt").getLink());
        assertTrue(NetworkMonitor.getTrafficTotals()[2] - down >= HOLIDAY.length());
        assertTrue(status(), status().matches("(?s).*Down B and S=[1-9].*"));
    }

    @Test
    public void b_selectedFolderArrivesWithItsFiles() throws Exception
    {
        select(remote, "docs");
        command(sync);
        waitFor("docs", 10, () -> read(client, "docs/budget.csv").equals(BUDGET)
            && status().contains("Files synchronized in "));
        assertEquals(AGENDA, read(client, "docs/agenda.txt"));
        remote.openPath("//docs");
        assertEquals("localhost/" + select(remote, "agenda.txt"), Syxaw.getFile("//docs/agenda.txt").getLink());
    }

    @Test
    public void c_localSearchFindsTheSyncedFiles() throws Exception
    {
        // synchronised files are reindexed; the index takes them after 10 quiet seconds
        for (final String word : new String[] { "holiday", "agenda" })
            waitFor(word + " found locally", 30, () -> {
                search(word);
                Thread.sleep(1000);
                // The pattern matches "holiday." or "docs/agenda." followed by a lowercase
                // extension and the newline that ends the entry's name line.
                return local.getFiles().toString().matches("(?s).*/(docs/)?" + word + "\\.[a-z]+\n.*");
            });
    }

    @Test
    public void d_queryListingIsSyncedInBulk() throws Exception
    {
        waitFor("lyrics listed by the serving phone", 30, () -> {
            search("lyrics");
            Thread.sleep(500);
            return remote.getFiles().toString().contains("/music/lyrics.txt\n");
        });
        String uid = select(remote, "/music/lyrics.txt");
        // as the experiments do; a folder was synced before, in this run
        remote.syncFiles();
        waitFor("lyrics.txt", 10, () -> read(client, "music/lyrics.txt").equals(LYRICS));
        assertEquals("localhost/" + uid, Syxaw.getFile("//music/lyrics.txt").getLink());
    }

    @Test
    public void e_localFileOfSyncedFolderGetsNewRemoteObject() throws Exception
    {
        // A file that exists only on the client, inside the folder already linked in b_.
        client.write("E:/Images/dessy/docs/notes.txt", "my own notes");
        remote.openPath("//");
        select(remote, "docs");
        command(sync);
        waitFor("notes.txt linked", 10, () -> Syxaw.getFile("//docs/notes.txt").getLink() != null);
        String link = Syxaw.getFile("//docs/notes.txt").getLink();
        assertTrue(link, link.matches("localhost/[0-9a-f]{16}"));
        // substring(10) drops "localhost/" (10 characters), which leaves the 16-hex object name
        // stored under linked/ on the serving phone.
        waitFor("notes on the serving phone", 10, () -> read(server, "linked/" + link.substring(10)).equals("my own notes"));
    }

    @Test
    public void f_syncFilesReportStatus() throws Exception
    {
        // a linked folder's sync: starts its sync and tells how far it is
        String started = ls("//docs/sync:");
        // The status is either a progress count such as "3 of 5" or the finished text, depending
        // on how fast the sync runs.
        assertTrue(started, started.matches("d(\\d+ of \\d+|Files synchronized)\\|"));
        assertEquals("dNo files to synchronize.|", ls("//any:/nowhere/sync:"));
        assertEquals("dNOT Synchronizing, unlinked file found.|", ls("//sync-md:"));
        // the serving phone's folders are not linked
        remote.openPath("//docs/sync:");
        // The regex removes each entry's second line, so only the status text of the dirs listing
        // is compared.
        assertEquals("[NOT Synchronizing, unlinked file found.]", remote.getDirs().toString().replaceAll("\n\\w+", ""));
    }

    @Test
    public void z_servingPhoneDownGivesErrorOnStatusForm() throws Exception
    {
        remote.openPath("//");
        serverProcess.destroy();
        // waitFor makes sure the process has ended and its port is closed before the syncs that
        // are expected to be refused.
        serverProcess.waitFor();
        select(remote, "holiday.txt");
        command(sync);
        waitFor("file error", 10, () -> status().contains("=Connection refused"));
        select(remote, "docs");
        command(sync);
        waitFor("folder error", 10,
            () -> status().contains("=Could not synchronize " + Syxaw.getFile("//docs") + ": Connection refused"));
    }
}
