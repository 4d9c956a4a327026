package zalratro.os.server.automation;

/**
 * Escapes a set of ASCII characters by replacing each one with the escape character
 * followed by its assigned backup character, and restores them back.
 */
public class MulticharEscape
{
    private final byte[] hiddenChars = new byte[128];
    private final byte[] backupChars = new byte[128];
    private final char escapeChar;

    public MulticharEscape( char escapeChar, char escapeBackupChar )
    {
        this.escapeChar = escapeChar;

        for( int i = 0; i < 128; i++ )
        {
            hiddenChars[ i ] = -1;
            backupChars[ i ] = -1;
        }

        setHiddenChar( escapeChar, escapeBackupChar );
    }

    public void setHiddenChar( char hiddenChar, char backupChar )
    {
        if( hiddenChar < 0 || hiddenChar > 127 )
            throw new RuntimeException( "Hidden char out of range" );
        if( hiddenChars[ hiddenChar ] >= 0 )
            throw new RuntimeException( "Hidden char already assigned" );
        if( backupChar < 0 || backupChar > 127 )
            throw new RuntimeException( "Backup char out of range" );
        if( backupChars[ backupChar ] >= 0 )
            throw new RuntimeException( "Backup char already assigned" );

        hiddenChars[ hiddenChar ] = ( byte )backupChar;
        backupChars[ backupChar ] = ( byte )hiddenChar;
    }

    public String escape( String value )
    {
        int delta = 0;

        for( int i = 0; i < value.length(); i++ )
        {
            char item = value.charAt( i );

            if( item >= 0 && item < 128 )
                if( hiddenChars[ item ] >= 0 )
                    delta++;
        }

        if( delta == 0 )
            return value;

        char[] result = new char[ value.length() + delta ];

        for( int i = 0, j = 0; i < value.length(); i++ )
        {
            char item = value.charAt( i );

            if( item >= 0 && item < 128 )
                if( hiddenChars[ item ] >= 0 )
                {
                    result[ j++ ] = escapeChar;
                    result[ j++ ] = ( char )hiddenChars[ item ];
                    continue;
                }

            result[ j++ ] = item;
        }
        
        return new String( result );
    }

    public String restore( String escapedValue )
    {
        int delta = 0;

        for( int i = 0; i < escapedValue.length(); i++ )
            if( escapedValue.charAt( i ) == escapeChar )
                delta++;

        if( delta == 0 )
            return escapedValue;

        char[] result = new char[ escapedValue.length() - delta ];

        for( int i = 0, j = 0; i < escapedValue.length(); j++ )
        {
            char item = escapedValue.charAt( i++ );

            if( item == escapeChar )
            {
                item = escapedValue.charAt( i++ );
                if( item < 0 || item >= 128 || backupChars[ item ] < 0 )
                    throw new IllegalArgumentException( String.format(
                            "Unexpected escaped char [%c]", item ) );
                item = ( char )backupChars[ item ];
            }

            result[ j ] = item;
        }

        return new String( result );
    }
}
