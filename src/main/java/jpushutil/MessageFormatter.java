package jpushutil;

public class MessageFormatter {
    public static String concat(String first, String second) {
        return first + second;
    }
}
