/*
 * Copies a running process's standard output and error streams into two in-memory buffers on
 * daemon threads, which start as soon as the object is constructed. Because both pipes are drained
 * while the process runs, the process does not stall on a full pipe. getInput and getErrors join
 * both reader threads before returning. They therefore block until both streams reach end of
 * stream, and they return the complete text unless the waiting thread is interrupted.
 */
package com.veldelia.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ProcessOutputReader {
    
    private final Process process;
    private final StringWriter input = new StringWriter();
    private final StringWriter error = new StringWriter();
    private final List<Thread> readers = new ArrayList<>();
    
    public ProcessOutputReader(Process process) {
        this.process = process;
        setup();
    }
    
    /**
     * Called from the constructor, so reading begins immediately and output produced before any
     * getter call is not lost.
     */
    private void setup(){
        startReader(process.getInputStream(), input);
        startReader(process.getErrorStream(), error);
    }
    
    private void startReader(InputStream stream, StringWriter writer){
        StreamReader streamReader = new StreamReader(stream, writer);
        Thread readerThread = new Thread(streamReader);
        // Daemon threads do not keep the JVM alive if the process's streams never close.
        readerThread.setDaemon(true);
        readerThread.start();
        readers.add(readerThread);
    }
    
    // the output is complete only once the readers have copied it to the end
    private void awaitReaders() {
        try {
            for (Thread reader : readers)
                reader.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it. The getter then returns
            // whatever text is already in the buffer, which may be partial.
            Thread.currentThread().interrupt();
        }
    }
    
    public String getInput() {
        awaitReaders();
        return input.toString();
    }
    
     public String getErrors() {
        awaitReaders();
        return error.toString();
    }
    
    private class StreamReader implements Runnable {

        private final StringWriter output;
        private final InputStream input;

        public StreamReader(InputStream input, StringWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void run() {
            try (InputStreamReader isr = new InputStreamReader(input)) {
                try (BufferedReader buffReader = new BufferedReader(isr)) {
                    // The BufferedWriter holds text until it fills or is closed. The close at the
                    // end of this block flushes the last lines into the StringWriter, which is why
                    // callers must wait for the thread to finish. Closing a StringWriter has no
                    // effect, so the buffer remains readable.
                    try (BufferedWriter writer = new BufferedWriter(output)) {
                        while (true) {
                            String line = buffReader.readLine();
                            if (line == null)
                                break;
                            writer.write(line);
                            // Each line is rewritten with the platform line separator, whatever
                            // ending the process used.
                            writer.newLine();
                        }
                    }
                }
            } catch (Exception ex) {
                // read errors end the copy silently
            }
        }
    }
}
