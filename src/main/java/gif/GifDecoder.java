package gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
* GIF文件格式：
* <p>
* Header块
* Logical Screen Descriptor块
* Global Color Table块
* Extensions块
* Graphic Control Extension 块
* 通用 Extension块
* Plain Text Extension 块
* Application Extensionblock块
* Comment Extension块
* 6.  Image块
* Image Descriptor块
* Local Color Table块
* Image Data块
* Trailer块（文件末尾符）
*/
public class GifDecoder {
	
	/**
	 * Bit-衍生位操作格式
	 * <p>
	 * 每个元素定义如下：
	 * <pre>
	 *  [0] 数据存放下标（values或strings），来存放读取后的数据
	 *  [1] 数据解析模式：-1=跳过; 1=从字节中取位（连续的1类型共用同一字节）; 2=小端整数; 3=字符串
	 *  [2] 类型-1/2/3时为字节数或字符串长度；类型1时为右移位数
	 *  [3] 类型1时的位长度
	 * </pre>
	 * 默认Logical Screen Descriptor格式
	 * 由7个Byte组成：6个描述逻辑屏幕的Byte,和1个Packed字段
	 */
	private static final int[][] LOGICAL_SCREEN_FORMAT = { 
			{0, 2, 2}, //0:screenWidth(逻辑屏幕宽度)，以像素为单位
			{1, 2, 2}, //1:screenHeight(逻辑屏幕高度)，以像素为单位
			{2, 1, 7, 1}, //2:globalCTFLag(标记是否存在全局颜色表)
			{3, 1, 4, 3}, //3:colorResolution(颜色分辨率，3个bits)
			{5, 1, 3, 1},  //5:SortFlag(全局颜色表是否已排序)
			{4, 1, 0, 3},  //4:sizeOfGlobalCT(全局颜色表大小,长度为2的n+1次方)
			{6, 2, 1},  //6:bgColorIndex(背景色在全局颜色表中的索引)
			{7, 2, 1}   //7:pixelAspectRatio(像素纵横比)
			};
	/**
	 * Image Descriptor格式
	 * <p>
	 * 此9字节具体意义可参考其介绍文档。
	 */
	private static final int[][] IMAGE_DESCRIPTOR_FORMAT = {
			{21, 2, 2}, //21:imageLeftPosition(图片起点,相对于逻辑屏幕的X坐标)
			{22, 2, 2}, //22:imageTopPosition(图片起点,相对于逻辑屏幕的Y坐标)
			{23, 2, 2}, //23:imageWidth(图片宽度，以像素为单位)
			{24, 2, 2}, //24:imageHeeight(图片高度，以像素为单位)
			{25, 1, 7, 1}, //25:localCTFlag(标记是否存在局部颜色表)
			{26, 1, 6, 1}, //26:interlaceFlag(是否交织编码)
            {27, 1, 5, 1}, //27:SortFlag(局部颜色表是否已排序)
			{28, 1, 0, 3}, //28:sizeOfLocalCT(颜色表大小,长度为2的n+1次方)
	};
	
	/**
	 * Graphic Control Extension格式
	 * <p>
	 * 每个元素定义如下：
	 * <pre>
	 *  [0] 数据存放下标（values或strings），来存放读取后的数据
	 *  [1] 数据解析模式：-1=跳过; 1=从字节中取位（连续的1类型共用同一字节）; 2=小端整数; 3=字符串
	 *  [2] 类型-1/2/3时为字节数或字符串长度；类型1时为右移位数
	 *  [3] 类型1时的位长度
	 * </pre>
	 * 默认Gracphic-Control属性
	 * 跳过block size后，依次为1个packed Byte，2个byte的延时，1个透明色索引
	 */
	private static final int[][] GRAPHIC_CONTROL_FORMAT = {
		    {-1, -1, 1}, //跳过1字节：block size
			{8, 1, 2, 3},  //8:disposalMethod(处理方法)
			{9, 1, 1, 1},  //9:userInputFlag(是否按照用户输入来进入下一帧)
			{10, 1, 0, 1}, //10:transparentColorFlag(标记是否具有透明颜色)
			{11, 2, 2},    //11:delayTime(帧延时，单位为1/100秒)
			{12, 2, 1},    //12:transparentColorIndex(透明色在颜色表中的索引值)
			};
	
