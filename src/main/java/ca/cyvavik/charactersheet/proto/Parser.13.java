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
    /**
     * The only checked exception the public parsers throw. The line-number constructors prefix the
     * message, for example ("bad", 12) gives "Line 12: bad". The Throwable constructors keep the
     * underlying cause.
     */
    public static class ParseException extends Exception {
        ParseException(String errorMessage, int lineNumber) {
            this(errorMessage, lineNumber, null);
        }

        ParseException(String errorMessage, Throwable innerException) {
            super(errorMessage, innerException);
        }

        ParseException(String errorMessage) {
            super(errorMessage);
        }

        /**
         * Both line-number constructors end here, so every line-tagged message has the same "Line
         * N: " format.
         */
        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    /**
     * Called after a field name has been read. It reads that field's value from the shared
     * tokenizer and stores it in the enclosing builder, so it must consume exactly the value and
     * nothing after it.
     */
    interface FieldHandler {
        void HandleField() throws IOException, ParseException;
    }

    /**
     * The public entry points wrap read failures in ParseException with the IOException as its
     * cause, so callers handle a single checked type.
     */
    @NonNull
    public static Model.CharacterList.Builder ParseCharacterList(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.CharacterList");
        try {
            // The whole stream is parsed as the body of one CharacterList. Its fields end where
            // ConsumeFieldNameOrEndOfMessage returns an empty name.
            return ParseCharacterListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseCharacterList could not be read.", ex);
        }
    }

    @NonNull
    private static Model.CharacterList.Builder ParseCharacterListImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.CharacterList.Builder builder = Model.CharacterList.newBuilder();

        // Each entry maps a field name to its handler and a flag that says whether the name may
        // appear more than once. The map is rebuilt on every call because each handler captures
        // this call's builder and tokenizer.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // "character" may repeat, so a list of any length, including none, is accepted.
        fieldHandlers.put("character", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.addCharacter(ParseCharacterImpl(tokenizer));
            }

        }}, true));

        Set<String> foundFieldNames = new HashSet<>();
        // An empty name ends this message. Nested messages are parsed by recursing on the same
        // tokenizer, so the inner call reads its whole body and this loop then resumes with the
        // next field after it.
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler fieldHandler = pair.first;
            boolean repeated = pair.second;
            // add() runs before the repeated check, so every name is recorded. A second occurrence
            // is rejected only when the field is marked non-repeated, and it is reported before
            // its value is read.
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            // The handler runs only after both checks, so a rejected name never touches the
            // builder.
            fieldHandler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        // The builder is returned unbuilt so the caller can still change it. Fields that never
        // appeared keep their defaults, so input that ends at once yields an empty builder.
        return builder;
    }

    @NonNull
    public static Model.Character.Builder ParseCharacter(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Character");
        try {
            return ParseCharacterImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseCharacter could not be read.", ex);
        }
    }

    /**
     * Shared by ParseCharacter and the "character" field of a CharacterList, so a character parses
     * the same way whether it stands alone or sits inside a list.
     */
    @NonNull
    private static Model.Character.Builder ParseCharacterImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.Character.Builder builder = Model.Character.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // Scalar fields are read by the Consume helpers. Message fields recurse into the matching
        // Parse...Impl with the same tokenizer.
        fieldHandlers.put("id", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setId(ConsumeInt32(tokenizer));
            }

        }}, false));
        fieldHandlers.put("name", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setName(ConsumeString(tokenizer));
            }

        }}, false));
        fieldHandlers.put("race", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setRace(ConsumeString(tokenizer));
            }

        }}, false));
        fieldHandlers.put("subrace", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setSubrace(ConsumeString(tokenizer));
            }

        }}, false));
        fieldHandlers.put("primary_class", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setPrimaryClass(ConsumeString(tokenizer));
            }

        }}, false));
        // This is a repeated field, so each occurrence appends with add(). The set() fields around
        // it are non-repeated, which keeps a later occurrence from silently replacing an earlier
        // value.
        fieldHandlers.put("class_level", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.addClassLevel(ParseClassLevelImpl(tokenizer));
            }

        }}, true));
        fieldHandlers.put("background", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setBackground(ParseCustomizedBackgroundImpl(tokenizer));
            }

        }}, false));
        fieldHandlers.put("thumbnail", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setThumbnail(ParseImageSourceImpl(tokenizer));
            }

        }}, false));
        fieldHandlers.put("ability_score", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.addAbilityScore(ParseAbilityScoreImpl(tokenizer));
            }

        }}, true));
        fieldHandlers.put("feature", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.addFeature(ParseFeatureSelectionImpl(tokenizer));
            }

        }}, true));
        fieldHandlers.put("equipment", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.addEquipment(ParseEquipmentImpl(tokenizer));
            }

        }}, true));
        fieldHandlers.put("resource_state", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.addResourceState(ParseResourceStateImpl(tokenizer));
            }

        }}, true));
        fieldHandlers.put("current_hit_points", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setCurrentHitPoints(ConsumeInt32(tokenizer));
            }

        }}, false));
        fieldHandlers.put("inspiration", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setInspiration(ConsumeBool(tokenizer));
            }

        }}, false));
        fieldHandlers.put("successful_death_saves", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setSuccessfulDeathSaves(ConsumeInt32(tokenizer));
            }

        }}, false));
        fieldHandlers.put("failed_death_saves", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setFailedDeathSaves(ConsumeInt32(tokenizer));
            }

        }}, false));
        fieldHandlers.put("stable", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setStable(ConsumeBool(tokenizer));
            }

        }}, false));
        fieldHandlers.put("dead", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setDead(ConsumeBool(tokenizer));
            }

        }}, false));

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        // Same field loop as ParseCharacterListImpl. Field order in the input does not matter,
        // since each name is looked up on its own.
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler fieldHandler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.ResourceState.Builder ParseResourceState(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ResourceState");
        try {
            return ParseResourceStateImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseResourceState could not be read.", ex);
        }
    }

    @NonNull
    private static Model.ResourceState.Builder ParseResourceStateImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.ResourceState.Builder builder = Model.ResourceState.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("source_id", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setSourceId(ParseSourceIdImpl(tokenizer));
            }

        }}, false));
        fieldHandlers.put("quantity", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setQuantity(ConsumeInt32(tokenizer));
            }

        }}, false));

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler fieldHandler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.FeatureSelection.Builder ParseFeatureSelection(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.FeatureSelection");
        try {
            return ParseFeatureSelectionImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseFeatureSelection could not be read.", ex);
        }
    }

    @NonNull
    private static Model.FeatureSelection.Builder ParseFeatureSelectionImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.FeatureSelection.Builder builder = Model.FeatureSelection.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // An empty enum token and a name that matches no constant report the same message.
        // Enum.valueOf needs the exact constant name, so a spelling that differs only in case is
        // rejected.
        fieldHandlers.put("type", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.Feature.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.Feature.Type.");
                    } catch (IllegalArgumentException ex) {
                        // IllegalArgumentException is what Enum.valueOf throws for a name with no
                        // matching constant. It is turned into a parse error with the current
                        // line.
                        error(tokenizer.lineno(), "Failed to parse a Model.Feature.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.Feature.Type.");
                }
            }

        }}, false));
        fieldHandlers.put("source_id", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setSourceId(ParseSourceIdImpl(tokenizer));
            }

        }}, false));
        fieldHandlers.put("display_name", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setDisplayName(ConsumeString(tokenizer));
            }

        }}, false));
        fieldHandlers.put("show_in_feature_list", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setShowInFeatureList(ConsumeBool(tokenizer));
            }

        }}, false));
        fieldHandlers.put("selection", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setSelection(ConsumeString(tokenizer));
            }

        }}, false));

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler fieldHandler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.AbilityScore.Builder ParseAbilityScore(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.AbilityScore");
        try {
            return ParseAbilityScoreImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseAbilityScore could not be read.", ex);
        }
    }

    @NonNull
    private static Model.AbilityScore.Builder ParseAbilityScoreImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.AbilityScore.Builder builder = Model.AbilityScore.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("ability", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setAbility(ConsumeString(tokenizer));
            }

        }}, false));
        fieldHandlers.put("score", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setScore(ConsumeInt32(tokenizer));
            }

        }}, false));

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler fieldHandler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    @NonNull
    public static Model.Equipment.Builder ParseEquipment(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Equipment");
        try {
            return ParseEquipmentImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseEquipment could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Equipment.Builder ParseEquipmentImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.Equipment.Builder builder = Model.Equipment.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("name", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setName(ConsumeString(tokenizer));
            }

        }}, false));
        fieldHandlers.put("quantity", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setQuantity(ConsumeInt32(tokenizer));
            }

        }}, false));
        fieldHandlers.put("unit", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                // Same enum handling as the feature type. An empty token and an unknown constant
                // both fail with the same Model.Unit message.
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setUnit(Model.Unit.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.Unit.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.Unit.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.Unit.");
                }
            }

        }}, false));
        // Each occurrence of "state" appends one ItemState, so an Equipment may carry any number
        // of states, including none.
        fieldHandlers.put("state", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.addState(ParseItemStateImpl(tokenizer));
            }

        }}, true));
        // Equipment and ItemState both accept a "source", parsed by the same
        // ParseEquipmentSourceImpl.
        fieldHandlers.put("source", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setSource(ParseEquipmentSourceImpl(tokenizer));
            }

        }}, false));

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler fieldHandler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

    /**
     * There is no public entry point for this message. Within this class it is only reached
     * through an Equipment's "state" field.
     */
    @NonNull
    private static Model.ItemState.Builder ParseItemStateImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.ItemState.Builder builder = Model.ItemState.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // ItemState.Type is matched by exact constant name, the same way as the other enum fields
        // in this class.
        fieldHandlers.put("type", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.ItemState.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.ItemState.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.ItemState.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.ItemState.Type.");
                }
            }

        }}, false));
        fieldHandlers.put("source", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setSource(ParseEquipmentSourceImpl(tokenizer));
            }

        }}, false));
        fieldHandlers.put("name", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setName(ConsumeString(tokenizer));
            }

        }}, false));
        fieldHandlers.put("spell", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setSpell(ParseSpellStateImpl(tokenizer));
            }

        }}, false));
        // Equipment and ItemState can contain each other through this field and Equipment's
        // "state" field, so parsing recurses as deeply as the input nests them.
        fieldHandlers.put("equipment", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setEquipment(ParseEquipmentImpl(tokenizer));
            }

        }}, false));
        fieldHandlers.put("description", Pair.create(new FieldHandler() { public void HandleField() throws IOException, ParseException {
            {
                builder.setDescription(ConsumeString(tokenizer));
            }

        }}, false));

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler fieldHandler = pair.first;
            boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }
        return builder;
    }

}
