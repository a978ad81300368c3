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

public class Parser
{
    /**
     * One handler per field name. It reads that field's value from the tokenizer and stores it on
     * the builder that is being filled.
     */
    interface FieldHandler
    {
        void HandleField() throws IOException, ParseException;
    }

    /**
     * Checked exception for malformed input and for read failures. The constructors that take a
     * line number add a "Line N: " prefix, and the others keep the message as given.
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

        ParseException(String errorMessage, int lineNumber)
        {
            // Delegates with a null cause, so getCause() returns null for these exceptions.
            this(errorMessage, lineNumber, null);
        }

        ParseException(String errorMessage, int lineNumber, Throwable innerException)
        {
            // Prefixes the message with the line. For example, line 12 with "Parsed a bad field
            // name: x" gives "Line 12: Parsed a bad field name: x".
            super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
        }
    }

    @NonNull
    public static Model.MagicItemResource.Builder ParseMagicItemResource(@NonNull InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.MagicItemResource");

        try
        {
            return ParseMagicItemResourceImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            // Only IOException is wrapped, with the original kept as the cause. A ParseException
            // raised while parsing passes through unchanged.
            throw new ParseException("The input to ParseMagicItemResource could not be read.", ex);
        }
    }

    @NonNull
    private static Model.MagicItemResource.Builder ParseMagicItemResourceImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        Model.MagicItemResource.Builder builder = Model.MagicItemResource.newBuilder();

        // Each entry maps a field name, exactly as written in the text input, to its handler and a
        // flag saying whether the field may appear more than once. HashMap keys are
        // case-sensitive, so a name in another case counts as a bad field name. Every flag here is
        // false. The map is rebuilt on every call because the handlers close over this call's
        // builder and tokenizer.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("charges",
                Pair.create(new FieldHandler()
                    {
                        @Override
                        public void HandleField() throws IOException, ParseException
                        {
                            builder.setCharges(ConsumeInt32(tokenizer));
                        }
                    },
                    false));

        fieldHandlers.put("recovery_type",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        String enumString = ConsumeEnum(tokenizer);
                        // An empty result from ConsumeEnum is reported directly, without calling
                        // valueOf.
                        if (!enumString.isEmpty())
                        {
                            try
                            {
                                // valueOf accepts only the exact constant name, case included. Any
                                // other text throws IllegalArgumentException, which is reported as
                                // a parse failure at the current line.
                                builder.setRecoveryType(Model.MagicItemResource.RecoveryType.valueOf(enumString));
                                // Logged only after the setter succeeds. A failed valueOf skips
                                // this line and goes to the catch block.
                                info(tokenizer.lineno(), "Parsed a Model.MagicItemResource.RecoveryType.");
                            }
                            catch (IllegalArgumentException ex)
                            {
                                error(tokenizer.lineno(), "Failed to parse a Model.MagicItemResource.RecoveryType.");
                            }
                        }
                        else
                        {
                            error(tokenizer.lineno(), "Failed to parse a Model.MagicItemResource.RecoveryType.");
                        }
                    }
                },
                false));

        fieldHandlers.put("recovery_die",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setRecoveryDie(ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("correlation_key",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setCorrelationKey(ConsumeString(tokenizer));
                    }
                },
                false));

        Set<String> foundFieldNames = new HashSet<>();

        // The first name is read before the loop, so a message with no fields returns an untouched
        // builder.
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        // An empty name from ConsumeFieldNameOrEndOfMessage ends this message and stops the loop.
        // Any other name is looked up in fieldHandlers.
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                // lineno here is the tokenizer's line after reading the field name, so the report
                // points at the offending name.
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            FieldHandler handler = handlerPair.first;
            boolean repeated = handlerPair.second;

            // Set.add returns false when the name was seen before, so the first occurrence of any
            // field passes and a later one is reported unless the field is marked repeated. The
            // name is recorded before the repeated flag is read, so repeated fields are tracked
            // too. Keep add as the left operand so it runs on every pass and is not skipped by
            // short-circuiting.
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            // The duplicate check runs before the handler, so a rejected duplicate is reported
            // before its value is read. The handler must consume exactly its value so that the
            // next read lands on a field name.
            handler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        // Fields never seen in the input keep the builder's defaults.
        return builder;
    }

    @NonNull
    public static Model.MovementSpeed.Builder ParseMovementSpeed(@NonNull InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.MovementSpeed");

        try
        {
            return ParseMovementSpeedImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseMovementSpeed could not be read.", ex);
        }
    }

    @NonNull
    private static Model.MovementSpeed.Builder ParseMovementSpeedImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        Model.MovementSpeed.Builder builder = Model.MovementSpeed.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("type",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        String enumString = ConsumeEnum(tokenizer);
                        if (!enumString.isEmpty())
                        {
                            try
                            {
                                builder.setType(Model.MovementSpeed.Type.valueOf(enumString));
                                info(tokenizer.lineno(), "Parsed a Model.MovementSpeed.Type.");
                            }
                            catch (IllegalArgumentException ex)
                            {
                                error(tokenizer.lineno(), "Failed to parse a Model.MovementSpeed.Type.");
                            }
                        }
                        else
                        {
                            error(tokenizer.lineno(), "Failed to parse a Model.MovementSpeed.Type.");
                        }
                    }
                },
                false));

        fieldHandlers.put("specific_speed",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setSpecificSpeed(ConsumeInt32(tokenizer));
                    }
                },
                false));

        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            FieldHandler handler = handlerPair.first;
            boolean repeated = handlerPair.second;

            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        // Fields never seen in the input keep the builder's defaults.
        return builder;
    }

    @NonNull
    public static Model.UnarmedStrikeEnhancement.Builder ParseUnarmedStrikeEnhancement(@NonNull InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.UnarmedStrikeEnhancement");

        try
        {
            return ParseUnarmedStrikeEnhancementImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseUnarmedStrikeEnhancement could not be read.", ex);
        }
    }

    @NonNull
    private static Model.UnarmedStrikeEnhancement.Builder ParseUnarmedStrikeEnhancementImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        Model.UnarmedStrikeEnhancement.Builder builder = Model.UnarmedStrikeEnhancement.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("magic_weapon",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setMagicWeapon(ConsumeBool(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("attack_bonus",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setAttackBonus(ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("damage_die_value",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setDamageDieValue(ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("damage_die_quantity",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setDamageDieQuantity(ConsumeInt32(tokenizer));
                    }
                },
                false));

        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            FieldHandler handler = handlerPair.first;
            boolean repeated = handlerPair.second;

            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        // Fields never seen in the input keep the builder's defaults.
        return builder;
    }

    @NonNull
    public static Model.ItemEffect.Builder ParseItemEffect(@NonNull InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.ItemEffect");

        try
        {
            return ParseItemEffectImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseItemEffect could not be read.", ex);
        }
    }

    @NonNull
    private static Model.ItemEffect.Builder ParseItemEffectImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        Model.ItemEffect.Builder builder = Model.ItemEffect.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("correlation_key",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setCorrelationKey(ConsumeString(tokenizer));
                    }
                },
                false));

        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            FieldHandler handler = handlerPair.first;
            boolean repeated = handlerPair.second;

            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        // Fields never seen in the input keep the builder's defaults.
        return builder;
    }

    @NonNull
    public static Model.ItemEnchantment.Builder ParseItemEnchantment(@NonNull InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.ItemEnchantment");

        try
        {
            return ParseItemEnchantmentImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseItemEnchantment could not be read.", ex);
        }
    }

    @NonNull
    private static Model.ItemEnchantment.Builder ParseItemEnchantmentImpl(StreamTokenizer tokenizer) throws ParseException, IOException
    {
        Model.ItemEnchantment.Builder builder = Model.ItemEnchantment.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        fieldHandlers.put("type",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        String enumString = ConsumeEnum(tokenizer);
                        if (!enumString.isEmpty())
                        {
                            try
                            {
                                builder.setType(Model.ItemEnchantment.Type.valueOf(enumString));
                                info(tokenizer.lineno(), "Parsed a Model.ItemEnchantment.Type.");
                            }
                            catch (IllegalArgumentException ex)
                            {
                                error(tokenizer.lineno(), "Failed to parse a Model.ItemEnchantment.Type.");
                            }
                        }
                        else
                        {
                            error(tokenizer.lineno(), "Failed to parse a Model.ItemEnchantment.Type.");
                        }
                    }
                },
                false));

        fieldHandlers.put("description",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setDescription(ConsumeString(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("table",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        // The nested message is read from the same tokenizer. Its own loop
                        // consumes field names until its end of message, then control returns here
                        // and the outer loop continues with the next outer field name. Line
                        // numbers in errors from nested messages therefore count from the start of
                        // the whole input.
                        builder.setTable(ParseTableImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("activation_condition",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setActivationCondition(ConsumeString(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("requires_attunement",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setRequiresAttunement(ConsumeBool(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("bonus_magnitude",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setBonusMagnitude(ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("bonus_damage_die_value",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setBonusDamageDieValue(ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("bonus_die_die_quantity",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setBonusDieDieQuantity(ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("bonus_damage_type",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        String enumString = ConsumeEnum(tokenizer);
                        if (!enumString.isEmpty())
                        {
                            try
                            {
                                builder.setBonusDamageType(Model.DamageType.valueOf(enumString));
                                info(tokenizer.lineno(), "Parsed a Model.DamageType.");
                            }
                            catch (IllegalArgumentException ex)
                            {
                                error(tokenizer.lineno(), "Failed to parse a Model.DamageType.");
                            }
                        }
                        else
                        {
                            error(tokenizer.lineno(), "Failed to parse a Model.DamageType.");
                        }
                    }
                },
                false));

        fieldHandlers.put("ability",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setAbility(ConsumeString(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("minimum_ability_score",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setMinimumAbilityScore( ConsumeString(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("damage_resistance",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        // The nested damage resistance message is consumed in place, and its
                        // fields end at its own end of message.
                        builder.setDamageResistance(ParseDamageResistanceImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("slaying",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setSlaying(ParseSlayingImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("ability_score_increase",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setAbilityScoreIncrease(ParseAbilityScoreIncreaseEnchantmentImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("max_ability_score_increase",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setMaxAbilityScoreIncrease(ParseMaxAbilityScoreIncreaseImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("ability_check_advantage",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setAbilityCheckAdvantage(ParseAbilityCheckAdvantageImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("saving_throw_advantage",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setSavingThrowAdvantage(ParseSavingThrowAdvantageImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("darkvision",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setDarkvision(ParseDarkvisionImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("talent",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setTalent(ConsumeString(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("hit_points_per_level",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setHitPointsPerLevel( ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("spell_name",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setSpellName(ConsumeString(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("effect",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        // Nested ItemEffect, read by the same loop that the public ItemEffect
                        // entry uses and sharing this tokenizer.
                        builder.setEffect(ParseItemEffectImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("jump_multiplier",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setJumpMultiplier(ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("walking_speed",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        builder.setWalkingSpeed(ConsumeInt32(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("movement_speed",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        // Nested MovementSpeed. Its type and specific_speed fields are validated
                        // by that method's own map, separately from this one's.
                        builder.setMovementSpeed(ParseMovementSpeedImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("unarmed_strike_enhancement",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        // Nested UnarmedStrikeEnhancement, read with the same shared tokenizer.
                        builder.setUnarmedStrikeEnhancement(ParseUnarmedStrikeEnhancementImpl(tokenizer));
                    }
                },
                false));

        fieldHandlers.put("condition",
                Pair.create(new FieldHandler()
                {
                    @Override
                    public void HandleField() throws IOException, ParseException
                    {
                        String enumString = ConsumeEnum(tokenizer);
                        if (!enumString.isEmpty())
                        {
                            try
                            {
                                builder.setCondition(Model.Condition.valueOf(enumString));
                                info(tokenizer.lineno(), "Parsed a Model.Condition.");
                            }
                            catch (IllegalArgumentException ex)
                            {
                                error(tokenizer.lineno(), "Failed to parse a Model.Condition.");
                            }
                        }
                        else
                        {
                            error(tokenizer.lineno(), "Failed to parse a Model.Condition.");
                        }
                    }
                },
                false));

        Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        while (!fieldName.isEmpty()) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            FieldHandler handler = handlerPair.first;
            boolean repeated = handlerPair.second;

            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            handler.HandleField();
            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
        }

        // Fields never seen in the input keep the builder's defaults.
        return builder;
    }

    @NonNull
    public static Model.ItemState.Builder ParseItemState(@NonNull InputStream input) throws ParseException
    {
        Log.i("Parser", "Trying to parse a Model.ItemState");

        try
        {
            // Same wrapping as the other entry points: IOException becomes a ParseException with
            // the cause kept.
            return ParseItemStateImpl(GetTokenizer(input));
        }
        catch (IOException ex)
        {
            throw new ParseException("The input to ParseItemState could not be read.", ex);
        }
    }

}
