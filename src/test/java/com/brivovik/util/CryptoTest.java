/*
 * Encrypts a string to lowercase hex and back with a fixed key, copies a MIDI asset through file
 * encryption and decryption, and expects decrypting under another key to give null. A second test
 * points the key file's path at a folder that does not exist, so cryptString cannot save its key
 * and returns null.
 */
package com.brivovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void roundTripsWithItsKeyAndRefusesAnother() throws Exception {
		String plain = "주 하나님 지으신 모든 세계";
		Crypto.setKeyValue("hymn-test-key-24-chars!!");
		String hex = Crypto.cryptStringWithFixedKey(plain, null, true);
		// Whole groups of 16 hex digits, that is, output in 8-byte blocks.
		assertTrue(hex, hex.matches("([0-9a-f]{16})+"));
		assertEquals(plain, Crypto.cryptStringWithFixedKey(hex, null, false));

		File in = tmp.newFile("in.mid");
		Files.copy(new File("src/main/assets/midi/97/003.mid").toPath(), in.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		File enc = new File(tmp.getRoot(), "in.enc");
		File out = new File(tmp.getRoot(), "out.mid");
		assertTrue(Crypto.cryptFileWithFixedKey(in.getPath(), enc.getPath(), true));
		assertTrue(Crypto.cryptFileWithFixedKey(enc.getPath(), out.getPath(), false));
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));

		Crypto.setKeyValue("other-test-key-24-chars!");
		// Under a different key decryption yields null, not wrong text.
		assertNull(Crypto.cryptStringWithFixedKey(hex, null, false));
	}

	@Test
	public void aKeyThatCannotBeSavedEncryptsNothing() throws Exception {
		// the key file's place can't be written: it leads into a folder that does not exist
		Path keyFile = Paths.get("defaultkey.key");
		// The symlink sits in the working directory and is deleted afterwards, so later runs do
		// not find it.
		Files.createSymbolicLink(keyFile, tmp.getRoot().toPath().resolve("gone/defaultkey.key"));
		try {
			assertNull(Crypto.cryptString("주 하나님 지으신 모든 세계", null, true));
		} finally {
			Files.delete(keyFile);
		}
	}
}
