/*
 * Turns a stream of GIF LZW codes, pulled from a BitReader, into a fixed-size array of colour
 * indexes. decode widens the code size as the code table fills, restarts the table on the clear
 * code, and stops at the end code, at end of data or when the buffer is full. Codes below the
 * clear code stand for single indexes; codes above the end code map to sequences kept in
 * codeTable. getPixels returns the buffer after decode.
 */
package gif;

import java.io.IOException;

/**
 * GIF图像数据的LZW解码器，输出每个像素的颜色索引。
 */
public class LzwDecoder {
	/**
	 * 颜色索引缓冲区，像素数等于创建时给定的像素个数
	 */
	private int[] pixels;

	/**
	 * 编码表：每个编码对应其解码后的颜色索引序列
	 */
	private int[][] codeTable;
	
	private int minCodeSize;
	private int outIndex = 0;
	
	public LzwDecoder(int minCodeSize, int pixelCount){
		this.minCodeSize = minCodeSize;
		pixels = new int[pixelCount];
		// LZW codes are at most 12 bits, so 4096 slots cover every code.
		codeTable = new int[4096][]; //4096个int弹性数组
	}
	
	/**
	 * 写一个颜色索引到缓冲区中，且移动outIndex到下次写的位置
	 * @param pixelValue
	 */
	private void writePixel(int pixelValue) {
		// No bounds check here; decode only reaches this call after confirming outIndex is below
		// pixels.length.
		pixels[outIndex++] = pixelValue;
	}
	
	/**
	 * 写一串颜色索引到缓冲区中
	 * @param codeSequence
	 */
	private void writeSequence(int[] codeSequence) {
		// Sequences longer than the space left are cut off, so output never runs past the buffer.
		int count = Math.min(codeSequence.length, pixels.length - outIndex);
		for (int i = 0; i < count; i++){
			pixels[outIndex + i] = codeSequence[i];
		}
		outIndex += count;
	}
	
	//向编码表添加availCode：上一个编码的序列加上新序列的首个颜色索引
	private void addCode(int availCode, int clearCode, int prevCode, int chosenCode){
		if (availCode >= 4096) //编码表已满，不再添加
			return;
		int codeValue = 0;
		//先求新序列的首个颜色索引
		if (chosenCode < availCode) {//编码已在表中
			if (chosenCode < clearCode) //单个颜色索引
				codeValue = chosenCode;
			else
				codeValue = codeTable[chosenCode][0];
		}
		else {//编码尚未在表中，首个颜色索引同上一个编码
			if (prevCode < clearCode)
				codeValue = prevCode;
			else
				codeValue = codeTable[prevCode][0];
		}
		
		// Example with clearCode 4: prevCode 3 followed by an undefined code 6 gives codeValue 3
		// and a new entry {3, 3}.
		if (prevCode < clearCode) {	 //上一个编码为单个颜色索引
			codeTable[availCode] = new int[] { prevCode, codeValue }; 					
		} 
		else { //上一个编码为表中的序列
			int[] p = codeTable[prevCode];				
			codeTable[availCode] = new int[p.length + 1];
			for (int i=0; i < p.length; i++) {
				codeTable[availCode][i] = p[i]; //拷贝上一个编码的序列
			}
			codeTable[availCode][p.length] = codeValue; 
		}
	}
	
	/**
	 * @param readBlock
	 * @return 是否读到了结束码
	 * @throws IOException 
	 */
	public boolean decode(BitReader readBlock) throws IOException {
		int codeSize = minCodeSize;
		int prevCode, availCode, chosenCode;
		int clearCode, endCode, readStartCodeSize;
		int readMask;
		
		// Example with minCodeSize 2: clearCode 4, endCode 5, first reads are 3 bits wide with
		// mask 7; a minimum size of 1 also starts at 3 bits.
		if(1==codeSize){
			readStartCodeSize = 3;
		}
		else{
			readStartCodeSize = codeSize+1;
		}
		
		clearCode = 1 << codeSize;
		endCode = clearCode+1;
		readMask = (1 << readStartCodeSize) - 1;
		
		prevCode = 0;
		// -1 marks that the next code is the first after the start or a clear code and is written
		// as a single index.
		availCode = -1;
		
		boolean readPixelTerminator = false;//标记是否读到结束码
		
		boolean bInitializeCode = false;//标记是否重置编码表
		
		int current = 0;
		
		L0:while (true) {	
			if (bInitializeCode) {
		    	readStartCodeSize = codeSize; //最小代码长度
		    	if(1==readStartCodeSize)
		    		readStartCodeSize = 3;
		    	else
		    		readStartCodeSize++;
		    	readMask = (1 << readStartCodeSize) - 1;
		    	availCode = -1;
		    	bInitializeCode = false;
		    }
			else{
			   //编码表已用满当前位宽时，位宽加1
			   if (availCode == readMask+1 && availCode < 4096) {
			      readStartCodeSize++;
		    	  readMask = (1 << readStartCodeSize) - 1;
			   }
			}
			
			current = readBlock.readBits(readStartCodeSize);
			
			//数据已读完
			if(-1==current)
				break L0;
			
			if(endCode==current) { //结束码
				readPixelTerminator = true;
				break L0;
			}
			
			if (clearCode==current) { //清除码
				bInitializeCode = true;//重置编码表
				continue L0;
			}
			
			//缓冲区已满
			if (pixels.length <= outIndex) {
				// Stops without reading the rest, so the caller sees false even though more codes
				// may remain.
				return false;
			}

			if (availCode<0) { /* 清除码后的第一个编码为单个颜色索引 */
				writePixel(current);
				availCode = endCode; /* Prepare to discover the first LZW code */
			}
			else if (current > endCode) { /* It's a pixel sequence */
				addCode(availCode,clearCode,prevCode,current);
				// After addCode the entry at availCode exists, so an undefined code reads the
				// sequence just built.
				chosenCode = (current < availCode) ? current : availCode;
				writeSequence(codeTable[chosenCode]);
			}
			else { /* It's a single pixel, already in the table */
				writePixel(current);
				addCode(availCode,clearCode,prevCode,current);
			}
		
			/* Evolve the growing table */			
			availCode++;
			prevCode = current;
		}
		
		// True only when the end code was read; running out of data gives false.
		return readPixelTerminator;
	}
	
	public int[] getPixels(){
		// Positions never written stay 0.
		return pixels;
	}
}