	/**
	 * Comment Extension格式
	 * <p>
	 * 每个元素定义如下：
	 * <pre>
	 *  [0] 数据存放下标（values或strings），来存放读取后的数据
	 *  [1] 数据解析模式：-1=跳过; 1=从字节中取位（连续的1类型共用同一字节）; 2=小端整数; 3=字符串
	 *  [2] 类型-1/2/3时为字节数或字符串长度；类型1时为右移位数
	 *  [3] 类型1时的位长度
	 * </pre>
	 * 无意义，暂不处理。
	 */
	private static final int[][] COMMENT_FORMAT = {};
	
	/**
	 * Plain Text Extension格式
	 * <p>
	 * 每个元素定义如下：
	 * <pre>
	 *  [0] 数据存放下标（values或strings），来存放读取后的数据
	 *  [1] 数据解析模式：-1=跳过; 1=从字节中取位（连续的1类型共用同一字节）; 2=小端整数; 3=字符串
	 *  [2] 类型-1/2/3时为字节数或字符串长度；类型1时为右移位数
	 *  [3] 类型1时的位长度
	 * </pre>
	 * 默认Plain Text属性。
	 * 读取后暂不处理。
	 */
	private static final int[][] PLAIN_TEXT_FORMAT = {
			{-1, -1, 1}, //跳过1字节：block size
			{13, 2, 2}, //13:textGridLeft(相对于逻辑屏幕的左侧位置)
			{14, 2, 2}, //14:textGridTop(相对于逻辑屏幕的顶部位置)
			{15, 2, 2}, //15:textGridWidth(网格宽度)
			{16, 2, 2}, //16:textGridHeight(网格高度)
			{17, 2, 1}, //17:cellWidth(单元格宽度)
			{18, 2, 1}, //18:cellHeight(单元格高度)
			{19, 2, 1}, //19:textForegroundColorIndex(文本前景色的Global Color Table索引)
			{20, 2, 1} //20:textBackgroundColorIndex(文本背景色的Global Color Table索引)
	};

	/**
	 * Application Extension格式
	 * <p>
	 * 每个元素定义如下：
	 * <pre>
	 *  [0] 数据存放下标（values或strings），来存放读取后的数据
	 *  [1] 数据解析模式：-1=跳过; 1=从字节中取位（连续的1类型共用同一字节）; 2=小端整数; 3=字符串
	 *  [2] 类型-1/2/3时为字节数或字符串长度；类型1时为右移位数
	 *  [3] 类型1时的位长度
	 * </pre>
	 * 默认Application属性。
	 * 跳过block size后，依次为Application标识(appIndentifier: 8bytes + appAuthCode: 3bytes)。
	 * 暂不处理。
	 */
	private static final int[][] APPLICATION_FORMAT = {
			{-1, -1, 1}, //跳过1字节：block size
			{0, 3, 8}, //0:applicationIndentifier
			{1, 3, 3}  //1:applicationAuthenticationCode
	};
	
	//values数组的下标，同各格式表中的[0]项
	private static final int screenWidth = 0;
	private static final int screenHeight = 1;
	private static final int globalCTFLag = 2;
	private static final int sizeOfGlobalCT = 4;
	private static final int bgColorIndex = 6;
	private static final int disposalMethod = 8;
	private static final int transparentFlag = 10;
	private static final int graphicDelayTime = 11;
	private static final int transparentColorIndex = 12;
	private static final int imageLeftPosition = 21;
	private static final int imageTopPosition = 22;
	private static final int imageWidth = 23;
	private static final int imageHeeight = 24;
	private static final int localCTFLag = 25;
	private static final int interlaceFlag = 26;
	private static final int sizeOfLocalCT = 28;
    
	//各格式表解析出的数值，下标见各格式表的[0]项
	private int[] values = new int[29];
	
	//0:applicationIndentifier ;  1:applicationAuthenticationCode
	private String[] strings = new String[2];
	
	private LittleEndianInputStream input;
	private int[] globalColorTable; //全局颜色表
	
	private Bitmap.Config config; //Bitmap位图格式
	private boolean skipFrames; //是否跳过帧；skipFrames为true时不解码图像数据，每帧只存放null

    //一个sub-block的数据，sub-block最大255字节
	private byte[] block = new byte[256];
	
