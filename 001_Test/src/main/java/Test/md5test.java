package Test;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;

public class md5test {
    
    public static void main(String[] args) throws Exception{
        // The CoreObject is built before Utils.md5 is called.
        new CoreObject(new MoonlightContext());
        
        System.out.println(Utils.md5("d"));
        
    }
    
}
