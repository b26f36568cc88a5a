package jpushutil;

public class SequenceLogBuilder {
    public static StringBuilder build(String prefix, int sequence, String suffix) {
        return new StringBuilder(prefix).append(sequence).append(suffix);
    }
}
