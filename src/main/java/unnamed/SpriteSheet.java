/*
 * Reads a packed resource named by one letter: an unsigned entry count, a table of int offsets,
 * then the entry data. The constructor keeps the first frameCount entries in pixelData and decodes
 * images from them on demand through a small usage-counted cache. The still-open stream lets
 * callers read the following entries in order with advanceStream and loadNextImage. seekEntry
 * reopens the resource at any entry, and close releases the stream once sequential reading is
 * done.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet
{

    private char resourceId;
    public int entryCount = 0;
    private int frameCount = 0;
    private byte[] pixelData;
    private int[] offsets;
    public Image currentImage;
    private DataInputStream stream;
    /**
     * Index of the entry the stream is positioned at during sequential reading.
     */
    private int currentIndex;
    private int cacheSize = 128;
    private Image[] imageCache;
    /**
     * -1 marks a free slot.
     */
    private short[] cacheKeys;
    /**
     * Hit counts used to choose the slot to replace.
     */
    private byte[] cacheUsage;
    private byte[] cacheParams;
    private int cacheCursor = 0;

    /**
     * numberOfFrames must be below the entry count, because offsets[numberOfFrames] gives the
     * number of frame bytes to read. If reading the header fails, entryCount stays 0.
     */
    public SpriteSheet( char resourceLetter, int numberOfFrames, int cacheSize )
    {
        this.resourceId = resourceLetter;
        this.frameCount = numberOfFrames;
        currentIndex = 0;
        try
        {
            stream = new DataInputStream( ( "" ).getClass().getResourceAsStream( "/" + this.resourceId ) );
            entryCount = stream.readUnsignedByte();
            offsets = new int[ entryCount ];
            for ( int i = 0; i < entryCount; ++i )
            {
                offsets[ i ] = stream.readInt();
            }
        }
        catch ( Exception e )
        {
        }
        this.cacheSize = cacheSize;
        loadFrameData();
        // Sequential reads continue with the entry right after the stored frames.
        currentIndex = frameCount;
    }

    private void loadFrameData()
    {
        if ( frameCount <= 0 )
        {
            return;
        }
        try
        {
            // The frames are taken to start right after the header at offset 0.
            // offsets[frameCount] is then the byte length of entries 0..frameCount-1, and the
            // offsets can index pixelData directly, as buildImage does.
            pixelData = new byte[ offsets[ frameCount ] ];
            stream.readFully( pixelData );
        }
        catch ( Exception ex )
        {
        }

        if ( cacheSize > 0 )
        {
            imageCache = new Image[ cacheSize ];
            cacheKeys = new short[ cacheSize ];
            cacheUsage = new byte[ cacheSize ];
            cacheParams = new byte[ cacheSize ];
            clearCache();
        }
    }

    /**
     * Reopens the resource and skips the 1 + 4*entryCount header bytes plus the entry's offset:
     * with 6 entries and offsets[5] = 1000, that is 1025 bytes. If this fails, the stream is
     * closed but still returned, and currentIndex is set either way.
     */
    public DataInputStream seekEntry( int index )
    {
        closeStream( stream );
        try
        {
            stream = new DataInputStream( ( "" ).getClass().getResourceAsStream( "/" + resourceId ) );
            stream.skipBytes( ( ( ( entryCount << 2 ) + 1 ) + offsets[ index ] ) );
        }
        catch ( Exception ex )
        {
            closeStream( stream );
        }
        currentIndex = index;
        return stream;
    }

    public void close()
    {
        closeStream( stream );
        stream = null;
    }

    /**
     * Setting the parameter to null does not clear the caller's field, which is why close clears
     * stream itself.
     */
    public static void closeStream( DataInputStream stream )
    {
        if ( stream != null )
        {
            try
            {
                stream.close();
            }
            catch ( Exception ex )
            {
            }
        }
        stream = null;
    }

    /**
     * Returns the shared stream at its current position and only counts the entry as used. The
     * caller must read exactly that entry so that the next call starts at the next one.
     */
    public DataInputStream advanceStream()
    {
        Log.logValue( "getStream", currentIndex );
        currentIndex++;
        return stream;
    }

    /**
     * Reads exactly the current entry's size from the stream and decodes it. On failure it returns
     * null but still advances currentIndex, even if the stream position no longer matches it.
     */
    public Image loadNextImage()
    {
        Log.logValue( "loadImageFromRawData", currentIndex );
        Image image = null;
        try
        {
            byte[] buffer = new byte[ offsets[ currentIndex + 1 ] - offsets[ currentIndex ] ];
            stream.readFully( buffer );
            image = Image.createImage( buffer, 0, buffer.length );
            buffer = null;
        }
        catch ( Exception ex )
        {
            Log.log( "loadImageFromStream " + currentIndex + " faild" );
        }
        currentIndex++;
        return image;
    }

    /**
     * Looks for a slot with this sprite id, also matching colorIndex when colors are given, and
     * increments its usage on a hit. On a miss it scans all slots from cacheCursor with
     * wrap-around and takes the first free slot, or else the one with the lowest usage (the first
     * found on ties). It rebuilds the image there with usage 1: with keys {2, 3} and usage {5, 1},
     * a request for 7 replaces slot 1. Without a cache, every call builds a new image.
     */
    private Image getCachedImage( int spriteId, byte[] colors, int colorIndex )
    {
        if ( cacheSize > 0 )
        {
            for ( int i = 0; i < cacheSize; ++i )
            {
                if ( cacheKeys[ i ] == spriteId && ( colors == null || cacheParams[ i ] == colorIndex ) )
                {
                    cacheUsage[ i ]++;
                    return imageCache[ i ];
                }
            }
            int minUsage = 99999;
            int bestSlot = 0;
            int iterations = 0;
            int cacheIndex = cacheCursor;
            while ( iterations < cacheSize )
            {
                if ( cacheIndex >= cacheSize )
                {
                    cacheIndex = 0;
                }
                if ( cacheKeys[ cacheIndex ] == -1 )
                {
                    bestSlot = cacheIndex;
                    break;
                }
                else if ( cacheUsage[ cacheIndex ] < minUsage )
                {
                    minUsage = cacheUsage[ cacheIndex ];
                    bestSlot = cacheIndex;
                }
                iterations++;
                cacheIndex++;
            }
            imageCache[ bestSlot ] = buildImage( spriteId, colors, colorIndex );
            cacheUsage[ bestSlot ] = 1;
            cacheKeys[ bestSlot ] = (short) spriteId;
            cacheParams[ bestSlot ] = (byte) colorIndex;
            return imageCache[ bestSlot ];
        }
        else
        {
            return buildImage( spriteId, colors, colorIndex );
        }
    }

    /**
     * Needs the cache arrays, which exist only when the sheet was built with frames and a positive
     * cache size.
     */
    public void clearCache()
    {
        currentImage = null;
        for ( int i = 0; i < cacheSize; ++i )
        {
            cacheKeys[ i ] = -1;
            cacheUsage[ i ] = 0;
            imageCache[ i ] = null;
            cacheParams[ i ] = -1;
        }
    }

    public void loadFrame( int index )
    {
        currentImage = null;
        currentImage = getCachedImage( index, null, -1 );
    }

    /**
     * Decodes the index-th stored frame straight from pixelData, and an empty entry gives null.
     * When colors is given, colors[0] sets a block size of colors[0]*3+4 bytes, and block
     * colorIndex, counted from after that first byte, is copied into the frame at byte 0x29 before
     * decoding. With colors[0] = 4, blocks are 16 bytes and colorIndex 2 copies from offset 33.
     * The copy changes pixelData itself, so it stays for later builds of the same frame.
     */
    public Image buildImage( int index, byte[] colors, int colorIndex )
    {
        Image image = null;
        try
        {
            int start = offsets[ index ];
            int numBytes = offsets[ index + 1 ] - offsets[ index ];
            if ( numBytes == 0 )
            {
                return null;
            }
            if ( colors != null )
            {
                int colorsPerFrame = ( colors[ 0 ] * 3 ) + 4;
                System.arraycopy( colors, ( colorIndex * colorsPerFrame ) + 1, pixelData, start + ( 0x29 ), colorsPerFrame );
            }
            image = Image.createImage( pixelData, start, numBytes );
        }
        catch ( Exception ex )
        {
        }
        return image;
    }

    /**
     * Returns the unsigned byte (0..255) at offset 0x17 of the frame's data, or 0 for an index
     * outside the stored frames.
     */
    public int readFrameHeight( int index )
    {
        if ( index >= frameCount )
        {
            return 0;
        }
        int start = offsets[ index ];
        return 0xFF & pixelData[ start + 0x17 ];
    }

    /**
     * Same as readFrameHeight but reads the byte at offset 0x13.
     */
    public int readFrameWidth( int index )
    {
        if ( index >= frameCount )
        {
            return 0;
        }
        int start = offsets[ index ];
        return 0xFF & pixelData[ start + 0x13 ];
    }
}
