/*
 * Talks to a printer over a Bluetooth or Wi-Fi socket Transport, sending either unframed command
 * sequences or, once switchBidirectional has turned on guarded mode, packets that the printer must
 * answer one by one. The frames built in this class carry the header pair 26 and a type byte, a
 * sequence byte, a little-endian length and a CRC32. sendPackets pushes payload chunks and waits
 * on receivePackages for each reply; receivePackages rebuilds reply frames from the byte stream,
 * and the TimerTask subclasses end its read loop by clearing the volatile receiving flag. Guarded
 * calls run in order: openConnection(true); prepareSend or a first sendWithGuard for status check,
 * clearCache, resetSequence and the prepare command; sendData; then sendWithGuard or
 * waitPrintFinish to resend leftovers and poll until printing stops. The static packetSeq,
 * savedPacketSeq and pendingPackets are shared by every instance, and failures are reported
 * through PrinterErrors codes and messages rather than exceptions.
 */
package com.dorvinix.printerlib.command;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.PrinterErrors;
import com.dorvinix.printerlib.PrinterPackets;
import com.dorvinix.printerlib.PrinterStatusInfo;
import com.dorvinix.printerlib.ReceivePackageInfo;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.port.BluetoothTransport;
import com.dorvinix.printerlib.transport.ReadablePort;
import com.dorvinix.printerlib.port.Transport;
import com.dorvinix.printerlib.port.WifiSocketPort;
import com.dorvinix.printerlib.util.ByteArrayUtils;
import com.dorvinix.printerlib.util.LogUtil;
import com.dorvinix.printerlib.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

/**
 * Several entry points are synchronized on the instance, but packetSeq, savedPacketSeq and
 * pendingPackets are static, so two instances talking to different printers still share one
 * sequence counter and one pending packet list.
 */
public class PrinterCommand {
    /**
     * Set by the constructor from the transport type or replaced through setTransport; null for
     * any type other than TRANS_BT and TRANS_WIFI, in which case sendPackets returns -1, sendRaw
     * returns 0 and isConnected returns false.
     */
    private Transport transport;
    public byte[] buffer;
    public int bufferSize;
    private Callback callback;
    /**
     * Loop condition of receivePackages; volatile because the TimerTask classes below clear it
     * from their timer threads to end a receive, and receivePackages clears it itself once it has
     * the reply it wants.
     */
    volatile boolean receiving;
    /**
     * Retry counter shared by sendPackets (limit 10 resends per packet, zeroed at the start and
     * end of each call) and by requestStatusData and clearCache (limit 3, carried across their
     * recursive retries); requestStatusData zeroes it on a status reply.
     */
    private int retryCount;
    /**
     * Milliseconds sendPackets sleeps after each accepted packet; taken from the delay argument of
     * a guarded sendData, with 0 meaning no pause.
     */
    private int sendDelay;
    /**
     * Index into pendingPackets of the first packet not yet accepted; sendWithGuard resumes
     * sending from here.
     */
    private int pendingIndex;
    /**
     * List handed to the last setPending call, holding payload chunks as byte arrays before
     * framing; static, so every instance sees the same list.
     */
    private static List pendingPackets;
    /**
     * Set when clearCache gets a type 32 reply; prepareSend and sendWithGuard skip a fresh clear
     * while it is true.
     */
    private boolean cacheCleared;
    /**
     * True once sendPrepareCommand succeeded for the current job, letting a repeated sendWithGuard
     * skip it.
     */
    private boolean commandSent;
    /**
     * True once the finish command went out; sendWithGuard's last phase sends it only while this
     * is false.
     */
    private boolean sendStarted;
    /**
     * Set false at the start of a job and true when the pre-job status check passes or when
     * polling sees printing stop; sendWithGuard's last phase polls status only while it is false.
     */
    private boolean sending;
    /**
     * True when the preparation steps are done; it switches sendWithGuard from its preparation
     * phase to its data phases.
     */
    private boolean preSent;
    /**
     * True when a guarded sendData or a sendWithGuard resend had every payload byte acknowledged.
     */
    private boolean allSent;
    /**
     * True when status polling saw printing stop; any later sendWithGuard then returns true at
     * once.
     */
    private boolean printFinished;
    /**
     * Set by sendPackets when it stopped because a reply flagged a printer fault; waitPrintFinish
     * and sendWithGuard then save packetSeq - 1 instead of packetSeq for the next finish attempt.
     */
    private boolean lastPacketFailed;
    /**
     * Guarded mode flag: only switchBidirectional sets it, to its own outcome, and
     * openConnection(false) clears it. waitPrintFinish, prepareSend, sendWithGuard,
     * requestStatusData and clearCache refuse with CODE_FFFE while it is false, and sendData falls
     * back to an unframed write.
     */
    private boolean guardEnabled;
    /**
     * True only during a guarded sendData; while set, receivePackages passes over reply frames of
     * package type 32, so only a reply of another type can answer a data packet.
     */
    private boolean pendingConfirm;
    /**
     * Sequence byte for the next data packet. incrementSeq cycles it through 1 to 253,
     * resetSequence sets it to 0 on success, and the command methods swap in a random value from 0
     * to 253 and restore it afterwards.
     */
    private static int packetSeq;
    /**
     * Holds packetSeq while a command method uses a random sequence, and is the value
     * sendWithGuard restores before sending the finish command.
     */
    private static int savedPacketSeq;

    /**
     * The address is passed unchanged to BluetoothTransport; for Wi-Fi it must read host:port,
     * split on ':' with the second part parsed by Integer.parseInt, which throws
     * NumberFormatException for a non-numeric port. All job flags start false and receiving starts
     * true.
     */
    public PrinterCommand(VAR.TransType type, String address) {
        this.bufferSize = 3072;
        this.buffer = null;
        this.transport = null;
        this.receiving = true;
        this.retryCount = 0;
        this.callback = null;
        this.pendingIndex = 0;
        this.sendDelay = 0;
        this.cacheCleared = false;
        this.commandSent = false;
        this.sendStarted = false;
        this.sending = false;
        this.preSent = false;
        this.allSent = false;
        this.printFinished = false;
        this.lastPacketFailed = false;
        this.guardEnabled = false;
        this.pendingConfirm = false;
        switch (type) {
            case TRANS_BT:
                this.transport = new BluetoothTransport(address);
                break;
            case TRANS_WIFI:
                String[] parts = StringUtil.split(address, ":");
                String ip = parts[0];
                int port = Integer.parseInt(parts[1]);
                this.transport = new WifiSocketPort(ip, port);
                break;
            // Any other type leaves transport null.
            default:
                break;
        }
    }

