/*
 * Writes the JDWP packets of a debug session to a file, and keeps a text log of its own activity
 * in memory that getLog returns. Calls must run in the order construct, start, record calls, stop:
 * every write method checks isRecording, so nothing is written before start opens the stream or
 * after stop clears it. The file begins with the VM class name as a one-byte length followed by
 * its bytes. Next come the command-line arguments, each followed by a space, and a final newline.
 * Then each packet is written as its 11-byte header and the data length that header declares. A
 * write error is always logged, and for packets and the command line it also stops recording.
 */
package com.privevel.debug;

import com.is2t.s3.io.File;
import com.is2t.s3.io.FileOutputStream;
import com.militsa.tools.BitManipulation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import jdwp.Misc;
import jdwp.Utilities;

/**
 * SessionRecorder is the object used by the DebugThread to write out all packets that are exchanged during the
 * session.
 */
public class SessionRecorder {

    /** A JDWP request/reply header's length (always 11) */
    public static final int HEADER_LENGTH = 11;

    /** File where the session is recorded */
    public File sessionFile;

    /** The stream to write in */
    public OutputStream stream;

    /** StringBuffer used to log recorder activity */
    private final StringBuffer log = new StringBuffer(256);

    /**
     * Create a SessionRecorder. "filename" specifies the directory where the session's file has to be created. If this
     * directory doesn't exist, the "filename" attribute is then considered as being the absolute name for where to
     * create the file
     * 
     * @param filename
     *            Name of the session file.
     */
    public SessionRecorder(String filename) {
        // The constructor only picks the file and writes to the log; no file is opened until start
        // is called.
        this.sessionFile = getFileAndPrepareForWriting(filename);
        logInfo("DebugSession recorder created at " + new Date().toString());
        logInfo("Session file is " + sessionFile);
        logSeparator();
    }

    /**
     * Tries to create the recording file, and open the output stream. If an error occurs, it is logged and the
     * exception is rethrown.
     * 
     * @throws IOException
     */
    public void start() throws IOException {
        try {
            logInfo("Trying to start the recorder...");
            // If this fails, stream stays null, so isRecording remains false and later record
            // calls do nothing.
            stream = new FileOutputStream(sessionFile);
            logInfo("Recorder started!");
        } catch (IOException ioe) {
            logError("Invalid file, the recorder can't start: " + ioe.getMessage());
            throw ioe;
        } catch (NullPointerException e) {
            logError("Invalid directory, the recorder can't start: " + sessionFile.getPath());
            throw e;
        }
    }

    /**
     * Is this recorder actually recording?
     * 
     * @return Test if the recorder is still running
     */
    public boolean isRecording() {
        return stream != null;
    }

    /**
     * Stop the current recording session if one is active.
     */
    public void stop() {
        // Setting stream to null after closing, or after a failed flush or close, makes later stop and
        // record calls do nothing.
        if (isRecording()) {
            try {
                logInfo("Writing out the session on disk...");
                stream.flush();
                stream.close();
                stream = null;
                logInfo("Successful");
            } catch (IOException ioe) {
                logError("Unable to flush and close the stream: " + ioe.getMessage());
                try {
                    stream.close();
                } catch (IOException closing) {
                    // the flush or close error is logged above; the stream is dropped all the same
                }
                stream = null;
            }
        }
    }

    /**
     * Log the given message as an error.
     * 
     * @param error
     *            Error log message
     */
    private void logError(String error) {
        log.append("[ERROR] ").append(error).append('\n');
    }

    /**
     * Log the given message as an info.
     * 
     * @param info
     *            Info log message
     */
    private void logInfo(String info) {
        // Info lines start with a space so their text lines up with that of "[ERROR] " lines.
        log.append(" [INFO] ").append(info).append('\n');
    }

    /**
     * Log a line separator.
     */
    private void logSeparator() {
        log.append("----------------------------------------------------------------------\n");
    }

    /**
     * Returns a String containing the whole recorder logs
     * 
     * @return String version of the session recorder log
     */
    public String getLog() {
        return log.toString();
    }

    /**
     * Records the name of the class on which the VM was launched, and writes it out in the file. Does nothing if there
     * is no current recording session in progress.
     * 
     * @param vmClassName
     *            Name of the VM's class
     */
    public void recordVmClassName(String vmClassName) {
        if (!isRecording()) {
            return;
        }

        byte[] bytes = vmClassName.getBytes();

        try {
            byte length;
            // The byte count is cast to byte, and a name whose cast is not the count (negative or
            // wrapped) is rejected with nothing written; for example, 200 bytes gives -56.
            if ((length = (byte) bytes.length) != bytes.length) {
                logError("Too great number of characters for the VM's name");
                return;
            }
            // Write the general length of the VM's class name
            stream.write(length);
            // Write the VM's class name
            stream.write(bytes);
        } catch (IOException ioe) {
            logError("Unable to write the VM's name");
        }
    }

    /**
     * Records the command line of the VM, and writes it out in the file. Does nothing if there is no current recording
     * session in progress.
     * 
     * @param commandLine
     *            Arguments list of the command line
     */
    public void recordCommandLine(String[] commandLine) {
        if (!isRecording()) {
            return;
        }

        try {
            // Each argument is followed by a space and the whole line ends with a newline; a write
            // failure stops recording.
            for (int i = 0; i < commandLine.length; i++) {
                stream.write(commandLine[i].getBytes());
                stream.write(' ');
            }
            stream.write('\n');
        } catch (IOException ioe) {
            logError("Unable to write the command line arguments: " + ioe.getMessage());
            stop();
        }
    }