	//帧图片集合
	private ArrayList<GifFrame> frames;
	
	//当前帧索引
	private int frameIndex = 0;

	/**
	 * 解析读进来的GIF文件格式
	 *
	 * @param inputStream
	 * @param decodeConfig
	 * @param skipFrames
	 * @throws IOException
	 */
    public GifDecoder(InputStream inputStream, Bitmap.Config decodeConfig, 
    		                          boolean skipFrames) throws IOException {
    	this.config = decodeConfig;
        this.skipFrames = skipFrames;

		/*
	     * Prepare frames.
	     */
    	frames = new ArrayList<GifFrame>();

    	input = new LittleEndianInputStream(inputStream);

		// Check file format signature
		String signatureValue = input.readString(3); //3字节的辨识符的类型
		if (!"GIF".equals(signatureValue)) { //判断是否为GIF格式
			throw new IOException("Wrong signature: \"" + signatureValue + "\"; should be \"GIF\"");
		}

		input.skip(3L); //跳过3字节的版本号
		
		/*
		 * 1.Read Logical Screen Descriptor
		 */
		applyFormat(LOGICAL_SCREEN_FORMAT);
				
		/*
		 * 2.Read Global Color Table
		 */
		if (values[globalCTFLag] != 0) {
			globalColorTable = readColorTable(1 << (values[sizeOfGlobalCT] + 1));
			logColorTable(globalColorTable);
		}
		
		/*
		 * 3.Read remaining file content
		 */
        for (;;) { //for(;;)为死循环，由以下条件退出
            //取出剩余部分的标识符
        	int segmentIdentifier = input.read();
        	if (segmentIdentifier < 0) {
            	return;
            }

            //判断剩余部分的标识符
        	switch (segmentIdentifier) {
            //四个基本block块头符：Empty(0x00)  Extension(0x21) Image(0x2C) Trailer(0x3B)
            	case 0x00: //Empty空记录单元占1个字节
            		//处理Empty块segment
	            	log("[Empty segment]");
	            	continue;
                case 0x21: //Extension扩展块
                	//处理Extension块extension，然后跳过所有sub-block
	            	log("[Extension]");
	                readExtension();
                    continue;
                case 0x2c: //Image图形块,10个字节
                	//读Image图片内容 + LZW algorithm图片算法解码
                	log("[Image segment]");
                	readImage();
                	continue;
                case 0x3b: //Trailer文件终止标志，1个字节，固定值0x3B
                	//终止文件结束循环
                	log("[File ended]");
                	break;
                default : //无效序列
				    throw new IOException("Unknown segment sentinel: 0x"
		                    + Integer.toHexString(segmentIdentifier));
        	}
        	break;
        }
	}

	/**
	 * Skips all sub-blocks
	 */
	private void skipSubBlocks() throws IOException {
		while (0 != readSubBlock()) {
		}
	}
	
