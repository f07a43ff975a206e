package pcloud.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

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
		SyncEntry ea = new SyncEntry(a.toString(), 5L, 1L);
		SyncEntry eb = new SyncEntry(b.toString(), 1L);
		assertTrue(ea.isChanged());
		assertEquals(64, ea.getHash().length());
		assertNotEquals(ea.getHash(), eb.getHash());
		assertEquals(ea.getHash(), new SyncEntry(a.toString(), 2L).getHash());
		assertEquals(5L, ea.getModified());
		assertEquals(-1L, eb.getModified());
	}

	@Test
	void missingFileIsUnchangedWithEmptyHash()
	{
		SyncEntry e = new SyncEntry(dir.resolve("gone.txt").toString(), 3L);
		assertFalse(e.isChanged());
		assertEquals("", e.getHash());
		assertTrue(e.consumeFresh());
		assertFalse(e.consumeFresh());
	}
}
