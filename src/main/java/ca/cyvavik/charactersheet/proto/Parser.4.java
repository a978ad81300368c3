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
 * Reads text-format messages into Model builders. Each message type has a public entry that takes
 * an InputStream and a private Impl that works on a StreamTokenizer. Nested messages are read by
 * calling the inner Impl on the same tokenizer, so the inner call consumes tokens up to its own
 * end of message and the outer loop then resumes.
 */
public class Parser
{
    /**
     * Checked exception for every parse failure. The public entries also use it to wrap read
     * failures from the stream.
     */
    public static class ParseException extends Exception
    {
        ParseException(String errorMessage, Throwable innerException)
        {
            super(errorMessage, innerException);
        }

        ParseException(String errorMessage)
        {
            super(errorMessage);
        }

        /**
         * Same as the line-number form below, but with no cause attached.
         */
        ParseException(String errorMessage, int lineNumber)
        {
            this(errorMessage, lineNumber, null);
        }

        /**
         * The line number is prefixed to the message. For example, line 12 with "Parsed a bad
         * field name: foo" gives "Line 12: Parsed a bad field name: foo". innerException may be
         * null.
         */
        ParseException(String errorMessage, int lineNumber, Throwable innerException)
        {
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    /**
     * Parses the value of one field whose name has already been consumed. On return, the tokenizer
     * must be positioned before the next field name or the end of the message, because the parse
     * loop reads the next name right after calling it.
     */
    interface FieldHandler
    {
        void HandleField() throws IOException, ParseException;
    }

    @NonNull
    private static Model.ContainerInfo.ItemCapacity.Builder ParseContainerInfo_ItemCapacityImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        final Model.ContainerInfo.ItemCapacity.Builder builder = Model.ContainerInfo.ItemCapacity.newBuilder();

        // Maps each field name to its handler and a flag that is true when the field is repeated.
        // The map is rebuilt on every call, so each handler writes into this call's builder only.
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // An empty enum token and a name that valueOf does not know are reported with the
                // same message.
                final String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty())
                {
                    try
                    {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // constant of the enum, which the catch below turns into a parse error.
                        builder.setType(Model.ContainerInfo.ItemCapacity.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.ContainerInfo.ItemCapacity.Type.");
                    }
                    catch (IllegalArgumentException ex)
                    {
                        error(tokenizer.lineno(), "Failed to parse a Model.ContainerInfo.ItemCapacity.Type.");
                    }
                }
                else
                {
                    error(tokenizer.lineno(), "Failed to parse a Model.ContainerInfo.ItemCapacity.Type.");
                }
            }
        }, false));

        fieldHandlers.put("specific_item", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSpecificItem(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("item_type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                final String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty())
                {
                    try
                    {
                        builder.setItemType(Model.Item.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.Item.Type.");
                    }
                    catch (IllegalArgumentException ex)
                    {
                        error(tokenizer.lineno(), "Failed to parse a Model.Item.Type.");
                    }
                }
                else
                {
                    error(tokenizer.lineno(), "Failed to parse a Model.Item.Type.");
                }
            }
        }, false));

        fieldHandlers.put("quantity", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // The value is read as a 32-bit int through ConsumeInt32.
                builder.setQuantity(Parser.ConsumeInt32(tokenizer));
            }
        }, false));

        // Names seen so far in this message only. Nested messages are parsed by separate calls
        // with their own sets, so the same name may appear once in each nested message.
        final Set<String> foundFieldNames = new HashSet<>();

        // An empty name marks the end of the message, so the loop stops there. A message with no
        // fields yields a builder left at its defaults.
        String fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            // A name with no entry in the map is reported as a bad field name.
            if (pair == null)
            {
                Parser.error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            // add returns false when the name was already seen. Non-repeated fields are rejected
            // on their second occurrence. Repeated fields are still recorded but allowed to recur.
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                Parser.error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            // Consumes this field's value tokens before the next name is read.
            handler.HandleField();

            fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        // Returns the builder rather than a built message, so callers can still modify it before
        // building.
        return builder;
    }

    @NonNull
    public static Model.AnimalInfo.Builder ParseAnimalInfo(@NonNull final InputStream input) throws ParseException
    {
        // Logs under the "Parser" tag before reading anything from the input.
        Log.i("Parser", "Trying to parse a Model.AnimalInfo");
        try
        {
            // Any IOException from the tokenizer is wrapped in a ParseException with the original
            // as cause. ParseExceptions raised while parsing pass through unchanged.
            return ParseAnimalInfoImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseAnimalInfo could not be read.", ex);
        }
    }

    @NonNull
    private static Model.AnimalInfo.Builder ParseAnimalInfoImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        final Model.AnimalInfo.Builder builder = Model.AnimalInfo.newBuilder();

        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        // This map, the duplicate set and the loop below follow the same pattern as in every other
        // Impl. Only the handler entries differ.
        fieldHandlers.put("speed", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSpeed(Parser.ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("carrying_capacity_pounds", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setCarryingCapacityPounds(Parser.ConsumeInt32(tokenizer));
            }
        }, false));

        final Set<String> foundFieldNames = new HashSet<>();

        // Reaching the end of the message right away leaves speed and carrying_capacity_pounds
        // unset.
        String fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null)
            {
                Parser.error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                Parser.error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();

            fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    @NonNull
    public static Model.Item.Builder ParseItem(@NonNull final InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.Item");
        try
        {
            // The tokenizer built here is shared by every nested Impl call made while reading this
            // item.
            return ParseItemImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseItem could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Item.Builder ParseItemImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        final Model.Item.Builder builder = Model.Item.newBuilder();

        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setName(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("indefinite_name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setIndefiniteName(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("plural_name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setPluralName(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("short_description", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setShortDescription(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("full_description", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setFullDescription(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Unknown or empty enum names go through error with the same message, as in the
                // other enum fields.
                final String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty())
                {
                    try
                    {
                        builder.setType(Model.Item.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.Item.Type.");
                    }
                    catch (IllegalArgumentException ex)
                    {
                        error(tokenizer.lineno(), "Failed to parse a Model.Item.Type.");
                    }
                }
                else
                {
                    error(tokenizer.lineno(), "Failed to parse a Model.Item.Type.");
                }
            }
        }, false));

        fieldHandlers.put("info_source", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Parses a nested InfoSource message from the same tokenizer. Its fields are
                // checked against its own handler map, not this one.
                builder.setInfoSource(ParseInfoSourceImpl(tokenizer));
            }
        }, false));

        fieldHandlers.put("unit", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setUnit(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("unit_cost_cp", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setUnitCostCp(Parser.ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("unit_weight_lb", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setUnitWeightLb(Parser.ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("unit_weight_quarter_lb", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setUnitWeightQuarterLb(Parser.ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("weapon_info", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Nested WeaponInfo message, read from the same tokenizer and ending at its own
                // end of message.
                builder.setWeaponInfo(ParseWeaponInfoImpl(tokenizer));
            }
        }, false));

        fieldHandlers.put("armor_info", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Nested ArmorInfo message, read the same way as weapon_info.
                builder.setArmorInfo(ParseArmorInfoImpl(tokenizer));
            }
        }, false));

        // Repeated field: each occurrence appends one entry, so it may appear any number of times
        // in one item.
        fieldHandlers.put("equipment_pack_contents", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Adds one more pack entry parsed by ParseEquipmentImpl rather than replacing
                // earlier ones.
                builder.addEquipmentPackContents(ParseEquipmentImpl(tokenizer));
            }
        }, true));

        fieldHandlers.put("container_info", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Nested ContainerInfo message. It is parsed by its own Impl with its own handler
                // map.
                builder.setContainerInfo(ParseContainerInfoImpl(tokenizer));
            }
        }, false));

        fieldHandlers.put("animal_info", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Reuses the same Impl that the public ParseAnimalInfo entry calls, here on the
                // shared tokenizer.
                builder.setAnimalInfo(ParseAnimalInfoImpl(tokenizer));
            }
        }, false));

        fieldHandlers.put("speed_miles_per_hour", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSpeedMilesPerHour(Parser.ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("fluid", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Read through ConsumeBool; the accepted spellings are decided there.
                builder.setFluid(Parser.ConsumeBool(tokenizer));
            }
        }, false));

        final Set<String> foundFieldNames = new HashSet<>();

        String fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null)
            {
                Parser.error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                Parser.error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();

            fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    @NonNull
    public static Model.ItemList.Builder ParseItemList(@NonNull final InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.ItemList");
        try
        {
            return ParseItemListImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseItemList could not be read.", ex);
        }
    }

    @NonNull
    private static Model.ItemList.Builder ParseItemListImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        final Model.ItemList.Builder builder = Model.ItemList.newBuilder();

        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        // Repeated, so a list may contain any number of item entries. Each one is a full nested
        // Item message.
        fieldHandlers.put("item", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Each nested item gets a fresh duplicate set. Two items may therefore both set
                // name, while one item may not set it twice.
                builder.addItem(ParseItemImpl(tokenizer));
            }
        }, true));

        final Set<String> foundFieldNames = new HashSet<>();

        String fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null)
            {
                Parser.error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                Parser.error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();

            fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    @NonNull
    public static Model.Talent.Builder ParseTalent(@NonNull final InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.Talent");
        try
        {
            return ParseTalentImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseTalent could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Talent.Builder ParseTalentImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        final Model.Talent.Builder builder = Model.Talent.newBuilder();

        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setName(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("category", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setCategory(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Non-repeated here, so a second ability in the same talent is rejected.
                // FeatPrerequisite, by contrast, treats ability as repeated.
                builder.setAbility(Parser.ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("hidden", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setHidden(Parser.ConsumeBool(tokenizer));
            }
        }, false));

        final Set<String> foundFieldNames = new HashSet<>();

        // An empty name ends the talent. Inside a TalentList, control then returns to the list's
        // loop on the same tokenizer.
        String fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null)
            {
                Parser.error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                Parser.error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();

            fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    @NonNull
    public static Model.TalentList.Builder ParseTalentList(@NonNull final InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.TalentList");
        try
        {
            return ParseTalentListImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseTalentList could not be read.", ex);
        }
    }

    @NonNull
    private static Model.TalentList.Builder ParseTalentListImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        final Model.TalentList.Builder builder = Model.TalentList.newBuilder();

        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        // Repeated, so each talent entry appends one nested Talent message to the list.
        fieldHandlers.put("talent", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addTalent(ParseTalentImpl(tokenizer));
            }
        }, true));

        final Set<String> foundFieldNames = new HashSet<>();

        String fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null)
            {
                Parser.error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                Parser.error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();

            fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    @NonNull
    public static Model.FeatPrerequisite.Builder ParseFeatPrerequisite(@NonNull final InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.FeatPrerequisite");
        try
        {
            return ParseFeatPrerequisiteImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseFeatPrerequisite could not be read.", ex);
        }
    }

    @NonNull
    private static Model.FeatPrerequisite.Builder ParseFeatPrerequisiteImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        final Model.FeatPrerequisite.Builder builder = Model.FeatPrerequisite.newBuilder();

        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // An empty enum token is reported without calling valueOf.
                final String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty())
                {
                    try
                    {
                        builder.setType(Model.FeatPrerequisite.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.FeatPrerequisite.Type.");
                    }
                    catch (IllegalArgumentException ex)
                    {
                        error(tokenizer.lineno(), "Failed to parse a Model.FeatPrerequisite.Type.");
                    }
                }
                else
                {
                    error(tokenizer.lineno(), "Failed to parse a Model.FeatPrerequisite.Type.");
                }
            }
        }, false));

        // Repeated field: every occurrence appends one more ability string instead of replacing
        // the earlier value.
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.addAbility(Parser.ConsumeString(tokenizer));
            }
        }, true));

        // Parsed as Model.ArmorCategory, a top-level enum, rather than an enum nested in
        // FeatPrerequisite.
        fieldHandlers.put("armor_category", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                final String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty())
                {
                    try
                    {
                        builder.setArmorCategory(Model.ArmorCategory.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.ArmorCategory.");
                    }
                    catch (IllegalArgumentException ex)
                    {
                        error(tokenizer.lineno(), "Failed to parse a Model.ArmorCategory.");
                    }
                }
                else
                {
                    error(tokenizer.lineno(), "Failed to parse a Model.ArmorCategory.");
                }
            }
        }, false));

        final Set<String> foundFieldNames = new HashSet<>();

        String fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null)
            {
                Parser.error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                Parser.error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();

            fieldName = Parser.ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        return builder;
    }

    @NonNull
    public static Model.Feat.Builder ParseFeat(@NonNull final InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.Feat");
        try
        {
            // Read failures are wrapped in the same way as the other public entries.
            return ParseFeatImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseFeat could not be read.", ex);
        }
    }

}