	/**
	 * 构建此帧图片
	 */
    private void buildFrame(int[] indexStream, int[] colorTable, 
    		                             int backgroundIndex) throws IOException {
    	int[] pixelArr = new int[values[screenWidth] * values[screenHeight]]; // full image
    	
    	int framesSize = frames.size();
    	if (framesSize > 0) { //如果已有帧
    		GifFrame lastGifFrame = frames.get(framesSize - 1);

    		if (0 <= lastGifFrame.disposal) {
				/*
				 * It seems that there are 4 modes. Those are - 0: no disposal specified. The
				 * decoder is not required to take any action. - 1: do not dispose. The
				 * graphic is to be left in place. - 2: restore to background color. The area
				 * used by the graphic must be restored to the background color. - 3: restore
				 * to previous. The decoder is required to restore the area overwritten by
				 * the graphic with what was there prior to rendering the graphic. In this
				 * implementation we are assuming that when previous encountered, we just use
				 * the previously built image that is found at the [frames.size()-2] position.
				 * If there is no such frame, the image is left transparent.
				 */
				
				if (1 >= lastGifFrame.disposal) {
					lastGifFrame.bitmap.getPixels(pixelArr, 0, values[screenWidth], 0, 0, 
							                           values[screenWidth], values[screenHeight]);
				}

				if (2 == lastGifFrame.disposal) {
					lastGifFrame.bitmap.getPixels(pixelArr, 0, values[screenWidth], 0, 0, 
							                          values[screenWidth], values[screenHeight]);
					int transValue = 0x00000000;
					if (values[transparentFlag] == 0)
						transValue = lastGifFrame.transparentColor;

					for (int i = 0; i < lastGifFrame.height; i++) {
						int yCoord = lastGifFrame.top + i;
						if (yCoord >= values[screenHeight] || lastGifFrame.left >= values[screenWidth]) {
							break;
						}
						int startIndex = yCoord * values[screenWidth] + lastGifFrame.left;
						int endIndex = startIndex + Math.min(lastGifFrame.width,
								values[screenWidth] - lastGifFrame.left);
						for (startIndex = startIndex; startIndex < endIndex;  ++startIndex) {
							pixelArr[startIndex] = transValue;
						}
					}
				}

				if (3 == lastGifFrame.disposal) {
					GifFrame secondlastGifFrame = null;
					if (framesSize >= 2) {
						secondlastGifFrame = frames.get(framesSize - 2);
					}

					if (secondlastGifFrame != null) {
						secondlastGifFrame.bitmap.getPixels(pixelArr, 0, values[screenWidth], 0, 
								                      0, values[screenWidth], values[screenHeight]);
					}
				}
			}
		}

		int transIndex = -1;
		if (1 == GifDecoder.this.values[transparentFlag]) {
			transIndex = GifDecoder.this.values[transparentColorIndex];
		}
		
		int widthPer8 = (GifDecoder.this.values[imageHeeight] + 7) / 8;
		int widthOffset2 = (GifDecoder.this.values[imageHeeight] + 3) / 8;
		int widthOffset4 = (GifDecoder.this.values[imageHeeight] + 1) / 4;
		int widthOffset4minus2 = GifDecoder.this.values[imageHeeight] / 2;
		
		// 处理图片的每一行
		for (int i = 0; i < GifDecoder.this.values[imageHeeight]; i++) { 
			int realRow = i;
			//interlace == 1时，按交织的4遍顺序换算实际行
			if (GifDecoder.this.values[interlaceFlag] == 1) {				
				//<pre>
				// 第1遍：每8行中的第0行
				// 第2遍：每8行中的第4行
				// 第3遍：每4行中的第2行
				// 第4遍：每2行中的第1行
				//</pre>
		        if (i < widthPer8) {
		        	realRow = i * 8;
		        } else if (i < widthPer8 + widthOffset2) {
		        	realRow = ((i - widthPer8) * 8) + 4; 
		        } else if (i < widthPer8 + widthOffset2 + widthOffset4) {
		        	realRow = ((i - (widthPer8 + widthOffset2)) * 4) + 2;
		        } else if (i < widthPer8 + widthOffset2 + widthOffset4 + widthOffset4minus2) {
		        	realRow = ((i - (widthPer8 + widthOffset2 + widthOffset4)) * 2) + 1;
		        } else {
					throw new IOException("Gif: Strange Row");
		        }
			}
			  
            //处理每一行的所有像素
			if (realRow + GifDecoder.this.values[imageTopPosition] < GifDecoder.this.values[screenHeight]) {
				//逻辑屏幕缓冲区中此行的起始索引
				int baseRealRowindexOffsetGlobal = (realRow + GifDecoder.this.values[imageTopPosition])
						* GifDecoder.this.values[screenWidth];
				//颜色索引缓冲区中此行的起始索引
				int baseRowindexOffsetLocal = i * GifDecoder.this.values[imageWidth];
				int realRowIndexdOffsetGlobal = baseRealRowindexOffsetGlobal + GifDecoder.this.values[imageLeftPosition];
				int realColoffset = realRowIndexdOffsetGlobal + GifDecoder.this.values[imageWidth];
				//此行在逻辑屏幕缓冲区中的结束索引，超出逻辑屏幕宽度的像素不写入
				int rowEndGlobal = baseRealRowindexOffsetGlobal + GifDecoder.this.values[screenWidth];
				if (realColoffset > rowEndGlobal) {
					realColoffset = rowEndGlobal;
				}
				
				//处理每个像素
				for(int colIdx = realRowIndexdOffsetGlobal, 
					            rowIdx = baseRowindexOffsetLocal; 
						                colIdx < realColoffset && rowIdx < indexStream.length; ++rowIdx, ++colIdx) {
					//颜色索引值，透明色索引及颜色表以外的索引对应的像素不写入
					int indexVal = indexStream[rowIdx] & 0xff;
					int colorVal = (transIndex == indexVal || indexVal >= colorTable.length) ? 
							                                      0 : colorTable[indexVal];
					
					if (0 != colorVal)
						pixelArr[colIdx] = colorVal; //写入逻辑屏幕缓冲区
				}
			}
		}

		//Bitmap帧bitmap赋值为全局创建成的逻辑屏幕块
		Bitmap bitmapSeg = Bitmap.createBitmap(pixelArr, GifDecoder.this.values[screenWidth], 
				         GifDecoder.this.values[screenHeight], GifDecoder.this.config);
		
        log("*************************************duration="+(GifDecoder.this.values[graphicDelayTime]*10));
		GifDecoder.this.frames.add(new GifFrame(bitmapSeg, 
				GifDecoder.this.values[graphicDelayTime]*10, 
				GifDecoder.this.values[disposalMethod], 
				GifDecoder.this.values[imageLeftPosition], 
				GifDecoder.this.values[imageTopPosition], 
				GifDecoder.this.values[imageWidth],
				GifDecoder.this.values[imageHeeight], backgroundIndex));
	}
    
