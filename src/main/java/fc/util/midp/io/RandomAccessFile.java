/*
 * Emulates random access on a File with one sequential input stream and one output stream, both
 * repositioned by seek. The constructor checks the mode, creates the file if it is missing, checks
 * permissions, and opens input at the start and output at offset 0. read and write then use
 * whatever streams are open; pointer only records positions. Failures to open a stream are logged
 * and leave the previous stream, or null, in place.
 */
package fc.util.midp.io;

import fc.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RandomAccessFile {

	private File file;
	
	private boolean writable;
	
	/**
	 * syncWrites is true only for mode rws; each write is then flushed straight away.
	 */
	private boolean syncWrites = false;
	
	/**
	 * Tracks seek targets plus bytes written; reads do not advance it, and close sets it to -1.
	 */
	private long pointer;
	
	private InputStream input;
	
	private OutputStream output;
	
	public RandomAccessFile(final String pathOrName, final String mode) {
		this(pathOrName != null ? new File(pathOrName) : null, mode); 
		
	}
	
	public RandomAccessFile(final File file, final String mode) {
		final String path = file != null ? file.getPath() : null;
        boolean modeRight = true;
        // Mode parsing: r opens read-only, rw read-write, rws read-write with a flush after every
        // write, and rwd read-write without. Any other suffix after rw, such as rwx, is rejected
        // below.
        if (mode.equals("r")) {
            writable = false;
        }
        else if (mode.startsWith("rw")) {
            writable = true;
            if (mode.length() > 2) {
                if (mode.equals("rws")) {
                    syncWrites = true;
                } else if (mode.equals("rwd")) {
                    syncWrites = false;
                } else {
                    modeRight = false;
                }
            }
        }
        if (!modeRight) {
            throw new IllegalArgumentException(
                    "Illegal mode \"" + mode + "\": must be one of "
                            + "\"r\", \"rw\", \"rws\"," + " or \"rwd\"");
        }
        if (path == null) {
            throw new NullPointerException();
        }
        this.file = file;
        try {
        	// A missing file is created. A false result from createFile, or any exception from the
        	// existence check or the creation, ends in SecurityException.
        	if (!this.file.exists()) {
        		if (!this.file.createFile()) {
        			throw new SecurityException("RAF " + this.file + " could not be created for use!");
        		}
        	}
        }
        catch (final Exception e) {
        	e.printStackTrace();
        	throw new SecurityException("RAF " + this.file + " could not be created for use!");
        }
        // A writable mode needs canWrite; when that check passes, canRead is checked as well.
        if (writable && !this.file.canWrite()) {
        	throw new SecurityException("RAF " + file + " is read-only, requested open in write mode!");
        }
        else if (!this.file.canRead()) {
        	throw new SecurityException("RAF "  + file + " cannot be read!");
        }
        ensureInput();
        ensureOutput();
	}
	
    public final void close() {
    	 try {
    		 // Output is flushed before the streams close, so buffered writes reach the file. An
    		 // IOException here is logged and skips the rest of the close.
    		 output.flush();
             pointer = -1L;
             if (input != null) {
                 input.close();
             }
             if (output != null) {
                 output.close();
             }
         } catch (final IOException e) {
         	Log.log("Could not close streams to file " + file + ": " + e, Log.WARNING);
         }
    }

    public final long length() {
        return file.length2();
    }
    
    private synchronized void openInput() {
    	try {
			input = file.openInputStream();
		} catch (final Exception e) {
			Log.d("Could not open input stream to file " + file + ": " + e);
			e.printStackTrace();
		}
    }
    
    private synchronized void openOutput(final long offset) {
    	try {
			output = file.openOutputStreamAt(offset, true);
		} catch (final Exception e) {
			Log.d("Could not open output stream to file " + file + ": " + e);
			e.printStackTrace();
		}
    }
    
    private synchronized void ensureInput() {
    	if (input != null) {
    		// if already opened; do nothing
    		return;
    	}
    	openInput();
    }
    
    private synchronized void ensureOutput() {
    	if (output != null) {
    		// if already opened; do nothing
    		return;
    	}
    	// Opening output at offset 0 resets pointer to match.
    	openOutput(0);
    	pointer = 0;
    }

    /**
     * Output is reopened at pos, or at the end when pos is past it; zero bytes then fill the gap:
     * length 100 and pos 130 write 30 zeros. Input is then reopened and skipped forward to pos,
     * looping because skip may move less than asked.
     */
    public final synchronized void seek(final long pos) {
    	// set output and input stream at the offset + if out of input range, set output larger than it
    	final long len = file.length2();
        openOutput(Math.min(pos, len));
        if (pos > len) {
        	// seek with zero bytes up to pos;
        	long toOffset = pos;
        	toOffset -= len;
        	while (toOffset > 0) {
        		try {
					output.write(0);
				} catch (final IOException e) {
					Log.log("Could not seek to " + pos + " (past length " + len + " in input of file " + file + ": " + e, Log.WARNING);
				}
        		toOffset--;
        	}
        }
        openInput();
        long skipped = 0;
        long thisSkipped = 0;
        do {
        	thisSkipped = 0;
	        try {
	        	// Each pass asks for the remaining distance. The loop ends once pos is reached, or
	        	// when a pass skips nothing, which covers both end of input and an IOException.
	        	thisSkipped = input.skip(pos - skipped);
	        	skipped += thisSkipped;
	        } catch (final IOException e) {
	        	Log.d("Skip error: " + e + " in file " + file);
	        }
        }
        while (thisSkipped > 0 && skipped < pos);
        this.pointer = pos;
    }
    
    /**
     * A single read passed through; an IOException is logged and reported as -1, the same value as
     * end of input.
     */
    public final int read(final byte[] dest, final int offset, final int len) {
    	try {
			return input.read(dest, offset, len);
		} catch (final IOException e) {
			Log.log("Could not read from input of file " + file + ": " + e, Log.WARNING);
		}
		return -1;
	}
    
    /**
     * Keeps reading until into is full. End of input returns -1 even if earlier passes filled part
     * of the array, and an IOException returns the count read so far.
     */
    public final int read(final byte[] into) {
    	int readOver = 0;
    	
    	int thisRead = 0;
    	try {
        	while (readOver < into.length) {
        		if ((thisRead = input.read(into, readOver, into.length - readOver)) == -1) {
        			return thisRead;
        		}
        		readOver += thisRead;
        	}
    	} catch (final IOException e) {
    		Log.log("Could not read from input of file " + file + ": " + e, Log.WARNING);
    	}
    	return readOver;
    }

    public final synchronized void write(final byte[] source, final int off, final int len) throws IOException {
    	output.write(source, off, len);
    	pointer += len;
        if (syncWrites) {
        	output.flush();
        }
    }
    
}
