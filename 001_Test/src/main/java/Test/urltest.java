/*
 * Prints sample text encoded with the one-argument URLEncoder.encode, which uses the platform
 * charset and turns spaces into '+'.
 */
package Test;

import java.net.URLEncoder;

public class urltest {
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        String encode = URLEncoder.encode("Dear Jane, transaction (Automatic Loan Pymt W/D) DR -113,403 on A/C No 0123456789 on 11/07/14 from Mukono Branc, Bal:23,198. Thank you for banking with us.");
        System.out.println(encode);        
    }
    
}