    private static void log(String str) {
    }
    
    
   
    /**
     * Decodes all frames; if there is only one frame, its bitmap is recycled.
     * @param stream
     * @return
     * @throws IOException
     */
    public static GifDecoder decodeSingle(InputStream stream) throws IOException{
		GifDecoder decoder = decode(stream);
		if (decoder.getFrameCount() == 1) {
			decoder.recycle();
		}
		return decoder;
    }
    
    /**
     * Reads the structure without decoding image data; every frame is stored as null.
     * @param stream
     * @return
     * @throws IOException
     */
	public static GifDecoder decodeLazy(InputStream stream) throws IOException{
		GifDecoder decoder = new GifDecoder(stream, Bitmap.Config.ARGB_4444, true);
		return decoder;
	}
	
	/**
	 * High memory consumption, decodes all frames.
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	public static GifDecoder decode(InputStream stream) throws IOException{
		GifDecoder decoder = new GifDecoder(stream, Bitmap.Config.ARGB_4444, false);
		
		return decoder;
	}
	
	/**
	 * Get a single frame specified by index
	 * @param index
	 * @return
	 */
	private Bitmap getFrameBitmap(int index){
		if (index >= 0 && index < frames.size()) {
			return bitmapOf(frames.get(index));
		}
		return null;
	}

	private static Bitmap bitmapOf(GifFrame frame) {
		return frame != null ? frame.bitmap : null;
	}
	
	/**
	 * Get a single frame duration specified by index
	 * @param index
	 * @return
	 */
	private int getFrameDuration(int index){
		if (index >= 0 && index < frames.size()) {
			GifFrame frame = frames.get(index);
			return frame != null ? frame.duration : -1;
		}
		return -1;
	}
	
	/**
	 * Check whether stream starts with the GIF signature.
	 * @param stream
	 * @return
	 */
    public static boolean isGif(InputStream stream) {
        LittleEndianInputStream input = new LittleEndianInputStream(stream);
        try {
			//判数据流是否为Gif，简单解析前3个字节
			String signatureValue = input.readString(3); //从ASCII码读取3个字节
			if (!"GIF".equals(signatureValue)) { //判断是否为GIF格式
				return false;
			}			
		} catch (IOException e) {
			log(e.getMessage());
			return false;
		}

		return true;
    }
    
    /**
     * 从本地二进制流input中依次读取颜色表
     * 
     * @param ctLength 颜色个数，每个颜色为3个bytes(r,g,b)
     */
    private int[] readColorTable(int ctLength) throws IOException {
		int[] colorTable = new int[ctLength];
		for (int cti = 0; cti < ctLength; cti++) {
			//读取3个bytes组成1个int，最高字节置为0xFF(不透明)
			colorTable[cti] = 0xFF000000 | input.readInt(3, false);
		}
    	return colorTable;
    }
    
	private void logColorTable(int[] colorTable){
		log("#\tcolor   "+colorTable.length);
		log("-------------------");
	}
	
