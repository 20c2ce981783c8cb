/*
 * Plain mutable record for one large file found by a scan, plus its selection flag.
 */
package com.lorvono.optimize.file;

public class FileEntry {
    public String name;
    public String path;
    public long size;
    public boolean checked;
}
