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

// Parsers for several message types, each reading named fields from a tokenizer and filling a builder.
public class Parser {
    /**
     * One handler per field name. It reads that field's value from the tokenizer and stores it in
     * the builder it closes over.
     */
    interface FieldHandler {
        void HandleField() throws IOException, ParseException;
    }

    /**
     * Used both for malformed text and, with the IOException as cause, for input that could not be
     * read.
     */
    public static class ParseException extends Exception {
        ParseException(String errorMessage, Throwable innerException) {
            super(errorMessage, innerException);
        }

        ParseException(String errorMessage) {
            super(errorMessage);
        }

        /**
         * Same format as the constructor below, with no cause attached.
         */
        ParseException(String errorMessage, int lineNumber) {
            this(errorMessage, lineNumber, null);
        }

        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            // Prefixes the message with the line. For example, "bad field" at line 12 becomes
            // "Line 12: bad field".
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    /**
     * Takes a tokenizer, not a stream, so it reads a ResourceDie in place from the tokenizer's
     * current position up to that message's end marker.
     */
    @NonNull
    private static ca.cyvavik.charactersheet.proto.Model.Resource.ResourceDie.Builder ParseResource_ResourceDieImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        ca.cyvavik.charactersheet.proto.Model.Resource.ResourceDie.Builder builder = ca.cyvavik.charactersheet.proto.Model.Resource.ResourceDie.newBuilder();
        // Maps each accepted field name to its handler and a flag that is true only for repeated
        // fields. The map is rebuilt on every call because each handler closes over this call's
        // builder and tokenizer.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("start_level", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setStartLevel(ConsumeInt32(tokenizer));
                
            }
        }, false));
        fieldHandlers.put("die", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setDie(ConsumeInt32(tokenizer));
                
            }
        }, false));

        String fieldName;
        Set<String> foundFieldNames = new HashSet<>();
        fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        // An empty name from ConsumeFieldNameOrEndOfMessage marks the end of this message. An
        // empty message therefore yields a builder with nothing set, and any field that never
        // appears keeps the builder's default.
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                // The line reported is where the tokenizer stands after reading the unknown name.
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;

            // The set add runs first on every pass, so every name seen is recorded, and the
            // repeated flag only decides whether a second sighting is an error. A duplicate is
            // reported before its handler runs, so its value has not been consumed yet.
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    /**
     * Returns the builder rather than a built message, so the caller can still change fields
     * before building.
     */
    @NonNull
    public static Model.HitPoints.Builder ParseHitPoints(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.HitPoints");
        try {
            // The tokenizer is created once here and shared by every nested message read below
            // this one. Only read failures are wrapped here; a ParseException from the Impl passes
            // through unchanged.
            return ParseHitPointsImpl(GetTokenizer(input));
        } catch (IOException ex) {
            // The IOException is kept as the cause so the underlying read failure is not lost.
            throw new ParseException("The input to ParseHitPoints could not be read.", ex);
        }
    }

    @NonNull
    private static Model.HitPoints.Builder ParseHitPointsImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        Model.HitPoints.Builder builder = Model.HitPoints.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                final ca.cyvavik.charactersheet.proto.Model.HitPoints.Type value;
                // An empty enum token is reported the same way as an unknown name. valueOf matches
                // the constant name exactly, including case, and throws IllegalArgumentException
                // for any other text.
                if (!enumString.isEmpty()) {
                    try {
                        value = Model.HitPoints.Type.valueOf(enumString);
                        builder.setType(value);
                        // The line number is taken after the value was consumed, so it is the line
                        // the tokenizer has reached.
                        info(tokenizer.lineno(), "Parsed a Model.HitPoints.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.HitPoints.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.HitPoints.Type.");
                }
            }
        }, false));
        fieldHandlers.put("hit_points_per_level", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setHitPointsPerLevel(ConsumeInt32(tokenizer));
                
            }
        }, false));

        String fieldName;
        Set<String> foundFieldNames = new HashSet<>();
        fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;

            // Repeated fields are marked true in the map. Every field of HitPoints is false, so
            // each may appear at most once.
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.PassiveSkillBonus.Builder ParsePassiveSkillBonus(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.PassiveSkillBonus");
        try {
            return ParsePassiveSkillBonusImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParsePassiveSkillBonus could not be read.", ex);
        }
    }

    @NonNull
    private static Model.PassiveSkillBonus.Builder ParsePassiveSkillBonusImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        Model.PassiveSkillBonus.Builder builder = Model.PassiveSkillBonus.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("skill", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSkill(ConsumeString(tokenizer));
                
            }
        }, false));
        fieldHandlers.put("bonus", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setBonus(ConsumeInt32(tokenizer));
                
            }
        }, false));

        String fieldName;
        Set<String> foundFieldNames = new HashSet<>();
        fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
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

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.UnarmoredDefense.Builder ParseUnarmoredDefense(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.UnarmoredDefense");
        try {
            return ParseUnarmoredDefenseImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseUnarmoredDefense could not be read.", ex);
        }
    }

    @NonNull
    private static Model.UnarmoredDefense.Builder ParseUnarmoredDefenseImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        Model.UnarmoredDefense.Builder builder = Model.UnarmoredDefense.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
                
            }
        }, false));
        fieldHandlers.put("shields_allowed", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setShieldsAllowed(ConsumeBool(tokenizer));
                
            }
        }, false));

        String fieldName;
        Set<String> foundFieldNames = new HashSet<>();
        fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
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

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.MultiFeatureGroup.Builder ParseMultiFeatureGroup(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.MultiFeatureGroup");
        try {
            return ParseMultiFeatureGroupImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseMultiFeatureGroup could not be read.", ex);
        }
    }

    @NonNull
    private static Model.MultiFeatureGroup.Builder ParseMultiFeatureGroupImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        Model.MultiFeatureGroup.Builder builder = Model.MultiFeatureGroup.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setName(ConsumeString(tokenizer));
                
            }
        }, false));
        fieldHandlers.put("plural_name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setPluralName(ConsumeString(tokenizer));
                
            }
        }, false));
        // Repeated field. Duplicates of level_quantity are allowed and each adds one
        // LevelQuantity.
        fieldHandlers.put("level_quantity", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // The nested message is read from the same tokenizer through the Impl method
                // rather than the public one. It consumes tokens up to its own end marker, and
                // this loop then resumes with the next field of the group. Each occurrence appends
                // one entry, which is why the field is flagged repeated.
                builder.addLevelQuantity(ParseMultiFeatureGroup_LevelQuantityImpl(tokenizer));
                
            }
        }, true));
        fieldHandlers.put("replacement_policy", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Same rule as the other enum fields: the token must spell a ReplacementPolicy
                // constant exactly, and an empty token is an error.
                String enumString = ConsumeEnum(tokenizer);
                final ca.cyvavik.charactersheet.proto.Model.MultiFeatureGroup.ReplacementPolicy value;
                if (!enumString.isEmpty()) {
                    try {
                        value = Model.MultiFeatureGroup.ReplacementPolicy.valueOf(enumString);
                        builder.setReplacementPolicy(value);
                        info(tokenizer.lineno(), "Parsed a Model.MultiFeatureGroup.ReplacementPolicy.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.MultiFeatureGroup.ReplacementPolicy.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.MultiFeatureGroup.ReplacementPolicy.");
                }
            }
        }, false));
        // Flagged repeated, so several locked_selection lines are accepted.
        fieldHandlers.put("locked_selection", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Repeated field. Each occurrence appends one string, kept in input order.
                builder.addLockedSelection(ConsumeString(tokenizer));
                
            }
        }, true));

        String fieldName;
        Set<String> foundFieldNames = new HashSet<>();
        fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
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

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.MultiFeatureGroup.LevelQuantity.Builder ParseMultiFeatureGroup_LevelQuantity(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.MultiFeatureGroup.LevelQuantity");
        try {
            // A fresh tokenizer per call, so this reads the stream from its start as a standalone
            // message.
            return ParseMultiFeatureGroup_LevelQuantityImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseMultiFeatureGroup_LevelQuantity could not be read.", ex);
        }
    }

    @NonNull
    private static Model.MultiFeatureGroup.LevelQuantity.Builder ParseMultiFeatureGroup_LevelQuantityImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        Model.MultiFeatureGroup.LevelQuantity.Builder builder = Model.MultiFeatureGroup.LevelQuantity.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("level", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setLevel(ConsumeInt32(tokenizer));
                
            }
        }, false));
        fieldHandlers.put("quantity", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setQuantity(ConsumeInt32(tokenizer));
                
            }
        }, false));

        String fieldName;
        Set<String> foundFieldNames = new HashSet<>();
        fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;

            // Both level and quantity are single-valued, so a second level or quantity inside one
            // LevelQuantity is an error.
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.SourceIdUnit.Builder ParseSourceIdUnit(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SourceIdUnit");
        try {
            return ParseSourceIdUnitImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSourceIdUnit could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SourceIdUnit.Builder ParseSourceIdUnitImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        Model.SourceIdUnit.Builder builder = Model.SourceIdUnit.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("feature_name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setFeatureName(ConsumeString(tokenizer));
                
            }
        }, false));
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // The token must spell a SourceIdUnit.Type constant exactly, and an empty token is
                // an error.
                String enumString = ConsumeEnum(tokenizer);
                final ca.cyvavik.charactersheet.proto.Model.SourceIdUnit.Type value;
                if (!enumString.isEmpty()) {
                    try {
                        value = Model.SourceIdUnit.Type.valueOf(enumString);
                        builder.setType(value);
                        info(tokenizer.lineno(), "Parsed a Model.SourceIdUnit.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.SourceIdUnit.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.SourceIdUnit.Type.");
                }
            }
        }, false));
        fieldHandlers.put("source_name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSourceName(ConsumeString(tokenizer));
                
            }
        }, false));
        fieldHandlers.put("level", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setLevel(ConsumeInt32(tokenizer));
                
            }
        }, false));

        String fieldName;
        Set<String> foundFieldNames = new HashSet<>();
        fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;

            // All four SourceIdUnit fields are single-valued; a repeated name is an error.
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.SourceId.Builder ParseSourceId(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SourceId");
        try {
            return ParseSourceIdImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSourceId could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SourceId.Builder ParseSourceIdImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        Model.SourceId.Builder builder = Model.SourceId.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // The only field of SourceId, and a repeated one. A SourceId with no id_unit lines is
        // accepted with an empty list.
        fieldHandlers.put("id_unit", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Same tokenizer, read in place, so each id_unit consumes only its own tokens.
                // Units are appended in the order they appear.
                builder.addIdUnit(ParseSourceIdUnitImpl(tokenizer));
                
            }
        }, true));

        String fieldName;
        Set<String> foundFieldNames = new HashSet<>();
        fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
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

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    /**
     * Same wrapping pattern as the other entry points. Read failures become a ParseException that
     * carries the IOException as its cause.
     */
    @NonNull
    public static Model.Feature.Builder ParseFeature(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Feature");
        try {
            return ParseFeatureImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseFeature could not be read.", ex);
        }
    }

}
