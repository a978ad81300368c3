/*
 * Feeds malformed documents to the spell-list entry and compares the exact ParseException message,
 * which begins with the 1-based line of the offending token. Two tests instead parse valid text,
 * to pin down per-message uniqueness, comments, joined strings and boolean case. The text helper
 * is reused from ParserJobsTest.
 */
package ca.cyvavik.charactersheet.proto;

import static ca.cyvavik.charactersheet.proto.ParserJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the text format that every job rests on, checked on the reported message. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
    /**
     * assertThrows fails the test when no ParseException is thrown, and otherwise returns the
     * exception so that only its message is compared.
     */
    private static String spellError(String document) {
        return assertThrows(Parser.ParseException.class, () -> Parser.ParseSpellList(text(document))).getMessage();
    }

    @Test
    public void unknownFieldNamesAreReported() {
        assertEquals("Line 2: Parsed a bad field name: colour", spellError("spell {\n  colour: \"red\" }"));
        assertEquals("Line 1: Parsed a bad field name: spells", spellError("spells { }"));
    }

    @Test
    public void aNonRepeatedFieldMayAppearOncePerMessage() throws Exception {
        assertEquals("Line 3: Parsed a duplicate field name for a non-repeated field: name",
                spellError("spell {\n  name: \"A\"\n  name: \"B\" }"));
        assertEquals("Line 2: Parsed a duplicate field name for a non-repeated field: casting_time",
                spellError("spell { casting_time { type: ACTION }\n casting_time { } }"));
        // Two spells each setting name and range parse without error, so the duplicate check
        // starts afresh for each message.
        Model.SpellList list = Parser.ParseSpellList(text(
                "spell { name: \"A\" range { type: SELF } }\nspell { name: \"B\" range { type: TOUCH } }")).build();
        assertEquals("B", list.getSpell(1).getName());
        assertEquals(Model.Range.Type.TOUCH, list.getSpell(1).getRange().getType());
    }

    @Test
    public void enumValuesMustNameAConstantExactly() {
        assertEquals("Line 2: Failed to parse a Model.School.", spellError("spell {\n  school: NOT_A_SCHOOL }"));
        // Lower case, the generated UNRECOGNIZED value and a quoted name are all refused with the
        // same message.
        assertEquals("Line 2: Failed to parse a Model.School.", spellError("spell {\n  school: evocation }"));
        assertEquals("Line 2: Failed to parse a Model.School.", spellError("spell {\n  school: UNRECOGNIZED }"));
        assertEquals("Line 2: Failed to parse a Model.School.", spellError("spell {\n  school: \"EVOCATION\" }"));
    }

    @Test
    public void valuesOfTheWrongKindAreReported() {
        // A quoted number, a numeral in place of a boolean, and an unquoted string each fail with
        // a message naming the expected kind.
        assertEquals("Line 2: Failed to parse a number.", spellError("spell {\n  level: \"1\" }"));
        assertEquals("Line 2: Failed to parse a boolean.", spellError("spell {\n  ritual: 1 }"));
        assertEquals("Line 2: Failed to parse a quoted string.", spellError("spell {\n  name: Fireball }"));
    }

    @Test
    public void aFieldNameNeedsAColonOrABrace() {
        assertEquals("Line 2: Failed to parse either a colon or the start of a nested message.",
                spellError("spell {\n  name = \"A\" }"));
    }

    @Test
    public void anUnreadableStreamIsReportedWithItsCause() {
        IOException failure = new IOException("disk gone");
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw failure;
            }
        };
        // A failed read becomes a ParseException naming the entry, and it keeps that same
        // IOException instance as its cause.
        Parser.ParseException e = assertThrows(Parser.ParseException.class, () -> Parser.ParseCharacter(broken));
        assertEquals("The input to ParseCharacter could not be read.", e.getMessage());
        assertSame(failure, e.getCause());
    }

    @Test
    public void commentsJoinedStringsAndBooleanCase() throws Exception {
        Model.Spell spell = Parser.ParseSpell(text(
                "# a comment\n"
                        + "name: \"Fire\" 'ball' // another\n"
                        + "/* a block\n comment */ has_verbal_component: True\n"
                        + "has_somatic_component: FALSE ritual: tRUE\n")).build();
        assertEquals("Fireball", spell.getName());
        assertEquals(true, spell.getHasVerbalComponent());
        assertEquals(false, spell.getHasSomaticComponent());
        assertEquals(true, spell.getRitual());
    }
}
