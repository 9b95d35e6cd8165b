/*
 * Extracts a zip archive into a directory on an AsyncTask worker thread, and reports percentage
 * progress and a final success flag to a feedback listener. The constructor deletes and recreates
 * the target directory, then starts the task at once with the archive and the target as its two
 * parameters. The background step streams each entry through a ZipInputStream and checks that
 * every entry path stays inside the target. It publishes progress against the archive's total
 * uncompressed size. Progress and completion callbacks go to whichever listener was most recently
 * set through updateFeedback.
 */
package pl.com.norveno.android.services;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;

public class UnzipTask {
   /**
    * unzipProgress receives values clamped to 0..100, and unzipFinished receives false when any
    * exception stopped the extraction.
    */
   public interface UnzipTaskFeedback {
      public void unzipProgress(Integer progress);
      public void unzipFinished(boolean success);
   }
   
   /**
    * params[0] is the archive and params[1] the destination directory; the result is true only if
    * every entry was processed without an exception.
    */
   private class Task extends AsyncTask<File, Integer, Boolean> {
      private File zipFile;
      private File whereToExtract;
      private UnzipTaskFeedback feedback;
      
      public Task(UnzipTaskFeedback feedback) {
         this.feedback = feedback;
      }
      
      @Override
      protected Boolean doInBackground(File... params) {
         zipFile = params[0];
         whereToExtract = params[1];
         
         ZipInputStream zin = null;
         BufferedOutputStream bufout = null;
         try  {
             FileInputStream fin = new FileInputStream(zipFile);
             zin = new ZipInputStream(fin);
             ZipEntry ze = null;
             
             // When this is null, no progress is published at all.
             Long totalUncompressed = FileHelper.getUncompressedSize(zipFile);
             long totalUnzipped = 0;
             
             while ((ze = zin.getNextEntry()) != null) {
                 if (isZipEntryDirectory(ze)) {
                   // The containment check runs here, so a directory entry such as "../x" ends the
                   // whole extraction with false.
                   File directoryFile = resolveEntryFile(whereToExtract, ze.getName());
                   if (directoryFile.isDirectory()) {
                     directoryFile.mkdirs();
                   } else {
                     directoryFile.mkdirs();
                   }
                 } else {
                     File entryFile = resolveEntryFile(whereToExtract, ze.getName());
                     // Parent directories are created because a file entry need not follow an
                     // entry for its directory.
                     entryFile.getParentFile().mkdirs();
                     FileOutputStream fout = new FileOutputStream(entryFile);
                     bufout = new BufferedOutputStream(fout);
                     byte[] buffer = new byte[1024];
                     int read = 0;
                     while ((read = zin.read(buffer)) != -1) {
                         bufout.write(buffer, 0, read);
                         if (totalUncompressed != null) {
                           // The multiplication happens in long before the division so the
                           // percentage does not truncate to 0; e.g. 1500 bytes of 2000 gives
                           // 150000 / 2000 = 75.
                           publishProgress((int) (totalUnzipped * 100 / totalUncompressed));
                         }
                         totalUnzipped += read;
                     }

                     zin.closeEntry();
                     bufout.close();
                     fout.close();
                 }
             }
             zin.close();
         } 
         catch(Exception e) {
             // Any failure, including an entry that escapes the target, ends the task with false,
             // and files already written stay on disk; bufout refers to the stream of the last
             // file entry opened.
             e.printStackTrace();
             closeQuietly(bufout);
             closeQuietly(zin);
             return false;
         }
         return true;
      }
      
      /**
       * Canonical paths resolve ".." and symbolic links, so a name that climbs out of baseDir is
       * caught. The separator is appended to the prefix so that, for base "/data/out", the sibling
       * "/data/out2" is rejected. A target equal to the base itself is allowed.
       */
      private File resolveEntryFile(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
          throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
      }
      
      private boolean isZipEntryDirectory(ZipEntry zipEntry) {
        return zipEntry.isDirectory();
      }
      
      private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
          try {
            closeable.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      
      @Override
      protected void onProgressUpdate(Integer... values) {
         if (feedback != null) {
           // Values outside 0..100 are clamped before they are forwarded; e.g. 120 is reported as
           // 100. Nothing happens when no listener is set.
           if (values[0] < 0) {
             feedback.unzipProgress(0);
           } else if(values[0] > 100) {
             feedback.unzipProgress(100);
           } else {
             feedback.unzipProgress(values[0]);
           }
         }
      }
      
      @Override
      protected void onPostExecute(Boolean result) {
         if (feedback != null) {
            feedback.unzipFinished(result);
         }
      }
      
      /**
       * Swaps the listener that later callbacks reach; onProgressUpdate and onPostExecute read the
       * field each time they run.
       */
      public void updateFeedback(UnzipTaskFeedback feedback) {
         this.feedback = feedback;
      }
   }
   
   private UnzipTask.Task task;
   
   /**
    * Any existing file or directory at whereToExtract is removed first, so extraction always
    * starts from an empty directory. The task is executed immediately, so the object must be built
    * where AsyncTask.execute may be called.
    */
   public UnzipTask(File whatToExtract, File whereToExtract, UnzipTaskFeedback feedback) {
      if (whereToExtract.exists()) {
         if (whereToExtract.isDirectory()) {
            FileHelper.deleteDirectoryWithContent(whereToExtract);
         } else {
            whereToExtract.delete();
         }
      }
      whereToExtract.mkdirs();
      this.task = new Task(feedback);
      task.execute(new File[] {whatToExtract, whereToExtract});
   }
   
   public void updateFeedback(UnzipTaskFeedback feedback) {
      this.task.updateFeedback(feedback);
   }
}
