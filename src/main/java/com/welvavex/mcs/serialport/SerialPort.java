package com.welvavex.mcs.serialport;

import java.io.File;
import java.io.IOException;

/**
 * Opened by the constructor and released by close(). After close, most calls throw
 * IllegalStateException.
 */
public class SerialPort {
    /**
     * Parity codes 0 to 2 for setParity; other values are out of range.
     */
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    /**
     * The stop-bit constants equal the bit counts, so getStopBits returns 1 or 2 directly.
     */
    public static final int STOPBITS_1BIT = 1;
    public static final int STOPBITS_2BIT = 2;

    /**
     * Flow-control codes 0 to 2 for setFlowControl.
     */
    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_XONXOFF = 1;
    public static final int FLOWCONTROL_HW = 2;

    /**
     * The char-size constants equal the bit counts, 5 through 8, so getCharSize can be used as a
     * number.
     */
    public static final int CHARSIZE_5BIT = 5;
    public static final int CHARSIZE_6BIT = 6;
    public static final int CHARSIZE_7BIT = 7;


    public static final int CHARSIZE_8BIT = 8;
    /**
     * An enumeration of the available serial ports
     *
     * @return An array of {@code File} objects
     */
    public static File[] getSerialPortList() {
        // Entries are device files whose names SerialPortNameFilter accepts.
        throw new RuntimeException("stub");
    }

    /**
     * Constructor for the SerialPort
     *
     * @param device   Device node to use
     * @param baudrate Baudrate to use
     * @param flags    Flags to use for opening the port
     * @throws SecurityException        Thrown if read/write access to the device
     *                                  node is denied
     * @throws IllegalArgumentException Thrown if baudrate or flags are out of range
     * @throws IOException              Any other error
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException,
            IllegalArgumentException, IOException {
        // Opens the port, and the caller owns it until close(). A device node without read/write
        // access throws SecurityException.
        throw new RuntimeException("stub");
    }

    /**
     * Closes the device node
     *
     * @throws SecurityException
     * @throws IOException
     */
    public void close() throws SecurityException, IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Get if the port is open
     *
     * @return {@code true} if the port is open, {@code false} otherwise
     */
    public boolean isOpen() {
        // Check this before read or write to avoid IllegalStateException on a closed port.
        throw new RuntimeException("stub");
    }

    /**
     * Write data to this port
     *
     * @param b The data buffer to write out
     * @throws SecurityException
     * @throws IllegalStateException      Thrown if port has been closed after opening
     * @throws IllegalArgumentException   Thrown if buffer is null
     * @throws IOException                Other error condition
     */
    public void write(byte[] b) throws SecurityException, IllegalStateException,
            IllegalArgumentException, IOException {
        // A null buffer throws IllegalArgumentException rather than NullPointerException.
        throw new RuntimeException("stub");
    }

    /**
     * Ad hoc data write function.
     *
     * @param b      The data buffer to write out
     * @param offset The offset into the buffer at which the writing should start
     * @param count  The number of bytes to write
     * @throws SecurityException
     * @throws IllegalStateException      Thrown if port has been closed after opening
     * @throws IllegalArgumentException   Thrown if buffer is null
     * @throws IndexOutOfBoundsException  Thrown if offset or count are out of bounds
     * @throws IOException                Other error condition
     */
    public void write(byte[] b, int offset, int count) throws SecurityException, IllegalStateException,
            IllegalArgumentException, IndexOutOfBoundsException, IOException {
        // offset + count must fit in b. With b.length 10, offset 8 and count 4, the call throws
        // IndexOutOfBoundsException.
        throw new RuntimeException("stub");
    }

    /**
     * Write a single byte to this port
     *
     * @param oneByte The byte to write out
     * @throws SecurityException
     * @throws IllegalStateException      Thrown if port has been closed after opening
     * @throws IOException                Other error condition
     */
    public void write(int oneByte) throws SecurityException, IllegalStateException, IOException {
        // With no buffer argument, no IllegalArgumentException is declared.
        throw new RuntimeException("stub");
    }

    /**
     * Read data from this port
     *
     * @param b The data buffer to read into
     * @return The number of bytes read out
     * @throws SecurityException
     * @throws IllegalArgumentException Thrown if buffer is null
     * @throws IOException Other error condition
     */
    public int read(byte[] b) throws SecurityException, IllegalArgumentException, IOException {
        // The returned count may be smaller than b.length; loop if a fixed amount is needed.
        throw new RuntimeException("stub");
    }

    /**
     * Ad hoc data read.
     *
     * @param b      The data buffer to read into
     * @param offset The offset into the buffer at which the reading should start
     * @param count  The maximum number of bytes to read
     * @return The number of bytes read out
     * @throws SecurityException
     * @throws IllegalStateException      Thrown if port has been closed after opening
     * @throws IllegalArgumentException   Thrown if buffer is null
     * @throws IndexOutOfBoundsException  Thrown if offset or count are out of bounds
     * @throws IOException                Other error condition
     */
    public int read(byte[] b, int offset, int count) throws SecurityException,
            IllegalStateException, IllegalArgumentException, IndexOutOfBoundsException, IOException {
        // count is a maximum, and the result may be smaller. offset + count must fit in b.
        throw new RuntimeException("stub");
    }

