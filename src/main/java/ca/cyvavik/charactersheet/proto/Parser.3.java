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
     * Raised for malformed content. The public entry points also use it to wrap read failures from
     * the stream, with the IOException kept as the cause.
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

        ParseException(String errorMessage, int lineNumber, Throwable innerException) {
            // For example, line 12 with "Parsed a bad field name: foo" gives "Line 12: Parsed a
            // bad field name: foo".
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    /**
     * Called just after a field name has been read. Each handler reads that field's value from the
     * shared tokenizer, leaving it positioned at the next field name.
     */
    interface FieldHandler {
        public void HandleField() throws IOException, ParseException;
    }

    @NonNull private static Model.SpellList.Builder ParseSpellListImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SpellList.Builder builder = Model.SpellList.newBuilder();

        // The map is rebuilt on every call because each handler captures this call's builder and
        // tokenizer. A nested message of the same type gets its own map and its own builder.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("spell", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                // The nested spell is parsed on the same tokenizer. Its loop returns once it sees
                // its own end of message, and this loop then reads the field that follows it.
                builder.addSpell(ParseSpellImpl(tokenizer));
            }
        }, true));

        Set<String> foundFieldNames = new HashSet<>();

        // An empty name ends the message. Input with no fields yields a builder with every field
        // at its default. Fields never seen keep their defaults, and nothing here checks for
        // absent ones.
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                // Unknown names are reported with the tokenizer's current line, which is the line
                // the name was read from.
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean isRepeated = pair.second;

            // add() runs first on every field, so repeated fields are recorded too. Only a second
            // sighting of a field marked false in the map is rejected. The check comes before the
            // handler, so the duplicate's value is never read into the builder.
            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    /**
     * Returns the builder rather than a built message, so callers can still change it before
     * building. Read failures become a ParseException with the IOException as cause.
     * ParseExceptions raised by the parse itself pass through unchanged.
     */
    @NonNull public static Model.ClassSpells.Builder ParseClassSpells(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ClassSpells");

        try {
            return ParseClassSpellsImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseClassSpells could not be read.", ex);
        }
    }
    /**
     * Same loop as the other Impl methods. It also serves each class_spell entry nested inside a
     * ClassSpellsList.
     */
    @NonNull private static Model.ClassSpells.Builder ParseClassSpellsImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.ClassSpells.Builder builder = Model.ClassSpells.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // class_name is non-repeated, so a second occurrence is rejected instead of overwriting
        // the first.
        fieldHandlers.put("class_name", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setClassName(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("spell", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                // Here each spell is a plain string, unlike the nested spell messages read by
                // ParseSpellListImpl.
                builder.addSpell(ConsumeString(tokenizer));
            }
        }, true));

        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean isRepeated = pair.second;

            // class_name can appear once; spell any number of times.
            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    /**
     * Parses a list of ClassSpells blocks, each introduced by a class_spell field.
     */
    @NonNull public static Model.ClassSpellsList.Builder ParseClassSpellsList(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ClassSpellsList");

        try {
            return ParseClassSpellsListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseClassSpellsList could not be read.", ex);
        }
    }
    @NonNull private static Model.ClassSpellsList.Builder ParseClassSpellsListImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.ClassSpellsList.Builder builder = Model.ClassSpellsList.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // class_spell is the only field and is repeated, so the duplicate check below never fires
        // for this message.
        fieldHandlers.put("class_spell", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                // Each entry is a full ClassSpells block parsed on the shared tokenizer. Parsing
                // resumes here after that block's end of message.
                builder.addClassSpell(ParseClassSpellsImpl(tokenizer));
            }
        }, true));

        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean isRepeated = pair.second;

            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    /**
     * Same wrapping as the other entry points: read failures become ParseException, and the
     * builder is returned unbuilt.
     */
    @NonNull public static Model.WeaponInfo.Builder ParseWeaponInfo(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.WeaponInfo");

        try {
            return ParseWeaponInfoImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseWeaponInfo could not be read.", ex);
        }

    }
    /**
     * Every field is single-valued. Any subset may appear, in any order.
     */
    @NonNull private static Model.WeaponInfo.Builder ParseWeaponInfoImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.WeaponInfo.Builder builder = Model.WeaponInfo.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("category", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                // An empty enum string gets the same message as an unknown name. valueOf matches
                // constant names exactly, case included, and throws IllegalArgumentException for
                // anything else.
                if (!enumString.isEmpty()) {
                    try {
                        builder.setCategory(Model.WeaponCategory.valueOf(enumString));
                        // Logged only once the value has been set on the builder.
                        info(tokenizer.lineno(), "Parsed a Model.WeaponCategory.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
                }
            }
        }, false));
        fieldHandlers.put("range_class", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setRangeClass(Model.WeaponRangeClass.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.WeaponRangeClass.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.WeaponRangeClass.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponRangeClass.");
                }
            }
        }, false));
        fieldHandlers.put("damage", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setDamage(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("damage_type", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setDamageType(Model.DamageType.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.DamageType.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.DamageType.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.DamageType.");
                }
            }
        }, false));

        // The boolean flags are independent; none is derived from another here.
        fieldHandlers.put("ammunition", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setAmmunition(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("finesse", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setFinesse(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("heavy", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setHeavy(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("light", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setLight(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("loading", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setLoading(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("reach", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setReach(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("special", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setSpecial(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("thrown", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setThrown(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("two_handed", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setTwoHanded(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("versatile", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setVersatile(ConsumeBool(tokenizer));
            }
        }, false));

        // Both ranges are stored as read and set independently of each other.
        fieldHandlers.put("standard_range", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setStandardRange(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("long_range", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setLongRange(ConsumeInt32(tokenizer));
            }
        }, false));
        // Stored as read, whether or not versatile is set.
        fieldHandlers.put("versatile_damage", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setVersatileDamage(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("special_description", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setSpecialDescription(ConsumeString(tokenizer));
            }
        }, false));


        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean isRepeated = pair.second;

            // A repeated category or damage_type is rejected here before ConsumeEnum reads its
            // value.
            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    @NonNull public static Model.ArmorInfo.Builder ParseArmorInfo(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ArmorInfo");

        try {
            return ParseArmorInfoImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseArmorInfo could not be read.", ex);
        }
    }
    @NonNull private static Model.ArmorInfo.Builder ParseArmorInfoImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.ArmorInfo.Builder builder = Model.ArmorInfo.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // Same enum pattern as WeaponInfo: an empty string and an unknown constant name both fail
        // with one message.
        fieldHandlers.put("category", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setCategory(Model.ArmorCategory.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.ArmorCategory.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.ArmorCategory.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.ArmorCategory.");
                }
            }
        }, false));
        // Stored as read; no scaling or bounds are applied here.
        fieldHandlers.put("base_armor_class", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setBaseArmorClass(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("stealth_disadvantage", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setStealthDisadvantage(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("strength_prerequisite", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setStrengthPrerequisite(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("metallic", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setMetallic(ConsumeBool(tokenizer));
            }
        }, false));

        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean isRepeated = pair.second;

            // Every ArmorInfo field is single-valued, so any repeat is rejected.
            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    @NonNull public static Model.ContainerInfo.Builder ParseContainerInfo(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ContainerInfo");

        try {
            return ParseContainerInfoImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseContainerInfo could not be read.", ex);
        }
    }
    @NonNull private static Model.ContainerInfo.Builder ParseContainerInfoImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.ContainerInfo.Builder builder = Model.ContainerInfo.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // The integer is stored as read, with no unit conversion done here.
        fieldHandlers.put("solid_capacity_tenth_cubic_feet", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setSolidCapacityTenthCubicFeet(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("liquid_capacity_ounces", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setLiquidCapacityOunces(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("weight_capacity_pounds", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setWeightCapacityPounds(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("strappable", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setStrappable(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("extradimensional", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                builder.setExtradimensional(ConsumeBool(tokenizer));
            }
        }, false));
        // item_capacity is a nested message marked non-repeated. A second block is rejected rather
        // than merged into the first.
        fieldHandlers.put("item_capacity", Pair.create(new FieldHandler() {
            public void HandleField() throws IOException, ParseException {
                // Parsed on the shared tokenizer; this loop continues after the nested block's end
                // of message.
                builder.setItemCapacity(ParseContainerInfo_ItemCapacityImpl(tokenizer));
            }
        }, false));

        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = pair.first;
            boolean isRepeated = pair.second;

            // Rejects a second item_capacity before its nested block is parsed.
            if (!foundFieldNames.add(fieldName) && !isRepeated) {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    /**
     * Entry point for an ItemCapacity on its own. The same Impl handles the nested item_capacity
     * field of ContainerInfo.
     */
    @NonNull public static Model.ContainerInfo.ItemCapacity.Builder ParseContainerInfo_ItemCapacity(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ContainerInfo.ItemCapacity");

        try {
            return ParseContainerInfo_ItemCapacityImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseContainerInfo_ItemCapacity could not be read.", ex);
        }
    }

}
