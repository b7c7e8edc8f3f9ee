/*
 * Opens an SSH session with JSch and forwards a local port to a host and port reachable from the
 * remote server. The connection settings are plain fields filled through the setters, and
 * SetupTunnel then loads the known-hosts file and private key, connects and binds the local
 * forward. setServiceRules registers nothing, so the tunnel opens only when SetupTunnel is called
 * directly.
 */
package com.rallenex.Moonlight.Services;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.helpers.HLB;

public class SSHTunnelService extends LocalService{
    /**
     * SSH server address, port and login used to open the session.
     */
    private String RemoteHost;
    private int RemotePort;
    private String RemoteUser;
    private String PrivateKeyFile;
    private String KnownHostsFile;
    /**
     * Target reached through the tunnel, and the local port that forwards to it.
     */
    private String ForwardHost;
    private int ForwardPort;
    private int LocalPort;
    /**
     * Built on the first SetupTunnel call unless one was set beforehand.
     */
    private JSch JSCH;
    /**
     * Once created, the session is kept and reused by later SetupTunnel calls.
     */
    private Session JSession;
    
    
    public SSHTunnelService(MoonlightContext m, HLB bridge){
        super(m,bridge);
    }
    
           
    /**
     * The JSch instance and the session are created once and then reused, while known hosts and
     * the identity are added again on every call. Connection or forwarding errors propagate to the
     * caller, a forwarding error after disconnecting the session; success always returns true.
     */
    public boolean SetupTunnel() throws JSchException{
        if(JSCH==null)
            JSCH = new JSch();
        
        JSCH.setKnownHosts(KnownHostsFile);
        JSCH.addIdentity(PrivateKeyFile);
        if(JSession==null)
            JSession = JSCH.getSession(RemoteUser, RemoteHost, RemotePort);
        JSession.connect();
        int assport;
        try {
            // setPortForwardingL returns the local port actually bound, which is the number
            // printed below.
            assport = JSession.setPortForwardingL(LocalPort, ForwardHost, ForwardPort);
        } catch (JSchException e) {
            JSession.disconnect();
            throw e;
        }
        getContext().getOutputStream().println("Tunnel has been setup " + assport);
        return true;
    }

    public String getRemoteHost() {
        return RemoteHost;
    }

    public void setRemoteHost(String RemoteHost) {
        this.RemoteHost = RemoteHost;
    }

    public int getRemotePort() {
        return RemotePort;
    }

    public void setRemotePort(int RemotePort) {
        this.RemotePort = RemotePort;
    }

    public String getRemoteUser() {
        return RemoteUser;
    }

    public void setRemoteUser(String RemoteUser) {
        this.RemoteUser = RemoteUser;
    }

    public String getPrivateKeyFile() {
        return PrivateKeyFile;
    }

    public void setPrivateKeyFile(String PrivateKeyFile) {
        this.PrivateKeyFile = PrivateKeyFile;
    }

    public String getKnownHostsFile() {
        return KnownHostsFile;
    }

    public void setKnownHostsFile(String KnownHostsFile) {
        this.KnownHostsFile = KnownHostsFile;
    }

    public String getForwardHost() {
        return ForwardHost;
    }

    public void setForwardHost(String ForwardHost) {
        this.ForwardHost = ForwardHost;
    }

    public int getForwardPort() {
        return ForwardPort;
    }

    public void setForwardPort(int ForwardPort) {
        this.ForwardPort = ForwardPort;
    }

    public int getLocalPort() {
        return LocalPort;
    }

    public void setLocalPort(int LocalPort) {
        this.LocalPort = LocalPort;
    }

    public JSch getJSCH() {
        return JSCH;
    }

    /**
     * A JSch instance set here is used by SetupTunnel in place of a new one.
     */
    public void setJSCH(JSch JSCH) {
        this.JSCH = JSCH;
    }

    public Session getJSession() {
        return JSession;
    }

    /**
     * A session set here is connected by SetupTunnel in place of one built from the host, port and
     * user fields.
     */
    public void setJSession(Session JSession) {
        this.JSession = JSession;
    }

    @Override
    public void setServiceRules() {
    }

}
