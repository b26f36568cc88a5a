package jpushutil;

public class FailureMessageBuilder {
    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }
}
