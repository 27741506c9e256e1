/*
 * Uploads and downloads files over FTP or SFTP for code inside the server. genericServletRequest
 * rejects every method, so transfers are reachable only through the public Java methods. Each
 * transfer opens one Connection chosen by the parameter's protocol, works through it and closes it
 * with try-with-resources, which keeps the protocol details inside FtpConnection and
 * SftpConnection. Downloads land in the DMS temp directory and are returned as DownloadedFile
 * entries, and uploads can delete the local files afterwards.
 */
package de.pridanex.core.microservices.filetransfer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.microservices.Microservice;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.generic.GlobalServiceNames;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Einfacher Datei-Austausch mit FTP- und SFTP-Servern der Hersteller und Partner. Heruntergeladene
 * Dateien liegen im Temporärverzeichnis des DMS. SFTP-Hostkeys
 * werden beim ersten Kontakt in die Datei known_hosts des Repositorys übernommen und danach geprüft.
 */
public class FileTransferService implements Microservice {

    private static final Logger LOG = LoggerFactory.getLogger(FileTransferService.class);

    /**
     * 60 000 ms, used for the FTP connect and socket timeouts and for the SFTP session and channel
     * connects.
     */
    private static final int TIMEOUT = 60 * 1000;

    private final ServerContext serverContext;

