/*
 * Stand-in der FTP- und SFTP-Server der Hersteller und Partner (CarGate, Netconnection, Kia Iris, Seat-Datentransfer):
 * startet einen FTP-Server (Apache FtpServer) mit der Wurzel <verzeichnis>/ftp und SFTP-Server (Apache MINA SSHD)
 * mit der Wurzel <verzeichnis>/sftp auf 127.0.0.1. Was die Server hochladen, liegt danach in diesen Verzeichnissen;
 * was sie herunterladen sollen, legt ein Benutzer dort ab. Steht in <verzeichnis>/users.properties je Zeile
 * benutzer=passwort, gelten nur diese Zugänge, sonst jeder Benutzer mit einem Passwort. Der Hostschlüssel der
 * SFTP-Server bleibt in <verzeichnis>/hostkey.ser.
 */
package standin.transfer;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class TransferServers implements AutoCloseable {

	private final Path directory;
	private final FtpServer ftp;
	private final List<SshServer> sftp = new ArrayList<>();

	/** Startet den FTP-Server auf ftpPort und je einen SFTP-Server auf den sftpPorts */
	public TransferServers(Path directory, int ftpPort, int... sftpPorts) throws IOException, FtpException {
		this.directory = directory;
		Path ftpRoot = Files.createDirectories(directory.resolve("ftp")).toAbsolutePath();
		Path sftpRoot = Files.createDirectories(directory.resolve("sftp")).toAbsolutePath();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new Users(ftpRoot));
		ftp = factory.createServer();
		ftp.start();

		for (int port : sftpPorts) {
			SshServer sshd = SshServer.setUpDefaultServer();
			sshd.setHost("127.0.0.1");
			sshd.setPort(port);
			sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(directory.resolve("hostkey.ser")));
			sshd.setPasswordAuthenticator((username, password, session) -> accepts(username, password));
			sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
			sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
			sshd.start();
			sftp.add(sshd);
		}
	}

	/** Die Zugänge aus users.properties, oder null, wenn es die Datei nicht gibt */
	private Properties users() {
		Path file = directory.resolve("users.properties");
		if (!Files.isRegularFile(file)) {
			return null;
		}
		Properties users = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			users.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("users.properties nicht lesbar: " + e.getMessage(), e);
		}
		return users;
	}

	private boolean accepts(String username, String password) {
		Properties users = users();
		return password != null && !password.isEmpty() && (users == null || password.equals(users.getProperty(username)));
	}

	/** Die Benutzer des FTP-Servers: alle mit Schreibrecht auf der FTP-Wurzel */
	private class Users extends AbstractUserManager {

		private final Path root;

		Users(Path root) {
			this.root = root;
		}

		@Override
		public User getUserByName(String name) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setHomeDirectory(root.toString());
			user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
			return user;
		}

		@Override
		public String[] getAllUserNames() {
			Properties users = users();
			return users == null ? new String[0] : users.stringPropertyNames().toArray(new String[0]);
		}

		@Override
		public void delete(String name) throws FtpException {
			throw new FtpException("Die Benutzer stehen in users.properties");
		}

		@Override
		public void save(User user) throws FtpException {
			throw new FtpException("Die Benutzer stehen in users.properties");
		}

		@Override
		public boolean doesExist(String name) {
			Properties users = users();
			return users == null || users.containsKey(name);
		}

		@Override
		public User authenticate(Authentication authentication) throws AuthenticationFailedException {
			if (authentication instanceof UsernamePasswordAuthentication) {
				UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) authentication;
				if (accepts(login.getUsername(), login.getPassword())) {
					return getUserByName(login.getUsername());
				}
			}
			throw new AuthenticationFailedException("Anmeldung abgelehnt");
		}
	}

	@Override
	public void close() throws IOException {
		ftp.stop();
		for (SshServer sshd : sftp) {
			sshd.stop(true);
		}
	}

	/** Aufruf: TransferServers verzeichnis [ftp-port] [sftp-port,...] */
	public static void main(String[] args) throws Exception {
		int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 21;
		String sftpPorts = args.length > 2 ? args[2] : "22";
		new TransferServers(Paths.get(args.length > 0 ? args[0] : "transfer"), ftpPort, List.of(sftpPorts.split(",")).stream().mapToInt(Integer::parseInt).toArray());
		System.out.println("FTP (Stand-in) auf 127.0.0.1:" + ftpPort + ", SFTP auf 127.0.0.1:" + sftpPorts);
	}
}
