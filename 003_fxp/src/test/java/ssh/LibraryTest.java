/*
 * Exercises the SSH client library against a TestServer for SFTP versions 3 and 6: a remote
 * command with separate stdout, stderr and exit status, then SFTP file and directory operations
 * over FXPSubsystem, and finally a subsystem's exit status. Each SFTP request goes through
 * writeRead, which returns the reply packet; the test casts it to the type it expects, so an
 * unexpected reply fails with a ClassCastException. Files written through SFTP are checked
 * directly under the temp root, which the server serves as "/".
 */
package ssh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import arch.BinaryString;
import arch.UTF8String;
import arch.Uint32;
import arch.Uint64;

import fxp.ACEMask;
import fxp.ACEMaskFlag;
import fxp.Attrs;
import fxp.AttrsPkt;
import fxp.ClosePkt;
import fxp.DataPkt;
import fxp.FStatPkt;
import fxp.FXPSubsystem;
import fxp.Handle;
import fxp.HandlePkt;
import fxp.InputPkt;
import fxp.MkDirPkt;
import fxp.NameEntry;
import fxp.NamePkt;
import fxp.OFlag;
import fxp.OFlags;
import fxp.OpenDirPkt;
import fxp.OpenPkt;
import fxp.PFlag;
import fxp.PFlags;
import fxp.ReadDirPkt;
import fxp.ReadPkt;
import fxp.RealPathPkt;
import fxp.RemovePkt;
import fxp.RenamePkt;
import fxp.RmDirPkt;
import fxp.StatPkt;
import fxp.StatusCode;
import fxp.StatusPkt;
import fxp.Version;
import fxp.WritePkt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {
	@TempDir
	Path root;

	/** Version 3 is OpenSSH's; 6 is the client's own, and the server answers with the lower. */
	@ParameterizedTest
	@ValueSource(ints = { 3, 6 })
	void execCommandAndSftpFileOperations(int sftpVersion) throws Exception {
		assumeTrue(TestServer.port22Free(), "127.0.0.1:22 is taken");
		try (TestServer server = new TestServer(root, null, sftpVersion)) {
			Connection conn = new Connection(TestServer.HOST, TestServer.USER, TestServer.PASSWORD);

			// The command writes to both streams and exits 3, so each of the three results is
			// checked on its own.
			CommandExecution ex = conn.execCommand("echo out; echo err >&2; exit 3");
			assertEquals("out\n", ex.getStdout());
			assertEquals("err\n", ex.getStderr());
			assertEquals(3, ex.getExitStatus());

			FXPSubsystem fxp = new FXPSubsystem(conn);
			Version v = fxp.getVersion();
			// The negotiated version must match the one the server was started with.
			assertEquals(sftpVersion, v.longValue());

			// create and write a file larger than one SSH data message
			byte[] content = new byte[40000];
			// Bytes run 0, 1, ..., 255, 0, ..., so a chunk written at the wrong offset shows as a
			// content mismatch.
			for (int i = 0; i < content.length; i++)
				content[i] = (byte) i;
			PFlags create = new PFlags();
			create.setFlag(PFlag.WRITE);
			create.setFlag(PFlag.CREAT);
			create.setFlag(PFlag.TRUNC);
			Handle handle = ((HandlePkt) fxp.writeRead(new OpenPkt(v, new UTF8String("/a.txt"), create, new Attrs(v)))).getHandle();
			// Writes in chunks of the largest data size one write packet may carry, and the last
			// slice is cut at content.length; if chunk were 32768, the slices would be [0, 32768)
			// and [32768, 40000).
			int chunk = (int) fxp.getMaxWritePktDataSize();
			for (int off = 0; off < content.length; off += chunk)
				assertOk(fxp.writeRead(new WritePkt(v, handle, new Uint64(off),
						new BinaryString(content, off, Math.min(off + chunk, content.length)))));
			assertOk(fxp.writeRead(new ClosePkt(v, handle)));
			assertArrayEquals(content, Files.readAllBytes(root.resolve("a.txt")));

			// read it back, opened by access mask and an open-existing disposition
			ACEMask access = new ACEMask();
			// The access mask and disposition form of OpenPkt, which also runs for version 3.
			access.setFlag(ACEMaskFlag.READ_DATA);
			OFlags existing = new OFlags();
			existing.setFlag(OFlag.OPEN_EXISTING);
			handle = ((HandlePkt) fxp.writeRead(new OpenPkt(v, new UTF8String("/a.txt"), access, existing, new Attrs(v)))).getHandle();
			// the reply spans more than one SSH data message
			DataPkt data = (DataPkt) fxp.writeRead(new ReadPkt(v, handle, new Uint64(0), new Uint32(content.length)));
			assertArrayEquals(content, data.getData());
			assertOk(fxp.writeRead(new ClosePkt(v, handle)));
			PFlags read = new PFlags();
			read.setFlag(PFlag.READ);
			handle = ((HandlePkt) fxp.writeRead(new OpenPkt(v, new UTF8String("/a.txt"), read, new Attrs(v)))).getHandle();
			// The size comes once through a handle (FSTAT) and once by path (STAT); both must
			// equal 40000.
			assertEquals(content.length, ((AttrsPkt) fxp.writeRead(new FStatPkt(v, handle))).getFileSize());
			assertOk(fxp.writeRead(new ClosePkt(v, handle)));
			assertEquals(content.length, ((AttrsPkt) fxp.writeRead(new StatPkt(v, new UTF8String("/a.txt")))).getFileSize());

			// directories, rename, remove, realpath
			assertOk(fxp.writeRead(new MkDirPkt(v, new UTF8String("/d"), new Attrs(v))));
			assertTrue(Files.isDirectory(root.resolve("d")));
			assertOk(fxp.writeRead(new RenamePkt(v, new UTF8String("/a.txt"), new UTF8String("/d/b.txt"))));
			assertEquals(List.of("b.txt"), list(fxp, v, "/d"));
			assertEquals("/d/b.txt", ((NamePkt) fxp.writeRead(new RealPathPkt(v, new UTF8String("/d/../d/b.txt")))).getFileName().toString());
			assertOk(fxp.writeRead(new RemovePkt(v, new UTF8String("/d/b.txt"))));
			assertOk(fxp.writeRead(new RmDirPkt(v, new UTF8String("/d"))));
			assertTrue(Files.notExists(root.resolve("d")));
			// Stat of the removed directory must give a status reply with NO_SUCH_FILE, not
			// attributes.
			StatusPkt missing = (StatusPkt) fxp.writeRead(new StatPkt(v, new UTF8String("/d")));
			assertEquals(StatusCode.NO_SUCH_FILE, missing.getStatusCode());

			// a subsystem's exit status (the channel's close is left unread, so it comes last)
			Subsystem exit5 = conn.startSubsystem("exit5");
			exit5.read();
			assertEquals(5, exit5.getExitStatus());
			conn.close();
		}
	}

	/**
	 * Opens the directory and sends READDIR until the reply is no longer a name packet, collecting
	 * names that do not start with "."; it then requires that final reply to be an EOF status and
	 * closes the handle.
	 */
	private static List<String> list(FXPSubsystem fxp, Version v, String dir) throws Exception {
		Handle handle = ((HandlePkt) fxp.writeRead(new OpenDirPkt(v, new UTF8String(dir)))).getHandle();
		List<String> names = new ArrayList<>();
		InputPkt pkt;
		while ((pkt = fxp.writeRead(new ReadDirPkt(v, handle))) instanceof NamePkt)
			for (NameEntry e : ((NamePkt) pkt).getNameList())
				if (!e.getFileName().toString().startsWith("."))
					names.add(e.getFileName().toString());
		assertEquals(StatusCode.EOF, ((StatusPkt) pkt).getStatusCode());
		assertOk(fxp.writeRead(new ClosePkt(v, handle)));
		return names;
	}

	private static void assertOk(InputPkt pkt) {
		// Passes pkt.toString as the failure message, so a failing status shows the whole reply; a
		// reply that is not a status packet throws ClassCastException.
		assertEquals(StatusCode.OK, ((StatusPkt) pkt).getStatusCode(), pkt.toString());
	}
}
