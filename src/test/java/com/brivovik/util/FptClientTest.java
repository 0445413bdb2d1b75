/*
 * Checks the score download through asyncDownload, which returns false or true within a time-out.
 * A silent local socket must fail within the time allowed; against ScoreFtpServer, a missing file
 * fails and leaves neither the file nor its .tmp, and an existing file arrives byte for byte.
 */
package com.brivovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivovik.host.ScoreFtpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The score download's failure paths: the screen waits for it, and a failure leaves no file behind. */
@RunWith(RobolectricTestRunner.class)
public class FptClientTest {

	private static FptClient client() {
		return new FptClient(ScoreFtpServer.HOST, ScoreFtpServer.PORT, ScoreFtpServer.USER, ScoreFtpServer.PASSWORD);
	}

	@Test
	public void downloadFailsInTimeAndLeavesNoFile() throws Exception {
		File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "midi/100/001.gif");

		// a server that never answers: false once the time-out has passed
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			long start = System.currentTimeMillis();
			// The socket accepts connections but never answers, so only the 500 ms time-out ends
			// the call; 3000 ms bounds the wait.
			assertFalse(new FptClient("127.0.0.1", silent.getLocalPort(), "u", "p").asyncDownload("midi/100", "001.gif",
					local.getPath(), 500));
			assertTrue(System.currentTimeMillis() - start < 3000);
		}

		ScoreFtpServer.start();
		try {
			assertFalse(client().asyncDownload("midi/100", "003.gif", local.getPath(), 6000));
			assertFalse(local.exists());
			// A failure removes the partial .tmp file as well.
			assertFalse(new File(local.getPath() + ".tmp").exists());

			assertTrue(client().asyncDownload("midi/100", "001.gif", local.getPath(), 6000));
			assertArrayEquals(Files.readAllBytes(new File(ScoreFtpServer.ROOT, "midi/100/001.gif").toPath()),
					Files.readAllBytes(local.toPath()));
		} finally {
			// Stopped in finally so a failed check leaves no server running.
			ScoreFtpServer.stop();
		}
	}
}
