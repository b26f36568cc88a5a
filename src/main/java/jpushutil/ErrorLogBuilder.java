package jpushutil;

public class ErrorLogBuilder {
    public static StringBuilder build(String message, String suffix) {
        return new StringBuilder(message).append(suffix);
    }
}
