/*
 * Exposes an HTTP endpoint at /moonlightReceiver when the ENABLEHTTPSERVER property is YES. Each
 * request's username and password are checked through ApiHandler, and the reply depends on the
 * request parameter. setServiceRules builds the service runnable, which binds the server on the
 * configured port, retrying until it succeeds, then loops watching the date and license flags
 * until the service is disabled. The static handler reaches apiHandler and logging through its
 * server field, which startServer sets before registering the handler.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.ApiHandler;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.OperationReturn;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Rest End point to enable 3rd party client to submit requests
 */
public class MoonlightHttpServer  extends LocalService {
   
	/**
	 * Null until startServer succeeds, which is why stop checks it first.
	 */
	HttpServer httpServer;
	ApiHandler apiHandler ;
	public MoonlightHttpServer(MoonlightContext m, HLB bridge) {
		super(m, bridge);
				
		// Any value other than YES, case ignored, leaves the service off, and so does a missing
		// property.
		shouldRunService ="YES".equalsIgnoreCase(this.getContext().getSystemProperties().getProperty("ENABLEHTTPSERVER", "NO"));
		apiHandler= new ApiHandler(m);
		
	}

	@Override
	public void stop() {
		super.stop();
		if (httpServer != null) {
			// A delay of zero stops without waiting for open exchanges to finish.
			httpServer.stop(0);
		}
	}

		
     /**
      * Throws BindException when the port is taken; the runnable's retry loop relies on that to
      * wait and try again.
      */
     private void startServer( ) throws IOException {
		
    	    int httpServerPort = Integer.parseInt(this.getContext().getSystemProperties().getProperty("MOONLIGHTHTTPSERVERPORT", "8000"));
		    httpServer = HttpServer.create(new InetSocketAddress(httpServerPort), 0);
		    MoonlightHttpServer.MoonlightHttpHandler moonlightHttpHandler  = new MoonlightHttpHandler();
		    moonlightHttpHandler.server = this;
		    httpServer.createContext("/moonlightReceiver", moonlightHttpHandler);
		    // Handlers run on the context's shared thread pool rather than on the server's default
		    // executor.
		    httpServer.setExecutor(this.getContext().getThreadPool());
		    httpServer.start();
		    System.out.println("Sever is running at port " + httpServerPort+" and listening for connections");
		
	}
	

