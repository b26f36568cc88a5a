package text;

/** 字符串拼接
 */
public class StringJoiner {
    public static String join(String... parts) {
        return String.join("", parts);
    }
}
