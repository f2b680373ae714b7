// Stand-in for the support library's EmojiCompat (support-emoji is not served): init keeps the config; emoji
// are drawn by the system font.
package android.support.text.emoji;

public class EmojiCompat {

    public abstract static class Config {
    }

    private static volatile EmojiCompat instance;
    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        instance = new EmojiCompat(config);
        return instance;
    }
}
