/*
 * Stateless static helpers for byte arrays: copying into a destination that grows when too short,
 * splitting into fixed-size chunks, slicing an inclusive range, comparing contents, encoding text
 * as GB2312 and concatenating arrays or a trailing byte.
 */
package com.dorvinix.printerlib.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ByteArrayUtils {

    /**
     * Bad input returns dest unchanged. That covers null arrays, a negative or out-of-range
     * position, a length of 0 or less, and a source range past the end of src. Otherwise it
     * returns either dest filled in place or a new array, so callers must use the return value.
     */
    public static byte[] arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length){

        if((src==null) || (dest==null) || (srcPos<0) || (srcPos>=src.length)
                || (destPos<0)  || (destPos>dest.length) || (length<=0)
                || (srcPos+length>src.length)){
            return dest;
        }
        // The test is against dest.length-1, so a copy that ends exactly at dest's end also builds
        // a new array. For example, dest length 10, destPos 5 and length 5 give 10 > 9, so a new
        // 10-byte array holds dest's first 5 bytes followed by the copied ones.
        if(destPos+length>(dest.length-1)){
            byte[] destNew = new byte[destPos+length];  //如果目标数组长度不足，则产生新数组
            for(int i=0,k =srcPos;i<destNew.length;i++){
                if(i<destPos){
                    destNew[i] = dest[i];
                }
                else if(k-srcPos<length){
                    destNew[i] = src[k];
                    k++;
                }
            }

            return destNew;
        }else{
            for(int i = destPos ; i<destPos+length ; i++){
                dest[i] = src[srcPos];
                srcPos++;
            }
            return dest;
        }
    }

       /**
        * Splits b into chunks of fenLength bytes, with a shorter final chunk for any remainder: 10
        * bytes with fenLength 4 give chunks of 4, 4 and 2. fenLength must be positive because it
        * is the divisor. When b is shorter than fenLength, the list holds b itself rather than a
        * copy.
        */
       public static  List fen(byte[] b,int fenLength){
          List arr=new ArrayList();
          int count=b.length/fenLength;   //count 为数组的分割后得到的个数
          int yu=b.length%fenLength;      //yu 为不够普通分割分得的最后不够一整个数组时剩下的数据个数
          if(b.length>=fenLength) {
              for (int i = 0; i < count; i++) {
                  byte[] b2 = new byte[fenLength];
                  for (int j = 0; j < fenLength; j++) {
                      b2[j] = b[i * fenLength + j];
                  }
                  arr.add(b2);
              }
              if(yu!=0) {
                  byte[] b2 = new byte[yu];  //  定义长度为yu的数组，让后将其与返回值进行拷贝，旨在防止丢失
                  for (int j = 0; j < yu; j++) {
                      b2[j] = b[count * fenLength + j];
                  }
                  arr.add(b2);
              }
              return arr;
          }else arr.add(b);
          return arr;
       }

    /**
     * endIndex is inclusive, so indices 2 to 4 give a 3-byte array. A negative beginIndex, or an
     * endIndex below beginIndex, returns null.
     */
    public static byte[] getByteArray(byte[] bytes, int beginIndex, int endIndex){
        byte[] bRetBytes = null;
        if (beginIndex < 0 || endIndex < beginIndex) {
            return bRetBytes;
        }
        bRetBytes = new byte[endIndex - beginIndex + 1];
        for (int i = beginIndex; i <= endIndex; i++) {
            bRetBytes[i-beginIndex] = bytes[i];
        }
        return bRetBytes;
    }
    
    /**
     * A null on either side, or differing lengths, counts as not equal. Two nulls are also
     * unequal.
     */
    public static boolean isSame(byte[] bytes1, byte[] bytes2){
        boolean bRet = false;
        if (bytes1 == null || bytes2 == null || bytes1.length != bytes2.length) {
            return bRet;
        }
        for (int i = 0; i < bytes1.length; i++) {
            if (bytes1[i] != bytes2[i]) {
                return bRet;
            }
        }
        return true;
    }
    
    /**
     * Returns null if the platform lacks GB2312; the exception is only printed.
     */
    public static byte[] stringToByte(String value){
        byte[] bRetByte = null;
        try {
            bRetByte = value.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bRetByte;
    }
    
    /**
     * Appends one byte by copying src1 into an array one element longer. A null src1 yields an
     * array holding just that byte.
     */
    public static byte[] twoToOne(byte[] src1, byte src2){
        byte[] bRet;
        if (src1 != null) {
            bRet = new byte[src1.length + 1];
            for (int i = 0; i < bRet.length - 1; i++) {
                bRet[i] = src1[i];
            }
            bRet[bRet.length-1] = src2;
        }else {
            bRet = new byte[1];
            bRet[0] = src2;
        }
        return bRet;
    }
    
    /**
     * If one side is null, the other array is returned as it is, not copied. Both null gives null.
     * Otherwise src1's bytes come first, then src2's.
     */
    public static byte[] twoToOne(byte[] src1, byte[] src2){
        byte[] bRet = null;
        if (src1 == null || src2 == null) {
            if (src1 == null && src2 != null) {
                return src2;
            }else if (src1 != null && src2 == null) {
                return src1;
            }else {
				return null;
			}
        }
        bRet = new byte[src1.length + src2.length];
        for (int i = 0; i < bRet.length; i++) {
            if (i < src1.length) {
                bRet[i] = src1[i];
            }else {
				bRet[i] = src2[i - src1.length];
			}
        }
        return bRet;
    }

}
