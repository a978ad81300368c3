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
 * Reads a text format of named fields into Model builders. Each message type has a public entry
 * point that takes an InputStream, and a private Impl that works on a shared StreamTokenizer.
 * Nested messages are parsed by calling the inner type's Impl on that same tokenizer.
 */
public class Parser {

    /**
     * One callback per field name. Each handler reads the field's value from the tokenizer and
     * stores it in the builder it captured.
     */
    interface FieldHandler {
        void HandleField() throws IOException, ParseException;
    }

    /**
     * Thrown for malformed input and for read failures; a read failure keeps the IOException as
     * the cause.
     */
    public static class ParseException extends Exception {
        ParseException(String errorMessage, Throwable innerException) {
            super(errorMessage, innerException);
        }

        ParseException(String errorMessage) {
            super(errorMessage);
        }

        ParseException(String errorMessage, int lineNumber) {
            this(errorMessage, lineNumber, null);
        }

        /**
         * Prefixes the line number. For example, lineNumber 12 with "Parsed a bad field name: foo"
         * gives "Line 12: Parsed a bad field name: foo".
         */
        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    /**
     * Returns the builder, not a built message, so the caller decides when to build and can still
     * change fields. An IOException while reading becomes a ParseException with no line number.
     */
    @NonNull
    public static Model.Table.Builder ParseTable(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Table");
        try {
            return ParseTableImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseTable could not be read.", ex);
        }
    }

    @NonNull
    public static Model.RaceList.Builder ParseRaceList(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.RaceList");
        try {
            return ParseRaceListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseRaceList could not be read.", ex);
        }
    }

