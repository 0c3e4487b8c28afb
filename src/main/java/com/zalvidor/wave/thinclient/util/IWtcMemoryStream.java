package com.zalvidor.wave.thinclient.util;

/**
 * Interface that defines the features of a MemoryStream.
 * <p>
 * This interface also doesn't have the all the functions that might be available in MemoryStream.  Only those functions
 * actually used have been included.
 */
public interface IWtcMemoryStream
{
    /**
     * Returns byte[] buffer of the memsream.  Note that it's quite possible that buffer.length is not equal to the number
     * valid bytes in the memsrream.
     *
     * @return memorystream buffer
     */
    byte[] getBuffer();

    /**
     * Current capacity of the memorystream.
     *
     * @return Capacity of the memorystream
     */
    int getCapacity();

    /**
     * Gets the current length of the memorystream.
     *
     * @return Length of the memorystream
     */
    int getLength();

    /**
     * Directly sets the length of the memorystream.
     *
     * @param length the value indicating the length
     **/
    void setLength(int length);
    
    /**
     * Increments the length of a memorystream
     * 
     *  @param length <span>&#42;</span> value by which the length is to be incremented
     */
    int incLength(int length);

    /**
     * Gets the index of the next write location in the stream.
     *
     * @return Next write location index
     */
    int getPosition();

    /**
     * Directly sets the index of the next write location in the stream.
     *
     * @param pos Index of the next write location in the stream
     */
    void setPosition(int pos);

    /**
     * Increments the position in a memorystream
     *
     * @param pos <span>&#42;</span> value by which the position is to be incremented
     */
    int incPosition(int pos);
    
    /**
     * Reads length bytes from memory into the array buffer starting at offset. The amount of data read is returned.
     * 
     * @param offset byte <span>&#42;</span> offset into the output buffer
     * @param ioBuffer output buffer that is being read to
     * @param length int <span>&#42;</span> number of bytes to read
     * 
     * @return int - length of data read
     */
    int read(byte[] ioBuffer, int offset, int length);

    /**
     * Prepares this memorystream for re-use (does not deallocate memory but simply resets it so that we can write into it again.)
     */
    void reset();

    /**
     * De-initialized the memorystream utility class
     */
    void clear();

    /**
     * Writes a series of bytes from the parameter buffer at the parameter offset to the memory stream.
     *
     * @param buffer Buffer of data to write to the memory stream
     * @param offset Offset into the buffer where we should start writing from
     * @param count int <span>&#42;</span> the maximum number of bytes to write to the memory stream.
     */
    void write(byte[] buffer, int offset, int count);

    /**
     * Writes one signed byte (8 bits) to the output stream.
     *
     * @param value The 8 bit value to write to the stream.
     */
    void writeInt8(byte value);
    
    /**
     * Writes one unsigned byte (8 bits) to the output stream.
     *
     * @param value The 8 bit value to write to the stream.
     */
    void writeUInt8(short value);

    /**
     * Writes two bytes (16 bits) to the output stream.
     *
     * @param value The 16 bit value to write to the stream.
     */
    void writeInt16(short value);

    /**
     * Writes two unsigned bytes (16 bits) to the output stream.
     *
     * @param value The 16 bit value to write to the stream.
     */
    void writeUInt16(int value);

    /**
     * Writes four bytes (32 bits) to the output stream.
     *
     * @param value The 32 bit value to write to the stream.
     */
    void writeInt32(long value);

    /**
     * Writes four unsigned bytes (32 bits) to the output stream.
     *
     * @param value The 32 bit value to write to the stream.
     */
    void writeUInt32(long value);

    /**
     * Reads one signed byte (8 bits) from the stream.
     */
    byte readInt8();

    /**
     * Reads one unsigned byte (8 bits) from the stream, returned as a short.
     */
    short readUInt8();

    /**
     * Reads two bytes (16 bits) from the stream as a signed value.
     */
    short readInt16();

    /**
     * Reads two bytes (16 bits) from the stream as an unsigned value.
     */
    int readUInt16();

    /**
     * Reads four bytes (32 bits) from the stream as a signed value.
     */
    int readInt32();

    /**
     * Reads four bytes (32 bits) from the stream as an unsigned value.
     */
    long readUInt32();
    
    /**
     * Writes a length-prefixed string.
     *
     * @param value The string to write to the memorystream
     */
    void writeString(String value);
    
    /**
     * Reads a length-prefixed string.
     *
     */
    String readString();
    
    /**
     * Dumps the buffer in memory of this memorystream to a string.
     *
     *  @return String that represents the buffer in memory of the memorystream
     */
    String toDebugString();
}
