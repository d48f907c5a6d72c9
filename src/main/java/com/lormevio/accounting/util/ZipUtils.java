/*
 * Writes and reads zip archives of local files and computes file MD5 hashes. The compress
 * overloads lead into the varargs form, which walks directories recursively and stores each file
 * under its bare name only, so folder structure is flattened and two files with one name make
 * ZipOutputStream throw a duplicate-entry error. unzip and unzipFiltered extract entries through
 * resolveEntryFile, which rejects names that resolve outside the destination; the filtered form
 * extracts only entries whose name contains a given substring and returns the files written.
 * getEntries copies the entry list so the archive can be closed before it is read.
 */
package com.lormevio.accounting.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * 1 MiB, used both for buffered streams and copy buffers; each extracted entry allocates a
     * fresh buffer of this size.
     */
    private final static int BUFFER_SIZE = 1 << 20;
    
    public static void compress(Collection<File> src, File dest) throws IOException {
        compress(src, dest, null);
    }
    
    public static void compress(Collection<File> src, File dest, String comment) throws IOException {
        compress(dest, comment, src.toArray(new File[0]));
    }
    
    public static void compress(File dest, String comment, File... src) throws IOException {
        // FileOutputStream truncates an existing dest, so the archive is always rebuilt from
        // scratch.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest), BUFFER_SIZE));
        try {
            for (File file : src) {
                addFileToZip(file, zipOutputStream);
            }
            // The comment is written with the central directory on close, so it must be set before
            // then; a null comment, as passed by the two-argument overload, leaves none.
            zipOutputStream.setComment(comment);
        } finally {
            zipOutputStream.close();
        }
    }
    
    public static void unzip(File file, File dest) throws IOException {
        if (!dest.exists() || !dest.isDirectory())
            dest.mkdirs();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry element = enumeration.nextElement();
                // The path is checked before any directory or file is created, so a rejected entry
                // throws before writing anything for it; entries already extracted stay on disk.
                File newFile = resolveEntryFile(dest, element.getName());
                if (element.isDirectory()) {
                    newFile.mkdirs();
                    continue;
                }
                InputStream inputStream = zipFile.getInputStream(element);
                // Parent folders are created only when needed, since entries may list a file
                // before its directory; an existing file is overwritten by the stream below.
                if (!newFile.exists()) {
                    File parentFile = newFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                }
                OutputStream outputStream = new FileOutputStream(newFile);
                int len;
                byte[] bytes = new byte[BUFFER_SIZE];
                while ((len = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, len);
                }
                inputStream.close();
                outputStream.close();
            }
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }
    
    public static ArrayList<File> unzipFiltered(File file, File dest, String containsName) throws IOException {
        ArrayList<File> filteredFiles = new ArrayList<File>();
        // mkdir creates only the last level, so dest's parent must already exist here, unlike in
        // unzip.
        if (!dest.exists() || !dest.isDirectory())
            dest.mkdir();
        ZipFile zipFile = new ZipFile(file);
        try {
        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry element = enumeration.nextElement();
            String name = element.getName();
            String containsValue = name;
            // Case-sensitive substring match on the full entry path, so an empty containsName
            // keeps every entry.
            if (!containsValue.contains(containsName))
                continue;
            File newFile = resolveEntryFile(dest, element.getName());
            if (element.isDirectory()) {
                newFile.mkdirs();
                continue;
            }
            InputStream inputStream = zipFile.getInputStream(element);
            if (!newFile.exists()) {
                File parentFile = newFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                newFile.createNewFile();
            }
            OutputStream outputStream = new FileOutputStream(newFile);
            int len;
            byte[] bytes = new byte[BUFFER_SIZE];
            while ((len = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, len);
            }
            inputStream.close();
            outputStream.close();
            // Only extracted files are returned; matching directory entries are created but not
            // listed.
            filteredFiles.add(newFile);
        }
        } finally {
            zipFile.close();
        }
        return filteredFiles;
    }
    
    public static ArrayList<String> listEntryNames(File zipFile) throws IOException {
        ArrayList<String> list = new ArrayList<String>();
        Enumeration<?> entries = getEntries(zipFile);
        while (entries.hasMoreElements()) {
            ZipEntry element = (ZipEntry) entries.nextElement();
            list.add(ZipUtils.getEntryName(element));
        }
        
        return list;
    }
    
    public static Enumeration<?> getEntries(File zipFile) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            // Collections.list copies every entry into memory, so the returned enumeration stays
            // usable after the archive is closed below.
            return Collections.enumeration(Collections.list(zip.entries()));
        } finally {
            zip.close();
        }
    }
    
    public static String getEntryComment(ZipEntry entry) {
        return entry.getComment();
    }
    
    public static String getEntryName(ZipEntry entry) {
        return entry.getName();
    }
    
    /**
     * Returns 32 lower-case hex digits, or null when the path is not a regular file or reading
     * fails.
     */
    public static String md5(File file) {
        String value = null;
        if (file.isFile()) {
            FileInputStream in = null;
            MessageDigest digester;
            byte[] buffer = new byte[1024];
            try {
                digester = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                while (true) {
                    int len = in.read(buffer, 0, 1024);
                    if (len == -1) {
                        break;
                    }
                    digester.update(buffer, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return value;
            } finally {
                try {
                    if (null != in) {
                        in.close();
                    }
                } catch (IOException ex) {
                }
            }
            byte[] digest = digester.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // two lower-case hex digits per byte, zero-padded
                builder.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
            }
            return builder.toString();
        }
        return value;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links, and the trailing separator stops
     * "/data/out2" from passing as inside "/data/out". An entry "../x" under /data/out resolves to
     * /data/x, fails the prefix test and throws IOException.
     */
    private static File resolveEntryFile(File dest, String entryName) throws IOException {
        File newFile = new File(dest, entryName);
        String basePath = dest.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        String targetPath = newFile.getCanonicalPath();
        if (!targetPath.startsWith(basePath)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return newFile;
    }
    
    /**
     * Directories add no entry of their own, only their files, so empty directories are dropped
     * from the archive.
     */
    private static void addFileToZip(File file, ZipOutputStream zipOutputStream) throws IOException {
        if (!file.isDirectory()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
            zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
            int len;
            while ((len = in.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, len);
            }
            in.close();
            zipOutputStream.flush();
            // Each entry must be closed before the next putNextEntry starts a new one.
            zipOutputStream.closeEntry();
        } else {
            File[] files = file.listFiles();
            for (File child : files) {
                addFileToZip(child, zipOutputStream);
            }
        }
    }
}
