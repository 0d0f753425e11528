/*
 * Runs an external command as a child process and collects its standard output and standard error
 * line by line. Each line can go to a text view, to a string buffer and to console printing, and
 * each of these is optional. Exec resets the state and starts the process. It hands each stream to
 * its own StreamGobbler thread and blocks until the process exits and both threads have drained
 * their streams; only then are isFinished and the exit value set. Both gobblers share one line
 * counter and, in shared-buffer mode, one StringBuffer. Because Exec blocks, another thread can
 * poll IsFinished, GetExitVal and GetStringCounter while it runs.
 */
package ru.pelrevel.demo.smeter;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class MicroShell
   {

// Members Block
// ---------------------------------------------------------------------

   public StringBuffer sbStdOutput;
   /**
    * Holds its own buffer, the same object as sbStdOutput in shared-buffer mode, or null when
    * error text is not kept; sbStdOutput follows the same null rule.
    */
   public StringBuffer sbStdError;
   private TextView tvStdOutput;
   private TextView tvStdError;
   private boolean bUseStdOutputString;  // form StdOutputString
   private boolean bUseStdErrorString;   // form StdErrorString
   private boolean bDoStdOutputSystemPrint;   // form StdOutputSystemPrint
   private boolean bDoStdErrorSystemPrint;    // form StdErrorSystemPrint

   /**
    * Initial capacity of each buffer. When a buffer is longer than the threshold, the first 1023
    * characters are cut before the next line is appended, so it stays near this size; e.g. at
    * length 7200 the cut leaves 6177. A single very long line can still exceed the capacity, and
    * StringBuffer then grows.
    */
   final static public int OUTPUT_PROCESS_BUFFER_LENGTH = 8192;
   final static public int OUTPUT_PROCESS_BUFFER_THRESHOLD = 7168;
   final static public int OUTPUT_PROCESS_BUFFER_CUT = 1023;

   /**
    * Set true at the end of every Exec, whether it succeeds or fails, and cleared at the start of
    * Exec or by ClearFinished.
    */
   private boolean isFinished = false;
   private int    iRetVal = -9999999;

   /**
    * Each gobbler thread increments this once per line, so it counts stdout and stderr lines
    * together; it is atomic because both threads update it at the same time.
    */
   AtomicInteger aiStringCounter = new AtomicInteger();

// Private Functions Block
// ---------------------------------------------------------------------

   private void Sleep(int millisec)
      {
      // Thread.sleep clears the interrupt flag when it throws, so an interrupt here is printed and
      // lost.
      try { Thread.sleep(millisec); } catch (InterruptedException e) { e.printStackTrace(); }
      }

// Private Classes Block
// ---------------------------------------------------------------------

    class StreamGobbler extends Thread
       {
       InputStream stream;
       String type;

       private boolean doSystemPrint;
       private TextView tvOutput;
       private StringBuffer sbOutput;
       private AtomicInteger StringCounter;

       /**
        * tvOutput and sbOutput may each be null to skip that destination; type is used only as the
        * prefix for console printing.
        */
       StreamGobbler(InputStream stream, String type, boolean doSystemPrint, TextView tvOutput, StringBuffer sbOutput, AtomicInteger counter)
          {
          this.stream = stream;
          this.type = type;

          this.doSystemPrint = doSystemPrint;
          this.tvOutput = tvOutput;
          this.sbOutput = sbOutput;
          StringCounter = counter ;
          }

       @Override
       public void run()
          {
          String line;

          try
             {
             InputStreamReader isreader = new InputStreamReader(stream);
             BufferedReader breader = new BufferedReader( isreader );
             // Reads until the child closes the stream, normally at exit; readLine strips the line
             // ending, so "\n" is added back for the view and the buffer.
             while ((line = breader.readLine()) != null)
                {
                StringCounter.incrementAndGet();

                if (doSystemPrint)
                   {
                   System.out.println(type + "> " + line);
                   }

                if (this.tvOutput != null)
                   {
                   final String sTmp = line + "\n";
                   // post queues the append on the view's UI thread, because this gobbler thread
                   // must not touch the view; sTmp is a final copy because line is reused by the
                   // loop.
                   this.tvOutput.post(new Runnable()
                      {
                      public void run()
                         {
                         tvOutput.append(sTmp);
                         }
                      } );
                   }

                if (this.sbOutput != null)
                   {
                   // Cutting from the front keeps the newest output.
                   if (this.sbOutput.length() > MicroShell.OUTPUT_PROCESS_BUFFER_THRESHOLD)
                      this.sbOutput.delete(0, MicroShell.OUTPUT_PROCESS_BUFFER_CUT);

                   this.sbOutput.append(line + "\n");
                   }
                }
             }
          catch (IOException e)
             {
             e.printStackTrace();
             }
          }
       }
// Public Functions Block
// ---------------------------------------------------------------------
   public MicroShell(TextView tvStdOutput, TextView tvStdError, boolean bUseStdOutputString, boolean bUseStdErrorString, boolean bDoStdOutputSystemPrint, boolean bDoStdErrorSystemPrint, boolean bUseSbOutputString, boolean bUseSbErrorString, boolean bUseSbSharedBuffer)
      {
      // The shared option overrides the two per-stream flags: both gobblers then append to one
      // buffer, so stdout and stderr lines interleave in arrival order.
      if (bUseSbSharedBuffer == true)
         {
         sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
         sbStdError = sbStdOutput;
         }
      else
         {
         if (bUseSbOutputString)
            sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
         else
            sbStdOutput = null;

         if (bUseSbErrorString)
            sbStdError = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
         else
            sbStdError = null;
         }

      this.tvStdOutput = tvStdOutput;
      this.tvStdError = tvStdError;
      this.bUseStdOutputString = bUseStdOutputString;
      this.bUseStdErrorString = bUseStdErrorString;
      this.bDoStdOutputSystemPrint = bDoStdOutputSystemPrint;
      this.bDoStdErrorSystemPrint = bDoStdErrorSystemPrint;
      }

   public boolean IsFinished()
      {
      return isFinished;
      }

   public int GetExitVal()
      {
      return iRetVal;
      }

   public int GetStringCounter()
      {
      return aiStringCounter.get();
      }

   /**
    * Resets the same status fields as the start of Exec but leaves the text in the buffers
    * untouched.
    */
   public void ClearFinished()
      {
      isFinished = false;
      iRetVal = -9999999;
      aiStringCounter.set(0);
      }

   /**
    * This single-string form lets Runtime.exec split the command at whitespace, so it cannot pass
    * an argument that contains spaces; the array overload can. The method blocks the calling
    * thread until the child exits.
    */
   public int Exec( final String command )
      {
      isFinished = false;
      iRetVal = -9999999;
      aiStringCounter.set(0);
      // Empties the buffers so each run starts fresh; in shared mode the second check finds the
      // same object already empty.
      if (sbStdOutput != null && sbStdOutput.length() > 0) sbStdOutput.setLength( 0 );
      if (sbStdError != null && sbStdError.length() > 0) sbStdError.setLength( 0 );
      try
         {
         Process process = Runtime.getRuntime().exec(command);
         StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, aiStringCounter);
         StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput, sbStdOutput, aiStringCounter);
         // Both streams must be read concurrently: if either pipe fills while unread, the child
         // blocks and waitFor never returns.
         errorGobbler.start();
         outputGobbler.start();
         int exitVal = process.waitFor();
         // The joins come after waitFor so that lines still in the pipes at exit are captured
         // before isFinished becomes true. destroy then closes the process's pipes.
         errorGobbler.join();
         outputGobbler.join();
         process.destroy();
         isFinished = true;
         iRetVal = exitVal;
         return exitVal;
         }
      catch (final Throwable t)
         {
         // On any failure, such as a missing program or an interrupted wait, Exec returns -9999
         // and marks the run finished. iRetVal keeps its reset value, so GetExitVal reports no
         // exit code from the child.
         t.printStackTrace();
         isFinished = true;
         return -9999;
         }

      }

   /**
    * Same steps as the String overload, but each array element reaches the process as one argument
    * without splitting.
    */
   public int Exec( final String [] command )
      {
      isFinished = false;
      iRetVal = -9999999;
      aiStringCounter.set(0);
      if (sbStdOutput != null && sbStdOutput.length() > 0) sbStdOutput.setLength( 0 );
      if (sbStdError != null && sbStdError.length() > 0) sbStdError.setLength( 0 );
      try
         {
         Process process = Runtime.getRuntime().exec(command);
         StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, aiStringCounter);
         StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput, sbStdOutput, aiStringCounter);
         errorGobbler.start();
         outputGobbler.start();
         int exitVal = process.waitFor();
         errorGobbler.join();
         outputGobbler.join();
         process.destroy();
         isFinished = true;
         iRetVal = exitVal;
         return exitVal;
         }
      catch (final Throwable t)
         {
         t.printStackTrace();
         isFinished = true;
         return -9999;
         }

      }

   }