    public FileTransferService(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    @Override
    public String getModuleName() {
        return GlobalServiceNames.PridaNex.CoreFileTransferService;
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        throw new GenericException("Unbekannte Methode: " + method);
    }

    /**
     * Files are uploaded one at a time in list order; a failure stops the loop, and files already
     * uploaded stay on the server.
     */
    public void simpleFileUpload(SimpleFileUploadParameter parameter) throws IOException, FileTransferException {
        try (Connection connection = connect(parameter)) {
            for (UploadFile file : parameter.getUploadFiles()) {
                // A per-file remote path takes precedence over the directory of the parameter.
                String dir = file.getRemotePath() != null ? file.getRemotePath() : parameter.getRemotePath();
                String name = file.getRemoteName();
                // Unless OVERRIDE is set, an existing remote name aborts the whole upload before
                // this file is sent; the directory is listed again for every file.
                if (parameter.getOverrideMode() != OverrideMode.OVERRIDE && connection.list(dir).contains(name)) {
                    throw new FileTransferException("Die Datei " + remote(dir, name) + " existiert bereits auf " + parameter.getHost());
                }
                connection.upload(file.getPath(), remote(dir, name));
                LOG.debug("Datei " + file.getPath() + " nach " + parameter.getHost() + ":" + remote(dir, name) + " hochgeladen");
            }
        }
        // Local files are deleted only after every upload succeeded and the connection was closed;
        // any exception skips deletion.
        if (parameter.isDelete()) {
            for (UploadFile file : parameter.getUploadFiles()) {
                Files.deleteIfExists(file.getPath());
            }
        }
    }

    public List<DownloadedFile> simpleFileDownload(SimpleFileDownloadParameter parameter) throws IOException, FileTransferException {
        // Die Dateien übernimmt das DMS über ihren Namen aus seinem Temporärverzeichnis
        Path targetDir = Files.createDirectories(serverContext.getDmsEngine().getTmpPath());
        List<DownloadedFile> files = new ArrayList<>();
        try (Connection connection = connect(parameter)) {
            // Only regular files are listed, and parameter.accept filters them by name.
            for (String name : connection.list(parameter.getRemotePath())) {
                if (!parameter.accept(name)) {
                    continue;
                }
                // The normalized target must stay inside the temp directory; a remote name such as
                // ../x would resolve outside it and is refused.
                Path target = targetDir.resolve(name).normalize();
                if (!target.startsWith(targetDir.normalize())) {
                    throw new FileTransferException("Ungültiger Dateiname " + name + " auf " + parameter.getHost());
                }
                connection.download(remote(parameter.getRemotePath(), name), target);
                // The remote file is deleted only after its download returned without error.
                if (parameter.isDelete()) {
                    connection.delete(remote(parameter.getRemotePath(), name));
                }
                // If a later file fails, files already downloaded stay in the temp directory, but
                // the list is not returned.
                files.add(new DownloadedFile(target, name));
            }
        }
        return files;
    }

    /**
     * Joins directory and name with exactly one slash: ("in", "a.txt") and ("in/", "a.txt") both
     * give "in/a.txt", while a null or empty directory gives "a.txt".
     */
    static String remote(String dir, String name) {
        if (dir == null || dir.isEmpty()) {
            return name;
        }
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private Connection connect(SimpleFileTransferParameter parameter) throws IOException, FileTransferException {
        if (parameter.getHost() == null) {
            throw new FileTransferException("Es wurde kein Server angegeben");
        }
        // Only SFTP selects SftpConnection; every other protocol value, null included, uses FTP.
        return parameter.getProtocol() == Protocol.SFTP ? new SftpConnection(parameter) : new FtpConnection(parameter);
    }

    /**
     * Operations shared by both protocols; close ends the remote session.
     */
    private interface Connection extends Closeable {

        /** Namen der Dateien (ohne Verzeichnisse) im Verzeichnis */
        List<String> list(String dir) throws IOException, FileTransferException;

        void upload(Path local, String remote) throws IOException, FileTransferException;

        void download(String remote, Path local) throws IOException, FileTransferException;

        void delete(String remote) throws IOException, FileTransferException;
    }

    /**
     * Static because, unlike SftpConnection, it needs no server state.
     */
    private static class FtpConnection implements Connection {

        private final FTPClient client = new FTPClient();

        FtpConnection(SimpleFileTransferParameter parameter) throws IOException, FileTransferException {
            // The connect timeout covers opening the socket, the default timeout covers reads on
            // it.
            client.setConnectTimeout(TIMEOUT);
            client.setDefaultTimeout(TIMEOUT);
            client.connect(parameter.getHost(), parameter.getPort());
            // A negative greeting or a failed login closes the connection before throwing, so no
            // socket is left open.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                close();
                throw new FileTransferException("Der FTP-Server " + parameter.getHost() + " lehnte die Verbindung ab: " + client.getReplyString());
            }
            if (!client.login(parameter.getUsername(), parameter.getPassword())) {
                close();
                throw new FileTransferException("Anmeldung am FTP-Server " + parameter.getHost() + " fehlgeschlagen: " + client.getReplyString());
            }
            // Passive mode is set after connect, because FTPClient resets to active mode on each
            // connect.
            if (parameter.isFtpPassiveMode()) {
                client.enterLocalPassiveMode();
            }
            // Anything but ASCII, null included, transfers in binary mode.
            client.setFileType(parameter.getFtpFileType() == FTPFileType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
        }

        @Override
        public List<String> list(String dir) throws IOException {
            List<String> names = new ArrayList<>();
            // listFiles gives null entries for lines its parser could not read; those and
            // directories are left out.
            for (FTPFile file : client.listFiles(dir)) {
                if (file != null && file.isFile()) {
                    names.add(file.getName());
                }
            }
            return names;
        }

        @Override
        public void upload(Path local, String remote) throws IOException, FileTransferException {
            try (InputStream in = Files.newInputStream(local)) {
                // storeFile reports a negative server reply as false instead of throwing, so the
                // reply text goes into the exception.
                if (!client.storeFile(remote, in)) {
                    throw new FileTransferException("Upload nach " + remote + " fehlgeschlagen: " + client.getReplyString());
                }
            }
        }

        @Override
        public void download(String remote, Path local) throws IOException, FileTransferException {
            // Files.newOutputStream replaces an existing local file of the same name; a failed
            // retrieve leaves a partial or empty file at that path.
            try (OutputStream out = Files.newOutputStream(local)) {
                if (!client.retrieveFile(remote, out)) {
                    throw new FileTransferException("Download von " + remote + " fehlgeschlagen: " + client.getReplyString());
                }
            }
        }

        @Override
        public void delete(String remote) throws IOException, FileTransferException {
            if (!client.deleteFile(remote)) {
                throw new FileTransferException("Die Datei " + remote + " konnte nicht gelöscht werden: " + client.getReplyString());
            }
        }

        @Override
        public void close() throws IOException {
            // logout runs inside try so that disconnect still closes the socket if logout throws.
            if (client.isConnected()) {
                try {
                    client.logout();
                } finally {
                    client.disconnect();
                }
            }
        }
    }

    /**
     * An inner class because it reads the repository path from serverContext.
     */
    private class SftpConnection implements Connection {

        private final Session session;
        private final ChannelSftp channel;

        SftpConnection(SimpleFileTransferParameter parameter) throws IOException, FileTransferException {
            Path knownHosts = serverContext.getRepositoryPath().resolve("known_hosts");
            // An empty known_hosts file is created first so JSch has a file to read and to record
            // keys in.
            if (!Files.exists(knownHosts)) {
                Files.createFile(knownHosts);
            }
            try {
                JSch jsch = new JSch();
                jsch.setKnownHosts(knownHosts.toString());
                session = jsch.getSession(parameter.getUsername(), parameter.getHost(), parameter.getPort());
                session.setPassword(parameter.getPassword());
                // Unbekannte Server werden übernommen, bekannte müssen ihren Schlüssel behalten
                String hostKeyName = parameter.getPort() == 22 ? parameter.getHost() : "[" + parameter.getHost() + "]:" + parameter.getPort();
                // A host already listed is checked strictly, so a changed key fails the connect;
                // an unknown host is accepted with 'no'.
                boolean known = jsch.getHostKeyRepository().getHostKey(hostKeyName, null).length > 0;
                session.setConfig("StrictHostKeyChecking", known ? "yes" : "no");
                session.connect(TIMEOUT);
                channel = (ChannelSftp) session.openChannel("sftp");
                channel.connect(TIMEOUT);
            } catch (JSchException e) {
                // close() finds null for a session or channel not yet assigned and disconnects
                // only what was opened.
                close();
                throw new FileTransferException("Verbindung zum SFTP-Server " + parameter.getHost() + " fehlgeschlagen: " + e.getLocalizedMessage(), e);
            }
        }

        @Override
        public List<String> list(String dir) throws FileTransferException {
            List<String> names = new ArrayList<>();
            try {
                // A null or empty directory lists the current remote directory; isReg drops
                // everything that is not a regular file, including the . and .. entries.
                for (ChannelSftp.LsEntry entry : channel.ls(dir == null || dir.isEmpty() ? "." : dir)) {
                    if (entry.getAttrs().isReg()) {
                        names.add(entry.getFilename());
                    }
                }
            } catch (SftpException e) {
                throw new FileTransferException("Das Verzeichnis " + dir + " konnte nicht gelesen werden: " + e.getLocalizedMessage(), e);
            }
            return names;
        }

        @Override
        public void upload(Path local, String remote) throws FileTransferException {
            try {
                // OVERWRITE replaces an existing remote file; the existence check is done in
                // simpleFileUpload.
                channel.put(local.toString(), remote, ChannelSftp.OVERWRITE);
            } catch (SftpException e) {
                throw new FileTransferException("Upload nach " + remote + " fehlgeschlagen: " + e.getLocalizedMessage(), e);
            }
        }

        @Override
        public void download(String remote, Path local) throws FileTransferException {
            try {
                channel.get(remote, local.toString());
            } catch (SftpException e) {
                throw new FileTransferException("Download von " + remote + " fehlgeschlagen: " + e.getLocalizedMessage(), e);
            }
        }

        @Override
        public void delete(String remote) throws FileTransferException {
            try {
                channel.rm(remote);
            } catch (SftpException e) {
                throw new FileTransferException("Die Datei " + remote + " konnte nicht gelöscht werden: " + e.getLocalizedMessage(), e);
            }
        }

        @Override
        public void close() {
            // The channel is closed before the session; the null checks allow close after a failed
            // constructor.
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
