/*
 * Puts both StreamStorage kinds through the same calls: add, write, read, update, delete and
 * enumerate records. It then checks that record ids keep growing across deletions and across a
 * fresh instance with the same name. The read and write helpers move a whole record as UTF-8 text.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
	private static String read(StreamStorage ss, int id) throws Exception
	{
		StorageInputStream is = ss.getRecord(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 3-byte buffer makes longer records take several reads, e.g. "gamma!" arrives in two
		// chunks. The loop stops on the first read that returns 0 or -1.
		byte[] buf = new byte[3];
		int n;
		while ((n = is.read(buf)) > 0)
			out.write(buf, 0, n);
		is.close();
		return out.toString("UTF-8");
	}

	private static void write(StreamStorage ss, int id, String s) throws Exception
	{
		StorageOutputStream os = ss.openOutputStream(id);
		os.write(s.getBytes("UTF-8"));
		os.close();
	}

	/**
	 * Runs the same record life cycle on the SQLite store (type 0) and the file store (type 1),
	 * then reopens each store as after a restart: ids keep growing past deleted ones.
	 */
	@Test
	public void recordsLiveAndIdsOnlyGrowInBothStores() throws Exception
	{
		for (int type = 0; type <= 1; type++)
		{
			String kind = "type " + type;
			StreamStorage ss = FactoryStreamStorage.getStreamStorage("Recs", type);
			// The factory hands back one instance per name and kind.
			assertSame(kind, ss, FactoryStreamStorage.getStreamStorage("Recs", type));
			int a = ss.addRecord();
			write(ss, a, "alpha");
			int b = ss.addRecord();
			StorageOutputStream os = ss.openOutputStream(b);
			// The InputStream overload copies the whole stream into the record.
			os.write(new ByteArrayInputStream("beta".getBytes("UTF-8")));
			os.close();
			assertTrue(kind, b > a);
			assertEquals(kind, Arrays.asList(a, b), ss.enumerate());
			assertEquals(kind, "alpha", read(ss, a));
			// hasRecord gives 0 for a present record and 1 for a deleted one.
			assertEquals(kind, 0, ss.hasRecord(a));

			assertTrue(kind, ss.updateRecord(a, new ByteArrayInputStream("gamma!".getBytes("UTF-8"))));
			assertEquals(kind, "gamma!", read(ss, a));
			assertEquals(kind, "beta", read(ss, b));

			assertTrue(kind, ss.deleteRecord(b));
			// A second delete of the same id returns false.
			assertFalse(kind, ss.deleteRecord(b));
			assertEquals(kind, 1, ss.hasRecord(b));
			assertEquals(kind, Arrays.asList(a), ss.enumerate());
			int c = ss.addRecord();
			assertTrue(kind, c > b);
			write(ss, c, "delta");

			ss.deleteAllRecords();
			assertTrue(kind, ss.enumerate().isEmpty());
			int d = ss.addRecord();
			assertTrue(kind, d > c);

			// A new instance built outside the factory, as after a restart. Its first id still
			// exceeds d, so the counter outlives both deleteAllRecords and the old instance. d was
			// added but never written, and only e is listed.
			StreamStorage reopened = (type == 0) ? new OSStreamStorage("Recs") : new OSFSStreamStorage("Recs", type);
			int e = reopened.addRecord();
			assertTrue(kind, e > d);
			write(reopened, e, "epsilon");
			assertEquals(kind, Arrays.asList(e), reopened.enumerate());
			assertEquals(kind, "epsilon", read(reopened, e));
		}
		// The two kinds with one name are separate stores.
		assertNotSame(FactoryStreamStorage.getStreamStorage("Recs", 0), FactoryStreamStorage.getStreamStorage("Recs", 1));
	}

	/**
	 * The file store reads a record from a given position, and has no stream for a missing record.
	 */
	@Test
	public void fileStoreSeeksAndReportsMissingRecords() throws Exception
	{
		StreamStorage ss = FactoryStreamStorage.getStreamStorage("Seek", 1);
		int id = ss.addRecord();
		write(ss, id, "0123456789");
		StorageInputStream is = ss.getRecord(id);
		is.setPosition(6);
		// read gives the byte at position 6 and moves the position on to 7.
		assertEquals('6', is.read());
		assertEquals(7, is.getPosition());
		is.close();
		assertEquals("Seek." + id, ((OSFSStreamStorage.FSInputStream) ss.getRecord(id)).getFileName());
		// id + 1 was never added, so there is no stream for it.
		assertNull(ss.getRecord(id + 1));
	}
}
