/*
 * Parses one binary table from a stream into parallel byte arrays. The table starts with a count,
 * then four group headers of size and offset, then count-long entry data and flag bytes, then the
 * per-group arrays in a fixed order. Group 0 supplies start columns and rows, group 1 goals, group
 * 2 five item arrays and group 3 four further arrays. The stream layout must match this read order
 * exactly.
 */
package unnamed;

import java.io.DataInputStream;

public class GameDataTable
{

    public int count;
    /**
     * Sizes are signed bytes, so a group of more than 127 entries reads as negative. Allocating it
     * then fails, which leaves all later arrays null.
     */
    public byte[] groupSizes = new byte[ 4 ];
    public short[] groupOffsets = new short[ 4 ];
    public byte[] entryData;
    public byte[] flags;
    public byte[] startCols;
    public byte[] startRows;
    public byte[] goals;
    public byte[] itemTypes;
    public byte[] itemSprites;
    public byte[] itemFrames;
    public byte[] itemCols;
    public byte[] itemRows;
    public byte[] groupThreeFirst;
    public byte[] groupThreeSecond;
    public byte[] groupThreeThird;
    public byte[] groupThreeFourth;

    public GameDataTable( DataInputStream stream )
    {
        // Any read error stops parsing silently: arrays not yet reached stay null, and the header
        // arrays keep whatever was read.
        try
        {
            count = stream.readShort();
            entryData = new byte[ count ];
            flags = new byte[ count ];
            for ( int i = 0; i < 4; ++i )
            {
                groupSizes[ i ] = stream.readByte();
                groupOffsets[ i ] = stream.readShort();
            }
            stream.readFully( entryData );
            stream.readFully( flags );
            startCols = new byte[ groupSizes[ 0 ] ];
            stream.readFully( startCols );
            startRows = new byte[ groupSizes[ 0 ] ];
            stream.readFully( startRows );
            goals = new byte[ groupSizes[ 1 ] ];
            stream.readFully( goals );
            itemTypes = new byte[ groupSizes[ 2 ] ];
            stream.readFully( itemTypes );
            itemSprites = new byte[ groupSizes[ 2 ] ];
            stream.readFully( itemSprites );
            itemFrames = new byte[ groupSizes[ 2 ] ];
            stream.readFully( itemFrames );
            itemCols = new byte[ groupSizes[ 2 ] ];
            stream.readFully( itemCols );
            itemRows = new byte[ groupSizes[ 2 ] ];
            stream.readFully( itemRows );
            groupThreeFirst = new byte[ groupSizes[ 3 ] ];
            stream.readFully( groupThreeFirst );
            groupThreeSecond = new byte[ groupSizes[ 3 ] ];
            stream.readFully( groupThreeSecond );
            groupThreeThird = new byte[ groupSizes[ 3 ] ];
            stream.readFully( groupThreeThird );
            groupThreeFourth = new byte[ groupSizes[ 3 ] ];
            stream.readFully( groupThreeFourth );
        }
        catch ( Exception ex )
        {
        }
    }

    /**
     * Bit 7 of each flag byte is the mark, and a byte that reads as non-negative has it clear. For
     * example 0x05 is clear, but after setFlag it becomes 0x85 (-123), which is not.
     */
    public boolean isFlagClear( int index )
    {
        return flags[ index ] >= 0;
    }

    public void setFlag( int index )
    {
        flags[ index ] |= 0x80;
    }

    /**
     * Returns the group's base offset plus index, without checking index against the group size.
     */
    public int getGroupValue( int group, int index )
    {
        return groupOffsets[ group ] + index;
    }
}
