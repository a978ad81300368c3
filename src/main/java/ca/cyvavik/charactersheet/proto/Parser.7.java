package ca.cyvavik.charactersheet.proto;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import ca.cyvavik.charactersheet.proto.Model.EquipmentOption;
import ca.cyvavik.charactersheet.proto.Model.EquipmentOptionConstraint;
import ca.cyvavik.charactersheet.proto.Model.EquipmentPackage;
import ca.cyvavik.charactersheet.proto.Model.EquipmentPackageElement;
import ca.cyvavik.charactersheet.proto.Model.Item;
import ca.cyvavik.charactersheet.proto.Model.Resource;
import ca.cyvavik.charactersheet.proto.Model.Unit;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the text form of the Model messages into their protobuf builders. Each message type has a
 * public entry point taking an InputStream and a private Impl that works on a shared tokenizer, so
 * nested messages continue from the parent's position.
 */
public class Parser
{
	/**
	 * Reads the value of one field after its name has been consumed. It reports bad input with
	 * ParseException and read failures with IOException.
	 */
	interface FieldHandler
	{
		void HandleField() throws IOException, ParseException;
	}

	@NonNull
	private static EquipmentOptionConstraint.Builder ParseEquipmentOptionConstraintImpl(final StreamTokenizer tokenizer)
			throws ParseException, IOException
	{
		final EquipmentOptionConstraint.Builder builder = EquipmentOptionConstraint.newBuilder();

		// This map is rebuilt on every call because each handler closes over this call's builder
		// and tokenizer. A map shared across calls would write fields into another message's
		// builder.
		Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

		fieldHandlers.put("type", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				String enumString = ConsumeEnum(tokenizer);
				// An empty string from ConsumeEnum counts as a failed read and reports the same
				// message as an unknown constant.
				if (!enumString.isEmpty())
				{
					try
					{
						// valueOf matches the constant name exactly and is case-sensitive. Any
						// other spelling throws IllegalArgumentException, which is caught below.
						builder.setType(EquipmentOptionConstraint.Type.valueOf(enumString));
						info(tokenizer.lineno(), "Parsed a Model.EquipmentOptionConstraint.Type.");
					}
					catch (IllegalArgumentException ex)
					{
						error(tokenizer.lineno(), "Failed to parse a Model.EquipmentOptionConstraint.Type.");
					}
				}
				else
				{
					error(tokenizer.lineno(), "Failed to parse a Model.EquipmentOptionConstraint.Type.");
				}
			}
		}, false));

		fieldHandlers.put("specific_item", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setSpecificItem(ConsumeString(tokenizer));
			}
		}, false));

		fieldHandlers.put("weapon", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setWeapon(ParseWeaponDescriptionImpl(tokenizer));
			}
		}, false));

		fieldHandlers.put("item_type", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				String enumString = ConsumeEnum(tokenizer);
				if (!enumString.isEmpty())
				{
					try
					{
						builder.setItemType(Item.Type.valueOf(enumString));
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

		Set<String> foundFieldNames = new HashSet<>();
		// An empty field name marks the end of this message. A nested message such as "weapon" is
		// read by a recursive call that consumes its own end, so this loop resumes at the parent's
		// next field name.
		String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		// A message with no fields skips the loop and returns a builder holding only default
		// values.
		while (!fieldName.isEmpty())
		{
			// Fields are looked up by name, so they may appear in the input in any order.
			final Pair<? extends FieldHandler, Boolean > pair = fieldHandlers.get(fieldName);
			if (pair == null)
			{
				error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
			}

			final FieldHandler handler = pair.first;
			final boolean repeated = pair.second;
			// Set.add runs first and returns false on a repeat, so every name gets recorded. A
			// second "type" is rejected, while repeated fields like "item_state" may recur and
			// append each time.
			if (!foundFieldNames.add(fieldName) && !repeated)
			{
				error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
			}

			handler.HandleField();
			fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		}

		// This returns the builder rather than a built message, so the caller can still set or
		// check fields before calling build().
		return builder;
	}

	/**
	 * Each call builds its own tokenizer from the stream. An IOException comes back as a
	 * ParseException with the original kept as its cause, so callers handle only one checked type.
	 */
	@NonNull
	public static EquipmentPackageElement.Builder ParseEquipmentPackageElement(@NonNull final InputStream input) throws ParseException
	{
		Log.i("Parser", "Trying to parse a Model.EquipmentPackageElement");
		try
		{
			return ParseEquipmentPackageElementImpl(GetTokenizer(input));
		}
		catch (IOException ex)
		{
			throw new ParseException("The input to ParseEquipmentPackageElement could not be read.", ex);
		}
	}

	/**
	 * Fields of an EquipmentPackageElement. Only "item_state" may appear more than once.
	 */
	@NonNull
	private static EquipmentPackageElement.Builder ParseEquipmentPackageElementImpl(final StreamTokenizer tokenizer)
			throws ParseException, IOException
	{
		final EquipmentPackageElement.Builder builder = EquipmentPackageElement.newBuilder();

		Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

		fieldHandlers.put("constraint", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				// The constraint is read as a nested message, and its end marker is consumed
				// before control returns here.
				builder.setConstraint(ParseEquipmentOptionConstraintImpl(tokenizer));
			}
		}, false));

		fieldHandlers.put("quantity", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setQuantity(ConsumeInt32(tokenizer));
			}
		}, false));

		fieldHandlers.put("unit", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				String enumString = ConsumeEnum(tokenizer);
				if (!enumString.isEmpty())
				{
					try
					{
						builder.setUnit(Unit.valueOf(enumString));
						info(tokenizer.lineno(), "Parsed a Model.Unit.");
					}
					catch (IllegalArgumentException ex)
					{
						error(tokenizer.lineno(), "Failed to parse a Model.Unit.");
					}
				}
				else
				{
					error(tokenizer.lineno(), "Failed to parse a Model.Unit.");
				}
			}
		}, false));

		fieldHandlers.put("prompt", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setPrompt(ConsumeString(tokenizer));
			}
		}, false));

		// Each "item_state" occurrence appends one entry, in input order.
		fieldHandlers.put("item_state", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.addItemState(ParseItemStateImpl(tokenizer));
			}
		}, true));

		Set<String> foundFieldNames = new HashSet<>();
		String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		while (!fieldName.isEmpty())
		{
			final Pair<? extends FieldHandler, Boolean > pair = fieldHandlers.get(fieldName);
			if (pair == null)
			{
				error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
			}

			final FieldHandler handler = pair.first;
			final boolean repeated = pair.second;
			if (!foundFieldNames.add(fieldName) && !repeated)
			{
				error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
			}

			handler.HandleField();
			fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		}

		return builder;
	}

	@NonNull
	public static EquipmentPackage.Builder ParseEquipmentPackage(@NonNull final InputStream input) throws ParseException
	{
		Log.i("Parser", "Trying to parse a Model.EquipmentPackage");
		try
		{
			return ParseEquipmentPackageImpl(GetTokenizer(input));
		}
		catch (IOException ex)
		{
			throw new ParseException("The input to ParseEquipmentPackage could not be read.", ex);
		}
	}

	/**
	 * Fields of an EquipmentPackage: a single "name" and any number of "equipment" elements.
	 */
	@NonNull
	private static EquipmentPackage.Builder ParseEquipmentPackageImpl(final StreamTokenizer tokenizer)
			throws ParseException, IOException
	{
		final EquipmentPackage.Builder builder = EquipmentPackage.newBuilder();

		Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

		fieldHandlers.put("name", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setName(ConsumeString(tokenizer));
			}
		}, false));

		fieldHandlers.put("equipment", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				// Each "equipment" occurrence appends one element, in input order.
				builder.addEquipment(ParseEquipmentPackageElementImpl(tokenizer));
			}
		}, true));

		Set<String> foundFieldNames = new HashSet<>();
		String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		while (!fieldName.isEmpty())
		{
			final Pair<? extends FieldHandler, Boolean > pair = fieldHandlers.get(fieldName);
			if (pair == null)
			{
				error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
			}

			final FieldHandler handler = pair.first;
			final boolean repeated = pair.second;
			if (!foundFieldNames.add(fieldName) && !repeated)
			{
				error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
			}

			handler.HandleField();
			fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		}

		return builder;
	}

	@NonNull
	public static EquipmentOption.Builder ParseEquipmentOption(@NonNull final InputStream input) throws ParseException
	{
		Log.i("Parser", "Trying to parse a Model.EquipmentOption");
		try
		{
			return ParseEquipmentOptionImpl(GetTokenizer(input));
		}
		catch (IOException ex)
		{
			throw new ParseException("The input to ParseEquipmentOption could not be read.", ex);
		}
	}

	/**
	 * "option" is the only accepted field. Each occurrence appends one EquipmentPackage, and any
	 * other name goes through the bad-field-name path.
	 */
	@NonNull
	private static EquipmentOption.Builder ParseEquipmentOptionImpl(final StreamTokenizer tokenizer)
			throws ParseException, IOException
	{
		final EquipmentOption.Builder builder = EquipmentOption.newBuilder();

		Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

		fieldHandlers.put("option", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.addOption(ParseEquipmentPackageImpl(tokenizer));
			}
		}, true));

		Set<String> foundFieldNames = new HashSet<>();
		String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		while (!fieldName.isEmpty())
		{
			final Pair<? extends FieldHandler, Boolean > pair = fieldHandlers.get(fieldName);
			if (pair == null)
			{
				error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
			}

			final FieldHandler handler = pair.first;
			final boolean repeated = pair.second;
			if (!foundFieldNames.add(fieldName) && !repeated)
			{
				error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
			}

			handler.HandleField();
			fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		}

		return builder;
	}

	@NonNull
	public static Resource.Builder ParseResource(@NonNull final InputStream input) throws ParseException
	{
		Log.i("Parser", "Trying to parse a Model.Resource");
		try
		{
			return ParseResourceImpl(GetTokenizer(input));
		}
		catch (IOException ex)
		{
			throw new ParseException("The input to ParseResource could not be read.", ex);
		}
	}

	/**
	 * Fields of a Resource. "quantity" is a nested message, "recovery" an enum constant name, and
	 * "die_progression" repeats.
	 */
	@NonNull
	private static Resource.Builder ParseResourceImpl(final StreamTokenizer tokenizer)
			throws ParseException, IOException
	{
		final Resource.Builder builder = Resource.newBuilder();

		Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

		fieldHandlers.put("quantity", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setQuantity(ParseResource_QuantityImpl(tokenizer));
			}
		}, false));

		fieldHandlers.put("recovery", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				String enumString = ConsumeEnum(tokenizer);
				if (!enumString.isEmpty())
				{
					try
					{
						builder.setRecovery(Resource.Recovery.valueOf(enumString));
						info(tokenizer.lineno(), "Parsed a Model.Resource.Recovery.");
					}
					catch (IllegalArgumentException ex)
					{
						error(tokenizer.lineno(), "Failed to parse a Model.Resource.Recovery.");
					}
				}
				else
				{
					error(tokenizer.lineno(), "Failed to parse a Model.Resource.Recovery.");
				}
			}
		}, false));

		fieldHandlers.put("die_progression", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				// Each "die_progression" occurrence appends one die, in input order.
				builder.addDieProgression(Parser.ParseResource_ResourceDieImpl(tokenizer));
			}
		}, true));

		fieldHandlers.put("correlation_key", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setCorrelationKey(ConsumeString(tokenizer));
			}
		}, false));

		Set<String> foundFieldNames = new HashSet<>();
		String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		while (!fieldName.isEmpty())
		{
			final Pair<? extends FieldHandler, Boolean > pair = fieldHandlers.get(fieldName);
			if (pair == null)
			{
				error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
			}

			final FieldHandler handler = pair.first;
			final boolean repeated = pair.second;
			if (!foundFieldNames.add(fieldName) && !repeated)
			{
				error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
			}

			handler.HandleField();
			fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		}

		return builder;
	}

	@NonNull
	public static Resource.Quantity.Builder ParseResource_Quantity(@NonNull final InputStream input) throws ParseException
	{
		Log.i("Parser", "Trying to parse a Model.Resource.Quantity");
		try
		{
			return ParseResource_QuantityImpl(GetTokenizer(input));
		}
		catch (IOException ex)
		{
			throw new ParseException("The input to ParseResource_Quantity could not be read.", ex);
		}
	}

	/**
	 * Fields of a Resource.Quantity. "level_progression" is the only repeated field, and the three
	 * scalar fields may each appear once.
	 */
	@NonNull
	private static Resource.Quantity.Builder ParseResource_QuantityImpl(final StreamTokenizer tokenizer)
			throws ParseException, IOException
	{
		final Resource.Quantity.Builder builder = Resource.Quantity.newBuilder();

		Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

		fieldHandlers.put("type", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				String enumString = ConsumeEnum(tokenizer);
				if (!enumString.isEmpty())
				{
					try
					{
						builder.setType(Resource.Quantity.Type.valueOf(enumString));
						info(tokenizer.lineno(), "Parsed a Model.Resource.Quantity.Type.");
					}
					catch (IllegalArgumentException ex)
					{
						error(tokenizer.lineno(), "Failed to parse a Model.Resource.Quantity.Type.");
					}
				}
				else
				{
					error(tokenizer.lineno(), "Failed to parse a Model.Resource.Quantity.Type.");
				}
			}
		}, false));

		fieldHandlers.put("level_progression", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				// Each "level_progression" occurrence appends one LevelQuantity, in input order.
				builder.addLevelProgression(ParseResource_Quantity_LevelQuantityImpl(tokenizer));
			}
		}, true));

		fieldHandlers.put("ability", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setAbility(ConsumeString(tokenizer));
			}
		}, false));

		fieldHandlers.put("extra_uses", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setExtraUses(ConsumeInt32(tokenizer));
			}
		}, false));

		fieldHandlers.put("class_level_multiplier", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setClassLevelMultiplier(ConsumeInt32(tokenizer));
			}
		}, false));

		Set<String> foundFieldNames = new HashSet<>();
		String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		while (!fieldName.isEmpty())
		{
			final Pair<? extends FieldHandler, Boolean > pair = fieldHandlers.get(fieldName);
			if (pair == null)
			{
				error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
			}

			final FieldHandler handler = pair.first;
			final boolean repeated = pair.second;
			if (!foundFieldNames.add(fieldName) && !repeated)
			{
				error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
			}

			handler.HandleField();
			fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		}

		return builder;
	}

	@NonNull
	public static Resource.Quantity.LevelQuantity.Builder ParseResource_Quantity_LevelQuantity(@NonNull final InputStream input) throws ParseException
	{
		Log.i("Parser", "Trying to parse a Model.Resource.Quantity.LevelQuantity");
		try
		{
			return ParseResource_Quantity_LevelQuantityImpl(GetTokenizer(input));
		}
		catch (IOException ex)
		{
			throw new ParseException("The input to ParseResource_Quantity_LevelQuantity could not be read.", ex);
		}
	}

	/**
	 * Fields of a LevelQuantity: "start_level" and "quantity" are integers and "type" is an enum
	 * constant name, each allowed once.
	 */
	@NonNull
	private static Resource.Quantity.LevelQuantity.Builder ParseResource_Quantity_LevelQuantityImpl(final StreamTokenizer tokenizer)
			throws ParseException, IOException
	{
		final Resource.Quantity.LevelQuantity.Builder builder = Resource.Quantity.LevelQuantity.newBuilder();

		Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

		fieldHandlers.put("start_level", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setStartLevel(ConsumeInt32(tokenizer));
			}
		}, false));

		fieldHandlers.put("type", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				String enumString = ConsumeEnum(tokenizer);
				if (!enumString.isEmpty())
				{
					try
					{
						builder.setType(Resource.Quantity.LevelQuantity.Type.valueOf(enumString));
						info(tokenizer.lineno(), "Parsed a Model.Resource.Quantity.LevelQuantity.Type.");
					}
					catch (IllegalArgumentException ex)
					{
						error(tokenizer.lineno(), "Failed to parse a Model.Resource.Quantity.LevelQuantity.Type.");
					}
				}
				else
				{
					error(tokenizer.lineno(), "Failed to parse a Model.Resource.Quantity.LevelQuantity.Type.");
				}
			}
		}, false));

		fieldHandlers.put("quantity", Pair.create(new FieldHandler()
		{
			@Override
			public void HandleField() throws IOException, ParseException
			{
				builder.setQuantity(ConsumeInt32(tokenizer));
			}
		}, false));

		Set<String> foundFieldNames = new HashSet<>();
		String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		while (!fieldName.isEmpty())
		{
			final Pair<? extends FieldHandler, Boolean > pair = fieldHandlers.get(fieldName);
			if (pair == null)
			{
				error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
			}

			final FieldHandler handler = pair.first;
			final boolean repeated = pair.second;
			if (!foundFieldNames.add(fieldName) && !repeated)
			{
				error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
			}

			handler.HandleField();
			fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
		}

		return builder;
	}

	@NonNull
	public static Resource.ResourceDie.Builder ParseResource_ResourceDie(@NonNull final InputStream input) throws ParseException
	{
		Log.i("Parser", "Trying to parse a Model.Resource.ResourceDie");
		try
		{
			return ParseResource_ResourceDieImpl(GetTokenizer(input));
		}
		catch (IOException ex)
		{
			throw new ParseException("The input to ParseResource_ResourceDie could not be read.", ex);
		}
	}

	/**
	 * The single checked exception thrown by every public parse method, whether the input was
	 * unreadable or malformed.
	 */
	public static class ParseException extends Exception
	{
		ParseException(@NonNull final String errorMessage, @NonNull final Throwable innerException)
		{
			super(errorMessage, innerException);
		}

		ParseException(@NonNull final String errorMessage)
		{
			super(errorMessage);
		}

		/**
		 * Prefixes the line number to the message. For example, line 12 with "Parsed a bad field
		 * name: foo" becomes "Line 12: Parsed a bad field name: foo".
		 */
		ParseException(@NonNull final String errorMessage, final int lineNumber)
		{
			// Passes a null cause, so getCause() returns null for errors that come from content
			// rather than from reading.
			this(errorMessage, lineNumber, null);
		}

		/**
		 * The line number is formatted with %d, so any int is accepted, including zero and
		 * negative values.
		 */
		ParseException(@NonNull final String errorMessage, final int lineNumber, @Nullable final Throwable innerException)
		{
			super(String.format("Line %d: %s", lineNumber, errorMessage), innerException);
		}
	}
}
