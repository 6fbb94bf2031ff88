package com.pelromex.ftpclient;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** In-JVM FTP/FTPS (Apache FtpServer) and SFTP (Apache MINA SSHD) servers on a free loopback port, user "user"/"pass". */
public final class TestServers {
    public static final String HOST = "127.0.0.1";
    public static final String USER = "user";
    public static final String PASS = "pass";

    /**
     * Handle returned by both factories; port() is the port actually bound, never the 0 that was
     * asked for.
     */
    public interface Server {
        int port();
        /** Connections the server holds open now. */
        int sessions();
        void stop();
    }

    private TestServers() {}

    /** Plain FTP when ssl is false; FTPS (explicit, or implicit when implicitSsl) with a self-signed key otherwise. */
    public static Server ftp(File root, boolean ssl, boolean implicitSsl) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(HOST);
        // Port 0 lets the system pick a free port at bind time; it is read back after start.
        listenerFactory.setPort(0);
        if (ssl) {
            // The keystore resource is copied to a temp file because the SSL factory takes a file
            // path; a missing resource gives null to Files.copy, which then fails.
            File keystore = File.createTempFile("ftps", ".jks");
            keystore.deleteOnExit();
            try (InputStream in = TestServers.class.getResourceAsStream("/ftps.jks")) {
                Files.copy(in, keystore.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            SslConfigurationFactory sslFactory = new SslConfigurationFactory();
            sslFactory.setKeystoreFile(keystore);
            // Must match the password the bundled keystore was written with.
            sslFactory.setKeystorePassword("password");
            listenerFactory.setSslConfiguration(sslFactory.createSslConfiguration());
            // Implicit TLS starts at connect; otherwise the client must send AUTH TLS first.
            listenerFactory.setImplicitSsl(implicitSsl);
            // Refuses a login that has not started TLS, and a listing or file on a data channel
            // without PROT P, so every FTPS session is proved encrypted.
            serverFactory.setFtplets(new HashMap<>(Collections.<String, Ftplet>singletonMap("tlsOnly", new DefaultFtplet() {
                @Override
                public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                    // Commands that open a data channel are judged by that channel's encryption
                    // (set by PROT P), the rest by the control channel.
                    boolean data = Arrays.asList("LIST", "NLST", "MLSD", "RETR", "STOR", "APPE").contains(request.getCommand());
                    // The ternary binds last, so for other commands only USER is refused on a
                    // plain control channel; AUTH, PBSZ and the like still pass. For example LIST
                    // after PROT C gets 521, and USER before AUTH TLS gets 530.
                    if (data ? session.getDataConnection().isSecure() : !"USER".equals(request.getCommand()) || session.isSecure()) return super.beforeCommand(session, request);
                    session.write(data ? new DefaultFtpReply(521, "PROT P required") : new DefaultFtpReply(530, "TLS required"));
                    // SKIP keeps the server from running the command after the error reply.
                    return FtpletResult.SKIP;
                }
            })));
        }
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASS);
        user.setHomeDirectory(root.getAbsolutePath());
        // Downloads at 4 MB/s at most, so a test can stop a large one while it runs.
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new TransferRatePermission(4 << 20, 0)));
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        // Read only after start, since the listener binds its port then.
        int port = serverFactory.getListener("default").getPort();
        return new Server() {
            public int port() { return port; }
            // Counts the listener's current sessions, so a test can see that a client
            // disconnected.
            public int sessions() { return serverFactory.getListener("default").getActiveSessions().size(); }
            public void stop() { server.stop(); }
        };
    }

    public static Server sftp(File root) throws Exception {
        return sftp(root, 0);
    }

    /** A new host key each call; port 0 takes a free port. */
    public static Server sftp(File root, int port) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(HOST);
        sshd.setPort(port);
        // The temp file only reserves a unique name; it is deleted so the key provider finds no
        // key, generates one and writes it there, which gives each server a new host key.
        File hostKey = File.createTempFile("hostkey", ".ser");
        hostKey.delete();
        hostKey.deleteOnExit();
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey.toPath()));
        sshd.setPasswordAuthenticator((u, p, session) -> USER.equals(u) && PASS.equals(p));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every SFTP path resolves inside root, which the session sees as its top.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        // Read after start so a requested port of 0 is replaced by the bound one.
        int bound = sshd.getPort();
        return new Server() {
            public int port() { return bound; }
            public int sessions() { return sshd.getActiveSessions().size(); }
            public void stop() {
                try {
                    // Stops at once; any exception is swallowed, so stop never throws.
                    sshd.stop(true);
                } catch (Exception ignored) {
                }
            }
        };
    }
}
