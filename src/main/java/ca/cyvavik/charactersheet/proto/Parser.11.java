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

public class Parser {

    // Reads the value of one field from the tokenizer into the builder being filled.
    interface FieldHandler {
        /**
         * Called after the loop has already consumed the field name. The handler reads the value
         * that follows it and stores it in the builder it captured.
         */
        void HandleField() throws IOException, ParseException;
    }

    /**
     * This is the only checked error the public entry points throw. Read failures are wrapped into
     * it with the cause attached, and format problems carry the tokenizer's line number.
     */
    public static class ParseException extends Exception {
        ParseException(String errorMessage, Throwable innerException) {
            super(errorMessage, innerException);
        }

        ParseException(String errorMessage) {
            super(errorMessage);
        }

        /**
         * A line-numbered error with no underlying cause.
         */
        ParseException(String errorMessage, int lineNumber) {
            this(errorMessage, lineNumber, null);
        }

        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            // The line number is prefixed to the message, so errors read, for example, "Line 12:
            // Parsed a bad field name: foo".
            super(String.format("Line %d: %s", Integer.valueOf(lineNumber), errorMessage), innerException);
        }
    }

    // region Table
    @NonNull
    public static Model.Table.Row.Builder ParseTable_Row(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Table.Row");
        try {
            // An IOException raised anywhere during the parse surfaces here. It is wrapped so
            // callers only have to handle ParseException.
            return ParseTable_RowImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseTable_Row could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Table.Row.Builder ParseTable_RowImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.Table.Row.Builder builder = Model.Table.Row.newBuilder();
        // Each entry maps a field name to its handler and a flag saying whether the field may
        // appear more than once. The map is rebuilt on every call because the handlers capture
        // this call's builder and tokenizer.
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("entry", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Every "entry" is appended, so cells keep their input order. A row with no entry
                // fields comes back with an empty entry list rather than an error.
                builder.addEntry(ConsumeString(tokenizer));
            }
        }, true));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        // An empty string from ConsumeFieldNameOrEndOfMessage ends the loop, so an empty name is
        // read as end of message, not as a field. If the message ends at once, the loop body never
        // runs and an empty builder is returned.
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                // fieldData is used without another null check right after this branch. An unknown
                // field name therefore has to end the parse here rather than fall through to the
                // lines below.
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            // The name is added to foundFieldNames before allowRepeats is consulted, so add()
            // returns false on the second and every later occurrence. Only fields registered with
            // false turn that into an error; repeatable ones pass through to their handler each
            // time.
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        // The builder is returned unbuilt, so the caller decides when to build it. Fields absent
        // from the input keep whatever a fresh builder holds.
        return builder;
    }

    @NonNull
    private static Model.Table.Builder ParseTableImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // A Table has at most one headings row and any number of data rows, including none.
        final Model.Table.Builder builder = Model.Table.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("headings", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // The nested row parse shares this tokenizer and returns once it meets the end of
                // its own message. The outer loop then picks up the next field name of the Table.
                // Because "headings" is registered as non-repeated, a second headings block is
                // reported as a duplicate rather than replacing the first.
                builder.setHeadings(ParseTable_RowImpl(tokenizer));
            }
        }, false));
        fieldHandlers.put("row", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Each "row" appends a new Row builder, so rows keep the order in which they
                // appear in the input.
                builder.addRow(ParseTable_RowImpl(tokenizer));
            }
        }, true));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Table

    // region Damage Resistance
    @NonNull
    public static Model.DamageResistance.Builder ParseDamageResistance(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.DamageResistance");
        try {
            // Read failures from the stream are rewrapped with this entry point's name. Format
            // errors found by the Impl method pass through unchanged.
            return ParseDamageResistanceImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseDamageResistance could not be read.", ex);
        }
    }

    @NonNull
    private static Model.DamageResistance.Builder ParseDamageResistanceImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.DamageResistance.Builder builder = Model.DamageResistance.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // "type" is a single enum value and may appear once. "damage_type" below is a list of
        // DamageType values and may repeat.
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                // An empty enum token is reported with the same message as an unknown constant, so
                // the two cases cannot be told apart from the error text.
                if (!enumString.isEmpty()) {
                    try {
                        // Enum.valueOf matches the constant name exactly and case-sensitively. Any
                        // other spelling throws IllegalArgumentException, which is reported as a
                        // parse error with the current line.
                        builder.setType(Model.DamageResistance.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.DamageResistance.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.DamageResistance.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.DamageResistance.Type.");
                }
            }
        }, false));
        // The two "ignores" flags are independent booleans, and each may be set at most once per
        // message.
        fieldHandlers.put("magic_ignores_resistance", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setMagicIgnoresResistance(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("silver_ignores_resistance", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSilverIgnoresResistance(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("damage_type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        // Each damage_type is appended as given; listing the same type twice
                        // stores it twice, since repeats are not de-duplicated.
                        builder.addDamageType(Model.DamageType.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.DamageType.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.DamageType.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.DamageType.");
                }
            }
        }, true));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            // Example: "type" given twice in one DamageResistance is reported as a duplicate on
            // the second line. "damage_type" given twice is simply appended twice.
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Damage Resistance

    // region Slaying
    @NonNull
    public static Model.Slaying.Builder ParseSlaying(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Slaying");
        try {
            return ParseSlayingImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSlaying could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Slaying.Builder ParseSlayingImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // Every Slaying field is single-valued, so any repeated name in this message is an error.
        final Model.Slaying.Builder builder = Model.Slaying.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("target", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setTarget(ConsumeString(tokenizer));
            }
        }, false));
        // Numbers are read by ConsumeInt32 and stored as given; no range is checked here, so zero
        // or negative dice values reach the builder unchanged.
        fieldHandlers.put("save_dc", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSaveDc(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("damage_die_value", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setDamageDieValue(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("damage_die_quantity", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setDamageDieQuantity(ConsumeInt32(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Slaying

    // region Ability Score Increase Enchantment
    @NonNull
    public static Model.AbilityScoreIncreaseEnchantment.Builder ParseAbilityScoreIncreaseEnchantment(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.AbilityScoreIncreaseEnchantment");
        try {
            return ParseAbilityScoreIncreaseEnchantmentImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseAbilityScoreIncreaseEnchantment could not be read.", ex);
        }
    }

    @NonNull
    private static Model.AbilityScoreIncreaseEnchantment.Builder ParseAbilityScoreIncreaseEnchantmentImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // Neither ability nor bonus is required here. The loop only rejects unknown and repeated
        // names, so a message with just one of them is accepted.
        final Model.AbilityScoreIncreaseEnchantment.Builder builder = Model.AbilityScoreIncreaseEnchantment.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("bonus", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setBonus(ConsumeInt32(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Ability Score Increase Enchantment

    // region Max Ability Score Increase
    @NonNull
    public static Model.MaxAbilityScoreIncrease.Builder ParseMaxAbilityScoreIncrease(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.MaxAbilityScoreIncrease");
        try {
            return ParseMaxAbilityScoreIncreaseImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseMaxAbilityScoreIncrease could not be read.", ex);
        }
    }

    @NonNull
    private static Model.MaxAbilityScoreIncrease.Builder ParseMaxAbilityScoreIncreaseImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // Same rule as the enchantment above: both fields are optional and single-valued.
        final Model.MaxAbilityScoreIncrease.Builder builder = Model.MaxAbilityScoreIncrease.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("increase", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setIncrease(ConsumeInt32(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Max Ability Score Increase

    // region Ability Check Advantage
    @NonNull
    public static Model.AbilityCheckAdvantage.Builder ParseAbilityCheckAdvantage(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.AbilityCheckAdvantage");
        try {
            return ParseAbilityCheckAdvantageImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseAbilityCheckAdvantage could not be read.", ex);
        }
    }

    @NonNull
    private static Model.AbilityCheckAdvantage.Builder ParseAbilityCheckAdvantageImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // Nothing here requires type, ability or skill to be present. A message naming only a
        // skill, or nothing at all, still yields a builder.
        final Model.AbilityCheckAdvantage.Builder builder = Model.AbilityCheckAdvantage.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.AbilityCheckAdvantage.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.AbilityCheckAdvantage.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.AbilityCheckAdvantage.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.AbilityCheckAdvantage.Type.");
                }
            }
        }, false));
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("skill", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSkill(ConsumeString(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Ability Check Advantage

    // region Saving Throw Advantage
    @NonNull
    public static Model.SavingThrowAdvantage.Builder ParseSavingThrowAdvantage(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SavingThrowAdvantage");
        try {
            return ParseSavingThrowAdvantageImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSavingThrowAdvantage could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SavingThrowAdvantage.Builder ParseSavingThrowAdvantageImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.SavingThrowAdvantage.Builder builder = Model.SavingThrowAdvantage.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // SavingThrowAdvantage takes the same enum handling as AbilityCheckAdvantage, but with its
        // own Type enum. A constant name valid for one is only accepted here if this enum also
        // defines it.
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.SavingThrowAdvantage.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.SavingThrowAdvantage.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.SavingThrowAdvantage.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.SavingThrowAdvantage.Type.");
                }
            }
        }, false));
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Saving Throw Advantage

    // region Darkvision
    @NonNull
    public static Model.Darkvision.Builder ParseDarkvision(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Darkvision");
        try {
            return ParseDarkvisionImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseDarkvision could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Darkvision.Builder ParseDarkvisionImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.Darkvision.Builder builder = Model.Darkvision.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // Range is a plain 32-bit integer taken as written; the unit and the valid range are left
        // to whoever reads the model.
        fieldHandlers.put("range", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setRange(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("see_through_magical_darkness", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSeeThroughMagicalDarkness(ConsumeBool(tokenizer));
            }
        }, false));
        // Both boolean flags are independent of range and may be given without it.
        fieldHandlers.put("improve_existing_darkvision", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setImproveExistingDarkvision(ConsumeBool(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Darkvision
}