	private void readExtension() throws IOException {
		String OutStr;
		// Extension Label
		int extensionLabel = input.readLittleEndian(1);//占1个字节：识别扩展块的具体类型
		switch (extensionLabel) {
			/**
			 * 4种扩展块，同属于扩展块头'0X21':
			 * Plain Text Extension block：纯文本扩展块
			 * Graphic Control Extension block (GIF89a)：图形控制扩展块
			 * Comment Extension block (GIF89a)：注释扩展块
			 * Application Extension (GIF89a)：应用程序扩展块
			 */             
			case 0x01:
				OutStr = "\tEXT_PLAIN_TEXT_FORMAT";
				applyFormat(PLAIN_TEXT_FORMAT);
				break;
			case 0xf9:
				OutStr = "\tEXT_GRAPHIC_CONTROL_FORMAT";
				applyFormat(GRAPHIC_CONTROL_FORMAT);
				break;
			case 0xfe:
				OutStr = "\tEXT_COMMENT_FORMAT";
				applyFormat(COMMENT_FORMAT);
				break;
			case 0xff:
				OutStr = "\tEXT_APPLICATION_FORMAT";
				applyFormat(APPLICATION_FORMAT);
				break;
			default :
				throw new IllegalStateException("Unknown extension label: 0x"
							+ Integer.toHexString(extensionLabel));		
		}
		log(OutStr);
		skipSubBlocks(); //跳过剩余所有子块
	}
	
	private void readImage() throws IOException {
		//1.读取图形块标识，并设置相关值
		applyFormat(IMAGE_DESCRIPTOR_FORMAT);
		log("\tImage Left Pos="+values[imageLeftPosition]);
		log("\tImage Top Pos="+values[imageTopPosition]);
		log("\tImage Width="+values[imageWidth]);
		log("\tImage Height="+values[imageHeeight]);
		log("\tLogical Screen Width="+values[screenWidth]);
		log("\tLogical Screen Height="+values[screenHeight]);
		log("\tLZW buffer size = "+values[screenWidth] + " * " + values[screenHeight]);
		
		//2.Use color table
		int bgColor = 0;
		int[] colorTable = globalColorTable;
		if (colorTable != null) {
			if (values[bgColorIndex] < colorTable.length)
				bgColor = colorTable[values[bgColorIndex]]; // set background color
		}
        //如果存在局部颜色表
		if (values[localCTFLag] != 0) {
			log("\tusing local ct");
			//生成局部颜色表
			int localCTLength = 1 << values[sizeOfLocalCT] + 1;
			colorTable = readColorTable(localCTLength);
		} else {
			if (values[bgColorIndex] == values[transparentColorIndex])
				bgColor = 0;
		}

		if (colorTable == null) {
			throw new IOException("Gif: No Color Table");
		}
		
		log("\tct count="+colorTable.length);
		
		int lzwCodeSize = input.read();
		log("\tLZW min="+lzwCodeSize);
				
		/* Decode pixel */
		if (!skipFrames) {
			if ((long) values[screenWidth] * values[screenHeight] > Integer.MAX_VALUE) {
				throw new IOException("Gif: Logical screen too large");
			}
			LzwDecoder lzwDecoder = new LzwDecoder(lzwCodeSize, values[screenWidth] * values[screenHeight]);
			boolean isProcessed = lzwDecoder.decode(new SubBlockReader());
	        if (isProcessed){
	        	skipSubBlocks();  //读到结束码后跳过剩余子块
	        }
			int[] pixelIndexStream = lzwDecoder.getPixels(); //解码后的颜色索引
			//最后输出对应帧Frame
			buildFrame(pixelIndexStream, colorTable, bgColor);
		} else {
			skipSubBlocks();
			frames.add(null);
		}
	}

    /**
     * Applies data to the specified format.
     * <p>
     * format：Bit-衍生位操作格式
     *  [0] 数据存放下标（values或strings），来存放读取后的数据
     *  [1] 数据解析模式：-1=跳过; 1=从字节中取位（连续的1类型共用同一字节）; 2=小端整数; 3=字符串
     *  [2] 类型-1/2/3时为字节数或字符串长度；类型1时为右移位数
     *  [3] 类型1时的位长度
     * @param formatConfig：具体格式
     * @throws IOException
     */
	private void applyFormat(int[][] formatConfig) throws IOException {
		applyFormatRange(formatConfig, 0, formatConfig.length);
    }
    
