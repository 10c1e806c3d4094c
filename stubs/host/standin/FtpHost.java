/*
 * Stand-in for the receipt FTP server that UploadThread reaches through FtpUploader.upload:
 * Apache FtpServer on 127.0.0.1:2221, user ftp_user / FTP_PASSWORD with write permission, home a
 * temp folder (HOME), passive data ports 2222-2231 on loopback. stop() takes it down (uploads then
 * fail), start() brings it back.
 */
package standin;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public final class FtpHost {
	public static final File HOME = tempHome();
	private static FtpServer server;

	private FtpHost() {
	}

	public static synchronized void start() throws FtpException {
		if (server != null) {
			return;
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(2221);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassivePorts("2222-2231");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftp_user");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(HOME.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The files stored so far, anywhere under HOME. */
	public static List<File> files() {
		try (Stream<java.nio.file.Path> paths = Files.walk(HOME.toPath())) {
			List<File> files = new ArrayList<>();
			paths.filter(Files::isRegularFile).forEach(p -> files.add(p.toFile()));
			return files;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static File tempHome() {
		try {
			return Files.createTempDirectory("ftphost").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
