/*
 * Loads the "nativelib" JNI library when the class is first used and declares its native entry
 * points. These are keyed get-and-save calls for int, long and double values, and a call that
 * sends bytes to a Unix socket. Java helpers wrap the socket call for ASCII strings and parse
 * numbers out of free text in the manner of the C atoi, atol and atof functions. Others post text
 * to TextViews on their UI thread and append the first bytes of a file to a view.
 */
package ru.pelrevel.demo.smeter;

import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

public class NativeLib
   {
   public final static String LOGTAG = "smeterNativeLib";
// Load native library
   static
      {
      // Runs once at class load; if the library cannot be loaded, System.loadLibrary throws
      // UnsatisfiedLinkError and the class cannot be used.
      System.loadLibrary("nativelib");
      }

   static native int getAndSaveIntj(int id, int save, int load);
   static native long getAndSaveLongj(int id, long save, int load);
   static native double getAndSaveDoublej(int id, double save, int load);

   static native void sendBytesToUnixSocket(String sSocketName, byte byARef[], int iLen);
   /**
    * Sends the string as a NUL-terminated ASCII byte array: a placeholder character is appended
    * and its byte overwritten with 0, so "AB" goes out as the three bytes 'A', 'B', 0. US-ASCII
    * encoding turns non-ASCII characters into '?', and if encoding throws, the fallback "???" goes
    * out as "??" plus the terminator.
    */
   static public void sendAsciizToUnixSocket( String sSocketName, String sAData)
      {
      String sAZData = sAData + "0";

      byte [] byAData;
      try
         {
         byAData = sAZData.getBytes( "US-ASCII" );
         }
      catch (Exception e)
         {
         byAData = new byte[]{(byte) '?', (byte) '?', (byte) '?'};
         }

      int iZLen = byAData.length;
      byAData[iZLen - 1] = 0;
      sendBytesToUnixSocket( sSocketName, byAData, iZLen);
      }

   /**
    * Sends the ASCII bytes without a terminator; an empty string sends nothing.
    */
   static public void sendAsciiToUnixSocket( String sSocketName, String sAData)
      {
      byte [] byAData;
      try
         {
         byAData = sAData.getBytes( "US-ASCII" );
         }
      catch (Exception e)
         {
         byAData = new byte[]{(byte) '?', (byte) '?', (byte) '?'};
         }

      int iLen = byAData.length;
      if (iLen < 1) return;

      sendBytesToUnixSocket( sSocketName, byAData, iLen);
      }

// Public analog of atoi C function
   public static int atoi( String inStr )
      {
      if (inStr == null) return 0;
      if (inStr.length() < 1) return 0;
      // The trailing space guarantees that the digit scan meets a non-digit, so the parse also
      // runs when the number ends the input.
      String tmpStr = inStr + " ";
      int slen = tmpStr.length();
      char c;
      // Skips to the first sign or digit, takes it with the digits that follow, and parses only
      // that run; e.g. "  -12abc" gives -12 and "1.5" gives 1. If a sign is not followed by a
      // digit ("-a5") or the value is outside int range, parseInt fails and the result is 0, with
      // no further search.
      for( int i = 0; i < slen; i++ )
         {
         c = tmpStr.charAt(i);
         if (c == '-' || c == '+' || (c >= '0' && c <= '9'))
            {
            for( int j = i + 1; j < slen; j++ )
               {
               c = tmpStr.charAt(j);
               if ( ! (c >= '0' && c <= '9') )
                  {
                  if ( (j - i) < 1 ) return 0;
                  int rval = 0;
                  try
                     {
                     rval = Integer.parseInt( tmpStr.substring(i, j) );
                     }
                     catch (NumberFormatException e)
                     {
                     rval = 0;
                     }
                  return rval;
                  }
               }
            return 0;
            }
         }
      return 0;
      }

// Public analog of atol C function
   public static long atol( String inStr )
      {
      if (inStr == null) return 0;
      if (inStr.length() < 1) return 0;
      String tmpStr = inStr + " ";
      int slen = tmpStr.length();
      char c;
      for( int i = 0; i < slen; i++ )
         {
         c = tmpStr.charAt(i);
         // Same scan as atoi but with long range; e.g. "12345678901" parses here but gives 0 from
         // atoi.
         if (c == '-' || c == '+' || (c >= '0' && c <= '9'))
            {
            for( int j = i + 1; j < slen; j++ )
               {
               c = tmpStr.charAt(j);
               if ( ! (c >= '0' && c <= '9') )
                  {
                  if ( (j - i) < 1 ) return 0;
                  long rval = 0;
                  try
                     {
                     rval = Long.parseLong( tmpStr.substring(i, j) );
                     }
                     catch (NumberFormatException e)
                     {
                     rval = 0;
                     }
                  return rval;
                  }
               }
            return 0;
            }
         }
      return 0;
      }

// Public analog of atof C function
   public static double atod( String inStr )
      {
      if (inStr == null) return 0;
      if (inStr.length() < 1) return 0;
      String tmpStr = inStr + " ";
      int slen = tmpStr.length();
      char c;
      for( int i = 0; i < slen; i++ )
         {
         c = tmpStr.charAt(i);
         // A run may also start with '.', and it continues through digits, '.', 'e', 'E' and
         // signs. So "x 55.75N" gives 55.75 and "1e3" gives 1000.0, while a run that is not a
         // valid number, such as "1-2" or "1.2.3", gives 0.
         if (c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9'))
            {
            for( int j = i + 1; j < slen; j++ )
               {
               c = tmpStr.charAt(j);
               if ( ! (c >= '0' && c <= '9' || c == '.' || c == 'e' || c == 'E' || c == '-' || c == '+') )
                  {
                  double rval = 0;
                  try
                     {
                     rval = Double.parseDouble( tmpStr.substring(i, j) );
                     }
                     catch (NumberFormatException e)
                     {
                     rval = 0;
                     }
                  return rval;
                  }
               }
            return 0;
            }
         }
      return 0;
      }

   /**
    * post moves the change to the view's UI thread, so these helpers may be called from worker
    * threads; the text appears only after the UI thread runs the task.
    */
   public static void AppendStringToTextView(final TextView tv, final String appStr)
      {
      tv .post(new Runnable()
         {
         public void run()
            {
            tv.append(appStr);
            }
         } );
      }

   public static void SetTextView(final TextView tv, final String appStr)
      {
      tv .post(new Runnable()
         {
         public void run()
            {
            tv.setText(appStr);
            }
         } );
      }

// Appends up to 2048 bytes of a file to the text view
   public static int FileShow(String inFileName, TextView tvOutput)
      {
      // Uses a single read call, so fewer than 2048 bytes may arrive even from a longer file. An
      // empty file (read returns -1) or a missing file gives an empty string, and the method
      // returns 0 in every case.
      final int BUFSIZE = 2048;

      String myString;
      byte[] buffer = new byte[BUFSIZE];

      int numRead = 0;
      try
         {
         FileInputStream fIn = new FileInputStream( inFileName );
         numRead = fIn.read(buffer);
         fIn.close();
         }
      catch (IOException e)
         {
         numRead = 0;
         }

      try
         {
         // Bytes above 127 decode as replacement characters rather than failing.
         myString = numRead > 0 ? new String( buffer, 0, numRead, "US-ASCII" ) : "";
         }
      catch (Exception e)
         {
         myString = "????????";
         }

      if (tvOutput != null) {AppendStringToTextView(tvOutput, myString); };
      return 0;
      }

   public static void Sleep(int sleepTime)
      {
      try { Thread.sleep(sleepTime); } catch (InterruptedException e) { e.printStackTrace(); }
      }

   }
