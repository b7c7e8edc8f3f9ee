/*
 * A console SQL tool. main either reads one query per line and prints a result table until "exit",
 * or, given the argument E, runs extractData to export one query to a tab-separated file. Both
 * paths use the overridden getDbResult, which copies the whole result into a CachedRowSet and
 * closes the statement and connection, so callers read rows after the database resources are
 * released.
 */
package Test;

import Control.ServiceControl;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Service;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;
import com.sun.rowset.CachedRowSetImpl;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;

public class MTest extends Service {

    public MTest(MoonlightContext moonlightContext) throws Exception {
        super(moonlightContext);
        // getDbResult reads VerboseQueries from this file, and the catch blocks print to the error
        // stream set next.
        getContext().setSystemProperties(new SystemProperties("MC.conf"));
        getContext().setErrorStream(System.err);
        getContext().setOutputStream(System.out);
    }
    
    public void extractData() throws Exception{
        String Line = "";
        BufferedReader buff = new BufferedReader(new InputStreamReader(System.in));
        
        System.out.println("Enter file name ");
        String FileName = buff.readLine();
        
        
        System.out.println("Enter Query ");
        String Query = buff.readLine();
        
        try{
                // The full result is held in memory before anything is written.
                CachedRowSet SybaseResult = this.getDbResult(Query);
                System.out.println("Executed" + " " + Line + "\n");
                // An empty result creates no file.
                if(SybaseResult.size() == 0){
                    System.out.println("No results found");
                    return;
                }
                // The file is overwritten, not appended to.
                PrintStream o = new PrintStream(new FileOutputStream(FileName, false));
                // The header line holds the column names, each followed by a tab.
                for(int i=1; i<=SybaseResult.getMetaData().getColumnCount(); i++){
                    o.print(SybaseResult.getMetaData().getColumnName(i) + "\t");
                }
                int columnCount=SybaseResult.getMetaData().getColumnCount();
                while(SybaseResult.next()){
                    // println("\n") emits two line breaks, so a blank line sits before each data
                    // row.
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

    @Override
    public CachedRowSet getDbResult(String query) throws SQLException {
        // A disconnected copy of the result, so it stays readable after the finally block closes
        // the connection.
        CachedRowSet rowset = new CachedRowSetImpl();
        Statement p= null;
        Connection c = null;
        ResultSet res = null;
        // With VerboseQueries set to YES, each query is logged with the current date; the default
        // is NO.
        if("YES".equals(getContext().getSystemProperties().getProperty("VerboseQueries", "NO"))){
            getContext().getOutputStream().println(Utils.currentDate() + " - [Query Exec] - " + query);
        }
        try {
            
            // The connection comes from a new ServiceControl's context on every call, not from
            // this MTest's own context.
            ServiceControl s = new ServiceControl(null);
            s.InitializeController();
            
            c = s.getContext().getPoolManager().getConnection();
            p = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            res = p.executeQuery(query);
            rowset.populate(res);
        
        } catch (Exception e) {
            e.printStackTrace(this.getContext().getErrorStream());
            // a failed query is not an empty result
            throw new SQLException(e);
        } finally {
            // Each close has its own try, so a null handle left by an earlier failure, or a failed
            // close, doesn't skip the closes that follow.
            try{
                res.close();
            }catch(Exception e){
                //do nothing
            }
            try{
                p.close();
            }catch(Exception e){
                //do nothing
            }
            try{
                c.close();
            }catch(Exception e){
                //do nothing
            }
        }   
        
        return rowset;
    }
    
    
    public static void main(String[] args) throws Exception {
        MTest  sybase = new MTest(new MoonlightContext());
        // E as the first argument runs a single export instead of the interactive loop.
        if(args.length>0 && "E".equals(args[0])){
            sybase.extractData();
            return;
        }
        BufferedReader buff = new BufferedReader(new InputStreamReader(System.in));
        String Line = "";
        while (true) {            
            System.out.println("Mysql> ");
            Line = buff.readLine();
            // Only the exact, lower-case word exit ends the loop.
            if("exit".equals(Line))break;
            try{
                CachedRowSet SybaseResult = sybase.getDbResult(Line);
                System.out.println("Executed" + " " + Line + "\n");
                // Column names print even when the result has no rows.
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
                }
            }catch(Exception e){
                // A failed query prints its trace and the loop asks for the next one.
                e.printStackTrace(sybase.getContext().getErrorStream());
                
            }           
        }
    }

    @Override
    public void setServiceRules() {
        
    }
    
}
