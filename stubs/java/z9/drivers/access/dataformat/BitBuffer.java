// Stand-in for the Z9 platform's class: a fixed number of bits; bit 0 is the most significant bit of byte 0.
package z9.drivers.access.dataformat;

public class BitBuffer {
    private final boolean[] bits;
    private final int numBits;

    /** {@code numBits} zero bits, in room for {@code capacityBits} */
    public BitBuffer(int numBits, int capacityBits) {
        this.bits = new boolean[Math.max(numBits, capacityBits)];
        this.numBits = numBits;
    }

    /** the first {@code numBits} bits of {@code data}, most significant bit of each byte first */
    public BitBuffer(byte[] data, int numBits) {
        this(numBits, numBits);
        for (int i = 0; i < numBits; i++) {
            bits[i] = (data[i / 8] & (0x80 >>> (i % 8))) != 0;
        }
    }

    public int size() {
        return numBits;
    }

    public void set(int index, boolean value) {
        if (index < 0 || index >= numBits) {
            throw new IndexOutOfBoundsException("bit " + index + " of " + numBits);
        }
        bits[index] = value;
    }

    public boolean get(int index) {
        if (index < 0 || index >= numBits) {
            throw new IndexOutOfBoundsException("bit " + index + " of " + numBits);
        }
        return bits[index];
    }

    /** "0" and "1", bit 0 first */
    public String toBinaryString() {
        StringBuilder sb = new StringBuilder(numBits);
        for (int i = 0; i < numBits; i++) {
            sb.append(bits[i] ? '1' : '0');
        }
        return sb.toString();
    }

    /** the bits in whole bytes, most significant bit first, the last byte padded with zero bits */
    public byte[] getBytes() {
        byte[] result = new byte[(numBits + 7) / 8];
        for (int i = 0; i < numBits; i++) {
            if (bits[i]) {
                result[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        return result;
    }

    /** as {@link #getBytes()}, but least significant bit first within each byte */
    public byte[] getBytes_ReverseBitsWithinByte() {
        byte[] result = getBytes();
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (Integer.reverse(result[i] & 0xFF) >>> 24);
        }
        return result;
    }
}
