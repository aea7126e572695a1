/**
 * Reads the "/lang" resource into static settings shared by the rest of the program. loadConfig
 * must run first. It fills languages from the leading string list, then walks key and value string
 * pairs to set demoMode and the two URL fields, turning "jad:" values into links through
 * resolveUrl. loadDemoMessages later reopens the same resource, skips that list entry by entry,
 * and keeps the message and link whose keys end in the chosen language's lower-cased name. A
 * failure in loadConfig is swallowed silently and one in loadDemoMessages is printed; either way
 * the fields keep whatever was set before it.
 */
public final class AppConfig {
    /**
     * Set by loadConfig and indexed by loadDemoMessages; it stays null when the resource cannot be
     * opened.
     */
    static String[] languages;
    static String portalUrl;
    static String visitUrl;
    /**
     * Only ever set to true, from a "demo" key whose value is exactly "true"; nothing here clears
     * it.
     */
    static boolean demoMode;
    /**
     * Both stay null until loadDemoMessages meets the matching key for the chosen language.
     */
    static String demoMessage = null;
    static String demoUrl = null;

    public static void loadConfig() {
        try {
            // Cleared first, so a missing resource leaves languages null rather than keeping a
            // list from an earlier call.
            languages = null;
            DataStream stream;
            if ((stream = ChunkLoader.open("/lang")) == null) {
                return;
            }

            // The rest of the stream is key and value strings, read in pairs until the end.
            languages = TextUtil.readStringList(stream);

            while(!stream.atEnd()) {
                String key = stream.readString();
                String value = stream.readString();
                if ("demo".equals(key) && "true".equals(value)) {
                    demoMode = true;
                }

                if ("portalURL".equals(key)) {
                    portalUrl = resolveUrl(value);
                } else if ("visitDisneyURL".equals(key)) {
                    visitUrl = resolveUrl(value);
                } else if ("communityURL".equals(key)) {
                    resolveUrl(value);
                }
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * languageIndex must index languages, so loadConfig has to have filled it first. A missing
     * resource makes stream null and the first read throws into the catch, leaving both demo
     * fields unchanged.
     */
    public static void loadDemoMessages(int languageIndex) {
        DataStream stream = ChunkLoader.open("/lang");

        try {
            // skip the language list
            for(int count = stream.readShort(); count > 0; count--) {
                stream.skip(stream.readShort());
            }

            // Example: a language entry "EN" gives the keys "demoMsg__en" and "demoURL__en".
            String messageKey = "demoMsg__" + languages[languageIndex].toLowerCase();
            String urlKey = "demoURL__" + languages[languageIndex].toLowerCase();

            while(!stream.atEnd()) {
                String key = stream.readString();
                if (messageKey.equals(key)) {
                    demoMessage = stream.readString();
                } else if (urlKey.equals(key)) {
                    demoUrl = stream.readString();
                }
            }

            stream.close();
        } catch (Exception e) {
            System.out.println("error reading lang file");
        }

    }

    // "jad:" values name an application property, optionally followed by '|' and a link prefix
    private static String resolveUrl(String value) {
        if (!value.startsWith("jad:")) {
            return value;
        } else {
            String spec = value.substring("jad:".length());
            int separator = spec.lastIndexOf(124);
            // With no separator, or only blanks after it, the result is the property value itself,
            // which may be null. Example: "jad:Foo|" reads property Foo.
            if (separator == -1 || spec.substring(separator + 1).trim().length() == 0) {
                String property = separator == -1 ? spec : spec.substring(0, separator);
                return AppHost.getAppProperty(property);
            } else {
                String property = spec.substring(0, separator);
                String prefix = spec.substring(separator + 1);
                String url;
                if ((url = AppHost.getAppProperty(property)) == null) {
                    return null;
                } else {
                    String combined;
                    // The joined link is used only while it is at most 128 characters; a longer
                    // one falls back to the bare property value. Example: prefix "P" and property
                    // value "b c" give "P&url=b+c".
                    if ((combined = prefix + "&url=" + urlEncode(url)).length() > 128) {
                        return url;
                    } else {
                        return combined;
                    }
                }
            }
        }
    }

    /**
     * Digits, ASCII letters, '-', '_' and '.' are copied, and a space becomes '+'. Every other
     * character becomes '%' followed by TextUtil.toRadixString of its character code with 16.
     */
    private static String urlEncode(String text) {
        StringBuffer result = new StringBuffer();

        for(int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) == ' ') {
                result.append("+");
            } else if (ch < '0' || ch > '9') {
                if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
                    if (ch != '-' && ch != '_' && ch != '.') {
                        result.append("%").append(TextUtil.toRadixString(ch, 16));
                    } else {
                        result.append(ch);
                    }
                } else {
                    result.append(ch);
                }
            } else {
                result.append(ch);
            }
        }

        return result.toString();
    }
}
