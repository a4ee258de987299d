/*
 * Turns log entries into a line-oriented character stream that another component reads through a
 * pipe. writeToBuffer queues each entry as "levels/tag content"; a single worker thread takes
 * entries in order, writes each one with a newline to the piped writer and flushes, so
 * getBufferedReader yields one entry per line. init must be called first to connect the pipe and
 * start the thread; destroy stops the loop and closes both pipe ends.
 */
package ak.im.sdk.manager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogManager {
    private PipedWriter pipedWriter = new PipedWriter();
    private PipedReader pipedReader = new PipedReader();
    private BufferedReader reader = new BufferedReader(pipedReader);
    private BufferedWriter writer = new BufferedWriter(pipedWriter);
    /**
     * Unbounded queue, so writeToBuffer never blocks; entries wait here until the worker takes
     * them.
     */
    private BlockingQueue<String> logQueue = new LinkedBlockingQueue<>();
    private volatile boolean destroyed = false;
    private Thread workThread = new Thread(){
        @Override
        public void run() {
            Thread.currentThread().setName("log-manager-work-thread");
            while(!destroyed){
                try {
                        // take blocks while the queue is empty; the interrupt from destroy ends
                        // the wait with an exception caught below, after which the loop sees
                        // destroyed and exits.
                        String content = logQueue.take();
                        try {
                            writer.write(content, 0, content.length());
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (e.getMessage()!=null) {
                                if (e.getMessage().contains("Pipe is closed")||e.getMessage().contains("Pipe closed")) {
                                    pipedWriter.connect(pipedReader);
                                }
                            }
                        }
                        writer.newLine();
                        writer.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public static synchronized LogManager getInstance(){
        return ManagerHolder.singleton;
    }

    public void destroy(){
        destroyed = true;
        workThread.interrupt();
        try {
            pipedWriter.close();
            pipedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BufferedReader getBufferedReader() {
        return reader;
    }
    private LogManager(){

    }

    public void init(){

        try {
            pipedWriter.connect(pipedReader);
            workThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void writeToBuffer(String tag, String content, String levels) {
        // For levels "I", tag "Net" and content "up" the queued line is "I/Net up".
        String con = levels+"/" + tag + " "+content;
        try{
            logQueue.add(con);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static class ManagerHolder{
        private static LogManager singleton = new LogManager();
    }
}