	@Override
	public void setServiceRules() {
			
		

			Runnable httpRunnable = new Runnable() {
				@Override
				public void run() {
				   
					 boolean isBound =false;
					  // Loops until startServer returns without throwing: a port in use is retried
					  // every 5 seconds, and other IO failures every 6.
					  while(!isBound) {
						    try {
						    	startServer();
								getContext().getOutputStream().println(Utils.currentDate() +" ### Moonlight Http service has started");
								isBound=true;
						    }catch(BindException e) {
						    	// BindException is a subclass of IOException, so its catch must
						    	// come first to get its own message and delay.
						    	logToConsole(Log.INFO,"Bind address already in use, wait for it to clear...");
						    	try {
									Thread.sleep(5000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
						    	e.printStackTrace();
						    } 
						    
						     catch (IOException e) {
								 e.printStackTrace();
								 try {
									Thread.sleep(6000); // sleep for 6sec 
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							 }
					  
					  }
					  
				
					// Keeps the service thread alive once bound; the server keeps answering on its
					// executor during these sleeps.
					while (isServiceEnabled()) {
						try {

							if (getContext().getSystemProperties().isDateError()) {
								getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
								Thread.sleep(7000);
							}

							else if (getContext().getSystemProperties().isLicenseError()) {
								getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
								Thread.sleep(7000);
							}

							else {
								// With no MoonlightHttpServiceInterval set, the check repeats
								// every 180000 ms, three minutes.
								Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("MoonlightHttpServiceInterval", "180000")));
							}

						}catch (Exception ex) {
							ex.printStackTrace(getContext().getErrorStream());
							try {
								Thread.sleep(7000);
							}catch (InterruptedException ex1) {
							} // sleep for 7secs for any error
						}
					}
					getContext().getOutputStream().println(Utils.currentDate() + " ### MoonlightHttpService service is now exiting.");

				}
			};
			
			setServiceRunnable(httpRunnable);

		
	}

    /**
     * Static, so it holds its owning service in the server field rather than through an
     * outer-instance reference.
     */
    static class MoonlightHttpHandler implements HttpHandler {
    	public MoonlightHttpServer server;
    	@Override
    	public void handle(HttpExchange httpExchange) throws IOException {
    		
    		 HashMap <String, String> parameters = getRequestParamaters(httpExchange);

    		 OutputStream outputStream = httpExchange.getResponseBody();
    		 httpExchange.getResponseHeaders().add("Content-Type", "text/html");
    		 System.out.println("Received request..."+parameters.get("request"));
    		 String response ="";

    		 // Authentication comes first, so a failed login is answered with its message and
    		 // status 500 even when request is missing.
    		 OperationReturn operationReturn = server.apiHandler.authenticateApiUser(parameters.get("username"), parameters.get("password"));
    		 
    		 if(operationReturn.getReturnCode() !=0) {
    			 // The content length is the byte count of the same conversion that is written,
    			 // keeping header and body in step.
    			 httpExchange.sendResponseHeaders(500, operationReturn.getReturnMessage().getBytes().length);
       			outputStream.write(operationReturn.getReturnMessage().getBytes()); 
        		outputStream.close();
      		 return;    			 
    		 }
    		

    		 
    		 if(parameters.get("request")==null)
    		 {
    			    response="Request parameter is required!";
    	    		httpExchange.sendResponseHeaders(500, response.getBytes().length);
        		    outputStream.write(response.getBytes()); 
          		    outputStream.close();
          		    return;
    		 }
    		

    		 processRequest(httpExchange, parameters, outputStream);
    		 
    	}
    	/**
    	 * Only getsubscription, case ignored, gets status 200; any other request value gets 500
    	 * with Nothing to do.
    	 */
    	private void processRequest(HttpExchange httpExchange, HashMap <String, String> parameters, OutputStream outputStream) throws IOException {

    		 // keep the password out of the log
    		 HashMap<String, String> loggedParameters = new HashMap<>(parameters);
    		 // Removes password from a copy, so the map passed in still holds it for any later
    		 // use.
    		 loggedParameters.remove("password");
    		 this.server.logToConsole("Processing request ..."+loggedParameters.toString());
    		 String response="";

    		 if("getsubscription".equalsIgnoreCase(parameters.get("request"))) {
    			                
    			     response ="Response to getsubscription";
    	    		 httpExchange.sendResponseHeaders(200, response.getBytes().length);
	        		 outputStream.write(response.getBytes()); 
       		         outputStream.close();
    		     return;
    		  }

    		 
    		 else
    		     {
    			 response="Nothing to do";
     	    	 httpExchange.sendResponseHeaders(500, response.getBytes().length);
         		 outputStream.write(response.getBytes()); 
           		 outputStream.close();
    		    }
    		    	
    		
		
	}
    	/**
    	 * Example: the query username=a&request=get%20x gives username a and request get x. A name
    	 * without = maps to an empty string, and a repeated name keeps its last value.
    	 */
    	public HashMap<String, String> getRequestParamaters (HttpExchange httpExchange) throws UnsupportedEncodingException{
    		HashMap<String, String> parameters = new HashMap<>();
    		// Split the raw query, then decode each value once
            String query = httpExchange.getRequestURI().getRawQuery();
            // No query at all yields an empty map, so every later lookup returns null.
            if (query == null) {
                return parameters;
            }
            for(String param :query.split("&")){
                // Splitting on every = keeps only the text between the first and second =, so
                // a=b=c stores b under a; names are stored undecoded, and only values are decoded.
                String[] pair = param.split("=");
                if (pair.length>1){
                    parameters.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
                }else{
                    parameters.put(pair[0], "");
                }
            }
            return parameters;
    	}
    }
       
    

}
