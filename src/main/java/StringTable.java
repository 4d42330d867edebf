import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds a fixed table of 53 strings read from one resource; callers index strings directly after
 * loadStrings succeeds.
 */
public final class StringTable
{
    // Used to load the resource
    private static final StringTable loader = new StringTable();

    // Initialize the string array with the number of strings
    public static String [] strings = new String [53];

    // Method to load the strings from a resource
    public static final void loadStrings (String  path)
            throws IOException
    {
        // Open the resource
        InputStream is = loader.getClass().getResourceAsStream(path);

        // Make sure the resource was opened
        if (is == null)
        {
            // Error
            throw new IOException(path + ": File not found");
        }
        else
        {
            // Create the string stream
            DataInputStream dis = new DataInputStream(is);

            // Hold the string buffer
            String s, lengths;

            // Make sure we close the stream when we're done
            try
            {
                // Read in the strings
                s = dis.readUTF();
                // The second UTF string carries one char per entry giving that entry's length, so
                // each string can be up to 65535 chars but the whole blob is limited by readUTF's
                // 65535-byte encoded size.
                lengths = dis.readUTF();
            }
            finally
            {
                // Close the stream
                dis.close();
            }

            // Hold the number of string lengths
            int count;

            // Split the string
            if ((count = lengths.length()) != strings.length)
            {
                // The number of strings doesn't match
                throw new IOException("Wrong string count: " + count);
            }
            else
            {
                // Handle the string parsing
                for (int i = 0, o = 0, l; i < strings.length; ++i)
                {
                    // Lengths are consumed in order, so entry i starts where the sum of lengths
                    // 0..i-1 ends; lengths 5 then 3 give substrings [0,5) and [5,8).
                    l = lengths.charAt(i) & 0xFFFF;
                    strings[i] = s.substring(o, o + l);
                    o += l;
                }
            }
        }
    }
}
