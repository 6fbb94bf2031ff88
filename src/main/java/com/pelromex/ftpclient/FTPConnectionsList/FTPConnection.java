/*
 * Immutable value object for one saved profile: the server address, credentials, protocol as a
 * string, transfer options and SSH key path. The edit form builds it from its fields, the database
 * helper writes it field by field, and other screens read it through the getters. Its id ties it
 * to one database row.
 */
package com.pelromex.ftpclient.FTPConnectionsList;

import java.io.Serializable;

/**
 * A saved server profile. It travels between screens and to the transfer service as a
 * Serializable intent extra.
 */
public class FTPConnection implements Serializable {

    /**
     * Typed form of the protocol string; the constant names have to match the stored strings
     * exactly for getProtocol to work.
     */
    public enum Protocol { FTP, FTPS, SFTP }

    /**
     * Database row id; 0 for a profile that has not been inserted yet.
     */
    private final int id;
    private final String name;
    private final String host;
    private final String user;
    private final String pass;
    private final int port;
    /**
     * Kept as a string rather than the enum, so it maps directly onto the _protocol column and the
     * spinner entries.
     */
    private final String protocol;
    private final boolean passive;
    private final String charset;
    private final String localDir;
    private final String remoteDir;
    /**
     * When true, user holds anonymous and pass is empty, as buildConnection in the edit form sets
     * them.
     */
    private final boolean anonymous;
    private final boolean implicitSSL;
    private final boolean dataChannelProtection;
    private final boolean strictHostKeyChecking;
    /**
     * Used for SFTP; the form keeps it for other protocols as well, as typed.
     */
    private final String sshKeyPath;

    public FTPConnection(int id, String name, String host, String user, String pass, int port,
                         String protocol, boolean passive, String charset, String localDir,
                         String remoteDir, boolean anonymous, boolean implicitSSL,
                         boolean dataChannelProtection, boolean strictHostKeyChecking,
                         String sshKeyPath) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.user = user;
        this.pass = pass;
        this.port = port;
        this.protocol = protocol;
        this.passive = passive;
        this.charset = charset;
        this.localDir = localDir;
        this.remoteDir = remoteDir;
        this.anonymous = anonymous;
        this.implicitSSL = implicitSSL;
        this.dataChannelProtection = dataChannelProtection;
        this.strictHostKeyChecking = strictHostKeyChecking;
        this.sshKeyPath = sshKeyPath;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public int getPort() {
        return port;
    }

    /** "FTP", "FTPS" or "SFTP", as stored. */
    public String getStringProtocol() {
        return protocol;
    }

    /**
     * A null protocol falls back to FTP. Any other string that is not exactly an enum name, such
     * as lowercase ftp, makes valueOf throw IllegalArgumentException.
     */
    public Protocol getProtocol() {
        return protocol == null ? Protocol.FTP : Protocol.valueOf(protocol);
    }

    public boolean getIsPassive() {
        return passive;
    }

    public String getCharset() {
        return charset;
    }

    public String getLocalDir() {
        return localDir;
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public boolean getIsAnonymous() {
        return anonymous;
    }

    public boolean getImplicitSSL() {
        return implicitSSL;
    }

    public boolean getDataChannelProtection() {
        return dataChannelProtection;
    }

    public boolean getStrictHostKeyChecking() {
        return strictHostKeyChecking;
    }

    public String getSshKeyPath() {
        return sshKeyPath;
    }
}
