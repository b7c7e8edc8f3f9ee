package Test;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class maptest {

    public static void main(String[] args) throws IOException {
        HashMap<String, String> s = new HashMap<>();
        HashMap<String, String> t = new HashMap<>();
        new CoreObject(new MoonlightContext());
        System.out.println(Utils.currentDate() + " - Populating map...");

        // The bound is inclusive, so each map ends with up to 100000001 entries.
        for (int i = 0; i <= 100000000; i++) {
            String s1 = Utils.md5("" + i);
            s.put(i + "", s1);
            // t maps each hash back to its number. If two hashes were equal, the later put would
            // replace the earlier one, and t would end smaller than s.
            t.put(s1, i + "");
            // Progress prints for 0 and every 777th number after it.
            if (i % 777 == 0) {
                System.out.println(Utils.currentDate() + " --- " + i + ": " + s1); 
            }
        }
        System.out.println(Utils.currentDate() + " s Map Populated...with " + s.size() + " items");
        System.out.println(Utils.currentDate() + " t Map Populated...with " + t.size() + " items");

        BufferedReader buff = new BufferedReader(new InputStreamReader(System.in));

        String Line = "";

        // The exit check comes before the read, so typing exit still runs one lookup before the
        // loop ends. The end of the input also ends it.
        while (Line != null && !"exit".equalsIgnoreCase(Line)) {
            System.out.println("Please enter a key to check _  ");
            Line = buff.readLine();
            System.out.println("Looking for " + Line + "...");

            if (s.containsKey(Line) == false) {
                System.out.println("Not Found!");
            } else {
                System.out.println("Found! " + Line + " => " + s.get(Line));
                System.out.println("Reverse lookup Found! " + s.get(Line) + " => " + t.get(s.get(Line)));
            }
        }
    }
}
