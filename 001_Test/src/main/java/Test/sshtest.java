package Test;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.SSHTunnelService;

public class sshtest {

    public static void main(String[] args) throws Exception {
        // The SSH server, user and key files come from MC.conf; the values below are the defaults.
        SystemProperties p = new SystemProperties("MC.conf");
        SSHTunnelService s = new SSHTunnelService(new MoonlightContext(), null);
        s.setRemoteUser(p.getProperty("SSHTunnelRemoteUser", "tunneluser"));
        s.setRemotePort(22);
        s.setRemoteHost(p.getProperty("SSHTunnelRemoteHost", "192.168.56.101"));
        s.setKnownHostsFile(p.getProperty("SSHTunnelKnownHostsFile", "D:\\Moba\\.ssh\\known_hosts"));
        s.setPrivateKeyFile(p.getProperty("SSHTunnelPrivateKeyFile", "D:\\Moba\\.ssh\\id_rsa"));
        s.setForwardHost("localhost");
        s.setForwardPort(80);
        // Local port 8887 is forwarded over the SSH session to localhost:80 on the forward side.
        s.setLocalPort(8887);

        s.SetupTunnel();
        // The tunnel stays open for five seconds, then the session is disconnected.
        Thread.sleep(5000);
        s.getJSession().disconnect();

    }

}
