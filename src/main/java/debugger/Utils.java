/*
 * Static helpers that format byte counts and microsecond timestamps as text, and that swap
 * characters for codes such as &#10; and back again. A static initializer sets up the two shared
 * NumberFormat instances. It also fills a character-to-code map from a properties file in the
 * working directory, adds entries for newline and carriage return, and then builds the reverse map
 * that unescaping reads.
 */
package debugger;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Properties;

/*!
    Static utility functions for formatting unit values.
 */
public class Utils
{
    /**
     * Fixed at three fraction digits with no grouping, using the default locale's decimal sign.
     */
    static NumberFormat s_decimalFomat;
    static NumberFormat s_timeFormat;
    static Properties s_charactersToCodes = new Properties();
    static Properties s_codesToCharacters = new Properties();

    /**
     * Divisors for a timestamp given in microseconds.
     */
    static final long HOUR_DIVIDER = 3600000000L;
    static final long MIN_DIVIDER = 60000000L;
    static final long SEC_DIVIDER = 1000000L;
    static final long MSEC_DIVIDER = 1000L;

    static
    {
        s_decimalFomat = NumberFormat.getInstance();
        s_decimalFomat.setMinimumFractionDigits(3);
        s_decimalFomat.setMaximumFractionDigits(3);
        s_decimalFomat.setGroupingUsed(false);

        s_timeFormat = NumberFormat.getInstance();
        s_timeFormat.setMinimumIntegerDigits(2);

        try (FileInputStream in = new FileInputStream("./escapechars.txt"))
        {
            // If the file can't be opened, the IOException is swallowed and both maps stay empty,
            // so escaping and unescaping return their input unchanged.
            s_charactersToCodes.load(in);

            // These are set after loading, so they override any file entries for the same keys.
            s_charactersToCodes.setProperty("\n", "&#10;");
            s_charactersToCodes.setProperty("\r", "&#13;");

            Enumeration keys = s_charactersToCodes.keys();
            while (keys.hasMoreElements())
            {
                String ch = (String) keys.nextElement();
                String code = s_charactersToCodes.getProperty(ch);
                // A code shared by several characters keeps whichever character is enumerated
                // last.
                s_codesToCharacters.setProperty(code, ch);
            }
        }
        catch(IOException e) {

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static NumberFormat getNumberFormat()
    {
        return s_decimalFomat;
    }

    public static String formatFloatMB(float value)
    {
        return s_decimalFomat.format(value / (1024.0F * 1024.0F));
    }

    public static String formatFloatKB(float value)
    {
        return s_decimalFomat.format(value / 1024.0F);
    }

    public static String formatValue(long value)
    {
        // Example: 1536 passes the KB test and gives 1.500 KB, with the locale's decimal sign; 512
        // falls through and prints as 512.
        if (Math.abs(value) >= 1024 * 1024)
            return formatFloatMB(value) + " MB";
        else if (Math.abs(value) >= 1024)
            return formatFloatKB(value) + " KB";
        return "" + value;
    }

    public static String formatTimestamp(long timestampUS)
    {
        long remain = timestampUS;

        // Example: 3723004000 gives h 1, m 2, s 3 and ms 4, printed as 1:02:03:4. Minutes and
        // seconds are padded to two digits, but milliseconds are not.
        long h = remain / HOUR_DIVIDER;
        remain -= (h * HOUR_DIVIDER);

        long m = remain / MIN_DIVIDER;
        remain -= (m * MIN_DIVIDER);

        long s = remain / SEC_DIVIDER;
        remain -= (s * SEC_DIVIDER);

        long ms = remain / MSEC_DIVIDER;

        return h + ":" + s_timeFormat.format(m) + ":" + s_timeFormat.format(s) + ":" + ms;
    }

    public static String formatTimestampMS(long timestampMS)
    {
        return formatTimestamp(timestampMS * 1000);
    }

    public static String escapeCharacters(String s)
    {
        Enumeration keys = s_charactersToCodes.keys();
        while ( keys.hasMoreElements() )
        {
            String ch = (String)keys.nextElement();
            s = s.replaceAll( ch, s_charactersToCodes.getProperty( ch ) );
        }
        return s;
    }

    public static String unEscapeCharacters(String s)
    {
        Enumeration keys = s_codesToCharacters.keys();
        while ( keys.hasMoreElements() )
        {
            String ch = (String)keys.nextElement();
            s = s.replaceAll( ch, s_codesToCharacters.getProperty( ch ) );
        }
        return s;
    }
}
