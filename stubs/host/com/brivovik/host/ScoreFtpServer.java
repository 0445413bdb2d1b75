/*
 * Stands in for the score server music-server.example:21 that ChantMidiPlayActivity downloads the
 * score images from: an FTP server (MockFtpServer) with the user and password the app names,
 * serving the files of stubs/ftp as they are when it starts. It listens where the name resolves,
 * 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
 */
package com.brivovik.host;

import org.mockftpserver.core.socket.ServerSocketFactory;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

public class ScoreFtpServer {

	public static final String HOST = "music-server.example";
	public static final int PORT = 21;
	public static final String USER = "YOUR_FTP_USER";
	public static final String PASSWORD = "YOUR_FTP_PASSWORD";
	public static final File ROOT = new File("stubs/ftp");

	private static FakeFtpServer sServer = null;

	/**
	 * Starts serving, unless already started. While another program holds the port it waits for
	 * it (two minutes at most); throws when the folder or the port cannot be had.
	 */
	public static synchronized void start() {
		if (sServer != null) {
			return;
		}
		FileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/"));
		final ServerSocket socket;
		try {
			add(files, ROOT, "");
			socket = bind();
		} catch (IOException e) {
			throw new IllegalStateException("score server: " + e.getMessage(), e);
		}
		FakeFtpServer server = new FakeFtpServer() {
			{
				serverSocketFactory = new ServerSocketFactory() {
					public ServerSocket createServerSocket(int port) {
						return socket;
					}
				};
			}
		};
		server.setServerControlPort(PORT);
		server.addUserAccount(new UserAccount(USER, PASSWORD, "/"));
		server.setFileSystem(files);
		server.start();
		sServer = server;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
	}

	private static ServerSocket bind() throws IOException {
		for (int i = 0;; i++) {
			try {
				return new ServerSocket(PORT, 50, InetAddress.getByName(HOST));
			} catch (BindException e) {
				if (i == 120) {
					throw e;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	private static void add(FileSystem files, File dir, String path) throws IOException {
		File[] list = dir.listFiles();
		if (list == null) {
			throw new IOException("no folder " + dir.getAbsolutePath());
		}
		for (File file : list) {
			String name = path + "/" + file.getName();
			if (file.isDirectory()) {
				files.add(new DirectoryEntry(name));
				add(files, file, name);
			} else {
				FileEntry entry = new FileEntry(name);
				entry.setContents(Files.readAllBytes(file.toPath()));
				files.add(entry);
			}
		}
	}
}