    /**
     * Reads fields until the end of the current message. Both race and subrace are repeated and
     * take nested race messages. Each occurrence appends one entry, in input order.
     */
    @NonNull
    private static Model.RaceList.Builder ParseRaceListImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        // Final so the anonymous handlers below can capture it; every handler writes into this one
        // builder.
        final Model.RaceList.Builder builder = Model.RaceList.newBuilder();
        // Maps each accepted field name to its handler and a flag that is true when the field may
        // appear more than once. The map is rebuilt on every call, including every nested message.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "race",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                // Parses the nested message with the same tokenizer. Once that
                                // message has ended, control returns here and the outer loop
                                // resumes at the next field name.
                                builder.addRace(ParseRaceImpl(tokenizer));
                            }
                        },
                        true));
        fieldHandlers.put(
                "subrace",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.addSubrace(ParseRaceImpl(tokenizer));
                            }
                        },
                        true));
        // Holds the names seen in this message only. Nested messages keep their own set, so the
        // same name inside and outside a nested message does not count as a duplicate.
        Set<String> foundFieldNames = new HashSet<>();
        // An empty name from ConsumeFieldNameOrEndOfMessage ends the loop and the message. A
        // message with no fields returns an untouched builder.
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            // Names are matched exactly as read. Any name that is not in the map is reported at
            // the current line.
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            // add() runs first so every name is recorded. A second occurrence is reported only for
            // fields whose flag is false.
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            // The handler reads the value that follows the name, leaving the tokenizer at the next
            // field name or the end of the message.
            handler.HandleField();
        }
        return builder;
    }

    @NonNull
    public static Model.BackgroundElementCategory.Builder ParseBackgroundElementCategory(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.BackgroundElementCategory");
        try {
            return ParseBackgroundElementCategoryImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseBackgroundElementCategory could not be read.", ex);
        }
    }

    /**
     * A category has two singular strings (name and singular_name) and two repeated fields. option
     * appends plain strings, and option_variation appends nested OptionVariation messages.
     */
    @NonNull
    private static Model.BackgroundElementCategory.Builder ParseBackgroundElementCategoryImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.BackgroundElementCategory.Builder builder = Model.BackgroundElementCategory.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "name",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                // A singular string. The duplicate check in the loop below is what
                                // limits it to one occurrence per message.
                                builder.setName(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "singular_name",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setSingularName(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "option",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.addOption(ConsumeString(tokenizer));
                            }
                        },
                        true));
        fieldHandlers.put(
                "option_variation",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.addOptionVariation(ParseBackgroundElementCategory_OptionVariationImpl(tokenizer));
                            }
                        },
                        true));
        Set<String> foundFieldNames = new HashSet<>();
        // Same field loop as in ParseRaceListImpl: an empty name ends the message, unknown names
        // and repeated singular names are reported.
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();
        }
        return builder;
    }

    @NonNull
    public static Model.BackgroundElementCategory.OptionVariation.Builder ParseBackgroundElementCategory_OptionVariation(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.BackgroundElementCategory.OptionVariation");
        try {
            return ParseBackgroundElementCategory_OptionVariationImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseBackgroundElementCategory_OptionVariation could not be read.", ex);
        }
    }

    /**
     * Both fields are singular: text is read with ConsumeString and index with ConsumeInt32.
     */
    @NonNull
    private static Model.BackgroundElementCategory.OptionVariation.Builder ParseBackgroundElementCategory_OptionVariationImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.BackgroundElementCategory.OptionVariation.Builder builder = Model.BackgroundElementCategory.OptionVariation.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "text",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setText(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "index",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setIndex(ConsumeInt32(tokenizer));
                            }
                        },
                        false));
        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();
        }
        return builder;
    }

    @NonNull
    public static Model.Background.Builder ParseBackground(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Background");
        try {
            return ParseBackgroundImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseBackground could not be read.", ex);
        }
    }

    /**
     * info_source and feature are parsed by ParseInfoSourceImpl and ParseFeatureImpl on the shared
     * tokenizer. background_element nests a whole BackgroundElementCategory, not a
     * BackgroundElement.
     */
    @NonNull
    private static Model.Background.Builder ParseBackgroundImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.Background.Builder builder = Model.Background.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "name",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setName(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "info_source",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setInfoSource(ParseInfoSourceImpl(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "background_element",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                // Each occurrence appends one category, so the categories keep
                                // their input order.
                                builder.addBackgroundElement(ParseBackgroundElementCategoryImpl(tokenizer));
                            }
                        },
                        true));
        fieldHandlers.put(
                "feature",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.addFeature(ParseFeatureImpl(tokenizer));
                            }
                        },
                        true));
        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();
        }
        return builder;
    }

    @NonNull
    public static Model.BackgroundList.Builder ParseBackgroundList(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.BackgroundList");
        try {
            return ParseBackgroundListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseBackgroundList could not be read.", ex);
        }
    }

    /**
     * A list is a sequence of repeated "background" fields, each holding a nested Background
     * message.
     */
    @NonNull
    private static Model.BackgroundList.Builder ParseBackgroundListImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.BackgroundList.Builder builder = Model.BackgroundList.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "background",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.addBackground(ParseBackgroundImpl(tokenizer));
                            }
                        },
                        true));
        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();
        }
        return builder;
    }

    @NonNull
    public static Model.BackgroundElement.Builder ParseBackgroundElement(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.BackgroundElement");
        try {
            return ParseBackgroundElementImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseBackgroundElement could not be read.", ex);
        }
    }

    /**
     * Both fields are singular strings.
     */
    @NonNull
    private static Model.BackgroundElement.Builder ParseBackgroundElementImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.BackgroundElement.Builder builder = Model.BackgroundElement.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "category_name",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setCategoryName(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "description",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setDescription(ConsumeString(tokenizer));
                            }
                        },
                        false));
        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();
        }
        return builder;
    }

    @NonNull
    public static Model.CustomizedBackground.Builder ParseCustomizedBackground(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.CustomizedBackground");
        try {
            return ParseCustomizedBackgroundImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseCustomizedBackground could not be read.", ex);
        }
    }

    /**
     * element nests BackgroundElement messages, whereas Background nests whole categories. name,
     * backstory and alignment are singular.
     */
    @NonNull
    private static Model.CustomizedBackground.Builder ParseCustomizedBackgroundImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.CustomizedBackground.Builder builder = Model.CustomizedBackground.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "name",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setName(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "element",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.addElement(ParseBackgroundElementImpl(tokenizer));
                            }
                        },
                        true));
        fieldHandlers.put(
                "backstory",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setBackstory(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "alignment",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                // ConsumeEnum yields the constant's name. An empty result is
                                // reported as a failure rather than passed to valueOf.
                                String enumString = ConsumeEnum(tokenizer);
                                if (!enumString.isEmpty()) {try {
                                    // valueOf matches the constant name exactly, case included,
                                    // and throws IllegalArgumentException for any other text. That
                                    // exception is turned into a parse error carrying the current
                                    // line.
                                    builder.setAlignment(Model.Alignment.valueOf(enumString));
                                    // Logged only after setAlignment succeeds.
                                    info(tokenizer.lineno(), "Parsed a Model.Alignment.");
                                } catch (IllegalArgumentException ex) {
                                    error(tokenizer.lineno(), "Failed to parse a Model.Alignment.");
                                }} else {
                                    error(tokenizer.lineno(), "Failed to parse a Model.Alignment.");
                                }
                            }
                        },
                        false));
        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();
        }
        return builder;
    }

    @NonNull
    public static Model.EquipmentSource.Builder ParseEquipmentSource(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.EquipmentSource");
        try {
            return ParseEquipmentSourceImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseEquipmentSource could not be read.", ex);
        }
    }

    /**
     * type is an enum read the same way as alignment. source_id is a nested message parsed by
     * ParseSourceIdImpl, and the two strings are singular.
     */
    @NonNull
    private static Model.EquipmentSource.Builder ParseEquipmentSourceImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.EquipmentSource.Builder builder = Model.EquipmentSource.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "type",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                String enumString = ConsumeEnum(tokenizer);
                                if (!enumString.isEmpty()) {try {
                                    // Same rule as alignment: the text must match a constant name
                                    // exactly, and unknown names are reported at the current line.
                                    builder.setType(Model.EquipmentSource.Type.valueOf(enumString));
                                    info(tokenizer.lineno(), "Parsed a Model.EquipmentSource.Type.");
                                } catch (IllegalArgumentException ex) {
                                    error(tokenizer.lineno(), "Failed to parse a Model.EquipmentSource.Type.");
                                }} else {
                                    error(tokenizer.lineno(), "Failed to parse a Model.EquipmentSource.Type.");
                                }
                            }
                        },
                        false));
        fieldHandlers.put(
                "source_description",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setSourceDescription(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "source_id",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setSourceId(ParseSourceIdImpl(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "package_name",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setPackageName(ConsumeString(tokenizer));
                            }
                        },
                        false));
        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();
        }
        return builder;
    }

    @NonNull
    public static Model.SpellState.Builder ParseSpellState(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SpellState");
        try {
            return ParseSpellStateImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSpellState could not be read.", ex);
        }
    }

    /**
     * spell_name is a singular string, and inscribed_by_owner is read with ConsumeBool.
     */
    @NonNull
    private static Model.SpellState.Builder ParseSpellStateImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SpellState.Builder builder = Model.SpellState.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "spell_name",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setSpellName(ConsumeString(tokenizer));
                            }
                        },
                        false));
        fieldHandlers.put(
                "inscribed_by_owner",
                Pair.create(
                        new FieldHandler() {
                            @Override
                            public void HandleField() throws IOException, ParseException {
                                builder.setInscribedByOwner(ConsumeBool(tokenizer));
                            }
                        },
                        false));
        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();
        }
        return builder;
    }

}
