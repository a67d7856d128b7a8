/*
 * Extracts a zip archive into a target directory given on the command line. The constructor
 * records the archive name and destination, then unpakRelease opens the archive twice: the first
 * pass creates every directory entry, and the second writes each file entry through storeFile.
 * Both passes map entry names to files with resolveEntry, which rejects any name whose canonical
 * path falls outside the destination. A failure while writing one file is printed and extraction
 * moves on to the next entry.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReleaseUnzipper
{
   String zipFileName;
   String targetDirectory;
   File   targetFile;

   public ReleaseUnzipper( String binaryZipFileName, String destinationDirName )
   {
      zipFileName     = binaryZipFileName;
      targetDirectory = destinationDirName;
      // Base directory against which every entry name is resolved.
      targetFile      = new File( destinationDirName );

      System.out.println( "Openning jar uploader with " + binaryZipFileName +
         " release file and upload directory " + destinationDirName );
   }


   public void unpakRelease() throws Exception
   {
      // first pass create directories
      ZipFile zipFileHandle = new ZipFile( zipFileName );

      Enumeration e = zipFileHandle.entries();

      while( e.hasMoreElements() )
      {
         ZipEntry zentry = (ZipEntry) e.nextElement();

         if( zentry.isDirectory() )
         {
            String entryName = zentry.getName();
            File   fullName  = resolveEntry( entryName );
            System.out.print( "Creating directory '" + fullName.getAbsolutePath() + "' ... " );

            // mkdirs returns true only when it created the directory in this call.
            boolean newOrExistingName = fullName.mkdirs();
            System.out.println( newOrExistingName ? "DONE" : "Already Exists" );

         }
      }

      zipFileHandle.close();    

      // second pass upload all files
      zipFileHandle = new ZipFile( zipFileName );
      e             = zipFileHandle.entries();

      while( e.hasMoreElements() )
      {
         ZipEntry entry = (ZipEntry) e.nextElement();

         if( !entry.isDirectory() )
         {
            String entryName = entry.getName();

            try
            {
               // storeFile also creates parent directories that have no entry of their own; on
               // error the error is printed while the loop continues with the next entry.
               storeFile( entryName, zipFileHandle.getInputStream( entry ) );
               // Ends the progress line that storeFile began with print.
               System.out.println( "DONE" );
               System.gc();
               System.gc();
            }
            catch( Throwable ie )
            {
               ie.printStackTrace();
            }

         }
      }
      zipFileHandle.close();
   }


   /**
    * Both paths are canonicalized, so ".." segments and symbolic links are resolved before the
    * prefix test. Path.startsWith compares whole name elements, so a sibling such as "out2" does
    * not match the base "out". For example, with target "out", the entry "../x" resolves beside
    * "out" and is rejected. The file returned is the uncanonicalized one.
    */
   private File resolveEntry( String entryName ) throws IOException
   {
      File base = new File( targetFile, "." ).getCanonicalFile();
      File file = new File( targetFile, entryName );

      if( !file.getCanonicalFile().toPath().startsWith( base.toPath() ) )
      {
         throw new IOException( "Entry '" + entryName + "' is outside of target directory" );
      }
      return file;
   }


   /**
    * Copies the stream into the resolved file in 10 KB chunks and rethrows any failure wrapped in
    * a RuntimeException. The finally block closes the input stream whether or not the copy
    * succeeded.
    */
   private void storeFile( String entryName, InputStream in )
   {
      BufferedOutputStream out = null;
      File file = null;

      int readBytes = 0;
      int writeBytes;

      byte[] buffer = new byte[10*1024];

      try
      {
         file = resolveEntry( entryName );
         file.getParentFile().mkdirs();
         
         System.out.print( "Uploading '" + file.getAbsolutePath() + "' file ... " );

         // The output buffer is sized to match the read buffer.
         out = new BufferedOutputStream( new FileOutputStream( file ),  buffer.length );

         readBytes  = in.read( buffer );
         writeBytes = 0;

         // read returns -1 at end of stream, which ends the loop.
         while( readBytes > 0 )
         {
            out.write( buffer, 0, readBytes );
            writeBytes   += readBytes;
            readBytes     = in.read( buffer );
         }
         System.out.print( "Written " + writeBytes + "bytes... " );
      }
      catch( Throwable e )
      {
         // a partly written file is removed so that no truncated file remains
         if( out != null )
         {
            try
            {
               out.close();
            }
            catch( Throwable ce )
            {
            }
            out = null;
            // This is reached only when the output file was already opened, so nothing is deleted
            // if resolving the name or opening the file failed.
            file.delete();
         }
         throw new RuntimeException( e );
      }
      finally
      {
         try
         {
            if( out != null )
            {
               out.flush();
               out.close();
               out = null;
            }
         }
         catch( Throwable e )
         {
         }
         try
         {
            in.close();
            in = null;
         }
         catch( Throwable e )
         {
         }
      }
   }



   /**
    * arg[0] - zip files name.
    * arg[1] - target directory to which zip file will be extracted to
    */
   public static void main( String[] args ) throws Exception
   {
      // Exactly two arguments are read, and a missing one throws ArrayIndexOutOfBoundsException.
      String binaryZipFileName = args[0];
      String destinationDirName = args[1];

      new ReleaseUnzipper( binaryZipFileName, destinationDirName ).unpakRelease();
   }
}
