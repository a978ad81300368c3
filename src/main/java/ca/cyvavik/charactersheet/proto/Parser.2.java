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
 * Reads text-form messages through a StreamTokenizer. Each message type has a public entry point
 * taking an InputStream and a private Impl taking the tokenizer, so nested messages are read from
 * the same token stream.
 */
public class Parser {

    /**
     * A handler reads exactly one field's value from the tokenizer and stores it in the builder it
     * closes over. It runs only after the loop has consumed the field name.
     */
    interface FieldHandler {
        void HandleField() throws IOException, ParseException;
    }

    /**
     * Checked exception for unreadable or malformed input. The constructors that take a line
     * number put it in front of the message.
     */
    public static class ParseException extends Exception {
        ParseException(String errorMessage, Throwable innerException) {
            super(errorMessage, innerException);
        }

        ParseException(String errorMessage) {
            super(errorMessage);
        }

        /**
         * Same "Line N:" prefix with a null inner exception.
         */
        ParseException(String errorMessage, int lineNumber) {
            this(errorMessage, lineNumber, null);
        }

        /**
         * The line number becomes a prefix. For example, lineNumber 12 with "Parsed a bad field
         * name: foo" gives "Line 12: Parsed a bad field name: foo".
         */
        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    @NonNull
    private static Model.MultiFeatureOption.Builder ParseMultiFeatureOptionImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {

        final Model.MultiFeatureOption.Builder builder = Model.MultiFeatureOption.newBuilder();

        // Maps each accepted field name to its handler and a repeated flag. Any name absent from
        // this map is reported as a bad field name.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        // The cast gives the lambda a target type. Pair.create is generic, so without the cast the
        // lambda would have no functional interface to convert to. The Boolean says whether the
        // field may repeat.
        fieldHandlers.put("source", Pair.create((FieldHandler) () -> {
            builder.addSource(ParseMultiFeatureOption_SourceImpl(tokenizer));
        }, true));

        fieldHandlers.put("name", Pair.create((FieldHandler) () -> {
            builder.setName(ConsumeString(tokenizer));
        }, false));

        fieldHandlers.put("description", Pair.create((FieldHandler) () -> {
            builder.setDescription(ConsumeString(tokenizer));
        }, false));

        fieldHandlers.put("info_source", Pair.create((FieldHandler) () -> {
            builder.setInfoSource(ParseInfoSourceImpl(tokenizer));
        }, false));

        fieldHandlers.put("feature", Pair.create((FieldHandler) () -> {
            builder.addFeature(ParseFeatureImpl(tokenizer));
        }, true));


        Set<String> foundFieldNames = new HashSet<>();
        // The loop ends when ConsumeFieldNameOrEndOfMessage returns an empty name, which marks the
        // end of this message. A message with no fields returns a builder left at its defaults.
        // When a parent handler calls this method, both share one tokenizer, so the parent's loop
        // resumes right after this message ends.
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean isRepeated = pair.second;

            // add() is the left operand, so every name is recorded before isRepeated is checked. A
            // second occurrence is reported only for fields whose pair holds false. Fields marked
            // true, such as "source" and "feature", may appear any number of times, and each
            // occurrence appends one more entry.
            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
        }



        // The builder is returned unbuilt, so the caller decides when to call build() and can
        // still change fields first.
        return builder;
    }

    @NonNull
    public static Model.MultiFeatureOption.Source.Builder ParseMultiFeatureOption_Source(@NonNull InputStream input) throws ParseException {

        Log.i("Parser", "Trying to parse a Model.MultiFeatureOption.Source");

        // Only IOException is wrapped here. A ParseException raised inside the field loop passes
        // through unchanged and keeps its line-number prefix.
        try {
            return ParseMultiFeatureOption_SourceImpl(GetTokenizer(input));
        } catch (IOException e) {
            throw new ParseException("The input to ParseMultiFeatureOption_Source could not be read.", e);
        }
    }

    @NonNull
    private static Model.MultiFeatureOption.Source.Builder ParseMultiFeatureOption_SourceImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {

        final Model.MultiFeatureOption.Source.Builder builder = Model.MultiFeatureOption.Source.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        // Source has only single-valued string fields, so repeating either one is reported as a
        // duplicate.
        fieldHandlers.put("source_name", Pair.create((FieldHandler) () -> {
            builder.setSourceName(ConsumeString(tokenizer));
        }, false));

        fieldHandlers.put("feature_name", Pair.create((FieldHandler) () -> {
            builder.setFeatureName(ConsumeString(tokenizer));
        }, false));


        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean isRepeated = pair.second;

            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
        }



