/*
 * Resolves class names to Class objects, falling back to another name when the requested one
 * cannot be loaded. findClass first tries Class.forName on the name as given. Only if that fails
 * does it transform the name with shiftChars and use the result as a key into the static table
 * built at class initialization, then loads the mapped name instead.
 */
package iaik.cms.com.fourthpass;

import java.util.Hashtable;

public class ClassLookup
{

    private static Hashtable _myTable;

    public static Class findClass(String className)
        throws ClassNotFoundException
    {
        Class class1;
        try
        {
            class1 = Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // The key is the shifted form of the requested name, not the name itself, so table
            // keys must be stored in that shifted form.
            String s = (String)_myTable.get(shiftChars(className));
            // With no mapping, the exception from the first attempt is rethrown, so callers see
            // the failure for the name they asked for. A failure loading the mapped name
            // propagates as its own exception.
            if(s != null)
                class1 = Class.forName(s);
            else
                throw classnotfoundexception;
        }
        return class1;
    }

    // Shifts every ASCII character above 11 by 11, wrapping within 7 bits.
    private static final String shiftChars(String s)
    {
        char ac[] = s.toCharArray();
        int i = ac.length;
        do
        {
            // Walks the array from the last index down to 0. An empty string skips the body and
            // yields an empty string.
            if(--i < 0)
                break;
            char c = ac[i];
            // The test (c | 0x7f) == 127 holds only for c <= 127, so non-ASCII characters pass
            // unchanged. For example, 'a' (97) becomes 108 ('l'), and 'z' (122) gives 133 & 0x7f =
            // 5.
            if(c > '\013' && (c | 0x7f) == 127)
                ac[i] = (char)((c + 11) & 0x7f);
        } while(true);
        return new String(ac);
    }

    static 
    {
        Hashtable hashtable = new Hashtable();
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        hashtable.put("", "");
        // The table is published to the field only after it has been filled.
        _myTable = hashtable;
    }


}
