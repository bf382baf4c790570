/*
 * Runs one external program through ProcessBuilder. A caller picks the program, working directory,
 * arguments and optionally extra environment through a Configure overload, may call CaptureOutput
 * to queue stdout lines, then calls Start and WaitForExit. With capture on, a reader thread
 * enqueues each stdout line into a zQueue; callers read it line by line, drain it with
 * ConsumeOutput, or register processors on the queue's enqueue event. Stderr always goes to this
 * JVM's stderr. GetFullOutput runs the whole capture, start, wait and consume sequence in one
 * call.
 */
package com.garvarex.tools;

import com.garvarex.cloud.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class zProcess
{
    /**
     * Guards replacement of the output queue and each enqueue by the reader thread, so readers see
     * whole lines in order.
     */
    Object                          mutex;
    Process                         proc;
    ProcessBuilder                  pb;
    String                          executable;
    String                          workingdirectory;
    List<String>                    arguments;
    Map<String, String>             env;
    /**
     * Volatile because Start, WaitForExit and ConsumeOutput read it without the mutex, while
     * CaptureOutput sets it under the mutex.
     */
    volatile boolean                capture_output;
    InputStream                     stream_output;
    zQueue<String>                  output;
    ThreadOutputConsumer            thread_outputconsumer;

    public zProcess()
    {
        mutex = new Object();
        proc = null;
        pb = null;
        capture_output = false;
        output = null;
    }

    /**
     * Keeps the list reference as given, so the caller's later changes to it affect the next
     * Start; env entries are added to the inherited environment rather than replacing it.
     */
    public boolean Configure(String executable, String workingdirectory, List <String> arguments, Map<String, String> env)
    {
        boolean retval;
        
        retval = false;
        
        this.executable = executable;
        this.workingdirectory = workingdirectory;
        this.arguments = arguments;
        this.env = env;
        
        retval = true;
        
        return retval;
    }
    
    /**
     * Leaves any env set by an earlier call in place.
     */
    public boolean Configure(String executable, String workingdirectory, List<String> arguments)
    {
        boolean retval;
        
        retval = false;
        
        this.executable = executable;
        this.workingdirectory = workingdirectory;
        this.arguments = arguments;
        
        retval = true;
        
        return retval;
    }

    public boolean Configure(String executable, String workingdirectory)
    {
        // The cast selects the List overload instead of the varargs one.
        return Configure(executable, workingdirectory, (List<String>)null);
    }

    public boolean Configure(String executable, String workingdirectory, String ... args)
    {
        boolean retval;
        List<String> arguments;
        
        retval = false;
        
        // Copies the varargs into a new list owned by this object.
        arguments = new LinkedList<String>();
        for(int i = 0; i < args.length; i ++)
        {
            arguments.add(args[i]);
        }

        retval = Configure(executable, workingdirectory, arguments);
        
        return retval;
    }
    
    /**
     * Runs the given script through /bin/bash by inserting the script path at the front of the
     * argument list. The caller's list is changed in place, so reusing it in a second call inserts
     * the path twice.
     */
    public boolean ConfigureScript(String executable, String workingdirectory, List <String> arguments)
    {
        boolean retval;
        
        retval = false;
        
        this.executable = "/bin/bash";
        this.workingdirectory = workingdirectory;
        if(arguments == null)
        {
            arguments = new LinkedList<String>();
        }
        arguments.add(0, executable);
        this.arguments = arguments;
        
        retval = true;
        
        return retval;
    }

    public zQueue<String> GetOutputQueue()
    {
        zQueue<String> retval;
        
        retval = null;

        synchronized(mutex)
        {
            retval = output;
        }

        return retval;
    }

    /**
     * Blocks until the program exits, then returns every captured line followed by a newline;
     * Configure must have been called first.
     */
    public String GetFullOutput()
    {
        String retval;
        
        retval = null;

        CaptureOutput();
        Start();
        WaitForExit();
        retval = ConsumeOutput();

        return retval;
    }

    public boolean CaptureOutput()
    {
        boolean retval;
        
        retval = false;

        synchronized(mutex)
        {
            capture_output = true;
            // A fresh queue replaces any earlier one, dropping processors registered on it, so
            // this must run before Start and before RegisterOutputProcessor.
            output = new zQueue<String>();
        }

        return retval;
    }

    /**
     * Returns false when CaptureOutput has not been called, because there is no queue to register
     * on yet.
     */
    public boolean RegisterOutputProcessor(String id, zEvent.Action processor)
    {
        boolean retval;
        
        retval = false;

        synchronized(mutex)
        {
            if(output != null)
            {
                retval = output.AddAction(zQueue.EventType.ENQUEUED, id, processor);
            }
        }

        return retval;
    }

    public boolean RemoveOutputProcessor(String id)
    {
        boolean retval;
        
        retval = false;
        
        synchronized(mutex)
        {
            if(output != null)
            {
                retval = output.RemoveAction(zQueue.EventType.ENQUEUED, id);
            }
        }

        return retval;
    }

    /**
     * Returns true once the process runs. A failed start is logged and returns false; it leaves
     * proc null, so WaitForExit then returns 0 and IsAlive returns false.
     */
    public boolean Start()
    {
        boolean retval;
        List <String> list_temp;
        
        retval = false;
        
        list_temp = new LinkedList<String>();
        // The command list starts with the executable, followed by the configured arguments in
        // order.
        list_temp.add(executable);
        if(arguments != null)
        {
            for(String arg: arguments)
            {
                list_temp.add(arg);
            }
        }

        try 
        {
            // Only this one program gets its command line logged.
            if(executable.equals("/usr/bin/convert") == true)
            {
                Context.log.info("Executing: " + String.join(" ", list_temp));
            }
            pb = new java.lang.ProcessBuilder(list_temp);
            pb.directory(new File(workingdirectory));
            if((env != null) && (env.isEmpty() == false))
            {
                for(Map.Entry<String, String> entry: env.entrySet())
                {
                    Context.log.info("ENV VAR: " + entry.getKey() + " = " + entry.getValue());
                }
                // putAll adds or overrides variables in the environment inherited from this
                // process.
                pb.environment().putAll(env);
            }
            // Streams that are not read go to this process's own streams, so the child never blocks.
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            if(capture_output == false)
            {
                pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            }
            proc = pb.start();
            // The reader thread starts only after a successful start and fills the queue as the
            // child writes.
            if(capture_output == true)
            {
                stream_output = proc.getInputStream();
                thread_outputconsumer = new ThreadOutputConsumer(stream_output);
                thread_outputconsumer.Start();
            }
            retval = true;
        } 
        catch (IOException ex) 
        {
            Context.log.warning("Could not start " + executable + ": " + ex.getMessage());
        }
        
        return retval;
    }

    public int WaitForExit()
    {
        int retval;
        boolean interrupted;
        
        retval = 0;
        interrupted = false;
        
        if(proc != null)
        {
            try 
            {
                // An interrupt yields -1 as the exit code, and the reader thread is still joined.
                retval = proc.waitFor();
            } 
            catch (InterruptedException ex) 
            {
                retval = -1;
                interrupted = true;
            }
            // Joining the reader after waitFor ensures all of stdout is queued before the caller
            // reads it.
            if((capture_output == true) && (thread_outputconsumer != null))
            {
                thread_outputconsumer.Join();
            }
            if(interrupted == true)
            {
                // Restores the interrupt flag so callers further up still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        
        return retval;
    }
    
    /**
     * Returns false whatever happens; it calls destroy on the process and stops the reader thread
     * when output is captured.
     */
    public boolean Stop()
    {
        boolean retval;
        
        retval = false;
        
        if(proc != null)
        {
            proc.destroy();
            if((capture_output == true) && (thread_outputconsumer != null))
            {
                thread_outputconsumer.Stop(false);
            }
        }
        
        return retval;
    }
        
    public boolean IsAlive()
    {
        boolean retval;
        
        retval = false;
        
        if(proc != null)
        {
            retval = proc.isAlive();
        }
        
        return retval;
    }
    
    /**
     * Requires CaptureOutput first; otherwise output is null and this throws NullPointerException.
     */
    public boolean MoreOutput()
    {
        boolean retval;
        
        retval = false;
        
        synchronized(mutex)
        {
            retval = (output.IsEmpty() == false);
        }
        
        return retval;
    }
        
    /**
     * Null means no line is waiting right now, not that the process has ended; CaptureOutput must
     * have been called first.
     */
    public String GetOutputLine()
    {
        String line;
        
        line = null;
        
        synchronized(mutex)
        {
            if(output.IsEmpty() == false)
            {
                line = output.Dequeue();
            }
        }
        
        return line;
    }
    
    class ThreadOutputConsumer extends zThread
    {
        InputStream stream;
        zProcess    zproc;
        
        public ThreadOutputConsumer(InputStream stream)
        {
            this.stream = stream;
        }
        
        @Override
        public void Work()
        {
            String  line;
            
            // Scanner decodes with the platform default charset, and the loop ends at end of
            // stream, when the child closes its stdout.
            Scanner sc = new Scanner(stream);
            
            while(sc.hasNextLine()) 
            {
                synchronized(mutex)
                {
                    line = sc.nextLine();
                    zProcess.this.output.Enqueue(line);
                }
            }
            sc.close();
        }
    }
    
    /**
     * Returns null while the process is alive or when output was not captured. Otherwise it drains
     * the queue, relying on Dequeue returning null when empty, so lines "a" and "b" give "a\nb\n"
     * and an empty queue gives "".
     */
    public String ConsumeOutput()
    {
        String retval;
        StringBuilder sb;
        boolean done;
        String line;
        
        retval = null;
        
        if((IsAlive() == false) && (capture_output == true))
        {
            sb = new StringBuilder();
            done = false;
            while(done == false)
            {
                line = output.Dequeue();
                
                if(line == null)
                {
                    break;
                }
                
                sb.append(line);
                sb.append("\n");
            }
            
            retval = sb.toString();
        }
        
        return retval;
    }
}
