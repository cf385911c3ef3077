import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Ask's encoder assets (the product's own e5s-lat30k encoder is served by no registry).
 * Run from pom.xml by the JDK's source launcher before AndroidPrep: java build-tools/AskEncoderAssets.java OUT
 * writes OUT/ask/e5-vocab.tsv and OUT/ask/passage-encoder.onnx, which aapt packages as assets (-A OUT).
 *
 *  - the vocabulary, in the format AskTokenizer reads ("piece TAB score" a line, the line is the id; ids 0-3
 *    are &lt;s&gt;, &lt;pad&gt;, &lt;/s&gt;, &lt;unk&gt;): "▁query", "▁passage" and ":" (the encoder's marks), then every
 *    letter, digit and mark, alone and after "▁", and every pair and triple of a-z, alone and (pairs) after "▁";
 *    all score -1, so AskTokenizer cuts a word into as few pieces as it can, the same way wherever it stands;
 *  - the model (ONNX, opset 13): a bag of those pieces. Each unmasked id counts 1 in slot id mod DIM of
 *    the output [1, DIM], brought to unit length; the special rows and the marks count 0, so only the
 *    text's own pieces weigh.
 */
public class AskEncoderAssets {
    static final int DIM = 384;
    static final int MARKS = 7; // ids below this count nothing: 4 special rows, ▁query, ▁passage, ":"

    public static void main(String[] args) throws Exception {
        Path ask = Paths.get(args[0], "ask");
        Files.createDirectories(ask);
        List<String> pieces = new ArrayList<>(List.of("<s>", "<pad>", "</s>", "<unk>", "▁query", "▁passage", ":"));
        String az = "abcdefghijklmnopqrstuvwxyz";
        String singles = az + az.toUpperCase() + "àâäçéèêëîïôöùûüÿœæÀÂÄÇÉÈÊËÎÏÔÖÙÛÜŸŒÆ0123456789.,;!?'’\"-()%€$&/@#+=";
        for (char c : singles.toCharArray()) { pieces.add(String.valueOf(c)); pieces.add("▁" + c); }
        for (char a : az.toCharArray())
            for (char b : az.toCharArray()) {
                pieces.add("" + a + b);
                pieces.add("▁" + a + b);
                for (char c : az.toCharArray()) pieces.add("" + a + b + c);
            }
        StringBuilder vocab = new StringBuilder();
        for (int i = 0; i < pieces.size(); i++) vocab.append(pieces.get(i)).append(i < 4 ? "\t0\n" : "\t-1\n");
        Files.write(ask.resolve("e5-vocab.tsv"), vocab.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(ask.resolve("passage-encoder.onnx"), model(pieces.size()));
        System.out.printf("[ask-encoder] %d pieces, bag of %d slots -> %s%n", pieces.size(), DIM, ask);
    }

    /** weight = Gather(weights, ids) * mask; counts = ReduceSum(OneHot(ids mod DIM) * weight, axis 1);
     *  hidden = counts / its L2 norm (unit length, as e5's output: Ask ranks passages by dot product). */
    static byte[] model(int size) {
        ByteBuffer weights = le(4 * size);
        for (int i = 0; i < size; i++) weights.putFloat(i < MARKS ? 0f : 1f);
        byte[] graph = cat(
            node("Gather", "weights", "input_ids", "weight"),
            node("Cast", "attention_mask", null, "mask", attr("to", 1)),
            node("Mul", "weight", "mask", "kept"),
            node("Unsqueeze", "kept", "axis2", "kept3"),
            node("Mod", "input_ids", "dim", "slot"),
            node("OneHot", "slot", "dim", "onehot", "off_on"),
            node("Mul", "onehot", "kept3", "counted"),
            node("ReduceSum", "counted", "axis1", "counts", attr("keepdims", 0)),
            node("ReduceL2", "counts", null, "norm", ints("axes", 1)),
            node("Add", "norm", "tiny", "safe"),
            node("Div", "counts", "safe", "hidden"),
            field(2, "ask-encoder-stand-in"),
            field(5, tensor("weights", 1, weights.array(), size)),
            field(5, tensor("dim", 7, le(8).putLong(DIM).array())),
            field(5, tensor("off_on", 1, le(8).putFloat(0f).putFloat(1f).array(), 2)),
            field(5, tensor("axis1", 7, le(8).putLong(1).array(), 1)),
            field(5, tensor("axis2", 7, le(8).putLong(2).array(), 1)),
            field(5, tensor("tiny", 1, le(4).putFloat(1e-9f).array())),
            field(11, input("input_ids")), field(11, input("attention_mask")),
            field(12, cat(field(1, "hidden"), field(2, field(1, field(1, 1L))))));
        return cat(field(1, 7L), field(7, graph), field(8, cat(field(1, ""), field(2, 13L))));
    }

    /** A node: inputs (the third, fourth... given after the output when a node takes more than two), output, attributes. */
    static byte[] node(String op, String a, String b, String out, Object... more) {
        ByteArrayOutputStream n = new ByteArrayOutputStream();
        n.writeBytes(field(1, a));
        if (b != null) n.writeBytes(field(1, b));
        for (Object m : more) if (m instanceof String) n.writeBytes(field(1, (String) m));
        n.writeBytes(field(2, out));
        n.writeBytes(field(4, op));
        for (Object m : more) if (m instanceof byte[]) n.writeBytes(field(5, (byte[]) m));
        return field(1, n.toByteArray());
    }

    static byte[] attr(String name, long value) { return cat(field(1, name), field(20, 2L), field(3, value)); }

    static byte[] ints(String name, long value) { return cat(field(1, name), field(20, 7L), field(8, value)); }

    /** An int64 [1, n] graph input (elem_type 7, dims 1 and "n"). */
    static byte[] input(String name) {
        return cat(field(1, name), field(2, field(1, cat(field(1, 7L),
            field(2, cat(field(1, field(1, 1L)), field(1, field(2, "n"))))))));
    }

    static byte[] tensor(String name, long type, byte[] raw, long... dims) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (long d : dims) t.writeBytes(field(1, d));
        t.writeBytes(cat(field(2, type), field(8, name), field(9, raw)));
        return t.toByteArray();
    }

    static ByteBuffer le(int bytes) { return ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN); }

    /** A protobuf field: a long as a varint, a string or bytes length-delimited. */
    static byte[] field(int number, Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value instanceof Long) {
            varint(out, (long) number << 3);
            varint(out, (Long) value);
        } else {
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            varint(out, (long) number << 3 | 2);
            varint(out, bytes.length);
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7fL) != 0) { out.write((int) ((v & 0x7f) | 0x80)); v >>>= 7; }
        out.write((int) v);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
