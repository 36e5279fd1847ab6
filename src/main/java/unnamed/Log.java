/*
 * Writes debug text, key/value pairs and byte dumps to standard output.
 */
package unnamed;

public class Log
{

    public static void log( String s )
    {
        System.out.println( s );
    }
    public static void logValue( String key, int value )
    {
        System.out.println( key + " = " + value );
    }

    /**
     * Bytes are printed as signed values, so -1 in radix 16 prints as -1, not ff.
     */
    public static void dump( byte[] b, int radix )
    {
        for ( int i = 0; i < b.length; ++i )
        {
            System.out.print( "[" + i + "]" );
            System.out.println( Long.toString( b[i], radix ) );
        }
        System.out.println();
        System.out.println();
    }
}
