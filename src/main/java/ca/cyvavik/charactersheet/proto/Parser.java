package ca.cyvavik.charactersheet.proto;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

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

}
