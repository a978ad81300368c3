/*
 * Looks up a Parser entry whose name is built from the example.type property, runs it on the file
 * named by example.file, and prints either the built message or the parse error's message.
 */
package ca.cyvavik.charactersheet.proto;

import com.google.protobuf.MessageLite;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, not a test: surefire's default patterns skip it. Run it with
 * mvn -q -B test -Dtest=ParseExample -Dexample.type=SpellList -Dexample.file=examples/spells.txt
 * to parse the file through Parser.Parse + type, build the result and print it, or print the
 * ParseException's message.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseExample {
    @Test
    public void parseAndPrint() throws Exception {
        // getMethod throws NoSuchMethodException when no public Parse method of that name takes an
        // InputStream; with example.type unset, the concatenation yields the name Parsenull.
        Method entry = Parser.class.getMethod("Parse" + System.getProperty("example.type"), InputStream.class);
        try (InputStream input = new FileInputStream(System.getProperty("example.file"))) {
            // The null receiver requires the entry to be static. Reflection wraps anything the
            // entry throws in an InvocationTargetException.
            MessageLite.Builder builder = (MessageLite.Builder) entry.invoke(null, input);
            System.out.println(builder.build());
        } catch (InvocationTargetException e) {
            // Only a ParseException cause is printed; any other cause is rethrown and fails the
            // run.
            if (!(e.getCause() instanceof Parser.ParseException)) {
                throw e;
            }
            System.out.println(e.getCause().getMessage());
        }
    }
}
