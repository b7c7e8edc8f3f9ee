package Test;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.Utils;

import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.math.NumberUtils;

public class shatest {

    public static void main(String[] args) throws NoSuchAlgorithmException {

        String s = "123456";
        // The CoreObject is created with a null context before the hash call.
        new CoreObject(null);

        System.out.println(Utils.sha256(s));

        // createNumber parses "25000.00" as a decimal, and longValue drops the fraction, printing
        // 25000.
        System.out.println(NumberUtils.createNumber("25000.00").longValue());

    }

}
