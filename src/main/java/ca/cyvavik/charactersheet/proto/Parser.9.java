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
 * Hand-written recursive-descent reader for a text format of named fields. Each message type has a
 * public entry point that takes an InputStream and a private Impl that reads from a shared
 * StreamTokenizer, so nested messages continue reading the same token stream.
 */
public class Parser {

    /**
     * Checked error for malformed or unreadable input. Constructors that take a line number prefix
     * it onto the message.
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
         * Example: ("bad value", 12, cause) gives the message "Line 12: bad value" with cause
         * attached.
         */
        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    /**
     * One entry per field name. When called, it consumes that field's value from the tokenizer and
     * stores it on the builder the lambda closed over.
     */
    interface FieldHandler {
        void HandleField() throws IOException, ParseException;
    }

    /**
     * Reads the fields of one Feature until ConsumeFieldNameOrEndOfMessage returns an empty name.
     * Also called for nested "feature" fields in the list, class and race parsers, so it must stop
     * exactly at the end of its own message and leave the tokenizer on the next sibling field.
     */
    @NonNull
    private static Model.Feature.Builder ParseFeatureImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.Feature.Builder builder = Model.Feature.newBuilder();

        // The map is rebuilt on every call because each lambda captures this call's builder and
        // tokenizer. A static map would write every nested Feature into one builder. The Boolean
        // in each pair marks the field as repeated. Every field here is FALSE, so a second
        // occurrence of any Feature field goes to the duplicate check.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put(
                "type",
                Pair.create((FieldHandler) () -> {
                    // Enum fields are read as a bare name and mapped with valueOf, which matches
                    // the constant name exactly and case-sensitively.
                    String enumString = Parser.ConsumeEnum(tokenizer);
                    // An empty name and a name that valueOf rejects are both sent to error. In
                    // either case setType is not reached on this path.
                    if (!enumString.isEmpty()) {
                        try {
                            builder.setType(Model.Feature.Type.valueOf(enumString));
                            Parser.info(tokenizer.lineno(), "Parsed a Model.Feature.Type.");
                        } catch (IllegalArgumentException ex) {
                            Parser.error(tokenizer.lineno(), "Failed to parse a Model.Feature.Type.");
                        }
                    } else {
                        Parser.error(tokenizer.lineno(), "Failed to parse a Model.Feature.Type.");
                    }
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "source_id_key",
                Pair.create((FieldHandler) () -> {
                    builder.setSourceIdKey(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "display_name",
                Pair.create((FieldHandler) () -> {
                    builder.setDisplayName(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "source_id",
                Pair.create((FieldHandler) () -> {
                    // Nested message fields hand the same tokenizer to the sub-parser, which
                    // consumes the whole sub-message before returning.
                    builder.setSourceId(Parser.ParseSourceIdImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "show_in_feature_list",
                Pair.create((FieldHandler) () -> {
                    builder.setShowInFeatureList(Parser.ConsumeBool(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "level",
                Pair.create((FieldHandler) () -> {
                    builder.setLevel(Parser.ConsumeInt32(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "multiclass_characteristics",
                Pair.create((FieldHandler) () -> {
                    String enumString = Parser.ConsumeEnum(tokenizer);
                    if (!enumString.isEmpty()) {
                        try {
                            builder.setMulticlassCharacteristics(Model.Feature.MulticlassCharacteristics.valueOf(enumString));
                            Parser.info(tokenizer.lineno(), "Parsed a Model.Feature.MulticlassCharacteristics.");
                        } catch (IllegalArgumentException ex) {
                            Parser.error(tokenizer.lineno(), "Failed to parse a Model.Feature.MulticlassCharacteristics.");
                        }
                    } else {
                        Parser.error(tokenizer.lineno(), "Failed to parse a Model.Feature.MulticlassCharacteristics.");
                    }
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "talent_proficiency",
                Pair.create((FieldHandler) () -> {
                    builder.setTalentProficiency(Parser.ParseTalentProficiencyOptionImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "saving_throw_proficiency",
                Pair.create((FieldHandler) () -> {
                    builder.setSavingThrowProficiency(Parser.ParseSavingThrowProficiencyOptionImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "weapon_proficiency",
                Pair.create((FieldHandler) () -> {
                    builder.setWeaponProficiency(Parser.ParseWeaponProficiencyImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "armor_proficiency",
                Pair.create((FieldHandler) () -> {
                    String enumString = Parser.ConsumeEnum(tokenizer);
                    if (!enumString.isEmpty()) {
                        try {
                            builder.setArmorProficiency(Model.ArmorCategory.valueOf(enumString));
                            Parser.info(tokenizer.lineno(), "Parsed a Model.ArmorCategory.");
                        } catch (IllegalArgumentException ex) {
                            Parser.error(tokenizer.lineno(), "Failed to parse a Model.ArmorCategory.");
                        }
                    } else {
                        Parser.error(tokenizer.lineno(), "Failed to parse a Model.ArmorCategory.");
                    }
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "ability_score_increase",
                Pair.create((FieldHandler) () -> {
                    builder.setAbilityScoreIncrease(Parser.ParseAbilityScoreIncreaseImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "spellcasting_progression",
                Pair.create((FieldHandler) () -> {
                    String enumString = Parser.ConsumeEnum(tokenizer);
                    if (!enumString.isEmpty()) {
                        try {
                            builder.setSpellcastingProgression(Model.SpellcastingProgression.valueOf(enumString));
                            Parser.info(tokenizer.lineno(), "Parsed a Model.SpellcastingProgression.");
                        } catch (IllegalArgumentException ex) {
                            Parser.error(tokenizer.lineno(), "Failed to parse a Model.SpellcastingProgression.");
                        }
                    } else {
                        Parser.error(tokenizer.lineno(), "Failed to parse a Model.SpellcastingProgression.");
                    }
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "spells_known",
                Pair.create((FieldHandler) () -> {
                    builder.setSpellsKnown(Parser.ParseSpellsKnownImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "spells_prepared",
                Pair.create((FieldHandler) () -> {
                    builder.setSpellsPrepared(Parser.ParseSpellsPreparedImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "expanded_spell_list",
                Pair.create((FieldHandler) () -> {
                    builder.setExpandedSpellList(Parser.ParseExpandedSpellListImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "equipment",
                Pair.create((FieldHandler) () -> {
                    builder.setEquipment(Parser.ParseEquipmentOptionImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "speed_bonus",
                Pair.create((FieldHandler) () -> {
                    builder.setSpeedBonus(Parser.ConsumeInt32(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "resource",
                Pair.create((FieldHandler) () -> {
                    builder.setResource(Parser.ParseResourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "hit_points",
                Pair.create((FieldHandler) () -> {
                    builder.setHitPoints(Parser.ParseHitPointsImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "passive_skill_bonus",
                Pair.create((FieldHandler) () -> {
                    builder.setPassiveSkillBonus(Parser.ParsePassiveSkillBonusImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "initiative_bonus",
                Pair.create((FieldHandler) () -> {
                    builder.setInitiativeBonus(Parser.ConsumeInt32(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "unarmored_defense",
                Pair.create((FieldHandler) () -> {
                    builder.setUnarmoredDefense(Parser.ParseUnarmoredDefenseImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "multi_feature_group",
                Pair.create((FieldHandler) () -> {
                    builder.setMultiFeatureGroup(Parser.ParseMultiFeatureGroupImpl(tokenizer));
                }, Boolean.FALSE)
        );

        // Holds the names seen so far in this message only. A nested Feature call keeps its own
        // set, so the same name inside and outside a nested message does not count as a duplicate.
        Set<String> foundFieldNames = new HashSet<>();
        // An empty name means the end of this message. A message with no fields returns the
        // builder with nothing set.
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            // Unknown names go to error. The lines below use pair without a null check, so this
            // branch must not fall through to them.
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean repeated = pair.second;
            // add runs first and records the name whether or not the field is repeated. The
            // duplicate report only applies when add returns false and the field is not repeated.
            // Swapping the operands would let the short-circuit skip recording names for
            // non-repeated fields.
            if (!foundFieldNames.add(fieldName) && !repeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            // The handler must consume the whole value, including any nested message. The next
            // token read has to be a field name or the end marker.
            handler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }



    /**
     * Public entry point. Only ParseException escapes: an IOException from tokenizer setup or from
     * reading is wrapped with its cause kept.
     */
    @NonNull
    public static Model.FeatureList.Builder ParseFeatureList(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.FeatureList");
        try {
            // A fresh tokenizer per call, so state such as line numbers starts over for each
            // stream.
            return ParseFeatureListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseFeatureList could not be read.", ex);
        }
    }

    @NonNull
    private static Model.FeatureList.Builder ParseFeatureListImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.FeatureList.Builder builder = Model.FeatureList.newBuilder();

        // Same layout as in ParseFeatureImpl. Only "feature" is repeated. A second "name" goes to
        // the duplicate check.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put(
                "name",
                Pair.create((FieldHandler) () -> {
                    builder.setName(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "feature",
                Pair.create((FieldHandler) () -> {
                    // Each occurrence appends a newly parsed Feature. The order of features in the
                    // output follows their order in the input.
                    builder.addFeature(Parser.ParseFeatureImpl(tokenizer));
                }, Boolean.TRUE)
        );

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
    public static Model.Class.Builder ParseClass(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Class");
        try {
            return ParseClassImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseClass could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Class.Builder ParseClassImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.Class.Builder builder = Model.Class.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put(
                "name",
                Pair.create((FieldHandler) () -> {
                    builder.setName(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "short_description",
                Pair.create((FieldHandler) () -> {
                    builder.setShortDescription(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "info_source",
                Pair.create((FieldHandler) () -> {
                    builder.setInfoSource(Parser.ParseInfoSourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "thumbnail",
                Pair.create((FieldHandler) () -> {
                    builder.setThumbnail(Parser.ParseImageSourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        // Repeated: a class may list any number of features, appended in input order. Its other
        // fields may appear at most once.
        fieldHandlers.put(
                "feature",
                Pair.create((FieldHandler) () -> {
                    builder.addFeature(Parser.ParseFeatureImpl(tokenizer));
                }, Boolean.TRUE)
        );
        fieldHandlers.put(
                "hit_die",
                Pair.create((FieldHandler) () -> {
                    builder.setHitDie(Parser.ConsumeInt32(tokenizer));
                }, Boolean.FALSE)
        );

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
    public static Model.ClassList.Builder ParseClassList(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ClassList");
        try {
            return ParseClassListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseClassList could not be read.", ex);
        }
    }

    @NonNull
    private static Model.ClassList.Builder ParseClassListImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.ClassList.Builder builder = Model.ClassList.newBuilder();

        // Every field of ClassList is repeated, so the duplicate check never fires here. Any
        // number of class, class_option and multi_option entries, in any interleaving, are
        // accepted.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put(
                "class",
                Pair.create((FieldHandler) () -> {
                    builder.addClass_(Parser.ParseClassImpl(tokenizer));
                }, Boolean.TRUE)
        );
        fieldHandlers.put(
                "class_option",
                Pair.create((FieldHandler) () -> {
                    builder.addClassOption(Parser.ParseBranchingFeatureOptionImpl(tokenizer));
                }, Boolean.TRUE)
        );
        fieldHandlers.put(
                "multi_option",
                Pair.create((FieldHandler) () -> {
                    builder.addMultiOption(Parser.ParseMultiFeatureOptionImpl(tokenizer));
                }, Boolean.TRUE)
        );

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
    public static Model.ClassLevel.Builder ParseClassLevel(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ClassLevel");
        try {
            return ParseClassLevelImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseClassLevel could not be read.", ex);
        }
    }

    @NonNull
    private static Model.ClassLevel.Builder ParseClassLevelImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.ClassLevel.Builder builder = Model.ClassLevel.newBuilder();

        // Both fields are single-valued. A missing field leaves the builder's default in place,
        // because no field is required by this loop.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put(
                "class_name",
                Pair.create((FieldHandler) () -> {
                    builder.setClassName(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "level",
                Pair.create((FieldHandler) () -> {
                    builder.setLevel(Parser.ConsumeInt32(tokenizer));
                }, Boolean.FALSE)
        );

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
    public static Model.Race.Builder ParseRace(@NonNull final InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Race");
        try {
            return ParseRaceImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseRace could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Race.Builder ParseRaceImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.Race.Builder builder = Model.Race.newBuilder();

        // Only "feature" is repeated. name, short_description, parent_race, info_source, thumbnail
        // and standalone_name may each appear at most once.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put(
                "name",
                Pair.create((FieldHandler) () -> {
                    builder.setName(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "short_description",
                Pair.create((FieldHandler) () -> {
                    builder.setShortDescription(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "parent_race",
                Pair.create((FieldHandler) () -> {
                    builder.setParentRace(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "info_source",
                Pair.create((FieldHandler) () -> {
                    builder.setInfoSource(Parser.ParseInfoSourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "thumbnail",
                Pair.create((FieldHandler) () -> {
                    builder.setThumbnail(Parser.ParseImageSourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "feature",
                Pair.create((FieldHandler) () -> {
                    builder.addFeature(Parser.ParseFeatureImpl(tokenizer));
                }, Boolean.TRUE)
        );
        fieldHandlers.put(
                "standalone_name",
                Pair.create((FieldHandler) () -> {
                    builder.setStandaloneName(Parser.ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        // The same loop as in every other Impl. Exit happens only on the empty end-of-message
        // name, so a field handler that fails to consume its value can leave the loop reading a
        // value as a field name.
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
}
