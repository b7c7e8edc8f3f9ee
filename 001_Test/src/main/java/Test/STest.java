/*
 * The same console query tool and file export as the sibling MySQL-style tester, but every query
 * runs through the inherited getMSSQLResult against a database URL read from MC.conf. main either
 * loops reading one query per line until "exit", printing column names and rows, or, given the
 * argument E, runs extractData to write a single query's result to a tab-separated file.
 */
package Test;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Service;
import com.rallenex.Moonlight.Core.SystemProperties;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.sql.rowset.CachedRowSet;

public class STest  extends Service{
    public STest(MoonlightContext m) throws Exception {
        super(m);
        // MC.conf must be loaded before any query, because the database URL comes from it.
        getContext().setSystemProperties(new SystemProperties("MC.conf"));
    }
    
    public void extractData() throws Exception{
        String Line = "";
        BufferedReader buff = new BufferedReader(new InputStreamReader(System.in));
        
        System.out.println("Enter file name ");
        String FileName = buff.readLine();
        
        
        System.out.println("Enter Query ");
        String Query = buff.readLine();
        
        try{
                // The URL is read from the system properties on every query.
                CachedRowSet SybaseResult = this.getMSSQLResult(getContext().getSystemProperties().getProperty("VisionFundDBURL"), Query);
                System.out.println("Executed" + " " + Line + "\n");
                // An empty result creates no file.
                if(SybaseResult.size() == 0){
                    System.out.println("No results found");
                    return;
                }
                // The file is overwritten; the header line holds tab-separated column names.
                PrintStream o = new PrintStream(new FileOutputStream(FileName, false));
                for(int i=1; i<=SybaseResult.getMetaData().getColumnCount(); i++){
                    o.print(SybaseResult.getMetaData().getColumnName(i) + "\t");
                }
                int columnCount=SybaseResult.getMetaData().getColumnCount();
                while(SybaseResult.next()){
                    // println("\n") puts a blank line before each data row.
                    o.println("\n");
                    for(int i=1; i<=columnCount; i++){
                        o.print(SybaseResult.getString(i) + "\t");
                    }                            
                }
                System.out.println(SybaseResult.size() + " records exported to " + FileName);
            }catch(Exception e){
                e.printStackTrace(this.getContext().getErrorStream());
                
            }   
    }
    
    
    public static void main(String[] args) throws Exception {
        STest  sybase = new STest(new MoonlightContext());
        // E as the first argument runs one export instead of the loop.
        if(args.length>0 && "E".equals(args[0])){
            sybase.extractData();
            return;
        }
        BufferedReader buff = new BufferedReader(new InputStreamReader(System.in));
        String Line = "";
        while (true) {            
            System.out.println("MSSQL> ");
            Line = buff.readLine();
            // Only the exact, lower-case word exit ends the loop.
            if("exit".equals(Line))break;
            try{
                CachedRowSet SybaseResult = sybase.getMSSQLResult(sybase.getContext().getSystemProperties().getProperty("VisionFundDBURL"), Line);
                System.out.println("Executed" + " " + Line + "\n");
                for(int i=1; i<=SybaseResult.getMetaData().getColumnCount(); i++){
                    System.out.print(SybaseResult.getMetaData().getColumnName(i) + " | ");
                }
                int columnCount=SybaseResult.getMetaData().getColumnCount();
                if(SybaseResult.size() != 0){
                    while(SybaseResult.next()){
                        System.out.println("\n");
                        for(int i=1; i<=columnCount; i++){
                            System.out.print(SybaseResult.getString(i) + " | ");
                        }                            
                    }
                }else{
                    System.out.println("No results found");
                    return;
                }
            }catch(Exception e){
                // A failed query prints its trace and the loop continues.
                e.printStackTrace(sybase.getContext().getErrorStream());
                
            }           
        }
    }

    @Override
    public void setServiceRules() {
        
    }
}
