/*
 * Starts 200 threads, each sending one HTTP GET to a local receiver whose account parameter comes
 * from Utils.generateRandomPin(9).
 */
package Test;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;

public class threadtest {
 
    
    public static void main(String[] args) throws Exception{
        SystemProperties properties = new SystemProperties("MC.conf");
        properties.put("LOGTOSYSTEM", "YES");
        MoonlightContext context = new MoonlightContext();
        context.setSystemProperties(properties);
        // The context is set up once and is shared by every thread.
        context.initLogs(threadtest.class);
        
        for(int i=0;i<200;i++){

            Runnable runnable = new Runnable() {
                public void run() {
                    Utils.sendHttpGetRequest(context, "http://localhost:8000/moonlightReceiver?request=getsubscription&account="+Utils.generateRandomPin(9));

                }
            };

        Thread t = new Thread(runnable);
        // main returns without joining; the threads are non-daemon, so the JVM waits for them.
        t.start();
            
            
        }        
    }
    
}
