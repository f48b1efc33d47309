package app;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the byte pieces of an ILBM picture file. Multi-byte values are written big-endian and
 * chunks are kept at even length.
 */
public class IffWriter {
	/**
	 * Generates an IFF chunk: an 8-byte header followed by the chunk data.
	 * @param tag 4 ASCII characters
	 * @param length As little as 1 byte and as much as 4 bytes long
	 * @param data The chunk data that follows the header. One pad byte is appended if needed to ensure the chunk has even length.
	 * @return An array containing the 8 byte chunk header followed by the data.
	 */
public byte[] buildChunk(String tag, long length, Byte[] data) throws UnsupportedEncodingException {
	byte tempArr[] = tag.getBytes("US-ASCII"); //Use this to turn the chunk name/FORM type into bytes.
	byte tagArr[] = new byte[4]; //The proper array for the chunk name/FORM type.
	// 0 gives an empty array, so lengthArr stays all zero. A value needing more than 4 bytes does
	// not fit the 4-byte field.
	byte lengthCalc[] = toBigEndianBytes(length);
	byte lengthArr[] = new byte[4]; //the proper array for the chunk length.
	
	//Right-align lengthCalc inside the 4 byte lengthArr
	for(int i=0;i<lengthCalc.length;i++) lengthArr[4-i-1]=lengthCalc[lengthCalc.length-i-1];
	
	//Write the tag and the length into the header.
	byte tempData[] = new byte[8+data.length+(data.length%2)];
	for(int i=0;i<4;i++){
		tempData[i]=tempArr[i];
		tempData[i+4]=lengthArr[i];
	} 
	for(int i=0;i<data.length;i++) tempData[i+8]=data[i]; //Write rest of data into the returned array.
	return tempData;
  }

/**
 * Output is "ILBM" followed by form, bmhd, cmap and body in that order. Each offset is the sum of
 * the lengths before it.
 */
public Byte[] buildIlbmForm(byte[] form, byte[] bmhd, byte[] cmap, byte[] body) throws UnsupportedEncodingException{
	//Add all input byte arrays into one array preceded by the ILBM type.
	byte header[] = "ILBM".getBytes("US-ASCII");
	Byte[] returnValue = new Byte[4+form.length+bmhd.length+cmap.length+body.length];
	for(int j=0;j<header.length;j++){ returnValue[j]=header[j]; } 
	for(int j=0;j<form.length;j++){ returnValue[j+4]=form[j]; }
	for(int j=0;j<bmhd.length;j++){ returnValue[j+4+form.length]=bmhd[j];}
	for(int j=0;j<cmap.length;j++){ returnValue[j+4+form.length+bmhd.length]=cmap[j]; }
	for(int j=0;j<body.length;j++){ returnValue[j+4+form.length+bmhd.length+cmap.length]=body[j]; }
	return returnValue;
}

/**
 * Same as the four-part version, with camg placed between cmap and body.
 */
public Byte[] buildIlbmForm(byte[] form, byte[] bmhd, byte[] cmap, byte[] camg, byte[] body) throws UnsupportedEncodingException{
	//Add all input byte arrays into one array preceded by the ILBM type.
	byte header[] = "ILBM".getBytes("US-ASCII");
	Byte[] returnValue = new Byte[4+form.length+bmhd.length+cmap.length+camg.length+body.length];
	for(int j=0;j<header.length;j++){ returnValue[j]=header[j]; } 
	for(int j=0;j<form.length;j++){ returnValue[j+4]=form[j]; }
	for(int j=0;j<bmhd.length;j++){ returnValue[j+4+form.length]=bmhd[j];}
	for(int j=0;j<cmap.length;j++){ returnValue[j+4+form.length+bmhd.length]=cmap[j]; }
	for(int j=0;j<camg.length;j++){ returnValue[j+4+form.length+bmhd.length+cmap.length]=camg[j]; }
	for(int j=0;j<body.length;j++){ returnValue[j+4+form.length+bmhd.length+cmap.length+camg.length]=body[j]; }
	return returnValue;
}

/**
 * Output is arr1, arr2, arr3 back to back. Empty inputs add nothing.
 */
public Byte[] joinArrays(byte[] arr1, byte[] arr2, byte[] arr3){
	Byte[] joinedArrays = new Byte[arr1.length+arr2.length+arr3.length];
	for(int i=0;i<arr1.length;i++) joinedArrays[i]=arr1[i];
	for(int i=0;i<arr2.length;i++) joinedArrays[i+arr1.length]=arr2[i];
	for(int i=0;i<arr3.length;i++) joinedArrays[i+arr1.length+arr2.length]=arr3[i];
	return joinedArrays;
}

/**
 * Concatenates two byte arrays.
 * @param arr1
 * @param arr2
 * @return arr1 followed by arr2
 */
public byte[] concat(byte[] arr1, byte[] arr2){
	byte concatArr[] = new byte[arr1.length+arr2.length];
	for(int i=0;i<arr1.length;i++) concatArr[i]=arr1[i];
	for(int i=0;i<arr2.length;i++) concatArr[i+arr1.length]=arr2[i];
	return concatArr;
}

/**
 * Converts chunky pixels into bitplane bytes.
 * @param chunkyPixels pixel values, indexed [row][column]
 * @param depth bit depth of chunkyPixels
 * @param doLowercaseIlbm true to compress each plane row with RLE, false to store it raw.
 * @return planes encoded into a Byte array.
 */
public Byte[] encodePlanes(int chunkyPixels[][], int depth, Boolean doLowercaseIlbm){
	int height = chunkyPixels.length; //ie. Picture height
	int width = chunkyPixels[0].length; //ie. Picture width
	// Example: height 24 gives 3+1=4 collector rows, and height 16 gives 2+0=2.
	int paddedHeight = height/8 + height/8%2; //height/8 and then pad to even height.
	int byteCollector[][] = new int[paddedHeight][width*depth];
	for(int n=0;n<(width*depth);n++){
		//for column n in the picture
		int whichColumn = n/depth;
		int whichBitplane = n%depth;
		// Example: bitplane 2 gives mask 4. The cast is safe for up to 8 planes.
		byte theBitplaneMask = (byte) Math.pow(2,whichBitplane);
		//use bitmask to find this value for each of the width*depth bytes, every 8th byte
		for(int i=0;i<height;i+=8){
			//(i/8) gives us the actual index of the byte collector array, so the bits of 8 rows are packed into one byte right away.
			//Row i lands in the highest bit and row (i+7) in the lowest bit.
			//bitmask the whole thing to isolate our single bit, then shift it into place.
			byteCollector[i/8][n]=((byte) ((chunkyPixels[i+7][whichColumn]&theBitplaneMask)>>>whichBitplane | (chunkyPixels[i+6][whichColumn]&theBitplaneMask)>>>whichBitplane <<1 | (chunkyPixels[i+5][whichColumn]&theBitplaneMask)>>>whichBitplane <<2 | (chunkyPixels[i+4][whichColumn]&theBitplaneMask)>>>whichBitplane <<3 | 
			(chunkyPixels[i+3][whichColumn]&theBitplaneMask)>>>whichBitplane <<4 | (chunkyPixels[i+2][whichColumn]&theBitplaneMask)>>>whichBitplane <<5 | (chunkyPixels[i+1][whichColumn]&theBitplaneMask)>>>whichBitplane <<6 | (chunkyPixels[i][whichColumn]&theBitplaneMask)>>>whichBitplane <<7 ));
			//zeroes take the same space as whatever is in that position. That way, because we're using an OR operation, we are NOT changing the 1's we've found at that position!
		}
	}
	
	// Raw output is laid out column-major: for each column/plane index i, all paddedHeight bytes
	// in sequence.
	Byte[] returnArr = new Byte[width*paddedHeight*depth];
	List tempList = new ArrayList();
	if(!doLowercaseIlbm){
		for(int i=0;i<width*depth;i++){
			for(int j=0;j<paddedHeight;j++){

				//Put the collected bytes of each column/plane into the returnArr as a sequence.
				returnArr[i*paddedHeight+j]=(byte) byteCollector[j][i];
			}
		}
	} else {
		byte[] tempUnpackArr = new byte[paddedHeight];
		byte[] tempPackArr = new byte[2*paddedHeight]; 
		for(int i=0;i<width*depth;i++){
			for(int j=0;j<paddedHeight;j++) tempUnpackArr[j]=(byte) byteCollector[j][i];
			// In the worst case RLE can exceed the input, so tempPackArr is twice as big.
			int rleRealLength = compressRle(tempUnpackArr,paddedHeight,tempPackArr);
			
			//Check whether to pack or not to pack
			if((rleRealLength-paddedHeight)>=2 && paddedHeight<=128){
				tempList.add((byte)(paddedHeight-1));
				for(int k=0;k<paddedHeight;k++) tempList.add((byte)(tempUnpackArr[k]));
			} else {
				for(int k=0;k<rleRealLength;k++) tempList.add((byte)(tempPackArr[k]));
			}
		}
		// The packed body must have even length. A zero byte is added only when the total is odd.
		if(tempList.size()%2==1) tempList.add((byte)(0)); //even pad
		//Convert the list of bytes to array.
		returnArr = (Byte[]) tempList.toArray(new Byte[tempList.size()]);
	}

	return returnArr;
}

/**
 * Writes the given bytes to a file.
 * @param binaryData
 * @param fName
 */
public void writeFile(byte binaryData[], String fName)
{
  System.out.println("Writing iff: "+fName);
  OutputStream out = null;
  try
  { try
    { out = new BufferedOutputStream( new FileOutputStream(fName) );
      out.write(binaryData);
    }
    finally{ if (out != null) out.close(); }
  }
  catch(FileNotFoundException e){
	  System.out.println("File not found.");
  }
  catch (IOException ex){ System.out.println(ex); }
}

/**
 * Returns the minimal big-endian bytes of in, so 0 gives an empty array. Example: 0x1234 gives
 * {0x12,0x34}.
 */
public byte[] toBigEndianBytes(long in) {
    ArrayList<Byte> out = new ArrayList<Byte>();
    long intValue = in;
    while (intValue != 0) {
        // Each byte is collected least significant first and reversed below.
        long whichByte = intValue % 256;
        out.add((byte) whichByte);
        intValue >>= 8;
    }
    byte b[] = new byte[out.size()];
    for(int i=out.size()-1,j=0;i>=0;i--,j++) b[j]= out.get(i);
    return b;
}

//RLE compression method in case of the need of RLE.
public int compressRle(byte[] pack, int arrayLen, byte[] unpack){
	int incr = 0; //index of pack[].
	int outIncr = 0; //index of unpack[].
	while(incr<arrayLen){
		//search for repetitive sequence (ie. at least 3 equal bytes)
		int i;
		if(incr<arrayLen-2 && pack[incr]==pack[incr+1] && pack[incr]==pack[incr+2]){
			
			// i counts how many positions still start three equal bytes. The run covers i+2 bytes.
			// The cap of 126 limits the control byte to -127.
			for(i=0;i+incr<arrayLen-2 && (pack[incr+i]==pack[incr+i+1] && pack[incr+i]==pack[incr+i+2]) && i<126;i++);
			// Example: five equal bytes give i=3, encoded as -4 and then the byte, which expands
			// to 4 bytes. incr then advances by 5.
			unpack[outIncr] = (byte) -(i+1); //counting -1 to -127
			outIncr++;
			unpack[outIncr] = pack[incr+i];
			outIncr++;
			incr=incr+i+2; //skip past the repeated bytes.
		} else { //no repetitive sequence found
			
			// The literal run stops before a position that starts three equal bytes, or at 128
			// bytes.
			for(i=0; i+incr<arrayLen-2 && ((pack[incr+i]!=pack[i+incr+1] || pack[incr+i]!=pack[i+incr+2]) && i<128);i++);
			// The last one or two bytes can't start a run of three, so they are added to the
			// literal run when room remains.
			if(incr+i==arrayLen-2 && i<128) i++; //take in the trailing bytes that can't start a run
			if(incr+i==arrayLen-1 && i<128) i++;
			unpack[outIncr]=(byte) (i-1); //counting 0 to 127
			outIncr++;
			for(int j=0;j<i;j++){ //i is the band length. 
				unpack[outIncr]=pack[incr+j];
				outIncr++;
			}
			incr+=i;
		}
	}
	return outIncr;
}

}
