package Test;

import com.google.common.io.Files;
import com.rallenex.Moonlight.Core.CoreObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class test {

    public static void main(String[] args) throws IOException {
        new CoreObject(null);
        String s = Files.toString(new File("D:\\projects\\Cairo\\Test"), Charset.defaultCharset());
        System.out.println(s);
        // "\\n" is a backslash followed by n, not a newline. For example, text a\nb becomes a+b.
        s = s.replace("\\n", "+");
        // "+" must be escaped for the regex. Trailing empty strings are dropped, so "a+b+" splits
        // into 2 parts.
        String[] split = s.split("\\+");
        System.out.println(split.length);
        System.out.println(s);
    }

}
