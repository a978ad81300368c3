package ca.cyvavik.charactersheet.proto;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import ca.cyvavik.charactersheet.proto.Model.EquipmentOption;
import ca.cyvavik.charactersheet.proto.Model.EquipmentOptionConstraint;
import ca.cyvavik.charactersheet.proto.Model.EquipmentPackage;
import ca.cyvavik.charactersheet.proto.Model.EquipmentPackageElement;
import ca.cyvavik.charactersheet.proto.Model.Item;
import ca.cyvavik.charactersheet.proto.Model.Resource;
import ca.cyvavik.charactersheet.proto.Model.Unit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Parser {

    /**
     * One handler per field name. It is called once the name and its ':' or '{' have been read,
     * and must consume exactly that field's value or nested message.
     */
    interface FieldHandler {
        void HandleField() throws IOException, ParseException;
    }

    private static final String TAG = "Parser";
    private static final String LOG_FORMAT = "Line %d: %s";

    /**
     * Discards its arguments, so the per-token trace messages produce no output; only error()
     * writes to the log.
     */
    private static void info(int lineno, String msg) {
    }

    /**
     * Logs at error level and then throws, so every parse failure stops parsing at the first bad
     * token. lineno is the tokenizer's current line, which is the line of the most recently read
     * token.
     */
    private static void error(int lineno, String msg) throws ParseException
    {
        Log.e(TAG, String.format(LOG_FORMAT, lineno, msg));
        // error() never returns normally: it always throws, so the return statements after each
        // call exist only because the compiler cannot see that and still demands a value.
        throw new ParseException(msg, lineno);
    }

    private static StreamTokenizer GetTokenizer(InputStream stream) {
        // InputStreamReader decodes with the platform default charset. The stream is wrapped but
        // never closed here; the caller keeps ownership of it.
        StreamTokenizer tokenizer = new StreamTokenizer(new BufferedReader(new InputStreamReader(stream)));
        tokenizer.slashSlashComments(true);
        tokenizer.slashStarComments(true);
        tokenizer.commentChar('#');
        // Numbers come back as TT_NUMBER with a double in nval. Exponent notation is not
        // recognised, so 1e3 reads as the number 1 followed by the word e3.
        tokenizer.parseNumbers();
        // Without this, '_' is an ordinary character and storage_path would split into storage,
        // '_' and path, so no field name containing an underscore could match.
        tokenizer.wordChars('_', '_');
        return tokenizer;
    }

    private static int ConsumeInt32(StreamTokenizer tokenizer) throws IOException, ParseException {
        tokenizer.nextToken();
        if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
            info(tokenizer.lineno(), "Parsed a number.");
            // The cast truncates toward zero (3.9 becomes 3, -3.9 becomes -3) and saturates out of
            // range. For example, 3000000000 becomes Integer.MAX_VALUE, 2147483647.
            return (int) tokenizer.nval;
        } else {
            error(tokenizer.lineno(), "Failed to parse a number.");
            return 0;
        }
    }

    private static long ConsumeInt64(StreamTokenizer tokenizer) throws IOException, ParseException {
        tokenizer.nextToken();
        if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
            info(tokenizer.lineno(),"Parsed a number.");
            // nval is a double, so integers beyond 2^53 lose precision before the cast. For
            // example, 9007199254740993 comes back as 9007199254740992.
            return (long) tokenizer.nval;
        } else {
            error(tokenizer.lineno(),"Failed to parse a number.");
            return 0;
        }
    }

    private static float ConsumeFloat(StreamTokenizer tokenizer) throws IOException, ParseException {
        tokenizer.nextToken();
        if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
            info(tokenizer.lineno(), "Parsed a number.");
            return (float) tokenizer.nval;
        } else {
            error(tokenizer.lineno(), "Failed to parse a number.");
            return 0;
        }
    }

    private static double ConsumeDouble(StreamTokenizer tokenizer) throws IOException, ParseException {
        tokenizer.nextToken();
        if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
            info(tokenizer.lineno(), "Parsed a number.");
            return tokenizer.nval;
        } else {
            error(tokenizer.lineno(),"Failed to parse a number.");
            return 0;
        }
    }

    private static boolean ConsumeBool(StreamTokenizer tokenizer) throws IOException, ParseException {
        tokenizer.nextToken();
        if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
            // Case-insensitive, so True and FALSE are accepted too. Anything else, including 1 and
            // 0, is an error.
            if (tokenizer.sval.toLowerCase().equals("true")) {
                info(tokenizer.lineno(), "Parsed a true.");
                return true;
            } else if (tokenizer.sval.toLowerCase().equals("false")) {
                info(tokenizer.lineno(), "Parsed a false.");
                return false;
            }
        }

        error(tokenizer.lineno(), "Failed to parse a boolean.");
        return false;
    }

    private static String ConsumeString(StreamTokenizer tokenizer) throws IOException, ParseException {
        tokenizer.nextToken();
        if (tokenizer.ttype == '\"' || tokenizer.ttype == '\'') {
            info(tokenizer.lineno(), "Parsed a quoted string.");
            StringBuilder stringValue = new StringBuilder();
            // Adjacent quoted strings are joined, so "ab" 'cd' yields abcd. The token after the
            // last string is pushed back so the next field-name read sees it.
            while (tokenizer.ttype == '\"' || tokenizer.ttype == '\'') {
                stringValue.append(tokenizer.sval);
                tokenizer.nextToken();
            }
            tokenizer.pushBack();
            return stringValue.toString();
        } else {
            error(tokenizer.lineno(), "Failed to parse a quoted string.");
            return "";
        }
    }

    /**
     * Unlike the other consumers this never throws. A non-word token is consumed and reported as
     * the empty string, and each enum handler turns that into a ParseException.
     */
    private static String ConsumeEnum(StreamTokenizer tokenizer) throws IOException {
        tokenizer.nextToken();
        if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
            return tokenizer.sval;
        } else {
            return "";
        }
    }

    /**
     * Returns the field name after consuming the following ':' or '{'. So a nested handler starts
     * just inside the braces, and a scalar handler starts at its value. Returns the empty string
     * at '}' or at end of input, and both end the caller's loop the same way. This is how a nested
     * message hands control back to its parent.
     */
    private static String ConsumeFieldNameOrEndOfMessage(StreamTokenizer tokenizer) throws IOException, ParseException {
        tokenizer.nextToken();
        if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
            String name = tokenizer.sval;
            info(tokenizer.lineno(),"Parsed the field name \'" + name);
            tokenizer.nextToken();
            if (tokenizer.ttype == ':') {
                info(tokenizer.lineno(),"Parsed a colon.");
                return name;
            } else if (tokenizer.ttype == '{') {
                info(tokenizer.lineno(),"Parsed the start of a nested message.");
                return name;
            } else {
                error(tokenizer.lineno(),"Failed to parse either a colon or the start of a nested message.");
                return "";
            }
        } else if (tokenizer.ttype == '}') {
            info(tokenizer.lineno(),"Parsed the end of a nested message.");
        } else if (tokenizer.ttype == StreamTokenizer.TT_EOF) {
            info(tokenizer.lineno(),"Parsed the end of the outermost message.");
        } else {
            error(tokenizer.lineno(),"Failed to parse a field label.");
        }
        return "";
    }

    /**
     * The line-number constructors prefix the message with LOG_FORMAT; line 12 and "Bad" give
     * "Line 12: Bad". The other constructors leave the message as is and are used to wrap read
     * failures.
     */
    public static class ParseException extends Exception {
        ParseException(String msg, Throwable ex) { super(msg, ex); }
        ParseException(String msg) { super(msg); }
        ParseException(String msg, int lineno) { this(msg, lineno, null); }
        ParseException(String msg, int lineno, Throwable ex) {
            super(String.format(LOG_FORMAT, lineno, msg), ex);
        }
    }

    @NonNull
    public static Model.ImageSource.Builder ParseImageSource(@NonNull InputStream input) throws ParseException {
        Log.i(TAG, "Trying to parse a Model.ImageSource");
        try {
            StreamTokenizer tokenizer = GetTokenizer(input);
            // A builder rather than a built message is returned, so the caller can still change
            // fields before build().
            return ParseImageSourceImpl(tokenizer);
        } catch (IOException ex) {
            throw new ParseException("The input to ParseImageSource could not be read.", ex);
        }
    }
    @NonNull
    private static Model.ImageSource.Builder ParseImageSourceImpl(
            final StreamTokenizer tokenizer
    ) throws ParseException, IOException {
        final Model.ImageSource.Builder builder = Model.ImageSource.newBuilder();

        // Maps each accepted field name to its handler and a flag that is true when the field may
        // appear more than once.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "type",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                String enumString = ConsumeEnum(tokenizer);

                                if (!enumString.isEmpty()) {
                                    try {
                                        // valueOf needs the exact constant name, case included. An
                                        // unknown name throws IllegalArgumentException, which is
                                        // rethrown as a ParseException with the line number.
                                        builder.setType(Model.ImageSource.Type.valueOf(enumString));
                                        info(tokenizer.lineno(), "Parsed a Model.ImageSource.Type.");
                                    } catch (IllegalArgumentException ex) {
                                        error(tokenizer.lineno(), "Failed to parse a Model.ImageSource.Type.");
                                    }
                                } else {
                                    error(tokenizer.lineno(), "Failed to parse a Model.ImageSource.Type.");
                                }
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "storage_path",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setStoragePath(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "asset_path",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setAssetPath(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        Set<String> foundFieldNames = new HashSet<>();

        for (
                String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)
        ) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            // Never reached with a null pair, because error() above throws for unknown names.
            // Nothing in this loop skips unknown fields; any name missing from the map aborts the
            // whole parse.
            FieldHandler handler = handlerPair.first;
            boolean isRepeated = handlerPair.second;

            // Order matters: add() runs first and records the name even for repeated fields, and
            // isRepeated only decides whether a second sighting is allowed. The set is local to
            // this call, so the same field in two separate nested messages is not a duplicate.
            if (foundFieldNames.add(fieldName) || isRepeated) {
                handler.HandleField();
            } else {
                error(
                        tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: "
                                + fieldName
                );
            }
        }

        return builder;
    }

    @NonNull
    public static Model.InfoSource.Builder ParseInfoSource(@NonNull InputStream input) throws ParseException {
        Log.i(TAG, "Trying to parse a Model.InfoSource");
        try {
            StreamTokenizer tokenizer = GetTokenizer(input);
            return ParseInfoSourceImpl(tokenizer);
        } catch (IOException ex) {
            throw new ParseException("The input to ParseInfoSource could not be read.", ex);
        }
    }
    @NonNull
    private static Model.InfoSource.Builder ParseInfoSourceImpl(
            final StreamTokenizer tokenizer
    ) throws ParseException, IOException {
        final Model.InfoSource.Builder builder = Model.InfoSource.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "type",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                String enumString = ConsumeEnum(tokenizer);

                                if (!enumString.isEmpty()) {
                                    try {
                                        builder.setType(Model.InfoSource.Type.valueOf(enumString));
                                        info(tokenizer.lineno(), "Parsed a Model.InfoSource.Type.");
                                    } catch (IllegalArgumentException ex) {
                                        error(tokenizer.lineno(), "Failed to parse a Model.InfoSource.Type.");
                                    }
                                } else {
                                    error(tokenizer.lineno(), "Failed to parse a Model.InfoSource.Type.");
                                }
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "storage_path",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setStoragePath(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "asset_path",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setAssetPath(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "uri",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setUri(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        Set<String> foundFieldNames = new HashSet<>();

        for (
                String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)
        ) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = handlerPair.first;
            boolean isRepeated = handlerPair.second;

            if (foundFieldNames.add(fieldName) || isRepeated) {
                handler.HandleField();
            } else {
                error(
                        tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: "
                                + fieldName
                );
            }
        }

        return builder;
    }

    @NonNull
    public static Model.InfoPage.Builder ParseInfoPage(@NonNull InputStream input) throws ParseException {
        Log.i(TAG, "Trying to parse a Model.InfoPage");
        try {
            StreamTokenizer tokenizer = GetTokenizer(input);
            return ParseInfoPageImpl(tokenizer);
        } catch (IOException ex) {
            throw new ParseException("The input to ParseInfoPage could not be read.", ex);
        }
    }
    @NonNull
    private static Model.InfoPage.Builder ParseInfoPageImpl(
            final StreamTokenizer tokenizer
    ) throws ParseException, IOException {
        final Model.InfoPage.Builder builder = Model.InfoPage.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "title",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setTitle(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "content",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setContent(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        Set<String> foundFieldNames = new HashSet<>();

        for (
                String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)
        ) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = handlerPair.first;
            boolean isRepeated = handlerPair.second;

            if (foundFieldNames.add(fieldName) || isRepeated) {
                handler.HandleField();
            } else {
                error(
                        tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: "
                                + fieldName
                );
            }
        }

        return builder;
    }

    @NonNull
    public static Model.MultiPageInfo.Builder ParseMultiPageInfo(@NonNull InputStream input) throws ParseException {
        Log.i(TAG, "Trying to parse a Model.MultiPageInfo");
        try {
            StreamTokenizer tokenizer = GetTokenizer(input);
            return ParseMultiPageInfoImpl(tokenizer);
        } catch (IOException ex) {
            throw new ParseException("The input to ParseMultiPageInfo could not be read.", ex);
        }
    }
    @NonNull
    private static Model.MultiPageInfo.Builder ParseMultiPageInfoImpl(
            final StreamTokenizer tokenizer
    ) throws ParseException, IOException {
        final Model.MultiPageInfo.Builder builder = Model.MultiPageInfo.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "page",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                // Each page field adds a new entry, and the pages keep the order
                                // in which they appear in the text. The nested parse consumes up
                                // to and including the page's closing '}'.
                                builder.addPage(ParseInfoPageImpl(tokenizer));
                            }
                        },
                        true)
        );
        Set<String> foundFieldNames = new HashSet<>();

        for (
                String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)
        ) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = handlerPair.first;
            boolean isRepeated = handlerPair.second;

            if (foundFieldNames.add(fieldName) || isRepeated) {
                handler.HandleField();
            } else {
                error(
                        tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: "
                                + fieldName
                );
            }
        }

        return builder;
    }

    @NonNull
    public static Model.BranchingFeatureOption.Builder ParseBranchingFeatureOption(@NonNull InputStream input) throws ParseException {
        Log.i(TAG, "Trying to parse a Model.BranchingFeatureOption");
        try {
            StreamTokenizer tokenizer = GetTokenizer(input);
            return ParseBranchingFeatureOptionImpl(tokenizer);
        } catch (IOException ex) {
            throw new ParseException("The input to ParseBranchingFeatureOption could not be read.", ex);
        }
    }
    @NonNull
    private static Model.BranchingFeatureOption.Builder ParseBranchingFeatureOptionImpl(
            final StreamTokenizer tokenizer
    ) throws ParseException, IOException {
        final Model.BranchingFeatureOption.Builder builder = Model.BranchingFeatureOption.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "source",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                // Parses a nested Source message with the same shared tokenizer.
                                // It returns after that message's closing '}', and this loop then
                                // resumes with the next field name.
                                builder.addSource(ParseBranchingFeatureOption_SourceImpl(tokenizer));
                            }
                        },
                        true)
        );
        fieldHandlers.put(
                "name",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setName(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "description",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setDescription(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "info_source",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                // info_source is not repeated, so a second block is an error
                                // rather than a merge.
                                builder.setInfoSource(ParseInfoSourceImpl(tokenizer));
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "feature",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.addFeature(ParseFeatureImpl(tokenizer));
                            }
                        },
                        true)
        );
        fieldHandlers.put(
                "display_name_override",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setDisplayNameOverride(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        Set<String> foundFieldNames = new HashSet<>();

        for (
                String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)
        ) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = handlerPair.first;
            boolean isRepeated = handlerPair.second;

            if (foundFieldNames.add(fieldName) || isRepeated) {
                handler.HandleField();
            } else {
                error(
                        tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: "
                                + fieldName
                );
            }
        }

        return builder;
    }

    @NonNull
    public static Model.BranchingFeatureOption.Source.Builder ParseBranchingFeatureOption_Source(@NonNull InputStream input) throws ParseException {
        Log.i(TAG, "Trying to parse a Model.BranchingFeatureOption.Source");
        try {
            StreamTokenizer tokenizer = GetTokenizer(input);
            return ParseBranchingFeatureOption_SourceImpl(tokenizer);
        } catch (IOException ex) {
            throw new ParseException("The input to ParseBranchingFeatureOption_Source could not be read.", ex);
        }
    }
    @NonNull
    private static Model.BranchingFeatureOption.Source.Builder ParseBranchingFeatureOption_SourceImpl(
            final StreamTokenizer tokenizer
    ) throws ParseException, IOException {
        final Model.BranchingFeatureOption.Source.Builder builder = Model.BranchingFeatureOption.Source.newBuilder();

        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put(
                "source_name",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setSourceName(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        fieldHandlers.put(
                "feature_name",
                Pair.create(
                        new FieldHandler() {
                            public void HandleField() throws IOException, ParseException {
                                builder.setFeatureName(ConsumeString(tokenizer));
                            }
                        },
                        false)
        );
        Set<String> foundFieldNames = new HashSet<>();

        for (
                String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)
        ) {
            Pair<? extends FieldHandler, Boolean> handlerPair = fieldHandlers.get(fieldName);
            if (handlerPair == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            FieldHandler handler = handlerPair.first;
            boolean isRepeated = handlerPair.second;

            if (foundFieldNames.add(fieldName) || isRepeated) {
                handler.HandleField();
            } else {
                error(
                        tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: "
                                + fieldName
                );
            }
        }

        return builder;
    }

    @NonNull
    public static Model.MultiFeatureOption.Builder ParseMultiFeatureOption(@NonNull InputStream input) throws ParseException {
        Log.i(TAG, "Trying to parse a Model.MultiFeatureOption");
        try {
            StreamTokenizer tokenizer = GetTokenizer(input);
            return ParseMultiFeatureOptionImpl(tokenizer);
        } catch (IOException ex) {
            throw new ParseException("The input to ParseMultiFeatureOption could not be read.", ex);
        }
    }

    @NonNull
    private static Model.MultiFeatureOption.Builder ParseMultiFeatureOptionImpl(StreamTokenizer tokenizer)
            throws ParseException, IOException {

        final Model.MultiFeatureOption.Builder builder = Model.MultiFeatureOption.newBuilder();

        // Maps each accepted field name to its handler and a repeated flag. Any name absent from
        // this map is reported as a bad field name.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();

        // The cast names the lambda's functional interface, which the map's value type would also
        // give it. The Boolean says whether the field may repeat.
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
            final String school = ConsumeEnum(tokenizer);

            if (!school.isEmpty()) {
                try {
                    builder.setSchool(Model.School.valueOf(school));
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
                builder.setQuantity(ConsumeInt32(tokenizer));
            }
        }, false));

        // Names seen so far in this message only. Nested messages are parsed by separate calls
        // with their own sets, so the same name may appear once in each nested message.
        final Set<String> foundFieldNames = new HashSet<>();

        // An empty name marks the end of the message, so the loop stops there. A message with no
        // fields yields a builder left at its defaults.
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            // A name with no entry in the map is reported as a bad field name.
            if (pair == null)
            {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }

            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            // add returns false when the name was already seen. Non-repeated fields are rejected
            // on their second occurrence. Repeated fields are still recorded but allowed to recur.
            if (!foundFieldNames.add(fieldName) && !repeated)
            {
                error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }

            // Consumes this field's value tokens before the next name is read.
            handler.HandleField();

            fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
                builder.setSpeed(ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("carrying_capacity_pounds", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setCarryingCapacityPounds(ConsumeInt32(tokenizer));
            }
        }, false));

        final Set<String> foundFieldNames = new HashSet<>();

        // Reaching the end of the message right away leaves speed and carrying_capacity_pounds
        // unset.
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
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
                builder.setName(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("indefinite_name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setIndefiniteName(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("plural_name", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setPluralName(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("short_description", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setShortDescription(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("full_description", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setFullDescription(ConsumeString(tokenizer));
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
                builder.setUnit(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("unit_cost_cp", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setUnitCostCp(ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("unit_weight_lb", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setUnitWeightLb(ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("unit_weight_quarter_lb", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setUnitWeightQuarterLb(ConsumeInt32(tokenizer));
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
                builder.setSpeedMilesPerHour(ConsumeInt32(tokenizer));
            }
        }, false));

        fieldHandlers.put("fluid", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Read through ConsumeBool; the accepted spellings are decided there.
                builder.setFluid(ConsumeBool(tokenizer));
            }
        }, false));

        final Set<String> foundFieldNames = new HashSet<>();

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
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

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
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
                builder.setName(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("category", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setCategory(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Non-repeated here, so a second ability in the same talent is rejected.
                // FeatPrerequisite, by contrast, treats ability as repeated.
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));

        fieldHandlers.put("hidden", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setHidden(ConsumeBool(tokenizer));
            }
        }, false));

        final Set<String> foundFieldNames = new HashSet<>();

        // An empty name ends the talent. Inside a TalentList, control then returns to the list's
        // loop on the same tokenizer.
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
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

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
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
                builder.addAbility(ConsumeString(tokenizer));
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

        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);

        while(!fieldName.isEmpty())
        {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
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

    //region WeaponProficiency
    @NonNull
    public static Model.WeaponProficiency.Builder ParseWeaponProficiency(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.WeaponProficiency");
        try {
            // Only IOException is wrapped here. A ParseException from the Impl passes through
            // unchanged.
            return ParseWeaponProficiencyImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseWeaponProficiency could not be read.", ex);
        }
    }

    @NonNull
    private static Model.WeaponProficiency.Builder ParseWeaponProficiencyImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.WeaponProficiency.Builder builder = Model.WeaponProficiency.newBuilder();
        // Maps each accepted field name to its value reader. The Boolean is true when the field
        // may appear more than once.
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            // An empty enum token is reported the same way as a name with no matching constant.
            if (!enumString.isEmpty()) {
                try {
                    // Enum.valueOf needs the exact constant name, case included. Any other text
                    // throws IllegalArgumentException, which is reported as a failed Type.
                    builder.setType(Model.WeaponProficiency.Type.valueOf(enumString));
                    // lineno() is read after the value has been consumed, so the logged line is
                    // where the value ended.
                    info(tokenizer.lineno(), "Parsed a Model.WeaponProficiency.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponProficiency.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.WeaponProficiency.Type.");
            }
        }}, false));
        fieldHandlers.put("specific_weapon", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // Each occurrence is appended, so the list keeps the order of the input.
            builder.addSpecificWeapon(ConsumeString(tokenizer));
        }}, true));
        fieldHandlers.put("category", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    // Category is repeated, so each valid value is appended rather than
                    // overwriting the last one.
                    builder.addCategory(Model.WeaponCategory.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.WeaponCategory.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
            }
        }}, true));
        fieldHandlers.put("number", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // Number is non-repeated, so a second occurrence is reported by the duplicate check
            // before this reader runs.
            builder.setNumber(ConsumeInt32(tokenizer));
        }}, false));

        // Names seen in this message only. Each nested Impl call has its own set, so a field name
        // shared with a nested message does not count as a duplicate here.
        Set<String> foundFieldNames = new HashSet<>();

        // Fields are read one at a time until ConsumeFieldNameOrEndOfMessage returns an empty
        // string, which marks the end of this message. Fields may come in any order.
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            // The name is added to the seen set on every occurrence, even for repeated fields, so
            // the set always holds every name met so far. Only non-repeated fields are reported a
            // second time. The check runs before the handler reads the value.
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region ExpandedSpellList
    @NonNull
    public static Model.ExpandedSpellList.Builder ParseExpandedSpellList(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.ExpandedSpellList");
        try {
            return ParseExpandedSpellListImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseExpandedSpellList could not be read.", ex);
        }
    }

    @NonNull
    private static Model.ExpandedSpellList.Builder ParseExpandedSpellListImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.ExpandedSpellList.Builder builder = Model.ExpandedSpellList.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("class_name", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setClassName(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("spell", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.addSpell(ConsumeString(tokenizer));
        }}, true));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region SpellsKnown
    @NonNull
    public static Model.SpellsKnown.Builder ParseSpellsKnown(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SpellsKnown");
        try {
            return ParseSpellsKnownImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSpellsKnown could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SpellsKnown.Builder ParseSpellsKnownImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SpellsKnown.Builder builder = Model.SpellsKnown.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.setType(Model.SpellsKnown.Type.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.SpellsKnown.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.SpellsKnown.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.SpellsKnown.Type.");
            }
        }}, false));
        fieldHandlers.put("spell_list", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setSpellList(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("number", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setNumber(ConsumeInt32(tokenizer));
        }}, false));
        fieldHandlers.put("specific_spell", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.addSpecificSpell(ConsumeString(tokenizer));
        }}, true));
        fieldHandlers.put("level_constraint", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // The nested message is read from the same tokenizer. Its own loop stops at its end
            // marker, and then this outer loop goes on with the next field of the parent.
            builder.setLevelConstraint(ParseSpellsKnown_LevelConstraintImpl(tokenizer));
        }}, false));
        fieldHandlers.put("correlation_key", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setCorrelationKey(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("requires_attack_roll", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // The two flags take a bool token each and may each be set only once.
            builder.setRequiresAttackRoll(ConsumeBool(tokenizer));
        }}, false));
        fieldHandlers.put("requires_ritual", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setRequiresRitual(ConsumeBool(tokenizer));
        }}, false));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    @NonNull
    public static Model.SpellsKnown.LevelConstraint.Builder ParseSpellsKnown_LevelConstraint(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SpellsKnown.LevelConstraint");
        try {
            return ParseSpellsKnown_LevelConstraintImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSpellsKnown_LevelConstraint could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SpellsKnown.LevelConstraint.Builder ParseSpellsKnown_LevelConstraintImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SpellsKnown.LevelConstraint.Builder builder = Model.SpellsKnown.LevelConstraint.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.setType(Model.SpellsKnown.LevelConstraint.Type.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.SpellsKnown.LevelConstraint.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.SpellsKnown.LevelConstraint.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.SpellsKnown.LevelConstraint.Type.");
            }
        }}, false));
        fieldHandlers.put("specific_level", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setSpecificLevel(ConsumeInt32(tokenizer));
        }}, false));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region SpellsPrepared
    @NonNull
    public static Model.SpellsPrepared.Builder ParseSpellsPrepared(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SpellsPrepared");
        try {
            return ParseSpellsPreparedImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSpellsPrepared could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SpellsPrepared.Builder ParseSpellsPreparedImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.SpellsPrepared.Builder builder = Model.SpellsPrepared.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.setType(Model.SpellsPrepared.Type.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.SpellsPrepared.Type.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.SpellsPrepared.Type.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.SpellsPrepared.Type.");
            }
        }}, false));
        fieldHandlers.put("quantity", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            // Quantity uses its own enum type, so a Type name is rejected here unless the same
            // constant name also exists in Quantity.
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.setQuantity(Model.SpellsPrepared.Quantity.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.SpellsPrepared.Quantity.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.SpellsPrepared.Quantity.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.SpellsPrepared.Quantity.");
            }
        }}, false));
        fieldHandlers.put("spell_list", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setSpellList(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("ability", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.setAbility(ConsumeString(tokenizer));
        }}, false));
        fieldHandlers.put("specific_spell", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            builder.addSpecificSpell(ConsumeString(tokenizer));
        }}, true));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region WeaponDescription
    @NonNull
    public static Model.WeaponDescription.Builder ParseWeaponDescription(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.WeaponDescription");
        try {
            return ParseWeaponDescriptionImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseWeaponDescription could not be read.", ex);
        }
    }

    @NonNull
    private static Model.WeaponDescription.Builder ParseWeaponDescriptionImpl(final StreamTokenizer tokenizer) throws ParseException, IOException {
        final Model.WeaponDescription.Builder builder = Model.WeaponDescription.newBuilder();
        Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("category", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    builder.addCategory(Model.WeaponCategory.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.WeaponCategory.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.WeaponCategory.");
            }
        }}, true));
        fieldHandlers.put("range_class", Pair.create(new FieldHandler() { @Override public void HandleField() throws IOException, ParseException {
            String enumString = ConsumeEnum(tokenizer);
            if (!enumString.isEmpty()) {
                try {
                    // Each valid range class is appended. An unknown name is reported without
                    // adding anything.
                    builder.addRangeClass(Model.WeaponRangeClass.valueOf(enumString));
                    info(tokenizer.lineno(), "Parsed a Model.WeaponRangeClass.");
                } catch (IllegalArgumentException ex) {
                    error(tokenizer.lineno(), "Failed to parse a Model.WeaponRangeClass.");
                }
            } else {
                error(tokenizer.lineno(), "Failed to parse a Model.WeaponRangeClass.");
            }
        }}, true));

        Set<String> foundFieldNames = new HashSet<>();

        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer); !fieldName.isEmpty(); fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            final Pair<? extends FieldHandler, Boolean> pair = fieldHandlers.get(fieldName);
            if (pair == null) error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            final FieldHandler handler = pair.first;
            final boolean repeated = pair.second;
            if (!foundFieldNames.add(fieldName) && !repeated) error(tokenizer.lineno(), "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            handler.HandleField();
        }

        return builder;
    }

    //endregion

    //region EquipmentOptionConstraint
    @NonNull
    public static Model.EquipmentOptionConstraint.Builder ParseEquipmentOptionConstraint(@NonNull InputStream input) throws ParseException {
        Log.i("Parser", "Trying to parse a Model.EquipmentOptionConstraint");
        try {
            // Same wrapping as the other entries: a read failure becomes a ParseException that
            // keeps the IOException as its cause.
            return ParseEquipmentOptionConstraintImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseEquipmentOptionConstraint could not be read.", ex);
        }
    }

    //endregion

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
			// Set.add runs first and returns false on a repeat, so every name gets recorded. Every
			// field here is non-repeated, so a second "type", for example, is rejected.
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
				builder.addDieProgression(ParseResource_ResourceDieImpl(tokenizer));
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
     * Takes a tokenizer, not a stream, so it reads a ResourceDie in place from the tokenizer's
     * current position up to that message's end marker.
     */
    @NonNull
    private static Resource.ResourceDie.Builder ParseResource_ResourceDieImpl(StreamTokenizer tokenizer) throws ParseException, IOException {
        Resource.ResourceDie.Builder builder = Resource.ResourceDie.newBuilder();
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

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
                // An empty enum token is reported the same way as an unknown name. valueOf matches
                // the constant name exactly, including case, and throws IllegalArgumentException
                // for any other text.
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.HitPoints.Type.valueOf(enumString));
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

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
                if (!enumString.isEmpty()) {
                    try {
                        builder.setReplacementPolicy(Model.MultiFeatureGroup.ReplacementPolicy.valueOf(enumString));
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

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.SourceIdUnit.Type.valueOf(enumString));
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

        Set<String> foundFieldNames = new HashSet<>();
        String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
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
                    String enumString = ConsumeEnum(tokenizer);
                    // An empty name and a name that valueOf rejects are both sent to error. In
                    // either case setType is not reached on this path.
                    if (!enumString.isEmpty()) {
                        try {
                            builder.setType(Model.Feature.Type.valueOf(enumString));
                            info(tokenizer.lineno(), "Parsed a Model.Feature.Type.");
                        } catch (IllegalArgumentException ex) {
                            error(tokenizer.lineno(), "Failed to parse a Model.Feature.Type.");
                        }
                    } else {
                        error(tokenizer.lineno(), "Failed to parse a Model.Feature.Type.");
                    }
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "source_id_key",
                Pair.create((FieldHandler) () -> {
                    builder.setSourceIdKey(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "display_name",
                Pair.create((FieldHandler) () -> {
                    builder.setDisplayName(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "source_id",
                Pair.create((FieldHandler) () -> {
                    // Nested message fields hand the same tokenizer to the sub-parser, which
                    // consumes the whole sub-message before returning.
                    builder.setSourceId(ParseSourceIdImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "show_in_feature_list",
                Pair.create((FieldHandler) () -> {
                    builder.setShowInFeatureList(ConsumeBool(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "level",
                Pair.create((FieldHandler) () -> {
                    builder.setLevel(ConsumeInt32(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "multiclass_characteristics",
                Pair.create((FieldHandler) () -> {
                    String enumString = ConsumeEnum(tokenizer);
                    if (!enumString.isEmpty()) {
                        try {
                            builder.setMulticlassCharacteristics(Model.Feature.MulticlassCharacteristics.valueOf(enumString));
                            info(tokenizer.lineno(), "Parsed a Model.Feature.MulticlassCharacteristics.");
                        } catch (IllegalArgumentException ex) {
                            error(tokenizer.lineno(), "Failed to parse a Model.Feature.MulticlassCharacteristics.");
                        }
                    } else {
                        error(tokenizer.lineno(), "Failed to parse a Model.Feature.MulticlassCharacteristics.");
                    }
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "talent_proficiency",
                Pair.create((FieldHandler) () -> {
                    builder.setTalentProficiency(ParseTalentProficiencyOptionImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "saving_throw_proficiency",
                Pair.create((FieldHandler) () -> {
                    builder.setSavingThrowProficiency(ParseSavingThrowProficiencyOptionImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "weapon_proficiency",
                Pair.create((FieldHandler) () -> {
                    builder.setWeaponProficiency(ParseWeaponProficiencyImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "armor_proficiency",
                Pair.create((FieldHandler) () -> {
                    String enumString = ConsumeEnum(tokenizer);
                    if (!enumString.isEmpty()) {
                        try {
                            builder.setArmorProficiency(Model.ArmorCategory.valueOf(enumString));
                            info(tokenizer.lineno(), "Parsed a Model.ArmorCategory.");
                        } catch (IllegalArgumentException ex) {
                            error(tokenizer.lineno(), "Failed to parse a Model.ArmorCategory.");
                        }
                    } else {
                        error(tokenizer.lineno(), "Failed to parse a Model.ArmorCategory.");
                    }
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "ability_score_increase",
                Pair.create((FieldHandler) () -> {
                    builder.setAbilityScoreIncrease(ParseAbilityScoreIncreaseImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "spellcasting_progression",
                Pair.create((FieldHandler) () -> {
                    String enumString = ConsumeEnum(tokenizer);
                    if (!enumString.isEmpty()) {
                        try {
                            builder.setSpellcastingProgression(Model.SpellcastingProgression.valueOf(enumString));
                            info(tokenizer.lineno(), "Parsed a Model.SpellcastingProgression.");
                        } catch (IllegalArgumentException ex) {
                            error(tokenizer.lineno(), "Failed to parse a Model.SpellcastingProgression.");
                        }
                    } else {
                        error(tokenizer.lineno(), "Failed to parse a Model.SpellcastingProgression.");
                    }
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "spells_known",
                Pair.create((FieldHandler) () -> {
                    builder.setSpellsKnown(ParseSpellsKnownImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "spells_prepared",
                Pair.create((FieldHandler) () -> {
                    builder.setSpellsPrepared(ParseSpellsPreparedImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "expanded_spell_list",
                Pair.create((FieldHandler) () -> {
                    builder.setExpandedSpellList(ParseExpandedSpellListImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "equipment",
                Pair.create((FieldHandler) () -> {
                    builder.setEquipment(ParseEquipmentOptionImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "speed_bonus",
                Pair.create((FieldHandler) () -> {
                    builder.setSpeedBonus(ConsumeInt32(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "resource",
                Pair.create((FieldHandler) () -> {
                    builder.setResource(ParseResourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "hit_points",
                Pair.create((FieldHandler) () -> {
                    builder.setHitPoints(ParseHitPointsImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "passive_skill_bonus",
                Pair.create((FieldHandler) () -> {
                    builder.setPassiveSkillBonus(ParsePassiveSkillBonusImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "initiative_bonus",
                Pair.create((FieldHandler) () -> {
                    builder.setInitiativeBonus(ConsumeInt32(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "unarmored_defense",
                Pair.create((FieldHandler) () -> {
                    builder.setUnarmoredDefense(ParseUnarmoredDefenseImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "multi_feature_group",
                Pair.create((FieldHandler) () -> {
                    builder.setMultiFeatureGroup(ParseMultiFeatureGroupImpl(tokenizer));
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
                    builder.setName(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "feature",
                Pair.create((FieldHandler) () -> {
                    // Each occurrence appends a newly parsed Feature. The order of features in the
                    // output follows their order in the input.
                    builder.addFeature(ParseFeatureImpl(tokenizer));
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
                    builder.setName(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "short_description",
                Pair.create((FieldHandler) () -> {
                    builder.setShortDescription(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "info_source",
                Pair.create((FieldHandler) () -> {
                    builder.setInfoSource(ParseInfoSourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "thumbnail",
                Pair.create((FieldHandler) () -> {
                    builder.setThumbnail(ParseImageSourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        // Repeated: a class may list any number of features, appended in input order. Its other
        // fields may appear at most once.
        fieldHandlers.put(
                "feature",
                Pair.create((FieldHandler) () -> {
                    builder.addFeature(ParseFeatureImpl(tokenizer));
                }, Boolean.TRUE)
        );
        fieldHandlers.put(
                "hit_die",
                Pair.create((FieldHandler) () -> {
                    builder.setHitDie(ConsumeInt32(tokenizer));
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
                    builder.addClass_(ParseClassImpl(tokenizer));
                }, Boolean.TRUE)
        );
        fieldHandlers.put(
                "class_option",
                Pair.create((FieldHandler) () -> {
                    builder.addClassOption(ParseBranchingFeatureOptionImpl(tokenizer));
                }, Boolean.TRUE)
        );
        fieldHandlers.put(
                "multi_option",
                Pair.create((FieldHandler) () -> {
                    builder.addMultiOption(ParseMultiFeatureOptionImpl(tokenizer));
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
                    builder.setClassName(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "level",
                Pair.create((FieldHandler) () -> {
                    builder.setLevel(ConsumeInt32(tokenizer));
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
                    builder.setName(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "short_description",
                Pair.create((FieldHandler) () -> {
                    builder.setShortDescription(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "parent_race",
                Pair.create((FieldHandler) () -> {
                    builder.setParentRace(ConsumeString(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "info_source",
                Pair.create((FieldHandler) () -> {
                    builder.setInfoSource(ParseInfoSourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "thumbnail",
                Pair.create((FieldHandler) () -> {
                    builder.setThumbnail(ParseImageSourceImpl(tokenizer));
                }, Boolean.FALSE)
        );
        fieldHandlers.put(
                "feature",
                Pair.create((FieldHandler) () -> {
                    builder.addFeature(ParseFeatureImpl(tokenizer));
                }, Boolean.TRUE)
        );
        fieldHandlers.put(
                "standalone_name",
                Pair.create((FieldHandler) () -> {
                    builder.setStandaloneName(ConsumeString(tokenizer));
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

    // region Table
    @NonNull
    public static Model.Table.Row.Builder ParseTable_Row(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Table.Row");
        try {
            // An IOException raised anywhere during the parse surfaces here. It is wrapped so
            // callers only have to handle ParseException.
            return ParseTable_RowImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseTable_Row could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Table.Row.Builder ParseTable_RowImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.Table.Row.Builder builder = Model.Table.Row.newBuilder();
        // Each entry maps a field name to its handler and a flag saying whether the field may
        // appear more than once. The map is rebuilt on every call because the handlers capture
        // this call's builder and tokenizer.
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("entry", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Every "entry" is appended, so cells keep their input order. A row with no entry
                // fields comes back with an empty entry list rather than an error.
                builder.addEntry(ConsumeString(tokenizer));
            }
        }, true));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        // An empty string from ConsumeFieldNameOrEndOfMessage ends the loop, so an empty name is
        // read as end of message, not as a field. If the message ends at once, the loop body never
        // runs and an empty builder is returned.
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                // fieldData is used without another null check right after this branch. An unknown
                // field name therefore has to end the parse here rather than fall through to the
                // lines below.
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            // The name is added to foundFieldNames before allowRepeats is consulted, so add()
            // returns false on the second and every later occurrence. Only fields registered with
            // false turn that into an error; repeatable ones pass through to their handler each
            // time.
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        // The builder is returned unbuilt, so the caller decides when to build it. Fields absent
        // from the input keep whatever a fresh builder holds.
        return builder;
    }

    @NonNull
    private static Model.Table.Builder ParseTableImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // A Table has at most one headings row and any number of data rows, including none.
        final Model.Table.Builder builder = Model.Table.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("headings", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // The nested row parse shares this tokenizer and returns once it meets the end of
                // its own message. The outer loop then picks up the next field name of the Table.
                // Because "headings" is registered as non-repeated, a second headings block is
                // reported as a duplicate rather than replacing the first.
                builder.setHeadings(ParseTable_RowImpl(tokenizer));
            }
        }, false));
        fieldHandlers.put("row", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                // Each "row" appends a new Row builder, so rows keep the order in which they
                // appear in the input.
                builder.addRow(ParseTable_RowImpl(tokenizer));
            }
        }, true));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Table

    // region Damage Resistance
    @NonNull
    public static Model.DamageResistance.Builder ParseDamageResistance(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.DamageResistance");
        try {
            // Read failures from the stream are rewrapped with this entry point's name. Format
            // errors found by the Impl method pass through unchanged.
            return ParseDamageResistanceImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseDamageResistance could not be read.", ex);
        }
    }

    @NonNull
    private static Model.DamageResistance.Builder ParseDamageResistanceImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.DamageResistance.Builder builder = Model.DamageResistance.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // "type" is a single enum value and may appear once. "damage_type" below is a list of
        // DamageType values and may repeat.
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                // An empty enum token is reported with the same message as an unknown constant, so
                // the two cases cannot be told apart from the error text.
                if (!enumString.isEmpty()) {
                    try {
                        // Enum.valueOf matches the constant name exactly and case-sensitively. Any
                        // other spelling throws IllegalArgumentException, which is reported as a
                        // parse error with the current line.
                        builder.setType(Model.DamageResistance.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.DamageResistance.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.DamageResistance.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.DamageResistance.Type.");
                }
            }
        }, false));
        // The two "ignores" flags are independent booleans, and each may be set at most once per
        // message.
        fieldHandlers.put("magic_ignores_resistance", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setMagicIgnoresResistance(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("silver_ignores_resistance", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSilverIgnoresResistance(ConsumeBool(tokenizer));
            }
        }, false));
        fieldHandlers.put("damage_type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        // Each damage_type is appended as given; listing the same type twice
                        // stores it twice, since repeats are not de-duplicated.
                        builder.addDamageType(Model.DamageType.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.DamageType.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.DamageType.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.DamageType.");
                }
            }
        }, true));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            // Example: "type" given twice in one DamageResistance is reported as a duplicate on
            // the second line. "damage_type" given twice is simply appended twice.
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Damage Resistance

    // region Slaying
    @NonNull
    public static Model.Slaying.Builder ParseSlaying(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Slaying");
        try {
            return ParseSlayingImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSlaying could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Slaying.Builder ParseSlayingImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // Every Slaying field is single-valued, so any repeated name in this message is an error.
        final Model.Slaying.Builder builder = Model.Slaying.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("target", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setTarget(ConsumeString(tokenizer));
            }
        }, false));
        // Numbers are read by ConsumeInt32 and stored as given; no range is checked here, so zero
        // or negative dice values reach the builder unchanged.
        fieldHandlers.put("save_dc", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSaveDc(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("damage_die_value", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setDamageDieValue(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("damage_die_quantity", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setDamageDieQuantity(ConsumeInt32(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Slaying

    // region Ability Score Increase Enchantment
    @NonNull
    public static Model.AbilityScoreIncreaseEnchantment.Builder ParseAbilityScoreIncreaseEnchantment(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.AbilityScoreIncreaseEnchantment");
        try {
            return ParseAbilityScoreIncreaseEnchantmentImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseAbilityScoreIncreaseEnchantment could not be read.", ex);
        }
    }

    @NonNull
    private static Model.AbilityScoreIncreaseEnchantment.Builder ParseAbilityScoreIncreaseEnchantmentImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // Neither ability nor bonus is required here. The loop only rejects unknown and repeated
        // names, so a message with just one of them is accepted.
        final Model.AbilityScoreIncreaseEnchantment.Builder builder = Model.AbilityScoreIncreaseEnchantment.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("bonus", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setBonus(ConsumeInt32(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Ability Score Increase Enchantment

    // region Max Ability Score Increase
    @NonNull
    public static Model.MaxAbilityScoreIncrease.Builder ParseMaxAbilityScoreIncrease(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.MaxAbilityScoreIncrease");
        try {
            return ParseMaxAbilityScoreIncreaseImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseMaxAbilityScoreIncrease could not be read.", ex);
        }
    }

    @NonNull
    private static Model.MaxAbilityScoreIncrease.Builder ParseMaxAbilityScoreIncreaseImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // Same rule as the enchantment above: both fields are optional and single-valued.
        final Model.MaxAbilityScoreIncrease.Builder builder = Model.MaxAbilityScoreIncrease.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("increase", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setIncrease(ConsumeInt32(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Max Ability Score Increase

    // region Ability Check Advantage
    @NonNull
    public static Model.AbilityCheckAdvantage.Builder ParseAbilityCheckAdvantage(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.AbilityCheckAdvantage");
        try {
            return ParseAbilityCheckAdvantageImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseAbilityCheckAdvantage could not be read.", ex);
        }
    }

    @NonNull
    private static Model.AbilityCheckAdvantage.Builder ParseAbilityCheckAdvantageImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        // Nothing here requires type, ability or skill to be present. A message naming only a
        // skill, or nothing at all, still yields a builder.
        final Model.AbilityCheckAdvantage.Builder builder = Model.AbilityCheckAdvantage.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.AbilityCheckAdvantage.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.AbilityCheckAdvantage.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.AbilityCheckAdvantage.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.AbilityCheckAdvantage.Type.");
                }
            }
        }, false));
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));
        fieldHandlers.put("skill", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSkill(ConsumeString(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Ability Check Advantage

    // region Saving Throw Advantage
    @NonNull
    public static Model.SavingThrowAdvantage.Builder ParseSavingThrowAdvantage(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.SavingThrowAdvantage");
        try {
            return ParseSavingThrowAdvantageImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseSavingThrowAdvantage could not be read.", ex);
        }
    }

    @NonNull
    private static Model.SavingThrowAdvantage.Builder ParseSavingThrowAdvantageImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.SavingThrowAdvantage.Builder builder = Model.SavingThrowAdvantage.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // SavingThrowAdvantage takes the same enum handling as AbilityCheckAdvantage, but with its
        // own Type enum. A constant name valid for one is only accepted here if this enum also
        // defines it.
        fieldHandlers.put("type", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                String enumString = ConsumeEnum(tokenizer);
                if (!enumString.isEmpty()) {
                    try {
                        builder.setType(Model.SavingThrowAdvantage.Type.valueOf(enumString));
                        info(tokenizer.lineno(), "Parsed a Model.SavingThrowAdvantage.Type.");
                    } catch (IllegalArgumentException ex) {
                        error(tokenizer.lineno(), "Failed to parse a Model.SavingThrowAdvantage.Type.");
                    }
                } else {
                    error(tokenizer.lineno(), "Failed to parse a Model.SavingThrowAdvantage.Type.");
                }
            }
        }, false));
        fieldHandlers.put("ability", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setAbility(ConsumeString(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Saving Throw Advantage

    // region Darkvision
    @NonNull
    public static Model.Darkvision.Builder ParseDarkvision(@NonNull final InputStream input)
            throws ParseException {
        Log.i("Parser", "Trying to parse a Model.Darkvision");
        try {
            return ParseDarkvisionImpl(GetTokenizer(input));
        } catch (IOException ex) {
            throw new ParseException("The input to ParseDarkvision could not be read.", ex);
        }
    }

    @NonNull
    private static Model.Darkvision.Builder ParseDarkvisionImpl(final StreamTokenizer tokenizer)
            throws ParseException, IOException {
        final Model.Darkvision.Builder builder = Model.Darkvision.newBuilder();
        final Map<String, Pair<? extends FieldHandler, Boolean>> fieldHandlers = new HashMap<>();
        // Range is a plain 32-bit integer taken as written; the unit and the valid range are left
        // to whoever reads the model.
        fieldHandlers.put("range", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setRange(ConsumeInt32(tokenizer));
            }
        }, false));
        fieldHandlers.put("see_through_magical_darkness", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setSeeThroughMagicalDarkness(ConsumeBool(tokenizer));
            }
        }, false));
        // Both boolean flags are independent of range and may be given without it.
        fieldHandlers.put("improve_existing_darkvision", Pair.create(new FieldHandler() {
            @Override
            public void HandleField() throws IOException, ParseException {
                builder.setImproveExistingDarkvision(ConsumeBool(tokenizer));
            }
        }, false));
        // Parse the fields.
        final Set<String> foundFieldNames = new HashSet<>();
        for (String fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer);
                !fieldName.isEmpty();
                fieldName = ConsumeFieldNameOrEndOfMessage(tokenizer)) {
            Pair<? extends FieldHandler, Boolean> fieldData = fieldHandlers.get(fieldName);
            if (fieldData == null) {
                error(tokenizer.lineno(), "Parsed a bad field name: " + fieldName);
            }
            final FieldHandler fieldHandler = fieldData.first;
            final boolean allowRepeats = fieldData.second;
            // Check for an unexpected repeated field.
            if (!foundFieldNames.add(fieldName) && !allowRepeats) {
                error(tokenizer.lineno(),
                        "Parsed a duplicate field name for a non-repeated field: " + fieldName);
            }
            fieldHandler.HandleField();
        }
        return builder;
    }
    // endregion Darkvision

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
     * Shared by ParseItemState, an Equipment's "state" field and an EquipmentPackageElement's
     * "item_state" field.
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
