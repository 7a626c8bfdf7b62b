/*
 * Frames outgoing printer data into checksummed packets and decodes the printer's replies and
 * status bytes. A packet is a 5-byte header (byte 0 fixed at 26, a type byte, the sequence index,
 * and a little-endian 16-bit length equal to content length plus 4), then the content, then a
 * little-endian CRC32 of every byte before it. buildPacket and buildPacketWithType write this
 * layout. parseReceivePacket recomputes the same trailing CRC on a reply before decoding bytes 5
 * and 6. All methods are static and keep no state.
 */
package com.dorvinix.printerlib;

import com.dorvinix.printerlib.util.LogUtil;

import java.util.List;
import java.util.zip.CRC32;

public class PrinterPackets {
    /**
     * Returns null when the trailing CRC or the index byte does not match; otherwise it fills the
     * status flags from byte 6 and a result code from byte 5. Callers must pass at least 7 bytes,
     * because shorter arrays throw ArrayIndexOutOfBoundsException on the unchecked indexes.
     */
    public static ReceivePackageInfo parseReceivePacket(byte[] packet, int expectedIndex) {
        ReceivePackageInfo info;
        int length = packet.length;
        CRC32 crc = new CRC32();
        try {
            crc.update(packet, 0, length - 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored CRC is rebuilt by masking each trailing byte with 0xFFL before shifting, so a
        // negative Java byte contributes its unsigned value; the four terms never overlap, so
        // adding them equals OR-ing.
        long crcValue = crc.getValue();
        // 包尾4字节为小端序的CRC32
        if (crcValue != (packet[(length - 4)] & 0xFFL) + ((packet[(length - 3)] & 0xFFL) << 8)
                + ((packet[(length - 2)] & 0xFFL) << 16) + ((packet[(length - 1)] & 0xFFL) << 24)) {
            return null;
        }
        // 包序号0xFF与任何期望序号匹配
        if ((packet[2] & 0xFF) != expectedIndex && packet[2] != -1) {
            // The index byte is compared unsigned, so expectedIndex must lie in 0–255; for
            // example, expected 3 accepts only index bytes 3 and 0xFF.
            return null;
        }
        info = new ReceivePackageInfo();
        info.packageType = 25;
        // Bits 0 to 6 of byte 6 become one flag each, and bit 7 is ignored.
        info.isConnect = ((packet[6] & 0x1) == 1);
        info.isMoneyBoxOpen = (1 == (0x1 & packet[6] >> 1));
        info.isCoverOpen = (1 == (0x1 & packet[6] >> 2));
        info.isPaperDeplenish = (1 == (0x1 & packet[6] >> 3));
        info.isPaperDeplenishLater = (1 == (0x1 & packet[6] >> 4));
        info.isKnifeError = (1 == (0x1 & packet[6] >> 5));
        info.isOtherError = (1 == (0x1 & packet[6] >> 6));
        // Result bytes 0–5 map to 17–22; any other value leaves result unassigned.
        switch (packet[5]) {
            case 0:
                info.result = 17;
                // Only result 0 carries content, which is everything between the 7-byte prefix and
                // the CRC. For example, a 15-byte packet yields content from bytes 7–10 and
                // switches packageType from 25 to 32, while an 11-byte reply keeps type 25.
                if (length > 11) {
                    byte[] content = new byte[length - 11];
                    for (int j = 7; j < length - 4; j++) {
                        content[(j - 7)] = packet[j];
                    }
                    info.contentData = content;
                    info.packageType = 32;
                }
                break;
            case 1:
                info.result = 18;
                break;
            case 2:
                info.result = 19;
                break;
            case 3:
                info.result = 20;
                break;
            case 4:
                info.result = 21;
                break;
            case 5:
                info.result = 22;
                break;
            default:
                break;
        }
        byte[] crcBytes = new byte[4];
        crcBytes[0] = packet[(length - 4)];
        crcBytes[1] = packet[(length - 3)];
        crcBytes[2] = packet[(length - 2)];
        crcBytes[3] = packet[(length - 1)];
        info.CRC = crcBytes;
        return info;
    }

    /**
     * Example: 3 content bytes give a 12-byte packet with length bytes 7 and 0, content at 5–7 and
     * CRC at 8–11. A content length above 65531 loses its high bits in the two-byte length field.
     */
    public static byte[] buildPacket(byte[] content, int packageIndex) {
        int contentLength = content.length;// 内容实际长度
        byte[] packet = new byte[contentLength + 9];
        int headLength = contentLength + 4;// 头中的数据长度
        packet[0] = 26;
        packet[1] = 23;
        packet[2] = ((byte) packageIndex);
        packet[3] = ((byte) (headLength & 0xFF));
        packet[4] = ((byte) (0xFF & headLength >> 8));
        System.arraycopy(content, 0, packet, 5, contentLength);
        CRC32 crc = new CRC32();
        try {
            // The CRC covers the header and content but not its own four bytes, which is exactly
            // the range parseReceivePacket recomputes.
            crc.update(packet, 0, packet.length - 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long crcValue = crc.getValue();
        LogUtil.debug("addHeadMessage", "-------------- 包序号：" + packageIndex);
        LogUtil.debug("addHeadMessage", "-------------- crc：" + crcValue);
        packet[(contentLength + 5)] = ((byte) (0xFF & crcValue));
        packet[(6 + contentLength)] = ((byte) (crcValue >> 8 & 0xFF));
        packet[(7 + contentLength)] = ((byte) (crcValue >> 16 & 0xFF));
        packet[(8 + contentLength)] = ((byte) (crcValue >> 24 & 0xFF));
        return packet;
    }


    /**
     * Same layout as buildPacket, except byte 1 holds the low 8 bits of packageType instead of the
     * fixed 23.
     */
    public static byte[] buildPacketWithType(byte[] content, int packageIndex, int packageType) {
        int contentLength = content.length;// 内容实际长度
        byte[] packet = new byte[contentLength + 9];
        int headLength = contentLength + 4;// 头中的数据长度
        packet[0] = 26;
        packet[1] = ((byte) packageType);
        packet[2] = ((byte) packageIndex);
        packet[3] = ((byte) (headLength & 0xFF));
        packet[4] = ((byte) (0xFF & headLength >> 8));
        System.arraycopy(content, 0, packet, 5, contentLength);
        CRC32 crc = new CRC32();
        try {
            crc.update(packet, 0, packet.length - 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long crcValue = crc.getValue();
        LogUtil.debug("addHeadMessage", "-------------- 包序号：" + packageIndex);
        LogUtil.debug("addHeadMessage", "-------------- crc：" + crcValue);
        packet[(contentLength + 5)] = ((byte) (0xFF & crcValue));
        packet[(6 + contentLength)] = ((byte) (crcValue >> 8 & 0xFF));
        packet[(7 + contentLength)] = ((byte) (crcValue >> 16 & 0xFF));
        packet[(8 + contentLength)] = ((byte) (crcValue >> 24 & 0xFF));
        return packet;
    }


    /**
     * Maps each bit of one status byte to a flag, starting at bit 0; the shift sign-extends
     * negative bytes, but the mask keeps only the tested bit.
     */
    public static PrinterStatusInfo parseStatusByte(byte status) {
        PrinterStatusInfo statusInfo = new PrinterStatusInfo();
        statusInfo.isPaperDeplenish = (0x1 == (status & 0x1));
        statusInfo.isOverHeat = (1 == (0x1 & status >> 1));
        statusInfo.isCoverOpen = (1 == (0x1 & status >> 2));
        statusInfo.isKnifeError = (1 == (0x1 & status >> 3));
        statusInfo.isRecBufferError = (1 == (0x1 & status >> 4));
        statusInfo.isFinshTaskFlag = (1 == (0x1 & status >> 5));
        statusInfo.isHadPrinterError = (1 == (0x1 & status >> 6));
        statusInfo.isPrinting = (1 == (0x1 & status >> 7));
        return statusInfo;
    }

    /**
     * Returns false for a null list or info; otherwise membership depends on ReceivePackageInfo's
     * equals.
     */
    public static boolean containsPackageInfo(List<ReceivePackageInfo> list, ReceivePackageInfo info) {
        if ((list == null) || (info == null)) {
            return false;
        }
        return list.contains(info);
    }
}