    /**
     * Get the baud rate
     *
     * @return The baud rate
     * @throws SecurityException
     * @throws IllegalStateException Thrown if port has been closed after opening
     * @throws IOException
     */
    public int getBaudrate() throws SecurityException, IllegalStateException, IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Set the baud rate
     *
     * @param baudrate The baud rate to set
     * @throws SecurityException
     * @throws IllegalStateException    Thrown if port has been closed after opening
     * @throws IllegalArgumentException If baudrate is out of range
     * @throws IOException
     */
    public void setBaudrate(int baudrate) throws SecurityException,
            IllegalStateException, IllegalArgumentException, IOException {
        // An out-of-range baud rate throws IllegalArgumentException, as in the constructor.
        throw new RuntimeException("stub");
    }

    /**
     * Get the character size, in bits per character
     *
     * @return Number of bits per character
     * @throws SecurityException
     * @throws IllegalStateException Thrown if port has been closed after opening
     * @throws IOException
     */
    public int getCharSize() throws SecurityException, IllegalStateException, IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Set the character size, in bits per character
     *
     * @param charSize Number of bits per character. May be any of the following CHARSIZES
     *                 <ul><li>CHARSIZE_5BIT</li><li>CHARSIZE_6BIT</li><li>CHARSIZE_7BIT</li>
     *                 <li>CHARSIZE_8BIT</li></ul>
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IllegalArgumentException Thrown when charSize is out of range
     * @throws IOException
     */
    public void setCharSize(int charSize) throws SecurityException,
            IllegalStateException, IllegalArgumentException, IOException {
        // Values other than 5 to 8, such as 9, throw IllegalArgumentException.
        throw new RuntimeException("stub");
    }

    /**
     * Get the parity check mode
     *
     * @return The parity check mode. Can be one of the PARITY constants
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IOException
     */
    public int getParity() throws SecurityException, IllegalStateException, IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Set the parity check mode
     *
     * @param parity The parity check mode. May be any of the following PARITY constants:
     *               <ul><li>PARITY_NONE</li><li>PARITY_ODD</li><li>PARITY_EVEN</li></ul>
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IllegalArgumentException If parity is out of range
     * @throws IOException
     */
    public void setParity(int parity) throws SecurityException, IllegalStateException,
            IllegalArgumentException, IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Get the number of stop bits
     *
     * @return The number of stop bits. May be any of the following STOPBITS values:
     * <ul><li>STOPBITS_1BIT</li>,<li>STOPBITS_2BIT</li></ul>
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IOException
     */
    public int getStopBits() throws SecurityException, IllegalStateException, IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Set the number of stop bits
     *
     * @param stopBits The number of stop bits. Can be any of the following STOPBITS values:
     *                 <ul><li>STOPBITS_1BIT</li>,<li>STOPBITS_2BIT</li></ul>
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IllegalArgumentException Thrown if stopBits is out of range
     * @throws IOException
     */
    public void setStopBits(int stopBits) throws SecurityException,
            IllegalStateException, IllegalArgumentException, IOException {
        // Only 1 or 2 is accepted; 0 throws IllegalArgumentException.
        throw new RuntimeException("stub");
    }

    /**
     * Get the flow control
     *
     * @return The flow control. May be any of the following FLOWCONTROL values:
     * <ul><li>FLOWCONTROL_NONE</li>, <li>FLOWCONTROL_XONXOFF</li>, <li>FLOWCONTROL_HW</li></ul>
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IOException
     */
    public int getFlowControl() throws SecurityException, IllegalStateException,
            IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Set the flow control. {@code flowcontrol} may be any of the following FLOWCONTROL values:
     * <ul><li>FLOWCONTROL_NONE</li>, <li>FLOWCONTROL_XONXOFF</li>, <li>FLOWCONTROL_HW</li></ul>
     *
     * @param flowcontrol
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IllegalArgumentException Thrown if flowcontrol is out of range
     * @throws IOException
     */
    public void setFlowControl(int flowcontrol) throws SecurityException,
            IllegalStateException, IllegalArgumentException, IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Set the control signal
     *
     * @throws SecurityException
     * @throws IllegalStateException Thrown if port has been closed after opening
     * @throws IOException
     */
    public void setControlSignal(int signal) throws SecurityException, IllegalStateException, IOException {
        // signal is a raw int with no constants in this class, and no range check is declared.
        throw new RuntimeException("stub");
    }

    public int getControlSignal() throws SecurityException, IllegalStateException, IOException {
        throw new RuntimeException("stub");
    }

    /**
     * Close down the resources.
     */
    @Override
    protected void finalize() throws Throwable {
        // Finalization runs at an unpredictable time, if at all, so call close() explicitly.
        throw new RuntimeException("stub");
    }
}
