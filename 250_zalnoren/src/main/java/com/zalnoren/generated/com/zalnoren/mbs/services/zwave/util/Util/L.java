/*
 * Assigns a distinct int from 0 to 34 to each of 35 public constants, in declaration order. The
 * class has no methods or state, so the values only act as fixed numbers for whatever code reads
 * them.
 */
package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.util.Util;

public class L{public static final int Util=0,addElements=1,arrayContains=2,arrayEquals=3,bitSetToByteArray=4,bitSetToSetBitPositionsArray=5,byteArrayToBitSet=6,checksum=7,contains=8,crc16ccitt=9,dump=10,from5DigitIntArr=11,getHexChar=12,getSHA1=13,getValue=14,hexStringToByteArray=15,intArrayToList=16,intArrayToListOfIntegers=17,intArrayToSetOfIntegers=18,intValueOf=19,intValueOfConfigProp=20,parseBitmask=21,parseBitmaskSingle=22,parseNodeClassInformation=23,parseNodeControlledClassInformation=24,printBits=25,readInt=26,removeElements=27,to4HexString=28,to5DigitIntArr=29,toDescriptiveString=30,toFixedLenHEXString=31,toHexString=32,toIntArr=33,waitFor=34;}
