/*
 * Stand-in for the embedded VM's com.is2t.s3.io.File, which no registry serves: a file path, on the
 * JDK's own java.io.File.
 */
package com.is2t.s3.io;

public class File extends java.io.File {

    public File(String path) {
        super(path);
    }
}
