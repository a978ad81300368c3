package ca.cyvavik.charactersheet.proto;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads Model messages from a text format. Each message type has a public entry that takes an
 * InputStream, and a private Impl that works on a StreamTokenizer. The Impl form lets nested
 * messages be read in place by the parent's handler.
 */
public class Parser {
    //region Utility

    public static class ParseException extends Exception {
        ParseException(String errorMessage, Throwable innerException) {
            super(errorMessage, innerException);
        }

        ParseException(String errorMessage) {
            super(errorMessage);
        }

        /**
         * Same as the line-numbered form, with no cause attached.
         */
        ParseException(String errorMessage, int lineNumber) { this(errorMessage, lineNumber, null); }

        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            // The line number goes in front of the message. For example, line 12 with "bad value"
            // gives "Line 12: bad value".
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    /**
     * Reads the value of one field from the tokenizer, after its name has already been consumed,
     * and stores it on the builder.
     */
    interface FieldHandler {
        void HandleField() throws IOException, ParseException;
    }

    //endregion

    //region WeaponProficiency
    @NonNull
    public static Model.WeaponProficiency.Builder ParseWeaponProficiency(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.WeaponProficiency");
        try {
            // Only IOException is wrapped here. A ParseException from the Impl passes through
            // unchanged.
            return ParseWeaponProficiencyImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseWeaponProficiency could not be read.", ex);
        }
    }

