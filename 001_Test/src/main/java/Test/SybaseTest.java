/*
 * Runs SQL typed on standard input through the inherited sybaseResult call and shows the cached
 * rows. It either loops on the console or, with the argument E, writes one result to a
 * tab-separated file. The constructor loads the properties, starts logging and installs the thread
 * pool on the shared context before any query can run. Query errors go to the context's error
 * stream and do not stop the program.
 */
package Test;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.MoonlightEquinox;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.rowset.CachedRowSet;

public class SybaseTest extends MoonlightEquinox
{

	public SybaseTest(MoonlightContext m) throws Exception
	{
		super(m, null);
		this.getContext().setSystemProperties(new SystemProperties("MC.conf"));
		// LOGTOSYSTEM is put into the properties before initLogs runs, so log setup already has
		// it.
		this.getContext().getSystemProperties().put("LOGTOSYSTEM","YES");
		this.initLogs();


		// A SynchronousQueue holds no tasks, so once every thread is busy (at most 25 by default),
		// CallerRunsPolicy runs a new task on the submitting thread instead of rejecting it.
		SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();

		this.getContext().setThreadPool(new ThreadPoolExecutor(Integer.parseInt(this.getContext().getSystemProperties().
		    getProperty("MinSpawnPoolSize", "2")),
		                         Integer.parseInt(this.getContext().getSystemProperties().getProperty("MaxSpawnPoolSize", "25")),
		                         Integer.parseInt(this.getContext().getSystemProperties().
		                                          getProperty("SpawnThreadLifeTime", "60")), TimeUnit.SECONDS, queue,
		                         new ThreadPoolExecutor.CallerRunsPolicy()));
	}

	public void extractData() throws Exception
	{
		String Line = "";
		BufferedReader buff = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Enter file name ");
		String FileName = buff.readLine();
		System.out.println("Enter Query ");
		String Query = buff.readLine();
		
		try
		{
				CachedRowSet SybaseResult = this.sybaseResult(Query);
				System.out.println("Executed " + Line + "\n");
				// An empty result returns before the output file is opened, so no file is created
				// or truncated.
				if (SybaseResult.size() == 0)
				{
					System.out.println("No results found");
					return;
				}
					PrintStream o = new PrintStream(new FileOutputStream(FileName, false));
				// JDBC column indices start at 1, so the header loop runs from 1 up to and
				// including the column count.
				for (int i = 1; i <= SybaseResult.getMetaData().getColumnCount(); i++)
				{
					o.print(SybaseResult.getMetaData().getColumnName(i) + "\t");
				}
				int columnCount = SybaseResult.getMetaData().getColumnCount();
				while (SybaseResult.next())
				{
					// println of a newline writes two line breaks, so each row starts after a
					// blank line.
					o.println("\n");
					for (int i = 1; i <= columnCount; i++)
					{
						o.print(SybaseResult.getString(i) + "\t");

					}
				}
				System.out.println(SybaseResult.size() + " records exported to "+FileName);

		}
		catch (Exception e)
		{
			e.printStackTrace(getContext().getErrorStream());
			
		}

	}

	public static void main(String[] args) throws Exception
	{
		SybaseTest sybase = new SybaseTest(new MoonlightContext());
		
		// Argument E runs one export and exits; any other argument, or none, starts the console
		// loop.
		if((args.length>0) && "E".equals(args[0])){
			sybase.extractData();
			return;
		}
		BufferedReader buff = new BufferedReader(new InputStreamReader(System.in));
		String Line = "";
	
		while (true)
		{
			System.out.println("Sybase> ");
			Line = buff.readLine();
			if ("exit".equals(Line))
				break;
			try
			{
				CachedRowSet SybaseResult = sybase.sybaseResult(Line);
				System.out.println("Executed " + Line + "\n");
				for (int i = 1; i <= SybaseResult.getMetaData().getColumnCount(); i++)
				{

					System.out.print(SybaseResult.getMetaData().getColumnName(i) + " | ");

				}
				int columnCount = SybaseResult.getMetaData().getColumnCount();
				// The header is already printed when an empty result is found; break then leaves
				// the loop, which ends the program.
				if (SybaseResult.size() == 0)
				{
					System.out.println("No results found");
					break;
				}
				while (SybaseResult.next())
				{
					System.out.println("\n");
					for (int i = 1; i <= columnCount; i++)
					{
						System.out.print(SybaseResult.getString(i) + " | ");

					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace(sybase.getContext().getErrorStream());

			}

		}

	}

}
