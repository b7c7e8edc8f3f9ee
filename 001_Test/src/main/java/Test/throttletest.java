/*
 * Integer division truncates first: 40*100/60 = 4000/60 = 66, so 66.0 prints.
 */
package Test;

public class throttletest {
    
    
    public static void main(String[] args){
        Integer n = 40; 
        Integer d = 60;
        
        Double t = new Double((n.intValue()*100)/d);   
        
        System.out.println(Math.floor(t));
        
    }
}
