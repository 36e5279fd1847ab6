package unnamed;

import java.io.DataInputStream;

/**
 * Lines of text read at once from a resource entry: a short count, then count UTF strings. It
 * reads exactly its own bytes, since packs are read in sequence and the stream is closed after.
 * A failed read keeps the lines read so far.
 */
public class TextList
{

    public int count;
    private String[] lines;

    public TextList( DataInputStream stream )
    {
        try
        {
            lines = new String[ stream.readShort() ];
            while ( count < lines.length )
            {
                lines[ count ] = stream.readUTF();
                count++;
            }
        }
        catch ( Exception ex )
        {
        }
    }

    public String getLine( int index )
    {
        return lines[ index ];
    }
}
