package gif;

import java.io.IOException;

/**
 * 按位读取LZW编码的底层读取器，属内部功能类。
 * <p>
 * 字节由子类提供，每个字节从低位开始读取。
 */
public abstract class BitReader {

    private int bitsLeft = 0;
    private int currentByte = -1;

    /**
     * 读取下一个字节。
     *
     * @return the next byte, between 0-255, or -1 if no more bytes are available.
     * @throws IOException
     */
    public abstract int nextByte() throws IOException;

    /**
     * Reads the specified amount of bits, starting with the lowest bit of the current byte.
     *
     * @param num 当前迭代将要读取的bits数量。
     * @return 已读取的bits数据，无更多数据时返回-1
     * @throws IOException
     */
    public int readBits(int num) throws IOException {
        int result = 0;
        int bitLen = 0; //在本次迭代中，已经读取的bits数量。

        while (bitLen < num) {

            if (bitsLeft == 0) {
                currentByte = nextByte();
                if (-1 == currentByte) {
                    reset();
                    return -1;
                }

                bitsLeft = 8;
            }

            //本次从当前字节中读取的bits数
            int needBits = num - bitLen;
            if (bitsLeft < needBits) {
                needBits = bitsLeft;
            }

            //取当前字节的低needBits位，拼接到已读取结果之上
            result = result | (((0xff >> (8 - needBits)) & currentByte) << bitLen);

            bitLen += needBits;
            bitsLeft -= needBits;
            currentByte = currentByte >> needBits;
        }

        return result;
    }

    /**
     * 丢弃当前字节中剩余的bits。
     */
    public void reset() {
        bitsLeft = 0;
    }

}