    /**
     * Given the two parameters, writes them out to the file. These parameters are the header and the data of a single
     * JDWP packet. Does nothing if there is no current recording session in progress. <b>NB:</b> this method is <b>not
     * synchronized</b>!
     * 
     * @param header
     *            Header.
     * @param data
     *            Data.
     */
    public void record(byte[] header, byte[] data) {
        if (!isRecording()) {
            return;
        }

        // A null or empty header, or null data, stops the recording altogether instead of skipping
        // only this packet.
        if (header == null || header.length == 0 || data == null) {
            logError("Can't record 'null' packets or packets with empty header! => Stopping the recorder...");
            stop();
            return;
        }

        int length;
        // The header's first int is the total packet length, including the 11 header bytes. A
        // value below 11 cannot be valid, so recording stops.
        if ((length = BitManipulation.getInt(header, Misc.LENGTH_OFFSET, true)) < HEADER_LENGTH) {
            logError("Can't record this packet: \n" + Utilities.toStringPacket(header, data));
            logError("Specified length in header (" + length + ") is less than the header's length itself!");
            stop();
            return;
        }

        try {
            // Only the first 11 bytes of the header are written, so a longer array is accepted.
            stream.write(header, 0, HEADER_LENGTH);

            // data may be longer than the packet, as the request data buffer is, and only length -
            // 11 bytes are written; for example, length 16 writes 5 data bytes.
            if (data.length >= length - HEADER_LENGTH) {
                stream.write(data, 0, length - HEADER_LENGTH);
            } else {
                logError("Can't record this packet: \n" + Utilities.toStringPacket(header, data));
                logError("Specified length in header (" + length + ") doesn't match real data length (" + data.length
                        + ")");
                stop();
            }
        } catch (IOException ioe) {
            logError("Can't record this packet: " + Utilities.toStringPacket(header, data));
            logError("Session stops due to an I/O error: " + ioe.getMessage());
            stop();
        }
    }

    /**
     * From the given path, this method checks if it is a directory or not. If it is <b>not</b> a directory, the file
     * instantly receives this path as path name. Else, a file name is created in this directory with this format: <b>
     * &lt;datestamp&gt;_&lt;main class&gt;.dbg</b> (any file having <i>.dbg</i> extension can be used to replay the
     * session).
     * 
     * @param dirname
     *            The given path name.
     * @return File The file where the debugger will write.
     */
    public File getFileAndPrepareForWriting(String dirname) {
        // If the path is not an existing directory it is used as the file itself. Otherwise a name
        // is built inside that directory from the timestamp and DebugThread.getMainClass, ending
        // in .dbg.
        File dir = new File(dirname);

        if (!dir.exists() || !dir.isDirectory()) {
            return new File(dirname);
        }

        StringBuffer filename = new StringBuffer(dir.getAbsolutePath());
        filename.append(File.separatorChar); // directory separator
        filename.append(toStringDatestamp()); // date added to the file
        filename.append('_'); // etc.
        filename.append(DebugThread.getMainClass());
        filename.append(".dbg"); // extension

        return new File(filename.toString());
    }

    /**
     * Utility method used to timestamp the session file's name
     * 
     * @return String representing current time, as "yyyymmdd-12h34m56s"
     */
    public static String toStringDatestamp() {
        int year, month, day, hour, minutes, seconds;
        Calendar cal = Calendar.getInstance();
        synchronized (cal) {
            cal.setTime(new Date());
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            // HOUR runs from 0 to 11, so 12 is added below for PM; for example, 2 PM gives 2 + 12
            // = 14.
            hour = cal.get(Calendar.HOUR);
            minutes = cal.get(Calendar.MINUTE);
            seconds = cal.get(Calendar.SECOND);
        }
        // Calendar months count from 0, so this makes January 1.
        ++month;
        if (cal.get(Calendar.AM_PM) == Calendar.PM) {
            hour += 12;
        }
        StringBuffer sb = new StringBuffer().append(year);
        // Each field below 10 gets a leading zero; for example, 2:05:09 PM ends the string with
        // "-14h05m09s".
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('-');
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour).append('h');
        if (minutes < 10) {
            sb.append('0');
        }

        sb.append(minutes).append('m');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds).append('s');

        return sb.toString();
    }

    // A very simple test for this recorder//////////////////////////////////////////////////
    public static void main(String[] s) {
        String filename = "/home/user/debug_session.txt";
        SessionRecorder recorder = new SessionRecorder(filename);
        byte[] header, data;
        // A declared length of 16 means 5 data bytes, which is exactly data's length, so each of
        // the ten packets below is written.
        header = new byte[] { 0, 0, 0, 16, 0, 0, 0, 1, 0, 1, 1 };
        data = new byte[] { 's', 0, 0, 0, 1 };
        try {
            recorder.start();
        } catch (IOException ioe) {
            System.out.println(recorder.getLog());
            return;
        }
        for (int i = 0; i < 10; i++) {
            recorder.record(header, data);
        }
        // Length 10 is below the 11-byte header, so the first of these calls logs an error and
        // stops the recorder, and the remaining nine do nothing.
        header = new byte[] { 0, 0, 0, 10, 0, 0, 0, 1, 0, 1, 1 };
        data = new byte[] { 15, 15, 15, 15, 0, 0, 0, 0 };
        for (int i = 0; i < 10; i++) {
            recorder.record(header, data);
        }
        recorder.stop();
        System.out.println(recorder.getLog());
    }
}