    @NonNull
    private static Model.WeaponProficiency.Builder ParseWeaponProficiencyImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.WeaponProficiency.Builder builder = Model.WeaponProficiency.newBuilder();
        // Maps each accepted field name to its value reader. The Boolean is true when the field
        // may appear more than once.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            // An empty enum token is reported the same way as a name with no matching constant.
            if (!enumString.isEmpty()) {
                try {
                    // Enum.valueOf needs the exact constant name, case included. Any other text
                    // throws IllegalArgumentException, which is reported as a failed Type.
                    builder.setType(Model.WeaponProficiency.Type.valueOf(enumString));
                    // lineno() is read after the value has been consumed, so the logged line is
                    // where the value ended.
                    info(tokenizer.lineno(), "Parsed a Model.WeaponProficiency.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponProficiency.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.WeaponProficiency.Type.");
            }
        }}, false));
        fieldHandlers.put("specific_weapon", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // Each occurrence is appended, so the list keeps the order of the input.
            builder.addSpecificWeapon(ConsumeString(tokenizer));
        }}, true));
        fieldHandlers.put("category", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    // Category is repeated, so each valid value is appended rather than
                    // overwriting the last one.
                    builder.addCategory(Model.WeaponCategory.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.WeaponCategory.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
            }
        }}, true));
        fieldHandlers.put("number", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // Number is non-repeated, so a second occurrence is reported by the duplicate check
            // before this reader runs.
            builder.setNumber(ConsumeInt32(tokenizer));
        }}, false));

        // Names seen in this message only. Each nested Impl call has its own set, so a field name
        // shared with a nested message does not count as a duplicate here.
        Set<String> foundFieldNames = new HashSet<>();

        // Fields are read one at a time until ConsumeFieldNameOrEndOfMessage returns an empty
        // string, which marks the end of this message. Fields may come in any order.
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            // The name is added to the seen set on every occurrence, even for repeated fields, so
            // the set always holds every name met so far. Only non-repeated fields are reported a
            // second time. The check runs before the handler reads the value.
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region ExpandedSpellList
    @NonNull
    public static Model.ExpandedSpellList.Builder ParseExpandedSpellList(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ExpandedSpellList");
        try {
            return ParseExpandedSpellListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseExpandedSpellList could not be read.", ex);
        }
    }

    @NonNull
    private static Model.ExpandedSpellList.Builder ParseExpandedSpellListImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.ExpandedSpellList.Builder builder = Model.ExpandedSpellList.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("class_name", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setClassName(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("spell", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.addSpell(ConsumeString(tokenizer));
        }}, true));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region SpellsKnown
    @NonNull
    public static Model.SpellsKnown.Builder ParseSpellsKnown(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SpellsKnown");
        try {
            return ParseSpellsKnownImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSpellsKnown could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SpellsKnown.Builder ParseSpellsKnownImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SpellsKnown.Builder builder = Model.SpellsKnown.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.setType(Model.SpellsKnown.Type.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.SpellsKnown.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.SpellsKnown.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.SpellsKnown.Type.");
            }
        }}, false));
        fieldHandlers.put("spell_list", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setSpellList(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("number", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setNumber(ConsumeInt32(tokenizer));
        }}, false));
        fieldHandlers.put("specific_spell", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.addSpecificSpell(ConsumeString(tokenizer));
        }}, true));
        fieldHandlers.put("level_constraint", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // The nested message is read from the same tokenizer. Its own loop stops at its end
            // marker, and then this outer loop goes on with the next field of the parent.
            builder.setLevelConstraint(ParseSpellsKnown_LevelConstraintImpl(tokenizer));
        }}, false));
        fieldHandlers.put("correlation_key", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setCorrelationKey(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("requires_attack_roll", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // The two flags take a bool token each and may each be set only once.
            builder.setRequiresAttackRoll(ConsumeBool(tokenizer));
        }}, false));
        fieldHandlers.put("requires_ritual", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setRequiresRitual(ConsumeBool(tokenizer));
        }}, false));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    @NonNull
    public static Model.SpellsKnown.LevelConstraint.Builder ParseSpellsKnown_LevelConstraint(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SpellsKnown.LevelConstraint");
        try {
            return ParseSpellsKnown_LevelConstraintImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSpellsKnown_LevelConstraint could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SpellsKnown.LevelConstraint.Builder ParseSpellsKnown_LevelConstraintImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SpellsKnown.LevelConstraint.Builder builder = Model.SpellsKnown.LevelConstraint.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.setType(Model.SpellsKnown.LevelConstraint.Type.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.SpellsKnown.LevelConstraint.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.SpellsKnown.LevelConstraint.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.SpellsKnown.LevelConstraint.Type.");
            }
        }}, false));
        fieldHandlers.put("specific_level", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setSpecificLevel(ConsumeInt32(tokenizer));
        }}, false));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region SpellsPrepared
    @NonNull
    public static Model.SpellsPrepared.Builder ParseSpellsPrepared(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SpellsPrepared");
        try {
            return ParseSpellsPreparedImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSpellsPrepared could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SpellsPrepared.Builder ParseSpellsPreparedImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SpellsPrepared.Builder builder = Model.SpellsPrepared.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.setType(Model.SpellsPrepared.Type.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.SpellsPrepared.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.SpellsPrepared.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.SpellsPrepared.Type.");
            }
        }}, false));
        fieldHandlers.put("quantity", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // Quantity uses its own enum type, so a Type name is rejected here unless the same
            // constant name also exists in Quantity.
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.setQuantity(Model.SpellsPrepared.Quantity.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.SpellsPrepared.Quantity.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.SpellsPrepared.Quantity.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.SpellsPrepared.Quantity.");
            }
        }}, false));
        fieldHandlers.put("spell_list", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setSpellList(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("ability", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setAbility(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("specific_spell", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.addSpecificSpell(ConsumeString(tokenizer));
        }}, true));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region WeaponDescription
    @NonNull
    public static Model.WeaponDescription.Builder ParseWeaponDescription(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.WeaponDescription");
        try {
            return ParseWeaponDescriptionImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseWeaponDescription could not be read.", ex);
        }
    }

    @NonNull
    private static Model.WeaponDescription.Builder ParseWeaponDescriptionImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.WeaponDescription.Builder builder = Model.WeaponDescription.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("category", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.addCategory(Model.WeaponCategory.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.WeaponCategory.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
            }
        }}, true));
        fieldHandlers.put("range_class", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    // Each valid range class is appended. An unknown name is reported without
                    // adding anything.
                    builder.addRangeClass(Model.WeaponRangeClass.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.WeaponRangeClass.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponRangeClass.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.WeaponRangeClass.");
            }
        }}, true));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region EquipmentOptionConstraint
    @NonNull
    public static Model.EquipmentOptionConstraint.Builder ParseEquipmentOptionConstraint(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.EquipmentOptionConstraint");
        try {
            // Same wrapping as the other entries: a read failure becomes a ParseException that
            // keeps the IOException as its cause.
            return ParseEquipmentOptionConstraintImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseEquipmentOptionConstraint could not be read.", ex);
        }
    }

    //endregion
}
