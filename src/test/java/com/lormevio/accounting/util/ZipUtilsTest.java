/*
 * Round-trips files through ZipUtils in a JUnit temporary folder, which is removed after each
 * test. The first test compresses one JSON file, unzips it into a new folder and expects identical
 * bytes and a single entry named after the file. The second builds a zip by hand with a directory
 * entry and expects unzip to recreate that folder. The third checks the hex MD5 of a small file
 * and expects null for a directory.
 */
package com.lormevio.accounting.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressThenUnzipGivesTheSameBytes() throws Exception {
        File data = tmp.newFile("sync.json");
        byte[] bytes = "{\"bk_user_charge\":[{\"money\":12.5}]}".getBytes(StandardCharsets.UTF_8);
        Files.write(data.toPath(), bytes);
        File zip = new File(tmp.getRoot(), "sync.zip");

        // The entry list checked below shows that the entry takes the file's own name, not this
        // second argument.
        ZipUtils.compress(zip, "同步文件", data);
        File out = tmp.newFolder("out");
        ZipUtils.unzip(zip, out);

        assertArrayEquals(bytes, Files.readAllBytes(new File(out, "sync.json").toPath()));
        assertEquals("[sync.json]", ZipUtils.listEntryNames(zip).toString());
    }

    @Test
    public void unzipMakesADirectoryEntryIntoAFolderForTheFilesInIt() throws Exception {
        byte[] bytes = "{\"bk_user_charge\":[]}".getBytes(StandardCharsets.UTF_8);
        File zip = new File(tmp.getRoot(), "dirs.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            // The directory entry comes first and ends in a slash, which is what makes ZipEntry
            // treat it as a directory.
            out.putNextEntry(new ZipEntry("dir/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("dir/a.json"));
            out.write(bytes);
            out.closeEntry();
        }
        File out = tmp.newFolder("out");
        ZipUtils.unzip(zip, out);

        assertArrayEquals(bytes, Files.readAllBytes(new File(out, "dir/a.json").toPath()));
    }

    @Test
    public void md5OfAFileAndOfNoFile() throws Exception {
        File data = tmp.newFile("abc.txt");
        Files.write(data.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ZipUtils.md5(data));
        assertNull(ZipUtils.md5(tmp.getRoot()));
    }
}
