import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static int[] angleTable = new int[] { 0, 8192, 16384, 180, 270, 8462, 16654, 90 };
	public static ByteArrayInputStream dataStream;
	public static short shortTable[][];
	public static short shortGrid[][];
	public static int nameTable[];
	public static int sizeTable[];
	public static int headerSize;
	public static String currentFile;
	public static int dataEntryCount;
	public static int[][] actorStats = null;
	public static int actorCount;
	public static int focusIndex;
	public static Graphics graphics2 = null;
	public static int coinCount2 = 0;
	public static int state = 0;
	public static boolean running = true;
	public static byte[] buffer = null;
	public static int combo2 = 0;
	public static AnimPlayer cursorAnim = new AnimPlayer(null);
	public static byte[][] bars = new byte[14][2];
	public static short[][] enemyTable = new short[15][3];
	public static int comboCount=0;
	public static int comboTimer=0;
	public static boolean running2 = true;
	public static int bonusScore = 0;
	public static int bonus = 0;
	public static int currentScreen = -1;
	public static int value;
	public static int value2;
	public static int value3;
	public static byte[][] packData = new byte[10][];
	public static boolean musicOn = false;
	public static int musicVolume = 33;
	public static Player[] players;
	public static final byte[] bufferC = new byte[10];

	public static final void loadMusic()
	{
		int track = 0;
		openArchiveStreamed("/BGM_MID.pak");
		if (players == null)
		{
			players = new Player[15];
		}
	
		// Entries are read back to back from just after the header, so the tracks must be stored
		// in order. An exception ends the loop, and the later tracks stay null, which playMusic
		// checks for.
		try // Load the sounds from the pack file
		{
			for (track = 0; track < 15; track++)
			{
				byte[] temp = new byte[sizeTable[track]];
				for (int i=0; i < sizeTable[track]; i++)
				{
					temp[i] = (byte) dataStream.read();
				}
	
				ByteArrayInputStream stream = new ByteArrayInputStream(temp);
	
				// Entries from 11 on are wave samples, the rest MIDI
				if (track>=11)
				{
					players[track] = Manager.createPlayer(stream, "audio/x-wav");
				}
				else
				{
					players[track] = Manager.createPlayer(stream, "audio/midi");
				}
				players[track].realize();
			}
		}
		catch (Exception ioe)
		{
		}
		try
		{
			if (dataStream != null)
			{
				dataStream.close();
			}
			dataStream = null;
		}
		catch (Exception e)
		{
		}
		System.gc();
	}
	
	public static final void playMusic(int track, int loopCount, int option)
	{
		if (players == null || players[track] == null || track >= players.length)
		{
			return;
		}
	
		if (!musicOn)
		{
			return;
		}
	
		// Track 13 keeps playing instead of restarting when it is requested again.
		if (track==13 && players[13]!=null && players[13].getState() == Player.STARTED)
		{
			return;
		}
	
		try
		{
			// Stops whatever is playing so that only one player runs at a time.
			for (int i =0 ; i < 15 ; i++)
			{
				if (players[i] != null && players[i].getState() == Player.STARTED)
				{
					players[i].stop();
				}
			}
	
			VolumeControl volumeControl = (VolumeControl) ((Controllable) players[track]).getControl("VolumeControl");
			volumeControl.setLevel(musicVolume);
			players[track].setLoopCount(loopCount);
	
			players[track].prefetch();
			players[track].start();
		}
		catch (Exception e)
		{
			System.out.println("ERROR: exception for playMusic:" + e + players[track]);
		}
	}
	
	public static final void stopMusic()
	{
		try
		{
			if (players != null)
			{
				for (int i=0 ; i < 15 ; i++)
				{
					if (players[i] != null && players[i].getState() == Player.STARTED)
					{
						players[i].stop();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	
	
	/* Opens a pack file and reads its entry table. Returns false on failure. */
	public static final boolean claim(String name)
	{
	
		if (pakIndexOf(name) == -1)
			return false;
	
		// Names are compared by reference, so only the same String instance counts as already
		// open.
		if (name == currentFile)
			return true;
	
		currentFile = name;
	
		// closeStream also drops buffer and sets combo2 to -1, so a streamed open must follow
		// before seekToEntry is used.
		if (combo2 != -1)
			closeStream();
	
		try
		{
			dataStream = new ByteArrayInputStream(packData[pakIndexOf(currentFile)]);
			// Header layout: a 16-bit little-endian entry count, then one 32-bit little-endian
			// offset per entry.
			dataEntryCount = ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8));
			headerSize = 2 + (dataEntryCount << 2);
			nameTable = new int[dataEntryCount];
			sizeTable = new int[dataEntryCount];
			for (int i = 0; i < dataEntryCount; i++)
			{
				nameTable[i] = ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8) | ((dataStream.read() & 0xff) << 16) | ((dataStream.read() & 0xff) << 24));
				if (i != 0)
				{
					// An entry's size is the gap to the next offset, so the last entry's size
					// stays 0.
					sizeTable[i-1] = nameTable[i] - nameTable[i-1];
				}
			}
			// Only the tables are kept; skipToEntry opens its own stream.
			dataStream.close();
			dataStream = null;
			System.gc();
			return true;
		}
		catch (Exception x)
		{
			return false;
		}
	}
	
	
	
	/**
	 * Opens a fresh stream on the current pack and leaves it at the start of entry index; combo2
	 * is not changed.
	 */
	public static final void skipToEntry(int index)
	{
		if (index < 0 || index >= dataEntryCount)
			return;
		int remaining = (nameTable[index]) + headerSize;
		byte[] skipBuffer = new byte[1024];
		try
		{
			dataStream = new ByteArrayInputStream(packData[pakIndexOf(currentFile)]);
			for ( ; remaining > 1024; remaining -= 1024)
			{
				for (int i = 0; i < 1024; i++)
				{
					skipBuffer[i] = (byte) dataStream.read();
				}
			}
			if (remaining > 0)
			{
				for (int i = 0; i < remaining; i++)
				{
					skipBuffer[i] = (byte) dataStream.read();
				}
			}
			System.gc();
		}
		catch (Exception x)
		{
		}
	}
	
	public static final boolean openArchiveStreamed(String start)
	{
		//Only load the file if it differs from the current one
		//Or if the stream is closed
		if (start == currentFile && combo2 != -1)
			return true;
		// combo2 is -1 whenever no stream is open, and closeStream may have dropped buffer.
		if (combo2 == -1)
		{
			buffer = new byte[1024];
		}
		try
		{
			if (dataStream != null)
				dataStream.close();
			dataStream = null;
		}
		catch (Exception x)
		{
		}
		//Set to -1 as "no file selected"
		combo2 = -1;
		System.gc();
	
		currentFile = start;
	
		try
		{
			dataStream = new ByteArrayInputStream(packData[pakIndexOf(currentFile)]);
			dataEntryCount = ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8));
			headerSize = 2 + (dataEntryCount << 2);
			nameTable = new int[dataEntryCount];
			sizeTable = new int[dataEntryCount];
			for (int i = 0; i < dataEntryCount; i++)
			{
				nameTable[i] = ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8) | ((dataStream.read() & 0xff) << 16) | ((dataStream.read() & 0xff) << 24));
				if (i != 0)
				{
					sizeTable[i-1] = nameTable[i] - nameTable[i-1];
				}
			}
			// After the header the stream sits at byte headerSize, and seekToEntry measures from
			// there.
			combo2 = headerSize;
			//The stream is left open for later seeks
			return true;
		}
		catch (Exception x)
		{
			return false;
		}
	}
	
	/**
	 * Moves the open pack stream to the start of entry index and keeps the absolute byte position
	 * in combo2. openArchiveStreamed must run first, because it supplies buffer and the stream. A
	 * forward move reads on from where the stream is; a backward move reopens the pack and reads
	 * from byte 0.
	 */
	public static final void seekToEntry(int index)
	{
		if (index < 0 || index >= dataEntryCount)
		{
			return;
		}
		// Offsets count from the end of the header. With 3 entries the header is 2 + 3*4 = 14
		// bytes, so an entry at offset 100 starts at byte 114.
		int target = (nameTable[index]) + headerSize;
	
		//Was the last read beyond the new one?
		try
		{
			//If so, null the stream and restart from beginning
			if (target < combo2)
			{
				try
				{
					if (dataStream != null)
					{
						dataStream.close();
					}
					dataStream = null;
				}
				catch (Exception x)
				{
				}
				combo2 = -1;
				System.gc();
				dataStream = new ByteArrayInputStream(packData[pakIndexOf(currentFile)]);
				combo2 = target;
				// Bytes are skipped by reading them into buffer, at most 1024 at a time to match
				// its length.
				for ( ; target > 1024; target -= 1024)
				{
					for (int i = 0; i < 1024; i++)
					{
						buffer[i] = (byte) dataStream.read();
					}
				}
				if (target > 0)
				{
					for (int i = 0; i < target; i++)
					{
						buffer[i] = (byte) dataStream.read();
					}
				}
			}
			else
			{
				//New read is beyond last one,
				//so let's skip some bytes..
				int skip = target - combo2;
				combo2 += skip;
				for ( ; skip > 1024; skip -= 1024)
				{
					for (int i = 0; i < 1024; i++)
					{
						buffer[i] = (byte) dataStream.read();
					}
				}
				if (skip > 0)
				{
					for (int i = 0; i < skip; i++)
					{
						buffer[i] = (byte) dataStream.read();
					}
				}
			}
		}
		catch (Exception x)
		{
		}
	}
	
	public static final void closeStream()
	{
		try
		{
			if (dataStream != null)
			{
				dataStream.close();
			}
			dataStream = null;
		}
		catch (Exception x)
		{
		}
		combo2 = -1;
		buffer = null;
		System.gc();
	}
	
	
	public static final int groupsOf6(int groups)
	{
		// Rounds groups/6 to the nearest whole, with halves going down: 3 gives 0, 4 gives 1, 10
		// gives 2.
		return (groups + 2 ) / 6;
	}
	
	
	public static final void initParticles()
	{
		short shiftTime=0;
		short lastEndTimeX = 88;
	
		// Column 1 is a segment's weight and column 0 its sway phase, as barOffset reads them.
		for (short i = 0; i < bars.length; i++)
		{
			bars[i][1] = (byte) randomInRange(50,100);
			bars[i][0] = (byte) randomInRange(0,100);
		}
	
		for (short i = 0; i < enemyTable.length; i++)
		{
			// Column 0 is a start delay that grows down the table, column 1 a lifetime in ticks,
			// and column 2 the x position.
			enemyTable[i][0] = shiftTime;
			shiftTime+=( (short) randomInRange(0, 7));
			enemyTable[i][1] = (short) randomInRange(10, 25);
			// Wraps x into 35..174; the first entry, from 88, gets 123.
			enemyTable[i][2] = (short) (lastEndTimeX%140+48-8-5);
			if (running2)
			{
				enemyTable[i][2] -= 44;
			}
			lastEndTimeX += randomInRange(50,75);
		}
	}
	
	public static final void updateParticles()
	{
		for (int i = 0; i < enemyTable.length; i++)
		{
			// The delay counts down first, then the lifetime, which keeps going below zero.
			if (enemyTable[i][0] <= 0)
			{
				enemyTable[i][1]--;
			}
			else
			{
				enemyTable[i][0]--;
			}
		}
	}
	
	public static final int barOffset(int arg1, int arg2, int arg3)
	{
		int offset = bars[arg1][0];
		// Mixes the phase with arg2: phase 37 with arg2 0 gives 3 + 7*10 = 73.
		offset = offset/(arg2+10) + ((offset%(arg2+10))*(arg2+10));
	
		// Folds the value into -49..50, so 73 becomes -27.
		while (offset > 50)
		{
			offset -= 100;
		}
		// Scales by weight and sway: -27 with weight 60 and sway 2 gives -3240/300 = -10,
		// truncating toward zero.
		return ((offset * bars[arg1][1] * arg3) / 300);
	}
	
	public static final void drawBars()
	{
		int weightSum = 0;
	
		for (int i = 0; i < bars.length; i++)
		{
			weightSum += bars[i][1];
		}
	
		for (int i = 0; i < enemyTable.length; i++)
		{
			// An entry is drawn only after its delay has run out and while its lifetime is not
			// negative.
			if (enemyTable[i][0] <= 0 && enemyTable[i][1] >= 0)
			{
				int x = enemyTable[i][2];
				int y = 0 + 14;
				int height;
				int maxWidth;
				int sway;
				// Every fifth entry is the tallest and widest; the two after it are medium and
				// lower; the rest are short and lowest.
				if ((i%5) == 0 )
				{
					height = 176;
					maxWidth = 3;
					sway = 3;
				}
				else if (( (i%5) == 1 ) || ( (i%5) == 2 ))
				{
					height = 144;
					y += 16;
					maxWidth = 2;
					sway = 2;
				}
				else
				{
					height = 96;
					y += 32;
					maxWidth = 1;
					sway = 1;
				}
	
				// Lifetime 0 is moved to -1 here, so the entry gets one last grey frame and is
				// skipped after that.
				if (enemyTable[i][1] == 0)
				{
					enemyTable[i][1]--;
					graphics2.setColor(0x999999);
					maxWidth = 1;
				}
				else
				{
					switch( enemyTable[i][1])
					{
						case 0: if(1 == 1){
							graphics2.setColor(0x998899);
							break;}
						case 1: if(1 == 1){
							graphics2.setColor(0x999999);
							if (maxWidth > 1)
							{
								maxWidth --;
							}
							break;}
						case 2: if(1 == 1){
							graphics2.setColor(0xFFFFFF);
							break;}
						case 3: 
						case 4: 
						case 5: if(1 == 1){
							graphics2.setColor(0xffffff);
							break;}
						case 6: 
						case 7: 
						case 8: if(1 == 1){
							graphics2.setColor(0xbbaabd);
							if (maxWidth > 1)
							{
								maxWidth--;
							}
							break;}
						case 9: if(1 == 1){
							graphics2.setColor(0xffffff);
							break;}
						case 10: 
						case 11: 
						case 12: 
						case 13: if(1 == 1){
							graphics2.setColor(0xffffff);
							break;}
						case 14: 
						case 15: 
						case 16: if(1 == 1){
							graphics2.setColor(0xaaaaaa);
							if (maxWidth > 1)
							{
								maxWidth--;
							}
							break;}
						case 17: 
						case 18: 
						case 19: 
						case 20: if(1 == 1){
							graphics2.setColor(0xffffff);
							break;}
						case 21: 
						case 22: 
						case 23: if(1 == 1){
							graphics2.setColor(16777215);
							break;}
						case 24: if(1 == 1){
							graphics2.setColor(13421789);
							if (maxWidth > 1)
							{
								maxWidth--;
							}
							break;}
						default: graphics2.setColor(16777215);
					}
				}
	
				// maxWidth 3, 2 and 1 give 3, 2 and 1 lines.
				int xUnit = ((maxWidth * 16) / 14);
				int i2 = 0;
				for (i2 = 0; i2 < bars.length; i2++)
				{
					for (int j = 0; j < xUnit; j++)
					{
						if (i2 == 0)
						{
							// Segment heights follow each weight over the weight sum, so the
							// pieces add up to about height. Pixel offsets are barOffset * 32 /
							// 100.
							graphics2.drawLine(x + j,
									(y),
									(x + j + barOffset(i2,i,sway) * 16 * 2/100),
									(y) + (height*bars[i2][1])/weightSum);
						}
						else
						{
							graphics2.drawLine(x + j +  (((barOffset(i2-1,i,sway) * 16 * 2/100)* 3) / 4),
									y,
									x + j + barOffset(i2,i,sway) * 16 * 2/100,
									(y) + (height*bars[i2][1])/weightSum);
	
						}
					}
				y+=(height*bars[i2][1])/weightSum;
				x+= (barOffset(i2,i,sway) * 16 *2/100)/4;
	
				}
				// i2 ends at bars.length, so this steps back to the last segment for the tip.
				i2--;
				x += (barOffset(i2,i,sway) * 16 *2/100*3/4);
				graphics2.setColor(0xDDDDFF);
				int row = -1;
				// Only the widest kind gets the three cap lines, at rows -1, 0 and 1.
				while (xUnit > 2 && row < 2)
				{
					graphics2.drawLine(x - xUnit*5 + row*row*3,
							y + row*2,
							x + xUnit*5 - row*row*3,
							y + row*2);
					row++;
				}
				// Needs actorStats filled with at least 8 columns for actorCount. When it applies,
				// the entry drifts left by its width each frame.
				if (actorStats[actorCount][7] != 0 && !running2 )
				{
					enemyTable[i][2] -= xUnit;
				}
			}
		}
	}
	
	
	public static final void drawNumber(int number, int fontGroup, int x, int y, int alignment)
	{
		// Fills the shared ten-byte bufferC right-aligned, with ASCII digits and leading spaces:
		// 305 gives seven spaces then "305". Zero and negative numbers give only spaces.
		for (int i = 0; i < bufferC.length; i++)
		{
			if (number > 0)
			{
				bufferC[bufferC.length-(i+1)] = (byte)((((number%10)+48)));
			}
			else
			{
				bufferC[bufferC.length-(i+1)] = 0x20;
			}
			number/=10;
		}
		drawText(bufferC,fontGroup,x,y,alignment);
	}
	

	public static final byte[] wrapText(byte[] text, int fontGroup, int widthLimit, int heightLimit)
	{
		short[] defs = shortTable[fontGroup]; 	// Frame index per character
		short[] info = shortGrid[fontGroup]; 	// Spacing, line height and space width
		int lineWidth = 0;
		int heightCount = 0;
		cursorAnim.play(0);
		// The most lines allowed; wrapping stops once that many are done.
		int height = heightLimit / info[1];
		// Holds one line; copying it out stops at the first zero byte.
		byte buffer[] = new byte[256];
		int outputSize;
		// The output size estimate adds one byte per line break: 100 bytes at width 120 and line
		// height 13 allow 100 + 120/12 = 110. Line height must be above 1 and widthLimit at least
		// line height minus 1, or the division fails.
		byte nearok[] = new byte[(outputSize = text.length + (text.length / (widthLimit / (info[1]-1))))];
		int nearwptr = 0;
		int wordWidth = 0;
		int spaceWidth = 0;
		int wordStart = 0;
		int bufferLength = 0;
		for (int pos = 0; pos < text.length; pos++)
		{
			int t3 = pos;
			// Measure leading white space
			if (pos < text.length && text[t3] == 0x20)
			{
				spaceWidth = 0;
				while (t3 < text.length && text[t3] == 0x20)
				{
					spaceWidth += info[2];
					t3++;
				}
			}
			//Find end of word
			if (t3 < text.length && text[t3] != 0x20 && text[t3] != 0x0a )
			{
				wordWidth = 0;
				wordStart = t3; // Mark beginning of word
	
				while (t3 < text.length && text[t3] != 0x20 && text[t3] != 0x0a )
				{
					if ((text[t3] & 0xff) < defs.length)
					{
						cursorAnim.setFrame(defs[(text[t3] & 0xff)]);
						wordWidth += cursorAnim.frameFlag + info[0];
					}
					t3++;
				}
			}
	
			// See if there is enough room to put the word on the current line:
			if (wordWidth+spaceWidth+lineWidth <= widthLimit)
			{
				lineWidth += wordWidth+spaceWidth;
				wordWidth = 0;
				spaceWidth = 0;
	
				int copyPos = pos;
	
				while (copyPos < t3)
				{
					buffer[bufferLength] = text[copyPos];
					copyPos++;
					bufferLength++;
				}
	
				if (t3 < text.length)
				{
					pos = (t3-1); // the loop increment moves on to t3
				}
	
			}
			//Line is full, text has ended or a manual line-break follows
			if ((((lineWidth + wordWidth +spaceWidth) > widthLimit) ||
			(t3 == text.length)) || (text[t3] == 0x0a))
			{
				if (bufferLength != 0)
				{
					//Add the buffered line to the output
					for (int i = 0; buffer[i] != 0; i++)
					{
						nearok[nearwptr++] = buffer[i];
					}
					//Line is added, clear the buffer:
					for (int i = 0; i < 256; i++)
					{
						buffer[i] = 0;
					}
					//If the word did not fit, continue with it on the next line
					if (wordWidth + spaceWidth + lineWidth > widthLimit)
					{
						// Backs up to the start of the word so the next pass puts it on a new
						// line.
						pos = wordStart - 1;
					}
					else
					{
						pos = t3;
					}
					wordWidth = 0;
					spaceWidth = 0;
					bufferLength = 0;
				}
				else
				{
					pos = t3;
				}
				if (pos != text.length)
				{
					nearok[nearwptr++] = 0x0a;
				}
	
				lineWidth = 0;
				heightCount++;
				if (heightCount == height)
				{
					break;
				}
			}
		}
		byte newnearok[] = new byte[nearwptr];
		System.arraycopy(nearok,0,newnearok,0,nearwptr);
		return newnearok;
	}
	
	/* Draws a string, each char truncated to one byte */
	public static final void drawString(String str, int fontGroup, int x, int y, int alignment)
	{
		byte buf[] = new byte[str.length()];
		for (int i = 0; i < str.length(); i++)
		{
			buf[i] = (byte)str.charAt(i);
		}
		drawText(buf,fontGroup,x,y,alignment);
	}
	
	public static final void drawText(byte[] buf, int fontGroup, int x, int y, int alignment)
	{
		int lineWidth = 0;
		short defs[] = shortTable[fontGroup]; // Frame index per character
		short info[] = shortGrid[fontGroup]; // Spacing, line height and space width
		int maxHeight = info[1];
		int width = 0;
		int index;
		int drawX = x;
		int drawY = y;
		cursorAnim.play(0);
	
		// Measure the width of the first line and the total height
		for (index = 0; index < buf.length; index++)
		{
			int data = buf[index]&0xff;
	
			if (data >= defs.length)
				continue;
	
			if (data != 0x0a)
			{
				// After the first line break only height is counted, so width covers the first
				// line alone.
				if (maxHeight != info[1])
					continue;
				if (( data == 0x20) || (defs[data] < 0))
				{
					width += info[2];
				}
				else
				{
					cursorAnim.setFrame( defs[data] );
					width += cursorAnim.frameFlag + info[0];
				}
	
			}
			else
		 	{
				 maxHeight += info[1];
			}
		}
	
		// The alignment bits match Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. Other
		// values draw with x, y as the top-left corner.
		if ((alignment&8)!=0)
		{
			// The -1 puts the last pixel of the line on x.
			drawX -= (width -1);
		}
		else if ((alignment&1)!=0)
		{
			drawX -= (width>>1);
		}
	
		if ((alignment&32)!=0)
		{//BOTTOM
	
			drawY -= (maxHeight);
		}
		else if ((alignment&2)!=0)
		{
			drawY -= (maxHeight>>1);
		}
	
		//Draw
		for (index = 0; index < buf.length; index++)
		{
			int data = buf[index]&0xff;
	
			// Codes outside the table are skipped while measuring but drawn here as a space.
			if (data >= defs.length)
				data = 0x20;
	
			if (data != 0x0a)
			{
				if (defs[data] < 0)
				{
					drawX += info[2];
				}
				else
				{
					cursorAnim.setFrame(defs[data] );
					cursorAnim.draw( drawX,drawY);
					drawX += cursorAnim.frameFlag + info[0];
				}
			
	
			}
			else
		 	{
				 // Each later line is measured and aligned on its own.
				 drawX = x;
				 lineWidth = 0;
				 int loopfeed = 0;
				 // Measure the next line for its alignment
		 	 for (loopfeed = index+1; loopfeed < buf.length; loopfeed++)
				 {
					 int data1 = buf[loopfeed]&0xff;
					 if (data1 != 0x0a)
					 {
	
						if (( data1 == 0x20) || (defs[data1] < 0))
						{
							lineWidth += info[2];
						}
						else
						{
							cursorAnim.setFrame( defs[data1] );
		
			
							lineWidth += cursorAnim.frameFlag + info[0];
			
						}
					 }
					else
					{
						break;
		 		 }
				 }
	
				if ((alignment&8)!=0)
					drawX -= lineWidth -1;
				else if ((alignment&1)!=0 )
				{
					drawX -= (lineWidth>>1);
				}
	
				drawY += info[1];
			}
		}
	}
}