        return builder;
    }

    @NonNull
    public static Model.CastingTime.Builder ParseCastingTime(@NonNull InputStream input) throws ParseException {

        Log.i("Parser", "Trying to parse a Model.CastingTime");

        try {
            return ParseCastingTimeImpl(GetTokenizer(input));
        } catch (IOException e) {
            throw new ParseException("The input to ParseCastingTime could not be read.", e);
        }
    }

    @NonNull
    private static Model.CastingTime.Builder ParseCastingTimeImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {

        final Model.CastingTime.Builder builder = Model.CastingTime.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("type", Pair.create((FieldHandler) () -> {
            // The token must match a constant name exactly, including case, because Enum.valueOf
            // is case-sensitive. An empty token and an unknown name are reported with the same
            // message. The line number is read after the value has been consumed, so it points at
            // the value rather than the field name.
            final String type = ConsumeEnum(tokenizer);

            if (!type.isEmpty()) {
                try {
                    // If the name matches but the builder rejects the value, the
                    // IllegalArgumentException is caught and reported the same way.
                    builder.setType(Model.CastingTime.Type.valueOf(type));
                    info(tokenizer.lineno(), "Parsed a Model.CastingTime.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.CastingTime.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.CastingTime.Type.");
            }


        }, false));

        fieldHandlers.put("magnitude", Pair.create((FieldHandler) () -> {
            // magnitude is read as a 32-bit integer. It is stored independently of type, so either
            // may be given first or left out.
            builder.setMagnitude(ConsumeInt32(tokenizer));
        }, false));

        fieldHandlers.put("trigger", Pair.create((FieldHandler) () -> {
            builder.setTrigger(ConsumeString(tokenizer));
        }, false));


        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean isRepeated = pair.second;

            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
        }



        return builder;
    }

    @NonNull
    public static Model.Range.Builder ParseRange(@NonNull InputStream input) throws ParseException {

        Log.i("Parser", "Trying to parse a Model.Range");

        try {
            return ParseRangeImpl(GetTokenizer(input));
        } catch (IOException e) {
            throw new ParseException("The input to ParseRange could not be read.", e);
        }
    }

    @NonNull
    private static Model.Range.Builder ParseRangeImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {

        final Model.Range.Builder builder = Model.Range.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("type", Pair.create((FieldHandler) () -> {
            final String type = ConsumeEnum(tokenizer);

            if (!type.isEmpty()) {
                try {
                    builder.setType(Model.Range.Type.valueOf(type));
                    info(tokenizer.lineno(), "Parsed a Model.Range.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.Range.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.Range.Type.");
            }


        }, false));

        fieldHandlers.put("magnitude", Pair.create((FieldHandler) () -> {
            builder.setMagnitude(ConsumeInt32(tokenizer));
        }, false));

        fieldHandlers.put("annotation", Pair.create((FieldHandler) () -> {
            builder.setAnnotation(ConsumeString(tokenizer));
        }, false));


        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean isRepeated = pair.second;

            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
        }



        return builder;
    }

    @NonNull
    public static Model.MaterialComponent.Builder ParseMaterialComponent(@NonNull InputStream input) throws ParseException {

        Log.i("Parser", "Trying to parse a Model.MaterialComponent");

        try {
            return ParseMaterialComponentImpl(GetTokenizer(input));
        } catch (IOException e) {
            throw new ParseException("The input to ParseMaterialComponent could not be read.", e);
        }
    }

    @NonNull
    private static Model.MaterialComponent.Builder ParseMaterialComponentImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {

        final Model.MaterialComponent.Builder builder = Model.MaterialComponent.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("description", Pair.create((FieldHandler) () -> {
            builder.setDescription(ConsumeString(tokenizer));
        }, false));

        // cost is read as a 32-bit integer. consumed and required below are booleans, each allowed
        // once.
        fieldHandlers.put("cost", Pair.create((FieldHandler) () -> {
            builder.setCost(ConsumeInt32(tokenizer));
        }, false));

        fieldHandlers.put("consumed", Pair.create((FieldHandler) () -> {
            builder.setConsumed(ConsumeBool(tokenizer));
        }, false));

        fieldHandlers.put("required", Pair.create((FieldHandler) () -> {
            builder.setRequired(ConsumeBool(tokenizer));
        }, false));


        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean isRepeated = pair.second;

            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
        }



        return builder;
    }

    @NonNull
    public static Model.Duration.Builder ParseDuration(@NonNull InputStream input) throws ParseException {

        Log.i("Parser", "Trying to parse a Model.Duration");

        try {
            return ParseDurationImpl(GetTokenizer(input));
        } catch (IOException e) {
            throw new ParseException("The input to ParseDuration could not be read.", e);
        }
    }

    @NonNull
    private static Model.Duration.Builder ParseDurationImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {

        final Model.Duration.Builder builder = Model.Duration.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("type", Pair.create((FieldHandler) () -> {
            final String type = ConsumeEnum(tokenizer);

            if (!type.isEmpty()) {
                try {
                    builder.setType(Model.Duration.Type.valueOf(type));
                    info(tokenizer.lineno(), "Parsed a Model.Duration.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.Duration.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.Duration.Type.");
            }


        }, false));

        fieldHandlers.put("magnitude", Pair.create((FieldHandler) () -> {
            builder.setMagnitude(ConsumeInt32(tokenizer));
        }, false));

        fieldHandlers.put("concentration", Pair.create((FieldHandler) () -> {
            builder.setConcentration(ConsumeBool(tokenizer));
        }, false));


        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean isRepeated = pair.second;

            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
        }



        return builder;
    }

    @NonNull
    public static Model.Spell.Builder ParseSpell(@NonNull InputStream input) throws ParseException {

        Log.i("Parser", "Trying to parse a Model.Spell");

        try {
            return ParseSpellImpl(GetTokenizer(input));
        } catch (IOException e) {
            throw new ParseException("The input to ParseSpell could not be read.", e);
        }
    }

    @NonNull
    private static Model.Spell.Builder ParseSpellImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {

        final Model.Spell.Builder builder = Model.Spell.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("name", Pair.create((FieldHandler) () -> {
            builder.setName(ConsumeString(tokenizer));
        }, false));

        fieldHandlers.put("short_description", Pair.create((FieldHandler) () -> {
            builder.setShortDescription(ConsumeString(tokenizer));
        }, false));

        fieldHandlers.put("full_description", Pair.create((FieldHandler) () -> {
            // full_description is read as a nested info-source message, using the same parser as
            // MultiFeatureOption's info_source, not as a plain string.
            builder.setFullDescription(ParseInfoSourceImpl(tokenizer));
        }, false));

        fieldHandlers.put("level", Pair.create((FieldHandler) () -> {
            builder.setLevel(ConsumeInt32(tokenizer));
        }, false));

        fieldHandlers.put("school", Pair.create((FieldHandler) () -> {
            final String type = ConsumeEnum(tokenizer);

            if (!type.isEmpty()) {
                try {
                    builder.setSchool(Model.School.valueOf(type));
                    info(tokenizer.lineno(), "Parsed a Model.School.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.School.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.School.");
            }


        }, false));

        fieldHandlers.put("ritual", Pair.create((FieldHandler) () -> {
            builder.setRitual(ConsumeBool(tokenizer));
        }, false));

        // casting_time, range and duration are nested messages parsed in place on the shared
        // tokenizer. Each may appear only once per spell.
        fieldHandlers.put("casting_time", Pair.create((FieldHandler) () -> {
            builder.setCastingTime(ParseCastingTimeImpl(tokenizer));
        }, false));

        fieldHandlers.put("range", Pair.create((FieldHandler) () -> {
            builder.setRange(ParseRangeImpl(tokenizer));
        }, false));

        fieldHandlers.put("has_verbal_component", Pair.create((FieldHandler) () -> {
            builder.setHasVerbalComponent(ConsumeBool(tokenizer));
        }, false));

        fieldHandlers.put("has_somatic_component", Pair.create((FieldHandler) () -> {
            builder.setHasSomaticComponent(ConsumeBool(tokenizer));
        }, false));

        fieldHandlers.put("material_component", Pair.create((FieldHandler) () -> {
            // This field is repeated: each occurrence parses one more nested MaterialComponent and
            // appends it in input order.
            builder.addMaterialComponent(ParseMaterialComponentImpl(tokenizer));
        }, true));

        fieldHandlers.put("material_component_text", Pair.create((FieldHandler) () -> {
            builder.setMaterialComponentText(ConsumeString(tokenizer));
        }, false));

        fieldHandlers.put("duration", Pair.create((FieldHandler) () -> {
            builder.setDuration(ParseDurationImpl(tokenizer));
        }, false));

        fieldHandlers.put("attack_roll", Pair.create((FieldHandler) () -> {
            builder.setAttackRoll(ConsumeBool(tokenizer));
        }, false));


        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean isRepeated = pair.second;

            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
        }



        return builder;
    }

    @NonNull
    public static Model.SpellList.Builder ParseSpellList(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SpellList");

        try {
            return ParseSpellListImpl(GetTokenizer(input));
        } catch (IOException e) {
            throw new ParseException("The input to ParseSpellList could not be read.", e);
        }
    }
}
