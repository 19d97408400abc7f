/*
 * Drives ServerConnector in repeated cycles. Each pass prepares the worker's fields, runs it on a
 * new thread and polls every two seconds until the worker reports finished, then waits out the
 * rest of the interval. The worker's running and finished flags are the only handshake between the
 * two.
 */
import java.util.Date;

/**
 * Periodic loop that repeatedly starts the {@link ServerConnector} worker
 * and waits for it to finish.
 *
 * {@link #stopped} ends the loop; a cycle already in progress is completed first.
 */
public final class PollingTask implements Runnable
{

    /** Reference to the ServerConnector that performs the actual work. */
    public ServerConnector worker;
    /** Thread reference for this task. */
    public Thread workerThread;
    /** System-clock millis when the current cycle started. */
    public long lastStart;
    /** Polling interval in milliseconds; set from seconds via {@link #setIntervalSeconds}. */
    private int intervalMillis;
    /** When true, the run() loop exits after the current cycle. */
    public boolean stopped;


    /** Converts seconds to milliseconds for the internal polling interval. */
    public final void setIntervalSeconds(int secs)
    {
        // Example: 30 seconds becomes 30000 milliseconds.
        intervalMillis = secs * 1000;
    }

    /**
     * Main polling loop. A cycle only starts while the worker is idle
     * ({@link ServerConnector#running} == false).
     * Each cycle builds the request parameters from the worker's request data,
     * the sequence value and the entry count, starts the worker thread and
     * waits, checking every 2 seconds, until {@link ServerConnector#finished} is set.
     * If the cycle took less than 10 seconds, it then sleeps for the rest of the interval.
     */
    public final void run()
    {
        while (!stopped)
        {
            // This loop never clears worker.running, so a new cycle begins only after other code
            // sets it back to false.
            if (!worker.running)
            {
                worker.running = true;
                lastStart = new Date().getTime();
                worker.thread = null;
                worker.openConnection();
                // Example: requestData "Q|", a sequence of 5 and an entryCount of 2 give params
                // "Q|5|2|".
                worker.params = worker.requestData + ServerConnector.getSequence() + "|" + ServerConnector.entryCount + "|";
                worker.inputStream = null;
                worker.thread = new Thread(worker);
                worker.finished = false;
                worker.thread.start();

                while (!worker.finished)
                {
                    try
                    {
                        Thread.sleep(2000L);
                    }
                    catch (Exception e) {}
                    System.gc();
                }

                // Example: with a 30-second interval and a 4-second cycle the thread sleeps 26
                // seconds, while a cycle of 10 seconds or more starts the next one without
                // waiting; a negative remainder makes sleep throw, which is caught.
                if (new Date().getTime() - lastStart < 10000L)
                {
                    try
                    {
                        Thread.sleep(intervalMillis - (new Date().getTime() - lastStart));
                    }
                    catch (Exception e) {}
                }
            }
        }
    }
}
