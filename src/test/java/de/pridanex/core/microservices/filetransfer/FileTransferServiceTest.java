package de.pridanex.core.microservices.filetransfer;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSEngine;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Up- und Download über einen FTP-Server (Apache FtpServer) und einen SFTP-Server (Apache MINA SSHD)
 * auf dieser Maschine.
 */
class FileTransferServiceTest {

    /**
     * A new directory for each test, deleted by JUnit afterwards.
     */
    @TempDir
    Path dir;

    private Path remote;
    private FileTransferService service;

    @BeforeEach
    void setUp() throws Exception {
        // The servers' root is dir/remote, and parameter sets the remote path "inbox", so
        // transfers land in this directory.
        remote = Files.createDirectories(dir.resolve("remote/inbox"));
        Path repository = Files.createDirectories(dir.resolve("repository"));
        ServerContext serverContext = ServerContext.getSingleInstance();
        // The SFTP test finds known_hosts under this repository directory.
        setField(serverContext, "repositoryDir", repository.toFile());
        setField(serverContext, "tmpDir", Files.createDirectories(dir.resolve("tmp")).toFile());
        Path dmsTmp = dir.resolve("dms/tmp");
        // A DMS engine that answers only getTmpPath, with dms/tmp; every other call returns null.
        setField(serverContext, "dmsEngine", Proxy.newProxyInstance(DMSEngine.class.getClassLoader(), new Class<?>[] { DMSEngine.class },
                (p, m, a) -> "getTmpPath".equals(m.getName()) ? dmsTmp : null));
        service = new FileTransferService(serverContext);
    }

    @Test
    void ftpUploadThenFilteredDownloadWithDelete() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, read back from the listener after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("haendler");
        user.setPassword("geheim");
        user.setHomeDirectory(dir.resolve("remote").toString());
        // WritePermission lets the user store and delete files in the home directory.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            int port = factory.getListener("default").getPort();
            Path local = Files.writeString(dir.resolve("export.csv"), "a;b\n1;2\n");

            SimpleFileUploadParameter upload = parameter(new SimpleFileUploadParameter(), Protocol.FTP, port, "geheim");
            UploadFile file = new UploadFile(local);
            // Stored remotely as kunde.csv instead of the local name export.csv.
            file.setRemoteName("kunde.csv");
            upload.addUploadFile(file);
            // With delete set, the local file is removed after the upload, as checked below.
            upload.setDelete(true);
            service.simpleFileUpload(upload);
            assertEquals("a;b\n1;2\n", Files.readString(remote.resolve("kunde.csv")));
            assertFalse(Files.exists(local));

            // Ohne OVERRIDE bricht ein zweiter Upload auf dieselbe Datei ab
            Files.writeString(local, "neu");
            SimpleFileUploadParameter again = parameter(new SimpleFileUploadParameter(), Protocol.FTP, port, "geheim");
            UploadFile same = new UploadFile(local);
            same.setRemoteName("kunde.csv");
            again.addUploadFile(same);
            // kunde.csv already exists from the first upload, so this one fails.
            assertThrows(FileTransferException.class, () -> service.simpleFileUpload(again));

            Files.writeString(remote.resolve("ignoriert.txt"), "x");
            SimpleFileDownloadParameter download = parameter(new SimpleFileDownloadParameter(), Protocol.FTP, port, "geheim");
            // The regex matches only kunde.csv; ignoriert.txt is neither downloaded nor deleted.
            download.setFilter("\\.csv$");
            download.setDelete(true);
            List<DownloadedFile> files = service.simpleFileDownload(download);
            assertEquals(1, files.size());
            assertEquals("a;b\n1;2\n", Files.readString(files.get(0).getPath()));
            assertFalse(Files.exists(remote.resolve("kunde.csv")));
            assertTrue(Files.exists(remote.resolve("ignoriert.txt")));

            // Same server and user with a wrong password must fail.
            assertThrows(FileTransferException.class,
                    () -> service.simpleFileDownload(parameter(new SimpleFileDownloadParameter(), Protocol.FTP, port, "falsch")));
        } finally {
            ftp.stop();
        }
    }

    /**
     * The host key is generated into and read from the named file under dir, so a different file
     * name gives the same address a different key. Only user haendler with password geheim is let
     * in, and the virtual file system makes dir/remote the root.
     */
    private SshServer startSftp(int port, String hostKey) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve(hostKey)));
        sshd.setPasswordAuthenticator((username, password, session) -> "haendler".equals(username) && "geheim".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("remote")));
        sshd.start();
        return sshd;
    }

    @Test
    void sftpUploadAndDownloadAndChangedHostKeyIsRefused() throws Exception {
        // Port 0 on the first start; the chosen port is reused below for the server with the other
        // key.
        SshServer sshd = startSftp(0, "hostkey.ser");
        int port = sshd.getPort();
        try {
            Path local = Files.writeString(dir.resolve("bestand.xml"), "<stock/>");
            SimpleFileUploadParameter upload = parameter(new SimpleFileUploadParameter(), Protocol.SFTP, port, "geheim");
            // Without a remote name the file keeps its local name, bestand.xml.
            upload.addUploadFile(new UploadFile(local));
            service.simpleFileUpload(upload);
            assertEquals("<stock/>", Files.readString(remote.resolve("bestand.xml")));

            // No filter and no delete: the single file in inbox is downloaded and left there.
            List<DownloadedFile> files = service.simpleFileDownload(parameter(new SimpleFileDownloadParameter(), Protocol.SFTP, port, "geheim"));
            assertEquals(1, files.size());
            assertEquals("<stock/>", Files.readString(files.get(0).getPath()));
            assertTrue(Files.readString(dir.resolve("repository/known_hosts")).contains("127.0.0.1"));
        } finally {
            sshd.stop();
        }
        // Derselbe Server mit anderem Schlüssel wird abgewiesen
        SshServer other = startSftp(port, "anderer-hostkey.ser");
        try {
            assertThrows(FileTransferException.class,
                    () -> service.simpleFileDownload(parameter(new SimpleFileDownloadParameter(), Protocol.SFTP, port, "geheim")));
        } finally {
            other.stop();
        }
    }

    /**
     * Works for both parameter types through the shared superclass and returns the same object, so
     * calls can be chained.
     */
    private static <T extends SimpleFileTransferParameter> T parameter(T parameter, Protocol protocol, int port, String password) {
        parameter.setProtocol(protocol);
        parameter.setHost("127.0.0.1");
        parameter.setPort(port);
        parameter.setUsername("haendler");
        parameter.setPassword(password);
        parameter.setRemotePath("inbox");
        return parameter;
    }
}
