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
 * Hand-written reader for a text format of field names and values, with one entry point per
 * message type. Each public method wraps an InputStream in a tokenizer, and each private Impl
 * method reads one message from a shared tokenizer.
 */
public class Parser {
    /**
     * Consumes the value of one field from the tokenizer that was captured when the handler was
     * created, and stores it on the captured builder.
     */
    interface FieldHandler {
        void HandleField() throws IOException, ParseException;
    }

    /**
     * Thrown for malformed input. It also wraps an IOException when the stream cannot be read, so
     * callers of the public methods only ever need to catch this type.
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
         * Prefixes the message with the tokenizer line, so "Parsed a bad field name: foo" at line
         * 12 becomes "Line 12: Parsed a bad field name: foo".
         */
        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }


    /**
     * Reads the fields of one Feat until the end-of-message marker. It returns the builder rather
     * than a built message, so the caller can nest it or finish it. Fields absent from the input
     * are left untouched on the builder.
     */
    @NonNull
    private static Model.Feat.Builder ParseFeatImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.Feat.Builder builder = Model.Feat.newBuilder();

        // Maps each accepted field name to its handler and a repeated flag. The map and the
        // builder are rebuilt on every call, so each nested Feat gets its own fresh state.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setName(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("short_description", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setShortDescription(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("info_source", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setInfoSource(ParseInfoSourceImpl(tokenizer));
            }
        }, false));
        fieldHandlers.put("prerequisite", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setPrerequisite(ParseFeatPrerequisiteImpl(tokenizer));
            }
        }, false));
        fieldHandlers.put("feature", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addFeature(ParseFeatureImpl(tokenizer));
            }
        }, true));

        // Names seen so far in this message only. A second Feat in the same list may set its own
        // "name" without tripping the duplicate check.
        Set<String> foundFieldNames = new HashSet<>();
        // An empty name from ConsumeFieldNameOrEndOfMessage ends this message. When this Impl is
        // called for a nested field, control then returns to the enclosing loop on the same
        // tokenizer.
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if(pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;

            // The name is added even for repeated fields, which is harmless. Only a non-repeated
            // name seen a second time is reported. The check runs before the value is consumed, so
            // the reported line is the line of the duplicate name.
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            // The handler must consume exactly the field's value. Otherwise the next call to
            // ConsumeFieldNameOrEndOfMessage starts in the wrong place.
            handler.HandleField();
        }

        return builder;
    }


    /**
     * Entry point for a whole FeatList document. A ParseException from the Impl passes through
     * unchanged, and only IOException is wrapped here.
     */
    @NonNull
    public static Model.FeatList.Builder ParseFeatList(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.FeatList");
        try {
            return ParseFeatListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            // The original IOException is kept as the cause.
            throw new ParseException("The input to ParseFeatList could not be read.", ex);
        }
    }


    /**
     * Reads a FeatList. Both fields are repeated, so "feat" and "feat_option" entries may be
     * interleaved in any order and any number. Each add call appends in input order.
     */
    @NonNull
    private static Model.FeatList.Builder ParseFeatListImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.FeatList.Builder builder = Model.FeatList.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("feat", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // The nested Feat is read from the same tokenizer and ends at its own
                // end-of-message marker, then this loop resumes.
                builder.addFeat(ParseFeatImpl(tokenizer));
            }
        }, true));
        fieldHandlers.put("feat_option", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addFeatOption(ParseBranchingFeatureOptionImpl(tokenizer));
            }
        }, true));

        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if(pair == null) {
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
    public static Model.AbilityScoreIncreaseConstraint.Builder ParseAbilityScoreIncreaseConstraint(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.AbilityScoreIncreaseConstraint");
        try {
            return ParseAbilityScoreIncreaseConstraintImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseAbilityScoreIncreaseConstraint could not be read.", ex);
        }
    }


    /**
     * Reads an AbilityScoreIncreaseConstraint: one enum "type", any number of
     * "specific_ability_score" strings, and an optional "correlation_key".
     */
    @NonNull
    private static Model.AbilityScoreIncreaseConstraint.Builder ParseAbilityScoreIncreaseConstraintImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.AbilityScoreIncreaseConstraint.Builder builder = Model.AbilityScoreIncreaseConstraint.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                // An empty enum token is reported the same way as an unknown constant.
                if (!enumString.isEmpty()) {
                    try {
                        // valueOf matches the constant name exactly and is case-sensitive. Any
                        // other text throws IllegalArgumentException, which is reported with the
                        // current line.
                        builder.setType(Model.AbilityScoreIncreaseConstraint.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.AbilityScoreIncreaseConstraint.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.AbilityScoreIncreaseConstraint.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.AbilityScoreIncreaseConstraint.Type.");
                }
            }
        }, false));
        fieldHandlers.put("specific_ability_score", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addSpecificAbilityScore(ConsumeString(tokenizer));
            }
        }, true));
        fieldHandlers.put("correlation_key", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setCorrelationKey(ConsumeString(tokenizer));
            }
        }, false));

        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if(pair == null) {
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
    public static Model.AbilityScoreIncrease.Builder ParseAbilityScoreIncrease(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.AbilityScoreIncrease");
        try {
            return ParseAbilityScoreIncreaseImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseAbilityScoreIncrease could not be read.", ex);
        }
    }


    /**
     * Reads an AbilityScoreIncrease. "constraint" is a nested message, and the other fields are
     * scalars, each allowed at most once.
     */
    @NonNull
    private static Model.AbilityScoreIncrease.Builder ParseAbilityScoreIncreaseImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.AbilityScoreIncrease.Builder builder = Model.AbilityScoreIncrease.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("constraint", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // A nested constraint uses its own field map and seen-name set, so its
                // "correlation_key" does not clash with the outer message's "correlation_key".
                builder.setConstraint(ParseAbilityScoreIncreaseConstraintImpl(tokenizer));
            }
        }, false));
        fieldHandlers.put("number", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // The value is passed to builder.setNumber as read by ConsumeInt32, with no range
                // check here. Zero and negative values are stored as read.
                builder.setNumber(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("magnitude", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setMagnitude(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("correlation_key", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setCorrelationKey(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("prompt", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setPrompt(ConsumeString(tokenizer));
            }
        }, false));

        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if(pair == null) {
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
    public static Model.TalentProficiencyOptionConstraint.Builder ParseTalentProficiencyOptionConstraint(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.TalentProficiencyOptionConstraint");
        try {
            return ParseTalentProficiencyOptionConstraintImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseTalentProficiencyOptionConstraint could not be read.", ex);
        }
    }


    /**
     * Reads a TalentProficiencyOptionConstraint. "category" and "specific_talent" are repeated and
     * may each appear any number of times, including none.
     */
    @NonNull
    private static Model.TalentProficiencyOptionConstraint.Builder ParseTalentProficiencyOptionConstraintImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.TalentProficiencyOptionConstraint.Builder builder = Model.TalentProficiencyOptionConstraint.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.TalentProficiencyOptionConstraint.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.TalentProficiencyOptionConstraint.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.TalentProficiencyOptionConstraint.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.TalentProficiencyOptionConstraint.Type.");
                }
            }
        }, false));
        fieldHandlers.put("category", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addCategory(ConsumeString(tokenizer));
            }
        }, true));
        fieldHandlers.put("specific_talent", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addSpecificTalent(ConsumeString(tokenizer));
            }
        }, true));

        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if(pair == null) {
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
    public static Model.TalentProficiencyOption.Builder ParseTalentProficiencyOption(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.TalentProficiencyOption");
        try {
            return ParseTalentProficiencyOptionImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseTalentProficiencyOption could not be read.", ex);
        }
    }


    /**
     * Reads a TalentProficiencyOption. The nested "constraint" is read by the Impl above on the
     * same tokenizer. "default_selection" may appear many times.
     */
    @NonNull
    private static Model.TalentProficiencyOption.Builder ParseTalentProficiencyOptionImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.TalentProficiencyOption.Builder builder = Model.TalentProficiencyOption.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("constraint", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setConstraint(ParseTalentProficiencyOptionConstraintImpl(tokenizer));
            }
        }, false));
        fieldHandlers.put("proficiency_level", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        // This uses the shared Model.ProficiencyLevel enum, not a type nested in
                        // this message.
                        builder.setProficiencyLevel(Model.ProficiencyLevel.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.ProficiencyLevel.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.ProficiencyLevel.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.ProficiencyLevel.");
                }
            }
        }, false));
        fieldHandlers.put("number", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setNumber(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("default_selection", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addDefaultSelection(ConsumeString(tokenizer));
            }
        }, true));

        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if(pair == null) {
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
    public static Model.SavingThrowProficiencyOptionConstraint.Builder ParseSavingThrowProficiencyOptionConstraint(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SavingThrowProficiencyOptionConstraint");
        try {
            return ParseSavingThrowProficiencyOptionConstraintImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSavingThrowProficiencyOptionConstraint could not be read.", ex);
        }
    }


    /**
     * Reads a SavingThrowProficiencyOptionConstraint: one enum "type", repeated "specific_ability"
     * strings, and an optional "correlation_key".
     */
    @NonNull
    private static Model.SavingThrowProficiencyOptionConstraint.Builder ParseSavingThrowProficiencyOptionConstraintImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SavingThrowProficiencyOptionConstraint.Builder builder = Model.SavingThrowProficiencyOptionConstraint.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.SavingThrowProficiencyOptionConstraint.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.SavingThrowProficiencyOptionConstraint.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.SavingThrowProficiencyOptionConstraint.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.SavingThrowProficiencyOptionConstraint.Type.");
                }
            }
        }, false));
        fieldHandlers.put("specific_ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addSpecificAbility(ConsumeString(tokenizer));
            }
        }, true));
        fieldHandlers.put("correlation_key", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setCorrelationKey(ConsumeString(tokenizer));
            }
        }, false));

        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if(pair == null) {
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
    public static Model.SavingThrowProficiencyOption.Builder ParseSavingThrowProficiencyOption(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SavingThrowProficiencyOption");
        try {
            return ParseSavingThrowProficiencyOptionImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSavingThrowProficiencyOption could not be read.", ex);
        }
    }


    /**
     * Reads a SavingThrowProficiencyOption. Its only field is the nested "constraint", so any
     * other name is rejected as a bad field name. A second "constraint" is rejected as a
     * duplicate.
     */
    @NonNull
    private static Model.SavingThrowProficiencyOption.Builder ParseSavingThrowProficiencyOptionImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SavingThrowProficiencyOption.Builder builder = Model.SavingThrowProficiencyOption.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("constraint", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setConstraint(ParseSavingThrowProficiencyOptionConstraintImpl(tokenizer));
            }
        }, false));

        Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if(pair == null) {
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
