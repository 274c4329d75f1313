// AnimData - raw animation tables loaded from ANIM.pak
//
// Holds part descriptors, the frame parts that place them, the per-frame
// part ranges, the key records, and the per-animation key offsets.

public final class AnimData	{

	// Descriptors (6 bytes each)
	public short descCount;
	public byte[] descData = null;

	// Frame parts (4 bytes each)
	public short pointCount;
	public byte[] pointData = null;

	// Segment Table: first part of each frame
	public short segmentCount;
	public short[] segmentTable = null;

	// Key records (5 bytes each)
	public short frameCount;
	public byte[] frameData = null;

	// Animations: first key of each animation
	public short animCount;
	public short[] animOffsets = null;

    public final void clear()
    {
        // -1 marks the bank as not loaded.
        descCount=-1;
        descData=null;

        pointCount=-1;
        pointData=null;

        segmentCount=-1;
        segmentTable=null;

        frameCount=-1;
        frameData=null;

        animCount=-1;
        animOffsets=null;

        // Drops the tables and requests a collection so a following load can reuse the heap.
        System.gc();
    }

    // Read one segment of ANIM.pak into the five tables. Counts are
    // little-endian 16-bit; the two offset tables are stored as byte deltas.
    // In the packed case the pack offset is advanced past the segment,
    // otherwise the stream is closed.
    public final boolean load(int segment)
    {
        int totalBytes;
        int readCount;

        GameCanvas.openStream("/ANIM.pak");
        // packOffset -1 selects loose per-segment files; otherwise the segment is read from the
        // open pack at packOffset.
        if (GameCanvas.packOffset == -1) GameCanvas.skipToEntry(segment);
        else                  GameCanvas.seekToEntry(segment);

        try
        {
            // The low byte is not masked here, so a -1 from a stream that has ended turns the
            // count into -1; the last count does mask both bytes.
            descCount = (short)(GameCanvas.dataStream.read() | (GameCanvas.dataStream.read() << 8));
            totalBytes = (descCount & 0xFFFF) * 6;
            descData = new byte[(descCount & 0xFFFF) * 6];
            for (readCount = 0; readCount < totalBytes; ++readCount)
                descData[readCount] = (byte) GameCanvas.dataStream.read();

            pointCount = (short)(GameCanvas.dataStream.read() | (GameCanvas.dataStream.read() << 8));
            totalBytes = (pointCount & 0xFFFF) * 4;
            pointData = new byte[(pointCount & 0xFFFF) * 4];
            for (readCount = 0; readCount < totalBytes; ++readCount)
                pointData[readCount] = (byte) GameCanvas.dataStream.read();

            segmentCount = (short)(GameCanvas.dataStream.read() | (GameCanvas.dataStream.read() << 8));
            // Stored as per-frame part counts; the prefix sum gives the start of frame i at i and
            // its end at i+1. Counts 3,2 give 0,3,5.
            segmentTable = new short[(segmentCount & 0xFFFF)+1];
            segmentTable[0] = 0;
            for (readCount = 1; readCount < (segmentCount & 0xFFFF)+1; ++readCount)
                segmentTable[readCount] = (short)((segmentTable[readCount-1] & 0xFFFF) + (GameCanvas.dataStream.read() & 0xFF));

            frameCount = (short)(GameCanvas.dataStream.read() | (GameCanvas.dataStream.read() << 8));
            totalBytes = (frameCount & 0xFFFF) * 5;
            frameData = new byte[(frameCount & 0xFFFF) * 5];
            for (readCount = 0; readCount < totalBytes; ++readCount)
                frameData[readCount] = (byte) GameCanvas.dataStream.read();

            animCount = (short)((GameCanvas.dataStream.read() & 0xFF) | ((GameCanvas.dataStream.read() & 0xFF) << 8));
            // Same prefix-sum layout, giving each animation's first and one-past-last key.
            animOffsets = new short[(animCount & 0xFFFF)+1];
            animOffsets[0] = 0;
            for (readCount = 1; readCount < (animCount & 0xFFFF)+1; ++readCount)
                animOffsets[readCount] = (short)((animOffsets[readCount-1] & 0xFFFF) + (GameCanvas.dataStream.read() & 0xFF));

            // Loose files are closed here; in the pack the stream stays open for the next segment.
            if (GameCanvas.packOffset == -1)
            {
                try
                {
                    if (GameCanvas.dataStream != null)
                    {
                        GameCanvas.dataStream.close();
                    }
                    GameCanvas.dataStream = null;
                }
                catch (Exception closeError)
                {
                }
                System.gc();
                return true;
            }
            // Advances past this segment: five 2-byte counts plus 6, 4, 1, 5 and 1 bytes per
            // entry.
            GameCanvas.packOffset += 2;
            GameCanvas.packOffset += (descCount & 0xFFFF) * 6;
            GameCanvas.packOffset += 2;
            GameCanvas.packOffset += (pointCount & 0xFFFF) * 4;
            GameCanvas.packOffset += 2;
            GameCanvas.packOffset += segmentCount & 0xFFFF;
            GameCanvas.packOffset += 2;
            GameCanvas.packOffset += (frameCount & 0xFFFF) * 5;
            GameCanvas.packOffset += 2;
            GameCanvas.packOffset += animCount & 0xFFFF;
            return true;
        }
        catch (Exception loadError)
        {
            // Any read or allocation error reports failure; tables filled before it stay set.
            return false;
        }
    }
}