	private void applyFormatRange(int[][] applyFormat, int fromIndex, int howMany) throws IOException {
        //格式计数器、当前字节、上一个格式的类型
		int fi = fromIndex, b = 0, preType = -2;       
			
		while (fi < fromIndex + howMany) {
			switch(applyFormat[fi][1]) {
	            case -1 : {
	            	//跳过[2]个字节
	            	int noByteSkips = applyFormat[fi][2];
		    		input.skip(noByteSkips);
	                break;
                }
	            case 3 : 
                    //读取字符串存入strings数组
	                strings[applyFormat[fi][0]] = input.readString(applyFormat[fi][2]);                    
	                break;
	            case 1 :
	            {  
	            	// 上一个格式不是类型1时读取新字节
	            	if (1!=preType) {
                        b = input.read();
	            	}
	            	//右移[2]位后取[3]个bits
	            	values[applyFormat[fi][0]] = (b >> applyFormat[fi][2])
								& (0xff >> (8 - applyFormat[fi][3]));
	        		break;
	            }		        
	            case 2 : 
                    //按小端读取[2]个字节
	            	values[applyFormat[fi][0]] = input.readLittleEndian(applyFormat[fi][2]);
	            	break;
	            default :
	                throw new IllegalStateException("Unknow type: " + applyFormat[fi][1] + " in fi=" + fi);
	        }
			//下一个格式
			preType = applyFormat[fi++][1];
		}
	}
    
    //block存放子块数据，返回读取的字节数，子块大小为0时返回0
	private int readSubBlock() throws IOException {
		int size = input.read();
		if (size <= 0) {
			return 0;
		}
		int total = 0;
		while (total < size) {
			int n = input.read(block, total, size - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}
    
    //设置Frame为静态内部类
	private static class GifFrame {
		GifFrame(Bitmap im, int del, int disp, int leftP, int topP, int imgWidth, int imgHeight, int backgroundIndex) {
			bitmap = im;
			duration = del;
			disposal=disp;
			left=leftP;
			top=topP;
			width=imgWidth;
			height=imgHeight; 
			transparentColor=backgroundIndex;
		}
		
		private Bitmap bitmap; 	//帧图片，位图
		private int duration; 	//持续时间，单位ms
		private int disposal; 	//处理方法
		private int left;
		private int top;
		private int width;
		private int height;
		private int transparentColor; //背景色
	}
	
	public Bitmap[] getFrames(){
		Bitmap[] bitmaps = new Bitmap[frames.size()];
		for (int i = 0; i < bitmaps.length; i++) {
			bitmaps[i] = bitmapOf(frames.get(i));
		}
		
		return bitmaps;
	}
	
	public Bitmap getCurrentBitmap(){
		return getFrameBitmap(frameIndex);
	}

	public int getCurrentDuration(){
		return getFrameDuration(frameIndex);
	}
	
	public int getFrameCount(){
		return frames.size();
	}
	
	public int getHeight(){
		return values[LOGICAL_SCREEN_FORMAT[1][0]];
	}
	
	public int getWidth(){
		return values[LOGICAL_SCREEN_FORMAT[0][0]];
	}
	
	public boolean isSingleFrame(){
		return getFrameCount() == 1;
	}
	
	public Bitmap nextFrame(){
		frameIndex++;
		if (frameIndex > frames.size() - 1){
			frameIndex = 0;
		}
		
		return bitmapOf(frames.get(frameIndex));
	}
	
	/**
	 * 回收各帧的Bitmap
	 */
	public void recycle(){
		if (frames != null) {
			for (GifFrame frame : frames) {
				if (frame != null) {
					frame.bitmap.recycle();
				}
			}
		}
	}

	private class SubBlockReader extends BitReader{
		int currentBlockSize = -1;
		int currentBlockPos = -1;
		
		@Override
		public int nextByte() throws IOException {
			if (currentBlockPos == currentBlockSize) {
				
				currentBlockSize = readSubBlock() - 1;
				if(currentBlockSize<0){
					return -1;
				}
				currentBlockPos = -1;		
			}

			currentBlockPos++;	
			return block[currentBlockPos]&0xff; //返回当前子块中的下一个字节
		}
	}
}
