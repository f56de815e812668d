// Stand-in for Minecraft's FriendlyByteBuf: a growing byte buffer with the writes and reads the
// mod's codecs call. Over-long strings and arrays are refused with IllegalArgumentException.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    /** An empty buffer to write into. */
    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, writerIndex);
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void put(byte[] bytes) {
        if (writerIndex + bytes.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + bytes.length));
        }
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
    }

    private byte[] take(int length) {
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("need " + length + " bytes, " + readableBytes() + " left");
        }
        byte[] bytes = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return bytes;
    }

    public FriendlyByteBuf writeByte(int value) {
        put(new byte[]{(byte) value});
        return this;
    }

    public byte readByte() {
        return take(1)[0];
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeLong(long value) {
        put(ByteBuffer.allocate(8).putLong(value).array());
        return this;
    }

    public long readLong() {
        return ByteBuffer.wrap(take(8)).getLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        put(ByteBuffer.allocate(4).putFloat(value).array());
        return this;
    }

    public float readFloat() {
        return ByteBuffer.wrap(take(4)).getFloat();
    }

    /** Seven bits a byte, low bits first; the high bit says another byte follows. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too long");
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        put(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("byte array of " + length + " bytes, at most " + maxLength);
        }
        return take(length);
    }

    /** UTF-8 with a VarInt byte count; refused when longer than maxLength characters. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("string of " + text.length() + " characters, at most " + maxLength);
        }
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf(int maxLength) {
        // A character takes at most 3 bytes in UTF-8 (a surrogate pair takes 4 for 2 characters).
        String text = new String(readByteArray(maxLength * 3), StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("string of " + text.length() + " characters, at most " + maxLength);
        }
        return text;
    }
}
