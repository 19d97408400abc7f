/*
 * Sends form-encoded POST requests over a MIDP HttpConnection on a background thread and turns the
 * '|'-delimited, '#'-separated replies into static arrays that callers poll. submit() queues a
 * body of up to ten and, when nothing is running, opens a connection and starts run(). run()
 * writes the body, reads the reply, keeps only the text between <HTML><BODY> and </BODY></HTML>,
 * and hands it to parseRecord or handleResponse, looping while queued bodies remain. Callers poll
 * getStatus, then read with takeResult and getPendingMessage. The thread field marks the live
 * request thread: cancel() and shutdown() null it, and an older run() returns at its next check.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;


public final class ServerConnector implements Runnable {
	public PollingTask worker;
    public HttpConnection httpConnection;
    public OutputStream outputStream;
    public InputStream inputStream;
    public String url;
    public String params;
    public String requestData;
    public boolean hasError;
    public boolean running;
    public boolean cancelled;
    public boolean stopping;
    /**
     * The live request thread; run() compares Thread.currentThread() with this field at several
     * points and returns once they differ, so nulling it stops a pass.
     */
    public Thread thread;
    public String statusMessage;
    /**
     * Taken from the body by extractValue; "200" routes the reply through handleResponse, any
     * other number through parseRecord, and a non-number ends in the generic error branch.
     */
    public String requestCode;
    /**
     * Next record number storeRecord will accept; -99 after shutdown(), so only a record numbered
     * -99 is stored until setSequence or resetSequence runs.
     */
    public static int sequence = -99;
    public static int baseSequence = 0;
    public static int maxEntries = 10;
    public static int entryCount = 0;
    public char recordSeparator, fieldDelimiter;
    public static String [] labels, values, keys, types, ids, urls;
    // Pending request bodies, oldest first; "" marks a free slot
    public static String [] queue = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * Fields of the latest reply whose first field is not 200; an empty element 0 means nothing is
     * waiting.
     */
    public static String [] lastResponse; 
    /**
     * Up to maxEntries records of 30 fields, filled in order by storeRecord and taken from the
     * front by takeResult.
     */
    public static String [][] responseCache;
    public boolean finished;
    public String pendingMessage, groupId;
    
     public ServerConnector() {
         httpConnection = null;
         outputStream = null;
         inputStream = null;
         url = "";
         params = "";
         requestData = "";
         running = false;
         cancelled = false;
         statusMessage = "";
         requestCode = "";
         recordSeparator = '#';
         fieldDelimiter = '|';
         
 		finished = false;
 		pendingMessage = "";
 		groupId = "";
 		worker = new PollingTask();
 		worker.worker = this;
 		// These arrays are static, so constructing another connector discards results held for any
 		// earlier one.
 		ids = new String[maxEntries];
 		urls = new String[maxEntries];
 		labels = new String[maxEntries];
 		values = new String[maxEntries];
 		keys = new String[maxEntries];
 		types = new String[maxEntries];
 		responseCache = new String[maxEntries][30];
 		lastResponse = new String[30];
 		clearBuffers();
    }

    /**
     * Needs the arrays the constructor allocates; called before any instance exists it throws
     * NullPointerException.
     */
    public static void clearBuffers() {
        int i = 0;
        while(i < maxEntries) {
            ids[i] = "";
            urls[i] = "";
            labels[i] = "";
            values[i] = "";
            keys[i] = "";
            types[i] = "";
            int j = 0;
            while(j < 30) {
                responseCache[i][j] = "";
                lastResponse[j] = "";
                j++;
            }
            i++;
        }
    }

    public static void resetSequence() {
        sequence = baseSequence;
    }

    public final void setSequence(int seq) {
        sequence = seq;
    }

    public static int getSequence() {
        return sequence;
    }

    /**
     * Only flags the worker and drops its thread reference; no thread is interrupted here.
     */
    public final void cancelWorker() {
    	worker.stopped = true;
        if (worker.workerThread != null) {
        	worker.workerThread = null;
        } 
    }
    
    public final void shutdown() {
        try {
        	// stopping makes a running run() return at its next check before it touches results or
        	// the queue.
        	stopping = true;
        	worker.stopped = true;
            if (worker.workerThread != null) {
            	worker.workerThread = null;
            } 
            if (thread != null) {
                thread = null;
            }
            if (inputStream != null) {
                inputStream.close();
            	
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
            	
                outputStream = null;
            }
            if (httpConnection != null) {
                httpConnection.close();
                httpConnection = null;
            }
            running = false;
        } catch(Exception e) {
        }
        sequence = -99;
        stopping = false;
        
        clearBuffers();
    }

    /**
     * Leaves the connection open but nulls thread so run() abandons it; cancelled makes getStatus
     * report -1 until getPendingMessage clears it.
     */
    public final void cancel() {
    	finished = true;
    	
    	thread = null;
        cancelled = true;
        pendingMessage = "Connection Cancel.";
        running = false;
        clearBuffers();
    }
    
    public final void startRequest(String data, int interval) {
        // The group id is prefixed here just as in submit(), so the body always starts with
        // "gid=".
        requestData = "gid=" + groupId + "&" + data;
        worker.workerThread = null;
        worker.setIntervalSeconds(interval);
        worker.workerThread = new Thread(worker);
        worker.stopped = false;
        worker.workerThread.start();
    }

    /**
     * On failure httpConnection is not assigned, so run() meets a null connection, and its outer
     * catch reports that as a connection error.
     */
    public final void openConnection() {
        try {
            httpConnection = (HttpConnection)Connector.open(url);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
            httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            httpConnection.setRequestProperty("Content-Language", "en-US");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } catch(IOException e) {
            statusMessage = "Connection error.\nPlease try again";
            hasError = true;
        } catch(Exception e) {
            statusMessage = "Connection error.\nPlease try again";
            hasError = true;
        }
    }

    /**
     * Fills the first empty slot and returns false when all ten are taken; bodies are never empty
     * because they start with "gid=".
     */
    private static boolean enqueue(String item) {
        boolean result;
        int i = 0;
        do
        {
            if(i >= 10)
            {
                result = false;
                break;
            }
            if(queue[i].equals(""))
            {
                queue[i] = item;
                result = true;
                break;
            }
            i++;
        } while(true);
        return result;
    }

    /**
     * Returns "" when the queue is empty; otherwise removes the front and shifts the rest forward,
     * freeing slot 9.
     */
    private static String dequeue() {
        String item = "";
        if(!queue[0].equals("")) {
            item = queue[0];
            for(int i = 1; i < 10; i++)
                queue[i - 1] = queue[i];

            queue[9] = "";
        }
        return item;
    }

    private static boolean hasQueued() {
        return !queue[0].equals("");
    }

    /**
     * A body that finds the queue full is dropped without notice. While a request runs, the body
     * just waits, and run() takes it once the current one ends; e.g. three quick calls start one
     * thread and queue two.
     */
    public final void submit(String data) {
        String body = "gid=" + groupId + "&" + data;
        lastResponse = new String[30];
        for (int j = 0; j < 30; j++)
        	lastResponse[j] = "";
        if(enqueue(body) && !running) {
        	running = true;
            openConnection();
            params = dequeue();
            thread = null;
            inputStream = null;
            thread = new Thread(this);
            thread.start();
        }
    }

    // Splits a "200|..." body into '#'-separated records once the leading status is confirmed
    private void handleResponse(String resultText) {
        // Drops the four-character "200|" that run() prefixed. The server's own status must then
        // read "200" up to its first '|'. For "200|5|a|#6|b|#" the records are "5|a|" and "6|b|",
        // each passed as "200|5|a|" and so on; text after the last '#' is never parsed.
        String text = resultText.substring(4, resultText.length());
        String record = "";
        int textLen = text.length();
        boolean headerDone = false;
        for(int i = 0; i < textLen; i++)
            if(text.charAt(i) == recordSeparator && headerDone) {
                parseRecord("200|" + record);
                record = "";
            } else
            if(text.charAt(i) == fieldDelimiter && !headerDone) {
                if(!record.equals("200"))
                    return;
                headerDone = true;
                record = "";
            } else {
                record = record + text.charAt(i);
            }

    }


    /**
     * A field is stored only when its delimiter is reached, so text after the last '|' is lost; a
     * 31st delimiter throws ArrayIndexOutOfBoundsException, which run() catches.
     */
    private void parseRecord(String entry) {
        int entryLen = entry.length();
        String record = "";
        int id = 0;
        String fields[];
        fields = new String[30];
        for(int i = 0; i < 30; i++)
            fields[i] = "";

        for(int i = 0; i < entryLen; i++)
            if(entry.charAt(i) == fieldDelimiter)
            {
                fields[id] = record;
                record = "";
                id++;
            } else
            {
                record = record + entry.charAt(i);
            }

        // A non-numeric first field throws NumberFormatException here, which also ends in run()'s
        // catch.
        if(Integer.parseInt(fields[0]) != 200) {
            lastResponse = fields;
        } else {
        	storeRecord(fields);
        }
    }

    /**
     * Returns 1 when a result is waiting, 0 when none is, and -1 when nothing is waiting and the
     * request was cancelled. A request of 200 checks the cache; any other value checks lastResponse.
     */
    public final int getStatus(int request) {
        if(request != 200)
        {
            if(!lastResponse[0].equals(""))
                return 1;
            return !cancelled ? 0 : -1;
        }
        if(!responseCache[0][0].equals("")) {
            return 1;
        }
        return !cancelled ? 0 : -1;
    }

    /**
     * Reading clears the message and the cancelled flag, so getStatus goes back to 0 instead of
     * -1.
     */
    public final String getPendingMessage() {
        String message = pendingMessage;
        pendingMessage = "";
        cancelled = false;
        return message;
    }

    public static String[] takeResult(int request) {
        String record[] = new String[30];
        for(int i = 0; i < 30; i++)
            record[i] = "";

        if(request != 200)
        {
            // Hands out the array itself and installs a fresh empty one, so the caller's copy is
            // not cleared later.
            record = lastResponse;
            lastResponse = new String[30];
            for(int i = 0; i < 30; i++)
                lastResponse[i] = "";

        } else
        if(!responseCache[0][0].equals(""))
        {
            // Pops the oldest record and shifts the rest up a slot, leaving a new empty last row.
            record = responseCache[0];
            for(int i = 1; i < maxEntries; i++)
                responseCache[i - 1] = responseCache[i];

            responseCache[maxEntries - 1] = new String[30];
            for(int i = 0; i < 30; i++)
                responseCache[maxEntries - 1][i] = "";

            // Tests the old value: from 10 it becomes 11, and only the next call sets it back to
            // 10.
            if(entryCount++ > maxEntries)
            	entryCount = maxEntries;
        } else
        {
            for(int i = 0; i < 30; i++)
                record[i] = "";

        }
        return record;
    }

    // Stores a record only when its sequence number is the next one expected
    private static void storeRecord(String record[]) {
        boolean done = false;
        for(int i = 0; i < maxEntries && !done; i++)
            if(responseCache[i][0].equals("") && sequence == Integer.parseInt(record[1])) {
                sequence++;
                if(entryCount-- < 0)
                	entryCount = 0;
                responseCache[i] = record;
                done = true;
            }

    }
    
    
    /**
     * Returns the text after the last '=' up to the first '|': "gid=7&code=200|abc" gives "200".
     * Without a '|' the last character is left out, so "gid=7&code=200" gives "20".
     */
    private String extractValue(String params) {
        int paramLen = params.length();
        int start = 0;
        int end = 0;
        for(int i = 0; i < paramLen; i++)
            if(params.charAt(i) == fieldDelimiter || i + 1 == paramLen) {
                end = i;
                break;
            }
            else
            if(params.charAt(i) == '=')
                start = i + 1;

        return params.substring(start, end);
    }

    
    /**
     * Encodes each char as one to three bytes; a surrogate pair becomes two three-byte sequences,
     * not one of four.
     */
    private static byte[] toUtf8(String in) {
        if (in == null) {
            throw new IllegalArgumentException("Cannot convert null string to UTF-8");
        }
        int len = in.length();
        if (len == 0) {
            return new byte[0];
        }
        if (len == 1) {
            return charToUtf8(in.charAt(0));
        }
        byte[] out = new byte[utf8Length(in)];
        int byteCount = 0;
        for (int i = 0; i < len; i++){
            char ch = in.charAt(i);
            if (ch <= 127) {
                out[byteCount++] = (byte)(ch & 0x00FF);
                continue;
            }
            if (ch <= 2047) {
                // For 'é' (U+00E9): 0xC0|3 = 0xC3 and 0x80|0x29 = 0xA9.
                out[byteCount++] = (byte)(0xC0 | ch >> 6);
                out[byteCount++] = (byte)(0x80 | ch & 0x3F);
            } else {
                out[byteCount++] = (byte)(0xE0 | ch >> 12);
                out[byteCount++] = (byte)(0x80 | ch >> 6 & 0x3F);
                out[byteCount++] = (byte)(0x80 | ch & 0x3F);
            }
        }
        return out;
    }

    
    private static byte[] charToUtf8(char ch){
        if (ch <= 127){
            return new byte[] { (byte)(ch & 0x00FF)};
        }
        if (ch <= 2047){
            return new byte[] {
                (byte)(0xC0 | ch >> 6),
                (byte)(0x80 | ch & 0x3F)
            };
        }
        return new byte[] {
            (byte)(0xE0 | ch >> 12),
            (byte)(0x80 | ch >> 6 & 0x3F),
            (byte)(0x80 | ch & 0x3F)
        };
    }
    
    /**
     * Counts one byte for U+0001 to U+007F, two for U+0000 and U+0080 to U+07FF, and three above
     * that.
     */
    private static int utf8Length(String in) {
        if (in == null) {
            throw new IllegalArgumentException("Cannot calculate UTF-8 length of null string");
        }
        int utf8Length = 0;
        for (int ii = 0; ii < in.length(); ii++) {
            char ch = in.charAt(ii);
            if ((ch >= 0x0001) && (ch <= 0x007F))
                utf8Length++;
                else if (ch > 0x07FF)
                    utf8Length += 3;
                else
                    utf8Length += 2;
        }
        return utf8Length;
    }


    
    /**
     * Matches the tags case-sensitively. If neither tag is found it returns "". A '<' within 12 or
     * 14 characters of the end throws StringIndexOutOfBoundsException, and so does an opening tag
     * with no closing one.
     */
    private static String extractBody(String httpResponse) {
        int respLen = httpResponse.length();
        int bodyStart = 0;
        int bodyEnd = 0;
        for(int i = 0; i < respLen; i++) {
            if(httpResponse.charAt(i) == '<') {
                String test = httpResponse.substring(i, i + 12);
                if(test.equals("<HTML><BODY>")) {
                    // Together with the loop's i++ this resumes just past the tag; e.g.
                    // "<HTML><BODY>200|x</BODY></HTML>" gives bodyStart 12, bodyEnd 17 and
                    // "200|x".
                    i += 10;
                    bodyStart = i + 2;
                    continue;
                }
                test = httpResponse.substring(i, i + 14);
                if(test.equals("</BODY></HTML>")) {
                    bodyEnd = i;
                    break;
                }
            }
        }

        return httpResponse.substring(bodyStart, bodyEnd);
    }
    
    
    public final void run() {
        Thread curThread = Thread.currentThread();
        do {
            // This pass's own connection and input stream; the shared fields may already hold
            // those of a newer request after cancel() and submit().
            HttpConnection connection = httpConnection;
            InputStream in = null;
            try {
            	hasError = false;
            	running = true;
            	// Writes the body only while this thread is still the current one.
            	if (curThread == thread && !stopping) {
	            	try {
	                    outputStream = connection.openOutputStream();
	                    // Check if the thread has been stopped
	                    if (curThread != thread || stopping) {
	                        return;
	                    }
	                    
	                    if(params != null) {
                    		requestCode = extractValue(params);
                    		System.out.println("params: " + params);
                    		outputStream.write(toUtf8(params));
	                    }
	                } catch(IOException e) {
	                    statusMessage = "No connection available. Try again.";
	                } finally {
	                	try {
		                    if (outputStream != null) {
		                        outputStream.close();
		                    }
		                }
		                catch(IOException io){}
		                finally {
		                    outputStream = null;
		                }
		                
		            }
            	} else {
                	return; //STOP THREAD
                }
            	
            	if (curThread != thread || stopping) {
            		return; //STOP THREAD
                }
                
            	// getResponseCode sends the request and waits for the status line.
            	int responseCode = connection.getResponseCode();
                if(responseCode != 200) {
                	statusMessage = "Connection error. Please try again";
            	    hasError = true;
                } else {
	                statusMessage = "Downloading. Please wait";
	                inputStream = in = connection.openInputStream();
	                if (curThread != thread || stopping) {
	            		return; //STOP THREAD
	                }
	                
                	if(in != null) {
		                StringBuffer responseText = new StringBuffer();
		                try {
			                int c;
			                // Each byte becomes one char, so a multi-byte UTF-8 character arrives
			                // as several chars.
			                while ((c = in.read()) != -1) {
			                    responseText.append((char) c);
			                }
			                if (curThread != thread || stopping) {
			            		return; //STOP THREAD
			                }
			                System.out.println("response:" + responseText + ":");
			                // The request code becomes field 0 for parseRecord, or the four
			                // characters handleResponse skips.
			                String bodyText = requestCode + "|" + extractBody(responseText.toString());
		        	        if(Integer.parseInt(requestCode) != 200) {
		                        parseRecord(bodyText);
		                    } else {
		                        handleResponse(bodyText);
		                    }
		                    statusMessage = "Retrieving data. Please wait";
		                } 
		                
		                catch (Exception e) {
		                	statusMessage = "Out of memory. Close the application and try again.";
		                    hasError = true;
		                }
	                } else {
	                	statusMessage = "Server connection error. Please try again.";
	                    hasError = true;
	                }
                }
            }
            catch (IOException io) {
                statusMessage = "Connection error. Please try again";
                hasError = true;
            }
            catch(Exception e) {
            	statusMessage = "Connection error. Please try again";
                hasError = true;
            }

		   finally {
	            // Closes this pass's own connection and stream, clearing the shared fields only if
	            // they still hold them, so a newer request's connection survives.
	            try {
                    if (connection != null)
                    {
                      connection.close();
                      if (httpConnection == connection) httpConnection = null;
                    }
	                if (in != null)
	                {
	                    in.close();
	                    if (inputStream == in) inputStream = null;
	                }
	                
	                if (outputStream != null && curThread == thread) {
	                    outputStream.close();
	                    outputStream = null;
	                }
	            }
	            catch(Exception e) {
	            }
	        }
           
            // A superseded or stopping thread leaves without touching results, errors or the
            // queue.
            if (curThread != thread || stopping) {
        		return; //STOP THREAD
            }
            
            // Request finished; hand any error over as the pending message
            if (hasError) {
                // cancelled makes getStatus return -1 when no result is waiting.
                cancelled = hasError;
                pendingMessage = statusMessage;
                statusMessage = "";
            }
	        finished = true;
	        System.gc();
	          
            if (!stopping) {
	            // running stays true while bodies remain, so the loop runs again after a
	            // one-second pause on a fresh connection.
	            if (hasQueued()) {
	                params = dequeue();
	                
	                try {
						Thread.sleep(1000L);
					} catch (Exception e) {
	                }
	                openConnection();
	            } else {
	                running = false;
	            }
        
	        }
        } while(running);
    }

}
