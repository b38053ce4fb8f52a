/*
 * Reads and writes ZIP archives with java.util.zip streams. unzipFile extracts entries under a
 * target directory and returns the paths it wrote, zipFiles packs a list of files into a flat
 * archive, and printFileList returns entry names without extracting anything. Extraction and
 * listing print I/O errors and return whatever they gathered so far. Packing deletes the output on
 * failure and rethrows the error as an IllegalStateException.
 */
package cn.lantatec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileZipUtil {
    public static List<String> unzipFile(String zipFile, String targetDir) {
        List<String> outputFiles = new ArrayList<>();
        try (ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zipIs.getNextEntry()) != null) {
                   // Each entry has its own try, so a failure on one entry (an unwritable path,
                   // for example) skips that entry and moves on to the next. A path is added to
                   // outputFiles only after its copy finishes.
                   try {
                       byte[] buffer = new byte[4096];
                       // The entry name is resolved against targetDir. In the canonical-prefix
                       // check below, the separator is appended so that an entry such as "../x",
                       // or a sibling like "cache2" next to "cache", falls outside and is skipped.
                       String path = new File(targetDir, entry.getName()).getPath();
                       // skip entries that would land outside the target directory
                       if (!new File(path).getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator)) {
                           continue;
                       }
                       if (entry.isDirectory()) {
                           new File(path).mkdirs();
                           continue;
                       }
                       // Parent folders are created here because an archive may list a file
                       // without a directory entry before it.
                       new File(path).getParentFile().mkdirs();

                       try (FileOutputStream fos = new FileOutputStream(path)) {
                           int count;
                           // read returns -1 at the end of the current entry, not of the whole
                           // archive, so this loop copies exactly one entry.
                           while ((count = zipIs.read(buffer)) != -1) {
                               fos.write(buffer, 0, count);
                           }
                           fos.flush();
                       }
                       outputFiles.add(path);
                   } catch (Exception ignored) {
                   }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFiles;
    }

    public static void zipFiles(List<String> filePaths,String output) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(output);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            for (String path:filePaths) {
                File file  = new File(path);
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    // Only the base name is stored, so the folder structure is flattened. Two
                    // inputs with the same file name make ZipOutputStream throw a ZipException,
                    // which is an IOException, so the whole archive is deleted.
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    System.out.println("Zipping the file: "+file.getName());
                    zos.putNextEntry(zipEntry);
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = fileInputStream.read(buffer))!=-1) {
                        zos.write(buffer,0,count);
                    }
                    zos.flush();
                }
            }
            // Closing the ZipOutputStream writes the archive's central directory, and the archive
            // can't be read without it.
            zos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // a failed zip leaves no partial archive behind and is reported to the caller
            new File(output).delete();
            throw new IllegalStateException(ex);
        } finally {
            if(fileOutputStream!=null){
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns entry names in archive order, directory entries included. If reading fails, it
     * returns the names read before the error.
     */
    public static List<String> printFileList(String zipPath) {
        List<String> outputFiles = new ArrayList<>();
        try (ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
            ZipEntry entry;
            while ((entry = zipIs.getNextEntry()) != null) {
                outputFiles.add(entry.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFiles;
    }
}
