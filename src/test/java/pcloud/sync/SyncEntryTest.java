/*
 * Checks SyncEntry. An entry for an existing file counts as changed and carries a 64-character
 * hash of the file's content. Entries sort and match by path alone. A missing file gives no
 * change, an empty hash and a fresh flag that can be taken only once.
 */
package pcloud.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncEntryTest
{
	@TempDir
	Path dir;

	@Test
	void fileWithContentIsChangedAndHashed() throws Exception
	{
		Path a = Files.writeString(dir.resolve("a.txt"), "one");
		Path b = Files.writeString(dir.resolve("b.txt"), "two");
		// The three-argument form records 5 as the modified value; the two-argument form leaves it
		// at -1.
		SyncEntry ea = new SyncEntry(a.toString(), 5L, 1L);
		SyncEntry eb = new SyncEntry(b.toString(), 1L);
		assertTrue(ea.isChanged());
		assertEquals(64, ea.getHash().length());
		assertNotEquals(ea.getHash(), eb.getHash());
		// The hash depends on the content only: the same file with a different number gives the
		// same hash.
		assertEquals(ea.getHash(), new SyncEntry(a.toString(), 2L).getHash());
		assertEquals(5L, ea.getModified());
		assertEquals(-1L, eb.getModified());
	}

	@Test
	void entriesOrderAndMatchByPath() throws Exception
	{
		SyncEntry a = new SyncEntry(dir.resolve("a").toString(), 1L), b = new SyncEntry(dir.resolve("b").toString(), 1L);
		assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0);
		// The third entry has b's path, so the TreeSet drops it, showing compareTo ignores the
		// number.
		TreeSet sorted = new TreeSet(List.of(b, a, new SyncEntry(b.getPath(), 2L)));
		assertEquals(List.of(a, b), new ArrayList(sorted));
		// A lookup with a different number still succeeds, so equals and hashCode go by path too.
		assertTrue(new HashSet(List.of(a, b)).contains(new SyncEntry(a.getPath(), 3L)));
	}

	@Test
	void missingFileIsUnchangedWithEmptyHash()
	{
		SyncEntry e = new SyncEntry(dir.resolve("gone.txt").toString(), 3L);
		assertFalse(e.isChanged());
		assertEquals("", e.getHash());
		// consumeFresh answers true the first time and false after that.
		assertTrue(e.consumeFresh());
		assertFalse(e.consumeFresh());
	}
}