    /**
     * Frames and writes each payload chunk from startIndex on, waiting for one reply per packet
     * before the next, and returns the payload bytes acknowledged (frame overhead excluded), or -1
     * with no transport. It stops at the first packet it can't deliver and records the resume
     * point through setPending. Example: chunks of 100 and 50 bytes both accepted give 150; if the
     * second gets no reply the result is 100 and pendingIndex is 1.
     */
    private synchronized int sendPackets(List packets, int startIndex) {
        int totalDataSent = 0;
        this.retryCount = 0;
        // savedPacketSeq can be set to packetSeq - 1, which is -1 after a reset to 0; a negative
        // counter is raised to 1 here before it goes into a frame.
        if (packetSeq < 0) {
            packetSeq = 1;
        }

        if (this.transport != null) {
            for (int i = startIndex; i < packets.size(); i++) {
                this.lastPacketFailed = false;
                // Build packet with current sequence number
                byte[] packetData = PrinterPackets.buildPacket((byte[]) packets.get(i),
                        packetSeq);
                int sent = this.transport.write(packetData);
                // The frame adds 9 bytes to the payload, so a complete write of a 100-byte chunk
                // returns 109; any other count is handled as a send failure below.
                int expectedLength = ((byte[]) packets.get(i)).length + 9;

                if (sent == expectedLength) {
                    LogUtil.i("TjmCmdBase-sendData",
                            "---------- 发送数据包成功:" + sent);

                    // Waits for exactly one reply frame; during sendData pendingConfirm makes
                    // receivePackages pass over type 32 frames, so the reply judged here is of
                    // another type.
                    List responses = this.receivePackages(false, 1);

                    if (responses != null && !responses.isEmpty()) {
                        ReceivePackageInfo resp = (ReceivePackageInfo) responses.get(0);
                        // isRetryableResult returns true for results 17 and 22, which this loop
                        // counts as acceptance; results 18 to 21 have already set an error code
                        // and go to the retry branch, as does any other result value.
                        if (this.isRetryableResult(resp)) {
                            // Accepted, but the reply flags a printer fault: resumption starts at
                            // i + 1 and the sequence moves past the packet, yet its bytes are not
                            // added to the total and the loop stops.
                            if (this.handleStatusError(resp)) {
                                this.lastPacketFailed = true;
                                setPending(packets, i + 1);
                                incrementSeq();
                                break;
                            }

                            this.retryCount = 0;
                            // sent - 9 is the payload length, so the total is counted in payload
                            // bytes and can be compared with data.length in sendData.
                            totalDataSent += sent - 9;
                            incrementSeq();
                            LogUtil.d("TjmCmdBase-sendData",
                                    "-------------- 成功发送,包序号：" + packetSeq + "包位置：" + i);
                            if (this.sendDelay != 0) {
                                try {
                                    Thread.sleep(this.sendDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (this.retryCount < 10) {
                            // Result 20 (receive buffer full) first checks for a printer fault,
                            // which stops the loop with this packet still pending; otherwise it
                            // waits 500 ms before the resend. incrementSeq is not called on this
                            // path, so the resend keeps the same sequence.
                            if (resp.result == 20) {
                                if (this.handleStatusError(resp)) {
                                    this.lastPacketFailed = true;
                                    setPending(packets, i);
                                    break;
                                }
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            ++this.retryCount;
                            // Decrementing i makes the for loop's increment land on the same
                            // packet again.
                            --i;
                            LogUtil.d("TjmCmdBase-sendData",
                                    "-------------- 再次发送传输错误的数据包：" + this.retryCount + "次");
                        } else {
                            // After 10 resends the packet stays pending at index i and the loop
                            // stops; no error code is set here beyond what isRetryableResult
                            // already set.
                            LogUtil.d("TjmCmdBase-sendData",
                                    "-------------- 3次失败,包序号：" + packetSeq + "包位置：" + i);
                            setPending(packets, i);
                            break;
                        }
                    } else {
                        // No reply frame arrived before receivePackages gave up. CODE_0501 is set
                        // only when no more specific code, such as one set by a receive timer, is
                        // already recorded.
                        setPending(packets, i);
                        LogUtil.d("TjmCmdBase-sendData",
                                "-------------- 没有接收到应答,包序号：" + packetSeq + "包位置：" + i);
                        if (PrinterErrors.getErrorCode() == PrinterErrors.ERROR_UNKNOWN) {
                            PrinterErrors.setErrorCode(PrinterErrors.CODE_0501);
                        }
                        PrinterErrors.setErrorMessage("打印机无响应");
                        break;
                    }
                } else {
                    // The transport took a different byte count than the frame length; the same
                    // packet stays pending for a later resend.
                    setPending(packets, i);
                    LogUtil.d("TjmCmdBase-sendData",
                            "-------------- 发送不出去,包序号：" + packetSeq + "包位置：" + i);
                    PrinterErrors.setErrorMessage("发送错误");
                    PrinterErrors.setErrorCode(PrinterErrors.CODE_4041);
                    break;
                }
            }

            if (this.retryCount != 0) {
                this.retryCount = 0;
            }

            // pendingConfirm covers only one sendPackets run; clearing it lets later type 32
            // command replies through receivePackages again.
            this.pendingConfirm = false;
        } else {
            // -1 never equals a positive payload length, so callers comparing against one see
            // failure.
            totalDataSent = -1;
        }

        return totalDataSent;
    }

    /**
     * Reads from the transport until it has the wanted reply frames or a timer or read error stops
     * it, and returns the distinct frames parsed by PrinterPackets.parseReceivePacket: never null,
     * possibly empty. A frame is 26, 24, a sequence byte, a two-byte little-endian length L and L
     * more bytes, L + 5 in all; only frames whose sequence equals packetSeq or is 255 are kept.
     * With singleShot false, as every caller here passes, it stops after the first kept frame;
     * with true it collects maxPackets of them.
     */
    private List receivePackages(boolean singleShot, int maxPackets) {
        Timer timer1 = new Timer();
        boolean isFirstRead = true;
        Timer timer2 = new Timer();
        byte[] temp = new byte[1024];
        byte[] buffer = new byte[1024];
        List results = new ArrayList();
        int bufferPos = 0;
        int packetCount = 0;
        this.receiving = true;
        // If no byte at all arrives within 7 s, NoDataTimeout clears receiving and records
        // CODE_5021; the first chunk received cancels this timer.
        timer1.schedule(new NoDataTimeout(this), 7000L);

        // Read loop
        READ_LOOP: while (this.receiving) {
            // readMode is polled in a loop; a count of 0 just loops again until data arrives or a
            // timer ends the receive.
            int bytesCount = this.transport.readMode(temp, true);
            if (bytesCount > 0) {
                LogUtil.d("receivePackageInfo", "收到数据:" + bytesCount + "字节");
                if (timer1 != null) {
                    timer1.cancel();
                    timer1.purge();
                    timer1 = null;
                }

                // On a follow-up read, any wait armed on timer2 for the rest of a frame is
                // cancelled, since more bytes have come.
                if (!isFirstRead && timer2 != null) {
                    timer2.cancel();
                    timer2.purge();
                    timer2 = null;
                }

                int startPos = 0;
                // Process first read
                if (isFirstRead) {
                    // On a first read, bytes before the first 26, 24 pair are zeroed and skipped.
                    // A 26 not followed by 24 is zeroed together with its next byte; a 26 in the
                    // last position stops the scan so it can be joined with the next chunk.
                    int i;
                    for (i = 0; i < bytesCount; i++) {
                        if (temp[i] == 26) {
                            if (i + 1 < bytesCount && temp[i + 1] == 24) {
                                startPos = i;
                                break;
                            }
                            if (i + 1 >= bytesCount) {
                                break;
                            }
                            temp[i] = 0;
                            temp[i + 1] = 0;
                            ++i;
                        } else {
                            temp[i] = 0;
                        }
                    }

                    // The chunk ended on a possible first header byte, so a short 1 s wait
                    // follows; the byte is kept in the buffer and the next chunk is appended to it.
                    if (i + 1 == bytesCount) {
                        if (timer1 == null) {
                            timer1 = new Timer();
                        }
                        timer1.schedule(new SplitHeaderTimeout(this), 1000L);
                        buffer[bufferPos++] = temp[i];
                        isFirstRead = false;
                        continue;
                    }

                    // No header pair in the whole chunk: nothing is buffered, isFirstRead stays
                    // true so the next chunk is scanned the same way, and NoHeaderTimeout ends the
                    // receive after 5 s unless more data arrives and cancels it.
                    if (i == bytesCount) {
                        if (timer1 == null) {
                            timer1 = new Timer();
                        }
                        timer1.schedule(new NoHeaderTimeout(this), 5000L);
                        continue;
                    }
                }

                // Handle start position
                if (startPos > 0) {
                    // Moves the frame start to index 0 and zeroes the vacated tail. Example: 10
                    // bytes with the header at 3 copy bytes 3 to 9 into 0 to 6, then zero indexes
                    // 9, 8 and 7.
                    temp = ByteArrayUtils.arraycopy(temp, startPos, temp, 0, bytesCount - startPos);
                    for (int i = 0; i < startPos; i++) {
                        temp[bytesCount - 1 - i] = 0;
                    }
                }

                // Copy data to buffer
                buffer = ByteArrayUtils.arraycopy(temp, 0, buffer, bufferPos, bytesCount - startPos);
                // bufferPos counts the valid bytes in buffer; the chunk was appended after the
                // bytes already held, which is how a frame split across several reads is rebuilt.
                bufferPos += bytesCount - startPos;

                // Process buffer
                while (bufferPos > 5) {
                    // Check header
                    if (buffer[0] != 26) {
                        // The inner loop needs more than 5 buffered bytes so the header and both
                        // length bytes can be read; leading bytes are dropped one at a time until
                        // the buffer starts with 26.
                        LogUtil.d("TjmCmdBase-receive", "----------包头第一个字节出错");
                        buffer = ByteArrayUtils.getByteArray(buffer, 1, bufferPos - 1);
                        --bufferPos;
                        continue;
                    }

                    // A 26 followed by the wrong byte is dropped too, and each time this happens
                    // BadHeaderTimeout is armed for 2 s in case no valid frame follows.
                    if (buffer[1] != 24) {
                        LogUtil.d("TjmCmdBase-receive", "----------包头第二个字节出错");
                        if (timer1 == null) {
                            timer1 = new Timer();
                        }
                        timer1.schedule(new BadHeaderTimeout(this), 2000L);
                        // The stray first byte is dropped so the search goes on from the next one.
                        buffer = ByteArrayUtils.getByteArray(buffer, 1, bufferPos - 1);
                        --bufferPos;
                        continue;
                    }

                    // Parse packet length
                    int packetLen = (buffer[3] & 255) + (buffer[4] & 255) * 256;
                    // A sequence byte of 255 (read as -1 through the signed byte) passes even when
                    // it doesn't match packetSeq; resetSequence sends that value. Any other
                    // mismatching frame is skipped whole.
                    int seq = buffer[2] & 255;

                    // Check sequence number
                    if (seq != packetSeq && buffer[2] != -1) {
                        // The skipped frame's bytes are zeroed only when all of them are already
                        // buffered.
                        if (bufferPos >= packetLen + 5) {
                            // Clear processed data
                            for (int i = 0; i < packetLen + 5; i++) {
                                buffer[i] = 0;
                            }
                        }

                        // A null slice is replaced with a fresh 1024-byte array, and bufferPos is
                        // floored at 0 for a frame longer than what is buffered.
                        buffer = ByteArrayUtils.getByteArray(buffer, packetLen + 5, bufferPos - 1);
                        if (buffer == null) {
                            buffer = new byte[1024];
                        }

                        bufferPos -= packetLen + 5;
                        if (bufferPos < 0) {
                            bufferPos = 0;
                        }

                        // With five or fewer bytes left another read is needed: with none left the
                        // next chunk gets a fresh header scan, otherwise it is appended; either
                        // way a 4 s timer ends the receive if nothing comes.
                        if (bufferPos <= 5) {
                            if (bufferPos == 0) {
                                isFirstRead = true;
                                if (timer1 == null) {
                                    timer1 = new Timer();
                                }
                                timer1.schedule(new SkippedPacketTimeout(this), 4000L);
                            } else {
                                isFirstRead = false;
                                if (timer2 == null) {
                                    timer2 = new Timer();
                                }
                                timer2.schedule(new SkippedRemainderTimeout(this), 4000L);
                            }
                            continue READ_LOOP;
                        }
                        continue;
                    }

                    // Check if we have complete packet
                    if (packetLen == bufferPos - 5) {
                        // The buffer holds exactly one frame of packetLen + 5 bytes; isFirstRead
                        // returns to true so the next chunk starts a fresh header scan.
                        isFirstRead = true;
                        byte[] packetData = ByteArrayUtils.getByteArray(buffer, 0, packetLen + 4);
                        ReceivePackageInfo packet = PrinterPackets.parseReceivePacket(packetData, packetSeq);

                        // A frame the parser rejects ends the receive with whatever was collected
                        // so far.
                        if (packet == null) {
                            this.receiving = false;
                            continue READ_LOOP;
                        }

                        // Frames equal to one already collected are not added twice but still
                        // count toward maxPackets.
                        if (!this.pendingConfirm || packet.packageType != 32) {
                            if (!PrinterPackets.containsPackageInfo(results, packet)) {
                                results.add(packet);
                            }
                            ++packetCount;
                            if (!singleShot || packetCount >= maxPackets) {
                                this.receiving = false;
                                continue READ_LOOP;
                            }
                        }

                        // Reached when the frame was passed over as a type 32 reply during
                        // pendingConfirm, or when singleShot still wants more frames; with nothing
                        // left, NextPacketTimeout waits 4 s for the next frame.
                        buffer = ByteArrayUtils.getByteArray(buffer, packetLen + 5, bufferPos - 1);
                        if (buffer == null) {
                            bufferPos = 0;
                            buffer = new byte[1024];
                            if (timer1 == null) {
                                timer1 = new Timer();
                            }
                            timer1.schedule(new NextPacketTimeout(this), 4000L);
                            continue READ_LOOP;
                        }

                        bufferPos -= packetLen + 5;
                        continue;
                    }

                    // Handle multiple packets
                    if (packetLen < bufferPos - 5) {
                        // More bytes than one frame: the first frame is handled the same way and
                        // the bytes after it stay buffered for the next pass of the inner loop.
                        byte[] packetData = ByteArrayUtils.getByteArray(buffer, 0, packetLen + 4);
                        ReceivePackageInfo packet = PrinterPackets.parseReceivePacket(packetData, packetSeq);

                        if (packet == null) {
                            this.receiving = false;
                            continue READ_LOOP;
                        }

                        if (!this.pendingConfirm || packet.packageType != 32) {
                            if (!PrinterPackets.containsPackageInfo(results, packet)) {
                                results.add(packet);
                            }
                            ++packetCount;
                            if (!singleShot || packetCount >= maxPackets) {
                                this.receiving = false;
                                continue READ_LOOP;
                            }
                        }

                        buffer = ByteArrayUtils.getByteArray(buffer, packetLen + 5, bufferPos - 1);
                        if (buffer == null) {
                            bufferPos = 0;
                            buffer = new byte[1024];
                        } else {
                            bufferPos -= packetLen + 5;
                        }
                        continue;
                    }

                    // Incomplete packet, wait for more data
                    isFirstRead = false;
                    // The length says more bytes are due than are buffered: the partial frame is
                    // kept, the next chunk is appended to it, and PartialPacketTimeout ends the
                    // receive after 1 s without more data.
                    if (timer2 == null) {
                        timer2 = new Timer();
                    }
                    timer2.schedule(new PartialPacketTimeout(this), 1000L);
                    continue READ_LOOP;
                }

                // Buffer processing complete
                isFirstRead = false;
                if (timer2 == null) {
                    timer2 = new Timer();
                }
                // Reached with 0 to 5 bytes left, too few to read a header and length;
                // ShortHeaderTimeout ends the receive after 1 s unless the next chunk cancels it.
                timer2.schedule(new ShortHeaderTimeout(this), 1000L);
            } else if (bytesCount == -1 || bytesCount == -2 || bytesCount == -3) {
                PrinterErrors.setErrorCode(PrinterErrors.CODE_0505);
                break;
            }
        }

        // Pending timeouts are dropped so they cannot end a later receive or leave threads behind.
        if (timer1 != null) {
            timer1.cancel();
        }
        if (timer2 != null) {
            timer2.cancel();
        }
        return results;
    }

    /**
     * Maps the status flags of a reply to the first matching error, checked in the order offline,
     * cash box open, cover open, paper out, cutter fault, then isOtherError; returns true when one
     * matched and false, with PrinterErrors untouched, when none did.
     */
    private boolean handleStatusError(ReceivePackageInfo info) {
        boolean handled = true;
        if (!info.isConnect) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6001);
            PrinterErrors.setErrorMessage("打印机未联机");
        } else if (info.isMoneyBoxOpen) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6002);
            PrinterErrors.setErrorMessage("钱箱打开");
        } else if (info.isCoverOpen) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6003);
            PrinterErrors.setErrorMessage("上盖打开");
        } else if (info.isPaperDeplenish) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6004);
            PrinterErrors.setErrorMessage("纸尽");
        } else if (info.isKnifeError) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6005);
            PrinterErrors.setErrorMessage("切刀故障");
        } else if (info.isOtherError) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6006);
            PrinterErrors.setErrorMessage("打印机过热");
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Builds a frame 27, 16, -77, 0, a two-byte big-endian length of data.length + 6, the first
     * length bytes of data, then a 16-bit CRC stored low byte first. Example: 4 data bytes give a
     * 12-byte packet with length bytes 0 and 10 and the CRC over its first 10 bytes.
     */
    private byte[] buildPacket(byte[] data, int length) {
        int packetLen = length + 8;
        byte[] packet = new byte[packetLen];
        packet[0] = 27;
        packet[1] = 16;
        packet[2] = -77;
        packet[3] = 0;
        packet[4] = (byte) ((data.length + 6) >> 8);
        packet[5] = (byte) ((data.length + 6) & 255);
        System.arraycopy(data, 0, packet, 6, length);

        // 32773 is passed as the polynomial; crc16 leaves bits above the 16th in its result, so
        // the mask keeps only the low 16.
        long crc = this.crc16(packet, packetLen - 2, 32773);
        crc &= 65535L;
        packet[packetLen - 2] = (byte) (crc & 255L);
        packet[packetLen - 1] = (byte) (crc >> 8 & 255L);

        return packet;
    }

    /**
     * The prepare and finish commands are the same 8-byte sequence except for the byte after 5: 6
     * in buildPrepareCommand and 7 here. Both go out as sendPackets payloads, so each is framed
     * and must be acknowledged.
     */
    private byte[] buildFinishCommand() {
        return new byte[]{27, 29, 30, 5, 7, 27, 29, 31};
    }

    /**
     * Sends the prepare command as one guarded packet; success needs all 8 payload bytes
     * acknowledged, since sendPackets counts acknowledged payload bytes. Failure sets CODE_0408,
     * replacing any code sendPackets set.
     */
    private synchronized boolean sendPrepareCommand() {
        List groups = new ArrayList();
        groups.add(this.buildPrepareCommand());
        int sent = this.sendPackets(groups, 0);
        byte[] command = this.buildPrepareCommand();
        if (sent == command.length) {
            return true;
        } else {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_0408);
            return false;
        }
    }

    /**
     * Asks the printer to restart sequence numbering: the 9-byte frame has sequence byte 255,
     * length 4 and no payload, only the CRC32 of its first 5 bytes stored low byte first. On a
     * type 25 reply with result 17 and no fault flag, packetSeq becomes 0, so the next data packet
     * goes out with sequence 0.
     */
    private boolean resetSequence() {
        boolean success = false;
        byte[] resetPacket = new byte[]{26, 23, -1, 4, 0, 0, 0, 0, 0};
        CRC32 crc32 = new CRC32();

        try {
            crc32.update(resetPacket, 0, resetPacket.length - 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        long crcValue = crc32.getValue();
        resetPacket[5] = (byte) (crcValue & 255L);
        resetPacket[6] = (byte) (crcValue >> 8 & 255L);
        resetPacket[7] = (byte) (crcValue >> 16 & 255L);
        resetPacket[8] = (byte) (crcValue >> 24 & 255L);

        int sent = this.transport.write(resetPacket);
        LogUtil.i("TJmCmdBase-openTrans", "发送重置包序号指令长度：" + sent);

        // A reply is awaited only when all 9 bytes were written.
        if (sent == resetPacket.length) {
            List responses = this.receivePackages(false, 1);
            boolean isOk = false;

            if (responses != null && !responses.isEmpty()) {
                Iterator iter = responses.iterator();

                while (iter.hasNext()) {
                    ReceivePackageInfo resp = (ReceivePackageInfo) iter.next();

                    // A fault flag on a type 25 reply fails the reset outright; replies of other
                    // package types are only logged.
                    if (resp.packageType == 25) {
                        if (this.handleStatusError(resp)) {
                            isOk = false;
                            break;
                        }

                        if (resp.result == 17) {
                            LogUtil.i("TJmCmdBase-reset", "接收到应答重置序号成功");
                            packetSeq = 0;
                            isOk = true;
                        }
                    } else {
                        LogUtil.d("resetPackage", "包类型不对");
                    }
                }
            } else {
                PrinterErrors.setErrorMessage("打印机无响应");
            }

            success = isOk;
        } else {
            PrinterErrors.setErrorMessage("发送错误");
        }

        // Any failure, whether a short write, no reply or a rejected reply, ends with CODE_0407.
        if (!success) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_0407);
        }

        LogUtil.i("TJmCmdBase-openTrans", "重置操作完成结果：" + success);
        return success;
    }

    /**
     * Same flow as sendPrepareCommand with the finish command; failure sets CODE_0409.
     */
    private synchronized boolean sendFinishCommand() {
        List groups = new ArrayList();
        groups.add(this.buildFinishCommand());
        int sent = this.sendPackets(groups, 0);
        byte[] command = this.buildFinishCommand();
        if (sent == command.length) {
            return true;
        } else {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_0409);
            return false;
        }
    }

    /**
     * Steps the data sequence from 1 up to 253 and then back to 1: 252 becomes 253, and 253
     * becomes 1.
     */
    private void incrementSeq() {
        if (packetSeq < 253) {
            ++packetSeq;
        } else {
            packetSeq = 1;
        }
    }

    private byte[] buildPrepareCommand() {
        return new byte[]{27, 29, 30, 5, 6, 27, 29, 31};
    }

    /**
     * Records where a later sendWithGuard should resume: the list goes to the static
     * pendingPackets, the index to this instance.
     */
    private synchronized void setPending(List packets, int index) {
        pendingPackets = packets;
        this.pendingIndex = index;
    }

    /**
     * Returns true for results 17 and 22, which sendPackets treats as acceptance. Results 18 to 21
     * set a matching error code and message and return false; any other result returns false
     * without touching PrinterErrors.
     */
    private boolean isRetryableResult(ReceivePackageInfo info) {
        boolean retryable = false;
        if (info.result == 18) {
            PrinterErrors.setErrorMessage("数据包错误");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_4051);
        } else if (info.result == 19) {
            PrinterErrors.setErrorMessage("数据校验错误");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_4052);
        } else if (info.result == 20) {
            PrinterErrors.setErrorMessage("打印机接收缓冲区满");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_4053);
        } else if (info.result == 21) {
            PrinterErrors.setErrorMessage("打印机接收数据超时");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_4054);
        } else if (info.result == 22) {
            retryable = true;
        } else if (info.result == 17) {
            retryable = true;
        }

        return retryable;
    }

    /**
     * Bitwise CRC over length bytes, MSB first. 0x8000 is the top-bit mask. The
     * final 16 zero-bit shifts flush the register as if two zero bytes followed.
     */
    int crc16(byte[] data, int length, int poly) {
        int crc = 0;

        for (int i = 0; i < length; ++i) {
            for (int j = 0; j < 8; ++j) {
                int crcMsb = crc & 0x8000;
                // crc is never masked inside this method, so bits above the 16th keep shifting up;
                // only the low 16 bits of the result are meaningful.
                crc <<= 1;
                if ((data[i] << j & 128) == 128) {
                    crc |= 1;
                }

                if (crcMsb == 0x8000) {
                    crc ^= poly;
                }
            }
        }

        for (int i = 0; i < 16; ++i) {
            int crcMsb = crc & 0x8000;
            crc <<= 1;
            if (crcMsb == 0x8000) {
                crc ^= poly;
            }
        }

        return crc;
    }

    /**
     * Sends the finish command and polls printer status once a second, up to 61 polls. Returns
     * true when printing stopped without the error flag, or when it is still printing after the
     * last poll; false on a fault, a failed status request or a failed finish command.
     */
    public synchronized boolean waitPrintFinish() {
        boolean result = false;

        if (!this.guardEnabled) {
            PrinterErrors.setErrorMessage("未开启防丢单功能，无法使用");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_FFFE);
        } else {
            // Clearing these flags first means an early return leaves the job marked unfinished.
            this.sendStarted = false;
            this.printFinished = false;
            this.sending = false;

            // A dropped link is reopened once before anything is sent.
            if (!this.isTransportConnected() && !this.openSocket()) {
                PrinterErrors.setErrorMessage("打印机连接失败");
                return false;
            }

            this.sendStarted = this.sendFinishCommand();
            if (this.sendStarted) {
                // i runs from 0 to 60, so the wait lasts about 61 seconds plus the time each
                // status request takes.
                for (int i = 0; i <= 60; ++i) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    byte[] statusResp = this.requestStatusData();
                    if (statusResp == null) {
                        this.sending = false;
                        this.printFinished = false;
                        return false;
                    }

                    PrinterStatusInfo statusInfo = PrinterPackets.parseStatusByte(statusResp[0]);
                    // Printing stopped: sending and printFinished are set so sendWithGuard later
                    // returns true without polling, but a fault during the job still returns false
                    // with CODE_0801.
                    if (!statusInfo.isPrinting) {
                        this.sending = true;
                        this.printFinished = true;
                        if (statusInfo.isHadPrinterError) {
                            PrinterErrors.setErrorMessage("打印途中出现错误");
                            PrinterErrors.setErrorCode(PrinterErrors.CODE_0801);
                            return false;
                        }

                        return true;
                    }

                    // While printing continues, paper out, cover open, cutter fault and overheat
                    // end the wait at once, checked in that order.
                    if (statusInfo.isPaperDeplenish) {
                        PrinterErrors.setErrorMessage("纸尽");
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_6004);
                        return false;
                    }

                    if (statusInfo.isCoverOpen) {
                        PrinterErrors.setErrorMessage("上盖打开");
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_6003);
                        return false;
                    }

                    if (statusInfo.isKnifeError) {
                        PrinterErrors.setErrorMessage("切刀故障");
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_6005);
                        return false;
                    }

                    if (statusInfo.isOverHeat) {
                        PrinterErrors.setErrorMessage("打印机过热");
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_6006);
                        return false;
                    }
                }

                LogUtil.d("finishSendData", "正在打印");
                return true;
            }

            // Reached only when the finish command failed; savedPacketSeq records the sequence
            // sendWithGuard restores for its next finish attempt.
            if (this.lastPacketFailed) {
                savedPacketSeq = packetSeq - 1;
            } else {
                savedPacketSeq = packetSeq;
            }
        }

        return result;
    }

    /**
     * Sends a 10-byte frame with second byte 21, a random sequence, length 5, one data byte 1 and
     * the CRC32 of its first 6 bytes, and turns guarded mode on only when a type 25 reply with
     * result 17 comes back.
     */
    public boolean switchBidirectional() {
        boolean success = false;
        Random rand = new Random();
        savedPacketSeq = packetSeq;
        // The random sequence from 0 to 253 tags this command, since receivePackages keeps only
        // replies carrying it; packetSeq is restored from savedPacketSeq before returning.
        packetSeq = rand.nextInt(254);
        byte[] cmd = new byte[10];
        cmd[0] = 26;
        cmd[1] = 21;
        cmd[2] = (byte) packetSeq;
        cmd[3] = 5;
        cmd[4] = 0;
        cmd[5] = 1;
        CRC32 crc32 = new CRC32();

        try {
            crc32.update(cmd, 0, cmd.length - 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        long crc = crc32.getValue();
        cmd[6] = (byte) (crc & 255L);
        cmd[7] = (byte) (crc >> 8 & 255L);
        cmd[8] = (byte) (crc >> 16 & 255L);
        cmd[9] = (byte) (crc >> 24 & 255L);

        int sent = this.transport.write(cmd);
        if (sent == cmd.length) {
            List responses = this.receivePackages(false, 1);
            if (responses != null && !responses.isEmpty()) {
                Iterator iter = responses.iterator();

                while (iter.hasNext()) {
                    ReceivePackageInfo resp = (ReceivePackageInfo) iter.next();
                    if (resp.packageType == 25) {
                        if (resp.result == 17) {
                            LogUtil.i("TJmCmdBase-openTrans", "切换双向成功");
                            success = true;
                        } else if (resp.result == 22) {
                            packetSeq = savedPacketSeq;
                            success = this.switchBidirectional();
                        }
                    }
                }
            } else {
                // No reply, like a short write below, closes the transport, so the caller must
                // reconnect before trying again.
                PrinterErrors.setErrorMessage("打印机无响应");
                this.transport.disconnect();
            }
        } else {
            PrinterErrors.setErrorMessage("发送错误");
            this.transport.disconnect();
        }

        packetSeq = savedPacketSeq;
        // Guarded mode follows the outcome, so a failed switch turns it off.
        this.guardEnabled = success;
        return success;
    }

    /**
     * Prepares a guarded job in one call: it refuses when status shows cover open, paper out,
     * cutter fault or an unfinished job, then runs clearCache, resetSequence and
     * sendPrepareCommand, each only after the previous one succeeded. The flags it sets let a
     * following sendWithGuard treat preparation as done or redo only the steps that failed.
     */
    public synchronized boolean prepareSend() {
        boolean result = false;

        if (!this.guardEnabled) {
            PrinterErrors.setErrorMessage("未开启防丢单功能，无法使用");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_FFFE);
            return false;
        }

        this.sending = false;
        this.preSent = false;
        this.sequenceReset = false;
        this.cacheCleared = false;
        this.commandSent = false;
        // The first byte of the status content is decoded by PrinterPackets.parseStatusByte; null
        // means the request failed and its error code is already recorded.
        byte[] statusResp = this.requestStatusData();

        if (statusResp == null) {
            return false;
        }

        PrinterStatusInfo statusInfo = PrinterPackets.parseStatusByte(statusResp[0]);
        if (statusInfo.isCoverOpen) {
            PrinterErrors.setErrorMessage("上盖打开");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6003);
            return false;
        }

        if (statusInfo.isPaperDeplenish) {
            PrinterErrors.setErrorMessage("纸尽");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6004);
            return false;
        }

        if (statusInfo.isKnifeError) {
            PrinterErrors.setErrorMessage("切刀故障");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_6005);
            return false;
        }

        if (statusInfo.isPrinting) {
            PrinterErrors.setErrorMessage("有未完成的打印任务");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_0705);
            return false;
        }

        // sending is set once the printer passed the checks, so sendWithGuard's preparation phase
        // won't repeat the status check.
        this.sending = true;
        this.cacheCleared = this.clearCache();
        if (!this.cacheCleared) {
            LogUtil.d("preSendData", "清除不成功");
        } else {
            this.sequenceReset = this.resetSequence();
            if (!this.sequenceReset) {
                LogUtil.d("preSendData", "重置不成功");
            } else {
                this.commandSent = sendPrepareCommand();
                if (!this.commandSent) {
                    LogUtil.d("preSendData", "发送开始指令不成功");
                }

                this.preSent = this.commandSent;
                result = this.preSent;
            }
        }

        return result;
    }

    /**
     * Compares the current year as a four-digit string with "2013"; for four-digit years string
     * order matches numeric order, so 2013 gives true and 2014 gives false. The year comes from
     * the default time zone.
     */
    public boolean isYearUpTo2013() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        Date now = new Date();
        String year = formatter.format(now);
        return year.compareTo("2013") <= 0;
    }

    /**
     * Connects the transport; a null transport counts as a failure and, like a refused connection,
     * sets CODE_0001.
     */
    private boolean openSocket() {
        boolean opened = false;
        if (this.transport != null) {
            opened = this.transport.connect();
            LogUtil.i("TJmCmdBase-openSocket", "打开socket连接：" + opened);
        }

        if (!opened) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_0001);
            PrinterErrors.setErrorMessage("打印机连接失败");
        }

        return opened;
    }

    /**
     * Writes bytes unframed and returns the transport's count, or 0 when there is no transport.
     */
    public synchronized int sendRaw(byte[] data) {
        return this.transport != null ? this.transport.write(data) : 0;
    }

    /**
     * Without guarded mode, writes data unframed in one call and returns the written count, or -1
     * with CODE_0003 above 10240 bytes. In guarded mode, splits data into chunks of packetSize
     * with ByteArrayUtils.fen (one chunk when packetSize is 0), sends them through sendPackets and
     * returns the acknowledged payload bytes; allSent is set only when that equals data.length,
     * for example 1000 of 1000.
     */
    public synchronized int sendData(byte[] data, int packetSize, int delay) {
        int result = -1;

        if (!this.guardEnabled) {
            if (data.length > 10240) {
                PrinterErrors.setErrorMessage("数据太大，在10K以内");
                PrinterErrors.setErrorCode(PrinterErrors.CODE_0003);
            } else {
                result = this.sendRaw(data);
            }

            return result;
        }

        this.sendDelay = delay;
        List packets;
        if (packetSize == 0) {
            packets = new ArrayList();
            packets.add(data);
        } else {
            packets = ByteArrayUtils.fen(data, packetSize);
        }

        this.allSent = false;
        // Makes receivePackages pass over type 32 frames while the chunks go out; sendPackets
        // clears it again.
        this.pendingConfirm = true;
        result = this.sendPackets(packets, 0);
        // A shortfall leaves allSent false and the resume point in pendingPackets and pendingIndex
        // for the next sendWithGuard.
        if (result == data.length) {
            this.allSent = true;
        }

        return result;
    }

    /**
     * Only the reference changes: the old transport stays as it was, and the sequence and job
     * flags are kept.
     */
    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return this.transport != null ? this.transport.isConnected() : false;
    }

    /**
     * Opens the link and, when needSwitch is true, runs switchBidirectional to enter guarded mode,
     * setting CODE_0701 if that fails; a failed socket open skips the switch. With needSwitch
     * false guarded mode is turned off, so sendData writes unframed.
     */
    public boolean openConnection(boolean needSwitch) {
        boolean result = this.openSocket();
        if (needSwitch) {
            if (result) {
                result = this.switchBidirectional();
                if (!result) {
                    PrinterErrors.setErrorCode(PrinterErrors.CODE_0701);
                }

                LogUtil.i("TJmCmdBase-openTrans", "切换结果：" + result);
            }
        } else {
            this.guardEnabled = false;
        }

        LogUtil.i("TJmCmdBase-openTrans", "打开连接结果（socket和切换操作都完成）：" + result);
        return result;
    }

    /**
     * Only transports implementing ReadablePort can be read this way; others give null.
     */
    public byte[] readResponse(int bufferSize) {
        if (this.transport instanceof ReadablePort) {
            return ((ReadablePort) this.transport).readBytes(bufferSize);
        } else {
            return null;
        }
    }

    /**
     * Polls readMode until it returns a positive count, sleeping 500 ms between tries, for at most
     * 11 tries (about 5 s). Returns the last count, so 0 or a negative value means nothing
     * arrived. An interrupted sleep doesn't count as a try.
     */
    public int readWithRetry(byte[] outBuffer) {
        int readLen = 0;
        if (this.transport != null) {
            int count = 0;

            while (count <= 10) {
                readLen = this.transport.readMode(outBuffer, true);
                if (readLen > 0) {
                    break;
                }

                try {
                    Thread.sleep(500L);

                    ++count;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return readLen;
    }

    /**
     * Moves a guarded job forward one phase per call, reconnecting first when the link is down.
     * Before preparation it checks status and runs clearCache, resetSequence and
     * sendPrepareCommand, skipping steps whose flags show success, and returns true without
     * sending data. After preparation, incomplete data is resent from pendingIndex; once all data
     * is in, it sends the finish command and polls until printing stops, so repeated calls after
     * sendData resume where the last failure left off.
     */
    public synchronized boolean sendWithGuard() {
        boolean result = false;

        if (!guardEnabled) {
            PrinterErrors.setErrorMessage("未开启防丢单功能，无法使用");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_FFFE);
            return result;
        }

        // 检查连接状态
        if (this.transport instanceof BluetoothTransport) {
            // 蓝牙连接
            if (!this.isTransportConnected()) {
                if (!this.openSocket()) {
                    PrinterErrors.setErrorMessage("打印机连接失败");
                    return false;
                }
            }
        } else {
            if (!this.isTransportConnected()) {
                if (!this.openSocket()) {
                    PrinterErrors.setErrorMessage("打印机连接失败");
                    return false;
                }
            }
        }

        if (!this.preSent) {
            // The status check is skipped once prepareSend or an earlier call has passed it.
            if (!this.sending) {
                // 检查是否需要清除缓存
                if (PrinterErrors.getErrorCode() == PrinterErrors.CODE_0705) {
                    // 清除状态
                    if (!this.cacheCleared) {
                        // When the last recorded error is CODE_0705, the unfinished-job status,
                        // the cache command and the finish command are sent first and a 1 s pause
                        // follows before status is read again.
                        this.cacheCleared = this.clearCache();
                        if (!this.cacheCleared) {
                            return false;
                        }
                    }

                    this.sendStarted = this.sendFinishCommand();
                    if (!this.sendStarted) {
                        return false;
                    }

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 打印机状态检查
                byte[] statusResp = this.requestStatusData();
                // A failed status request is reported as CODE_7041, replacing the code
                // requestStatusData set.
                if (statusResp == null) {
                    PrinterErrors.setErrorCode(PrinterErrors.CODE_7041);
                    this.sending = false;
                    return false;
                } else {
                    PrinterStatusInfo statusInfo = PrinterPackets.parseStatusByte(statusResp[0]);
                    if (statusInfo.isCoverOpen) {
                        PrinterErrors.setErrorMessage("上盖打开");
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_6003);
                        this.sending = false;
                        return false;
                    }

                    if (statusInfo.isPaperDeplenish) {
                        PrinterErrors.setErrorMessage("纸尽");
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_6004);
                        this.sending = false;
                        return false;
                    }

                    if (statusInfo.isKnifeError) {
                        PrinterErrors.setErrorMessage("切刀故障");
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_6005);
                        return false;
                    } else if (statusInfo.isPrinting) {
                        PrinterErrors.setErrorMessage("有未完成的打印任务");
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_0705);
                        this.sending = false;
                        return false;
                    } else {
                        this.sending = true;
                    }
                }
            }

            // 发送预处理命令
            if (!this.cacheCleared) {
                // Each preparation step runs only while its flag is still false, so a call after a
                // partial failure picks up at the step that failed. CODE_0703 and CODE_4071
                // replace whatever code the step itself set.
                this.cacheCleared = this.clearCache();
                if (!this.cacheCleared) {
                    PrinterErrors.setErrorCode(PrinterErrors.CODE_0703);
                    return false;
                }
            }

            if (!this.sequenceReset) {
                this.sequenceReset = this.resetSequence();
                if (!this.sequenceReset) {
                    PrinterErrors.setErrorCode(PrinterErrors.CODE_4071);
                    return false;
                }
            }

            if (!this.commandSent) {
                this.commandSent = this.sendPrepareCommand();
                if (!this.commandSent) {
                    return false;
                }
            }

            // Preparation alone makes this call return true; data goes out through sendData, and
            // later calls only resend or finish.
            this.preSent = true;
            result = this.preSent;
            return result;
        } else {
            // Data phase: with no pending list there is nothing to resend, and the call fails.
            if (!this.allSent) {
                if (pendingPackets != null) {
                    // Resends from the first unaccepted packet with the usual per-packet retries.
                    int sentLen = this.sendPackets(pendingPackets, this.pendingIndex);
                    int totalLen = 0;

                    // Sums the lengths of the packets still pending, since sendPackets counts only
                    // payload bytes from pendingIndex on. Example: pending chunks of 100 and 40
                    // from index 0 need a return of 140.
                    int i = this.pendingIndex;
                    while (i < pendingPackets.size()) {
                        totalLen += ((byte[]) pendingPackets.get(i)).length;
                        ++i;
                    }

                    if (sentLen == totalLen) {
                        this.allSent = true;
                        result = true;
                        return result;
                    } else {
                        this.allSent = false;
                        return result;
                    }
                } else {
                    this.allSent = false;
                    return result;
                }
            } else {
                // All data is in; a print already seen as finished returns true at once.
                if (this.printFinished) {
                    return true;
                }

                // packetSeq is set back to savedPacketSeq before the finish command; on failure
                // savedPacketSeq is updated for the next attempt, one lower when the last
                // sendPackets stopped on a printer fault.
                if (!this.sendStarted) {
                    // 发送完成打印命令
                    packetSeq = savedPacketSeq;
                    this.sending = false;
                    this.sendStarted = this.sendFinishCommand();
                    if (!this.sendStarted) {
                        if (this.lastPacketFailed) {
                            savedPacketSeq = packetSeq - 1;
                        } else {
                            savedPacketSeq = packetSeq;
                        }

                        return result;
                    }
                }

                // sending is false after a fresh finish command, so polling runs; once an earlier
                // poll set it true, the call returns true without asking the printer.
                if (!this.sending) {
                    // 轮询打印状态
                    for (int i = 0; i <= 60; ++i) {
                        // Same polling as waitPrintFinish: up to 61 status requests a second
                        // apart, with faults checked while printing continues.
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        byte[] statusResp = this.requestStatusData();
                        if (statusResp == null) {
                            this.sending = false;
                            this.printFinished = false;
                            return result;
                        }

                        PrinterStatusInfo statusInfo = PrinterPackets.parseStatusByte(statusResp[0]);
                        if (!statusInfo.isPrinting) {
                            this.sending = true;
                            this.printFinished = true;
                            if (statusInfo.isHadPrinterError) {
                                PrinterErrors.setErrorMessage("打印途中出现错误");
                                PrinterErrors.setErrorCode(PrinterErrors.CODE_0801);
                                return result;
                            }

                            return true;
                        }

                        if (statusInfo.isPaperDeplenish) {
                            PrinterErrors.setErrorMessage("纸尽");
                            PrinterErrors.setErrorCode(PrinterErrors.CODE_6004);
                            return result;
                        }

                        if (statusInfo.isCoverOpen) {
                            PrinterErrors.setErrorMessage("上盖打开");
                            PrinterErrors.setErrorCode(PrinterErrors.CODE_6003);
                            return result;
                        }

                        if (statusInfo.isKnifeError) {
                            PrinterErrors.setErrorMessage("切刀故障");
                            PrinterErrors.setErrorCode(PrinterErrors.CODE_6005);
                            return result;
                        }

                        if (statusInfo.isOverHeat) {
                            PrinterErrors.setErrorMessage("打印机过热");
                            PrinterErrors.setErrorCode(PrinterErrors.CODE_6006);
                            return result;
                        }
                    }

                    // Still printing after the last poll counts as success.
                    LogUtil.d("finishSendData", "正在打印");
                    return true;
                }

                return true;
            }
        }
    }

    /**
     * Asks for a status reply and returns its content bytes, or null with CODE_0704. The 12-byte
     * frame has second byte 19, a random sequence, length 7 low byte first (3 command bytes plus
     * the 4-byte CRC), the command bytes and the CRC32 of its first 8 bytes. Results 18 to 21 are
     * retried by recursion up to 3 times through retryCount; result 22 is retried without a count.
     */
    public byte[] requestStatusData() {
        if (!this.guardEnabled) {
            PrinterErrors.setErrorMessage("未开启防丢单功能，无法使用");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_FFFE);
            return null;
        }

        Random rand = new Random();
        byte[] result = null;
        savedPacketSeq = packetSeq;
        packetSeq = rand.nextInt(254);
        byte[] cmdData = new byte[]{16, 4, 16};
        byte[] cmd = new byte[12];
        cmd[0] = 26;
        cmd[1] = 19;
        cmd[2] = (byte) packetSeq;
        cmd[3] = (byte) ((cmdData.length + 4) & 255);
        cmd[4] = (byte) ((cmdData.length + 4) >> 8 & 255);

        int idx;
        for (idx = 0; idx < cmdData.length; ++idx) {
            cmd[idx + 5] = cmdData[idx];
        }

        CRC32 crc32 = new CRC32();

        try {
            crc32.update(cmd, 0, cmd.length - 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        long crcValue = crc32.getValue();
        cmd[8] = (byte) (crcValue & 255L);
        cmd[9] = (byte) (crcValue >> 8 & 255L);
        cmd[10] = (byte) (crcValue >> 16 & 255L);
        cmd[11] = (byte) (crcValue >> 24 & 255L);

        int sent = this.transport.write(cmd);
        if (sent != cmd.length) {
            PrinterErrors.setErrorMessage("发送错误");
        } else {
            idx = 0;

            outer:
            while (true) {
                // The outer loop makes a single pass: idx is 1 on the first round and the second
                // round breaks.
                ++idx;
                if (idx > 1) {
                    break;
                }

                List responses = this.receivePackages(false, 1);
                if (responses == null || responses.isEmpty()) {
                    PrinterErrors.setErrorMessage("打印机无响应");
                    continue;
                }

                Iterator iter = responses.iterator();

                while (iter.hasNext()) {
                    ReceivePackageInfo resp = (ReceivePackageInfo) iter.next();
                    // A type 32 reply carries the status content and resets retryCount for the
                    // next request.
                    if (resp.packageType == 32) {
                        this.retryCount = 0;
                        result = resp.contentData;
                    } else if (resp.packageType == 25) {
                        // Each retry restores packetSeq before recursing so the nested call saves
                        // the original value again and picks a new random sequence.
                        if (resp.result == 22) {
                            packetSeq = savedPacketSeq;
                            return this.requestStatusData();
                        }

                        if (resp.result == 18) {
                            if (this.retryCount < 3) {
                                ++this.retryCount;
                                packetSeq = savedPacketSeq;
                                return this.requestStatusData();
                            }

                            PrinterErrors.setErrorMessage("数据包错误");
                            break outer;
                        }

                        if (resp.result == 19) {
                            if (this.retryCount < 3) {
                                ++this.retryCount;
                                packetSeq = savedPacketSeq;
                                return this.requestStatusData();
                            }

                            PrinterErrors.setErrorMessage("数据校验错误");
                            break outer;
                        }

                        if (resp.result == 20) {
                            if (this.retryCount < 3) {
                                ++this.retryCount;
                                packetSeq = savedPacketSeq;
                                return this.requestStatusData();
                            }

                            PrinterErrors.setErrorMessage("接收缓冲区满");
                            break outer;
                        }

                        if (resp.result == 21) {
                            if (this.retryCount < 3) {
                                ++this.retryCount;
                                packetSeq = savedPacketSeq;
                                return this.requestStatusData();
                            }

                            PrinterErrors.setErrorMessage("数据接收超时");
                            break outer;
                        }
                    }
                }
            }
        }

        if (result == null) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_0704);
        }

        // The data sequence is restored whether or not the request worked.
        packetSeq = savedPacketSeq;
        return result;
    }

    /**
     * Sends a fixed 10-byte command in a 19-byte frame (second byte 20, random sequence, length
     * 14, CRC32 of the first 15 bytes) and succeeds on a type 32 reply. Type 25 replies with
     * results 18 to 21 are retried by recursion up to 3 times through retryCount, result 22
     * without a count, and result 17 with a fault flag fails. Failure sets CODE_0702, and
     * packetSeq is restored at the end.
     */
    public boolean clearCache() {
        boolean result = false;

        if (!this.guardEnabled) {
            PrinterErrors.setErrorMessage("未开启防丢单功能，无法使用");
            PrinterErrors.setErrorCode(PrinterErrors.CODE_FFFE);
            return result;
        }

        this.cacheCleared = false;
        Random rand = new Random();
        int newSeq = rand.nextInt(254);
        savedPacketSeq = packetSeq;
        packetSeq = newSeq;
        byte[] payload = new byte[]{16, 20, 8, 1, 3, 20, 1, 6, 2, 8};
        byte[] cmd = new byte[19];
        cmd[0] = 26;
        cmd[1] = 20;
        cmd[2] = (byte) packetSeq;
        cmd[3] = 14;
        cmd[4] = 0;

        int idx;
        for (idx = 0; idx < payload.length; ++idx) {
            cmd[idx + 5] = payload[idx];
        }

        CRC32 crc32 = new CRC32();

        try {
            crc32.update(cmd, 0, cmd.length - 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        long crcValue = crc32.getValue();
        cmd[15] = (byte) (crcValue & 255L);
        cmd[16] = (byte) (crcValue >> 8 & 255L);
        cmd[17] = (byte) (crcValue >> 16 & 255L);
        cmd[18] = (byte) (crcValue >> 24 & 255L);

        // The labeled block lets a spent retry limit or a fault jump straight to the error code
        // and sequence restore below.
        check:
        {
            int sent = this.transport.write(cmd);
            if (sent != cmd.length) {
                PrinterErrors.setErrorMessage("发送错误");
            } else {
                List responses = this.receivePackages(false, 1);
                if (responses != null && !responses.isEmpty()) {
                    boolean cleared = false;
                    Iterator iter = responses.iterator();

                    while (iter.hasNext()) {
                        ReceivePackageInfo resp = (ReceivePackageInfo) iter.next();
                        if (resp.packageType == 32) {
                            LogUtil.d("缓存", "清除缓存成功");
                            this.cacheCleared = true;
                            cleared = true;
                        } else if (resp.packageType == 25) {
                            if (resp.result == 22) {
                                packetSeq = savedPacketSeq;
                                return this.clearCache();
                            }

                            if (resp.result == 18) {
                                if (this.retryCount < 3) {
                                    ++this.retryCount;
                                    LogUtil.d("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + this.retryCount + "次");
                                    packetSeq = savedPacketSeq;
                                    return this.clearCache();
                                }

                                LogUtil.d("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterErrors.setErrorMessage("数据包错误");
                                result = cleared;
                                break check;
                            }

                            if (resp.result == 19) {
                                if (this.retryCount < 3) {
                                    ++this.retryCount;
                                    LogUtil.d("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + this.retryCount + "次");
                                    packetSeq = savedPacketSeq;
                                    return this.clearCache();
                                }

                                LogUtil.d("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterErrors.setErrorMessage("数据校验错误");
                                result = cleared;
                                break check;
                            }

                            if (resp.result == 20) {
                                if (this.retryCount < 3) {
                                    ++this.retryCount;
                                    LogUtil.d("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + this.retryCount + "次");
                                    packetSeq = savedPacketSeq;
                                    return this.clearCache();
                                }

                                LogUtil.d("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterErrors.setErrorMessage("接收缓冲区满");
                                result = cleared;
                                break check;
                            }

                            if (resp.result == 21) {
                                if (this.retryCount < 3) {
                                    ++this.retryCount;
                                    LogUtil.d("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + this.retryCount + "次");
                                    packetSeq = savedPacketSeq;
                                    return this.clearCache();
                                }

                                LogUtil.d("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterErrors.setErrorMessage("数据接收超时");
                                result = cleared;
                                break check;
                            }

                            if (resp.result == 17 && this.handleStatusError(resp)) {
                                break check;
                            }
                        }
                    }

                    // With no fault the result is whether any type 32 reply came in.
                    result = cleared;
                } else {
                    PrinterErrors.setErrorMessage("打印机无响应");
                }
            }
        }

        if (!result) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_0702);
        }

        packetSeq = savedPacketSeq;
        return result;
    }

    /**
     * Sends an unframed challenge of 4 random bytes and checks that the printer echoes the CRC32
     * of those bytes. Returns the first reply byte as the status, or -1: CODE_0501 when the write
     * took at most 1 byte or fewer than 2 bytes came back, CODE_0405 when the second byte is below
     * 4, CODE_0502 when the echo is short or differs. Since the status is a byte, values above 127
     * come back negative.
     */
    public int handshake() {
        byte[] response = new byte[128];
        Random random = new Random();
        byte[] challenge = new byte[4];

        for (int i = 0; i <= 3; ++i) {
            // Each challenge byte is the low 8 bits of a random value from 0 to 254 times the
            // current time in milliseconds.
            challenge[i] = (byte) (Math.abs(random.nextInt(255)) * System.currentTimeMillis() % 256L);
        }
        // The challenge sits between the same 27, 29, 30 prefix and 27, 29, 31 suffix used by the
        // prepare, finish and small-packet commands.
        byte[] command = new byte[]{27, 29, 30, 4, 15, 4, challenge[0], challenge[1], challenge[2], challenge[3], 27, 29, 31};
        CRC32 crc32 = new CRC32();

        try {
            crc32.update(challenge);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        long crcValue = crc32.getValue();
        int length = this.sendRaw(command);
        try {
            // Waits 800 ms before reading; readWithRetry then polls for up to about 5 more
            // seconds.
            Thread.sleep(800L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte status;
        if (length <= 1) {
            PrinterErrors.setErrorCode(PrinterErrors.CODE_0501);
            status = -1;
        } else {
            length = this.readWithRetry(response);
            if (length >= 2) {
                status = response[0];
                if (response[1] >= 4) {
                    if (length >= 6) {
                        // The echo is read low byte first: bytes 0x78, 0x56, 0x34, 0x12 give
                        // 0x12345678, which must equal crcValue.
                        long echoed = (255L & response[2]) + ((255L & response[3]) << 8) + ((255L & response[4]) << 16) + ((255L & response[5]) << 24);
                        if (echoed != crcValue) {
                            status = -1;
                            PrinterErrors.setErrorCode(PrinterErrors.CODE_0502);
                        }
                    } else {
                        status = -1;
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_0502);
                    }
                } else {
                    status = -1;
                    PrinterErrors.setErrorCode(PrinterErrors.CODE_0405);
                }
            } else {
                status = -1;
                PrinterErrors.setErrorCode(PrinterErrors.CODE_0501);
            }
        }

        return status;
    }

    /**
     * Framed form of the challenge check: a 13-byte frame with second byte 22, a random sequence,
     * length 8, the 4 challenge bytes and the CRC32 of its first 9 bytes. The reply must be type
     * 32 with result 17 and content of at least 6 bytes whose second byte is at least 4 and whose
     * bytes 2 to 5, low byte first, equal the frame's own CRC32; then the first content byte is
     * returned, otherwise -1 with CODE_0405, CODE_0502 or CODE_0501.
     */
    public int queryStatusByte() {
        Random random = new Random();
        byte[] challenge = new byte[4];

        for (int i = 0; i <= 3; ++i) {
            challenge[i] = (byte) (Math.abs(random.nextInt(255)) * System.currentTimeMillis() % 256L);
        }


        int newSeq = random.nextInt(254);
        savedPacketSeq = packetSeq;
        packetSeq = newSeq;
        byte[] command = new byte[]{26, 22, (byte) packetSeq, 8, 0, challenge[0], challenge[1], challenge[2], challenge[3], 0, 0, 0, 0};
        CRC32 crc32 = new CRC32();

        try {
            crc32.update(command, 0, command.length - 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        long crcValue = crc32.getValue();
        command[9] = (byte) (255L & crcValue);
        command[10] = (byte) (255L & crcValue >> 8);
        command[11] = (byte) (255L & crcValue >> 16);
        command[12] = (byte) (255L & crcValue >> 24);
        int status;
        if (this.transport == null) {
            status = -1;
        } else {
            int count = this.transport.write(command);
            if (count != command.length) {
                PrinterErrors.setErrorCode(PrinterErrors.CODE_0405);
                status = -1;
            } else {
                int matched = 0;
                boolean gotStatus = false;
                ReceivePackageInfo statusPackage = null;
                count = 0;

                // As in requestStatusData, the loop makes one pass.
                while (true) {
                    ++count;
                    if (count > 1) {
                        break;
                    }

                    List responses = this.receivePackages(false, 1);
                    // receivePackages always returns a list, so iterating is fine even when
                    // nothing arrived; an empty list leaves statusPackage null and gives
                    // CODE_0501.
                    Iterator iter = responses.iterator();

                    while (iter.hasNext()) {
                        ReceivePackageInfo resp = (ReceivePackageInfo) iter.next();
                        if (resp.packageType == 32) {
                            // Result 22 repeats the whole query with a new random sequence and new
                            // challenge bytes.
                            if (resp.result == 22) {
                                packetSeq = savedPacketSeq;
                                return this.queryStatusByte();
                            }

                            if (resp.result == 17) {
                                gotStatus = true;
                                matched = 1;
                                statusPackage = resp;
                            } else {
                                gotStatus = true;
                                matched = 0;
                            }
                        }
                    }

                    if (gotStatus) {
                        break;
                    }
                }

                // The data sequence is restored and, after a reply with result 17, stepped once
                // through incrementSeq.
                packetSeq = savedPacketSeq;
                if (matched != 0) {
                    this.incrementSeq();
                }

                if (statusPackage != null) {
                    if (statusPackage.result == 17) {
                        byte[] content = statusPackage.contentData;
                        if (content == null) {
                            status = -1;
                            PrinterErrors.setErrorCode(PrinterErrors.CODE_0405);
                        } else {
                            count = content.length;
                            // The content length is checked first so indexes 2 to 5 exist before
                            // they are read.
                            if (count >= 6 && content[1] >= 4 && (255L & content[2]) + ((255L & content[3]) << 8) + ((255L & content[4]) << 16) + ((255L & content[5]) << 24) == crcValue) {
                                status = content[0];
                            } else {
                                status = -1;
                                PrinterErrors.setErrorCode(PrinterErrors.CODE_0502);
                            }
                        }
                    } else {
                        status = -1;
                        PrinterErrors.setErrorCode(PrinterErrors.CODE_0405);
                    }
                } else {
                    status = -1;
                    PrinterErrors.setErrorCode(PrinterErrors.CODE_0501);
                }
            }
        }

        return status;

    }

    /**
     * Sends up to 10 bytes unframed, wrapped as 27, 29, 30, 4, 24, 0, the length, the data and 27,
     * 29, 31, so the command is data.length + 10 bytes; 3 data bytes give 13. More than 10 bytes
     * returns 0 without writing, and so does a missing transport.
     */
    public int sendSmallPacket(byte[] data) {
        int sent = 0;

        int length = data.length;
        if (length > 10) {
            return 0;
        } else {
            byte[] command = new byte[length + 10];
            command[0] = 27;
            command[1] = 29;
            command[2] = 30;
            command[3] = 4;
            command[4] = 24;
            command[5] = 0;
            // The length always fits in the low 4 bits, since it is at most 10.
            command[6] = (byte) (length & 15);
            System.arraycopy(data, 0, command, 7, length);
            int pos = length + 7;
            command[pos] = 27;
            ++pos;
            command[pos] = 29;
            ++pos;
            command[pos] = 31;
            if (this.transport != null) {
                sent = this.transport.write(command);
            }

            return sent;
        }
    }

    public byte[] printBitmap(Bitmap bitmap) {
        return null;
    }

    public byte[] printText(String text) {
        return null;
    }

    public void clearCallback() {
        if (this.callback != null) {
            this.callback = null;
        }
    }

    /**
     * Same test as isConnected; a null transport counts as disconnected.
     */
    public boolean isTransportConnected() {
        return this.transport != null ? this.transport.isConnected() : false;
    }

    @Override
    protected void finalize() throws Throwable {

        this.transport = null;
        this.buffer = null;
        super.finalize();
    }

    /**
     * Set when resetSequence succeeds within prepareSend or sendWithGuard; sendWithGuard skips the
     * reset while it is true, and prepareSend clears it at the start of a job.
     */
    private boolean sequenceReset;

    public interface Callback {
        void onResult();
    }
}

/**
 * Armed when receivePackages starts; fires if no byte at all arrives within 7 s, recording
 * CODE_5021 and ending the read loop through the volatile receiving flag.
 */
class NoDataTimeout extends TimerTask {
    final PrinterCommand command;

    NoDataTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------5s循环结束(1)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_5021);
        command.receiving = false;
    }
}

/**
 * Armed for 1 s when a chunk ends on a lone 26 that may start a header; records CODE_0504.
 */
class SplitHeaderTimeout extends TimerTask {
    final PrinterCommand command;

    SplitHeaderTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------1s循环结束(0)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_0504);
        command.receiving = false;
    }
}

/**
 * Armed for 5 s after a first read that held no header pair; records CODE_5022.
 */
class NoHeaderTimeout extends TimerTask {
    final PrinterCommand command;

    NoHeaderTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------5s循环结束(2)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_5022);
        command.receiving = false;
    }
}

/**
 * Armed for 4 s when the bytes after a passed-over frame ran out and the buffer was reset; records
 * CODE_5023.
 */
class NextPacketTimeout extends TimerTask {
    final PrinterCommand command;

    NextPacketTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------2s循环结束(3)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_5023);
        command.receiving = false;
    }
}

/**
 * Armed on timer2 for 1 s while a frame is only partly buffered; records CODE_0504, the same code
 * as SplitHeaderTimeout.
 */
class PartialPacketTimeout extends TimerTask {
    final PrinterCommand command;

    PartialPacketTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------1s循环结束(1)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_0504);
        command.receiving = false;
    }
}

/**
 * Armed on timer1 for 4 s when skipping a frame with a mismatched sequence emptied the buffer;
 * records CODE_0503.
 */
class SkippedPacketTimeout extends TimerTask {
    final PrinterCommand command;

    SkippedPacketTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------2s循环结束(1)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_0503);
        command.receiving = false;
    }
}

/**
 * Armed on timer2 for 4 s when a skipped frame left 1 to 5 bytes; records the same CODE_0503 as
 * SkippedPacketTimeout.
 */
class SkippedRemainderTimeout extends TimerTask {
    final PrinterCommand command;

    SkippedRemainderTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------2s循环结束(1)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_0503);
        command.receiving = false;
    }
}

/**
 * Armed for 2 s each time a 26 is followed by the wrong second byte; records CODE_5031.
 */
class BadHeaderTimeout extends TimerTask {
    final PrinterCommand command;

    BadHeaderTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------2s循环结束(2)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_5031);
        command.receiving = false;
    }
}

/**
 * Armed on timer2 for 1 s when 5 or fewer bytes remain after the inner loop; records CODE_5041.
 */
class ShortHeaderTimeout extends TimerTask {
    final PrinterCommand command;

    ShortHeaderTimeout(PrinterCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        LogUtil.d("receivePackageInfo", "---------------1s循环结束(2)");
        PrinterErrors.setErrorCode(PrinterErrors.CODE_5041);
        command.receiving = false;
    }
}
