package Test;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;

import java.util.HashMap;
import java.util.Set;

import javax.sql.rowset.CachedRowSet;

public class mssqltest {

    public static void main(String[] args) throws Exception {

        String URL = "jdbc:sqlserver://192.168.1.201:1433;databaseName=fintest;user=alerts;password=CHANGE_ME;";
        URL = "jdbc:sqlserver://10.3.0.24:1433;databaseName=test;user=sa;password=CHANGE_ME;";
        URL = "jdbc:sqlserver://localhost:1433;databaseName=fintest;user=alerts;password=CHANGE_ME;";
        CoreObject co = new CoreObject(new MoonlightContext());

        SystemProperties p = new SystemProperties("MC.conf");
        // MssqlTestUrl points the query at another server; the last fixed address is the default.
        URL = p.getProperty("MssqlTestUrl", URL);
        // VerboseQueries is set before the properties go into the context and the query runs.
        p.setProperty("VerboseQueries", "YES");
        co.getContext().setSystemProperties(p);
        CachedRowSet execute = co.getMSSQLResult(URL, "select * from sms_notification_sc");

        HashMap<String, String> h = new HashMap<String, String>();
        System.out.println(Utils.currentDate() + " - Filling map");

        String Ac;
        while (execute.next()) {

            // Fields are joined with no separator, so different rows can collide. For example,
            // "12"+"3"+"4" and "1"+"23"+"4" both give "1234".
            Ac = execute.getString("account").trim() + execute.getString("txamount").trim() + execute.getString("ptid").trim();
            h.put(Utils.md5(Ac), Ac);
        }
        // beforeFirst rewinds the cached rows. The second pass puts the same keys again, so the
        // map size stays the same.
        execute.beforeFirst();
        while (execute.next()) {
            Ac = execute.getString("account").trim() + execute.getString("txamount").trim() + execute.getString("ptid").trim();
            h.put(Utils.md5(Ac), Ac);

        }

        System.out.println(Utils.currentDate() + " - Map filled - " + h.size() + " items");
        Set<String> keySet = h.keySet();

        keySet.iterator();
    }

}
