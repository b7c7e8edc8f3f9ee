/*
 * Prints one line built by String.format, with "good" filling the %s placeholder.
 */
package Test;

public class StringTest {
    public static void main(String[] args) {
        System.out.println(String.format("test string test %s", "good"));
    }
}
