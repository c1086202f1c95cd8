/*
 * Stand-in for the embedded VM's com.is2t.s3.io.FileOutputStream, which no registry serves: writes a
 * file, on the JDK's own java.io.FileOutputStream.
 */
package com.is2t.s3.io;

import java.io.FileNotFoundException;

public class FileOutputStream extends java.io.FileOutputStream {

    public FileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
